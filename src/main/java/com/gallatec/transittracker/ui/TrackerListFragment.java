/*
 * List-based base fragment that gives subclasses the host TransitTrackerActivity, cast from
 * getActivity(), and its CardContract through getRepository. Each resume registers it as the
 * activity's current fragment, and on SDK levels up to Gingerbread, preparing the options menu is
 * also forwarded to the activity.
 */
package com.gallatec.transittracker.ui;

import android.os.Build;
import android.view.Menu;

import androidx.fragment.app.ListFragment;

import com.gallatec.transittracker.util.CardContract;

public class TrackerListFragment extends ListFragment {

    public TransitTrackerActivity getTrackerActivity() {
        return (TransitTrackerActivity) getActivity();
    }

    public CardContract getRepository() {
        return getTrackerActivity().getDependencies();
    }

    /**
     * On Gingerbread and below, delegate preparing the menu to the activity
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
            getActivity().onPrepareOptionsMenu(menu);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getTrackerActivity().setCurrentFragment(this);
    }
}
