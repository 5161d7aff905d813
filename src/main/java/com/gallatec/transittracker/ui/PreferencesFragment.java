/*
 * Hosts a preferences activity inside the fragment stack. newInstance stores the Intent in the
 * arguments, and buildActivityIntent hands that same Intent to the LocalActivityFragment base.
 * While alive, the fragment is registered on the EventBus, so a back press reported by
 * PreferencesActivity pops the back stack. The options menu is cleared while it shows.
 */
package com.gallatec.transittracker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

public class PreferencesFragment extends LocalActivityFragment {

    public static PreferencesFragment newInstance(Intent preferencesIntent) {
        PreferencesFragment preferencesFragment = new PreferencesFragment();
        Bundle args = new Bundle();
        args.putParcelable("preferences_intent", preferencesIntent);
        preferencesFragment.setArguments(args);
        return preferencesFragment;
    }

    @Override
    protected Intent buildActivityIntent(Activity parentActivity) {
        // Reads back the Intent stored by newInstance; a fragment built without newInstance has no
        // arguments, and this call throws.
        return getArguments().getParcelable("preferences_intent");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this fragment so onEvent receives back-press events until it is destroyed.
        de.greenrobot.event.EventBus.getDefault().register(this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    public void onEvent(PreferencesActivity.BackPressedEvent backPressedEvent) {
        getFragmentManager().popBackStack();
    }
}
