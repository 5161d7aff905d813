/*
 * Shows a single help string, chosen by resource id through the fragment arguments, in the text
 * view of the help layout.
 */
package com.gallatec.transittracker.ui.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.ui.TrackerFragment;

/**
 * A Fragment for showing help text.
 * Required argument: help_text_resource_id - a string resource ID
 * 
 */
public class HelpFragment extends TrackerFragment {

    private int helpTextResId;

    /**
     * Stores the id under help_text_resource_id, the key onActivityCreated reads back.
     */
    public static HelpFragment newInstance(int helpTextResId) {
        HelpFragment fragment = new HelpFragment();
        Bundle args = new Bundle();
        args.putInt("help_text_resource_id", helpTextResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The argument is required: it is read without a fallback and passed straight to
        // getString.
        helpTextResId = getArguments().getInt("help_text_resource_id");

        TextView textView = getView().findViewById(R.id.text);
        textView.setText(getResources().getString(helpTextResId));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so layout parameters on the layout's root are ignored.
        return inflater.inflate(com.gallatec.metrotracker.R.layout.help, null);
    }
    
}
