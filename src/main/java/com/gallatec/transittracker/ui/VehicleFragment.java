/*
 * Shows a panel for one vehicle whose label and base URL arrive as fragment arguments set by
 * newInstance. onCreateView builds the tracking link, shows the label and wires two buttons. Share
 * hands the link to the system share chooser as plain text, and close pops the fragment back
 * stack.
 */
package com.gallatec.transittracker.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gallatec.metrotracker.R;

/**
 * Panel over the map for one vehicle: shares its tracking link (<base>/v/<label>) or closes.
 */
public class VehicleFragment extends Fragment {

    /**
     * onCreateView reads the "label" and "base_url" keys back from these arguments, so the
     * fragment should be created through this factory.
     */
    public static VehicleFragment newInstance(String label, String baseUrl) {
        VehicleFragment fragment = new VehicleFragment();
        Bundle args = new Bundle();
        args.putString("label", label);
        args.putString("base_url", baseUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vehicle_fragment, container, false);
        final String label = getArguments().getString("label");
        // appendPath encodes each segment, so a base whose path is /track with label 42 gives a
        // link ending /track/v/42, and a slash inside a label stays within one segment.
        final String link = Uri.parse(getArguments().getString("base_url")).buildUpon()
                .appendPath("v").appendPath(label).build().toString();
        ((TextView) view.findViewById(R.id.number)).setText(getString(R.string.vehicle_, label));
        view.findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, link);
                startActivity(Intent.createChooser(intent, getString(R.string.share)));
            }
        });
        view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        return view;
    }
}
