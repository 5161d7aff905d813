/*
 * Plugs Metro types into the shared track fragment. It names the layout resource, and when asked
 * it creates the Metro stop adapter, route items and keyboard input. The three constructor flags
 * go to the base class unchanged.
 */
package com.gallatec.metrotracker.ui.track;

import android.app.Activity;
import android.content.Context;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.ui.Route;
import com.gallatec.transittracker.ui.Stop;
import com.gallatec.transittracker.ui.adapter.StopAdapter;
import com.gallatec.transittracker.ui.input.KeyboardListener;
import com.gallatec.transittracker.ui.input.TransitKeyboardView;
import com.gallatec.transittracker.ui.track.AbstractTrackFragment;
import metro.shared.core.ui.MetroRoute;
import shared.metro.core.ui.MetroStopAdapter;
import metro.shared.core.ui.input.MetroKeyboardInput;

import java.util.List;

public class MetroTrackFragment extends AbstractTrackFragment {

    public MetroTrackFragment() {
        super(false, false, true);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.track_fragment;
    }

    @Override
    protected StopAdapter createStopAdapter(Context context, List<Stop> stops, int layoutId, int height) {
        // Passes the layout id and height through untouched, so sizing is decided by the caller.
        return new MetroStopAdapter(context, stops, layoutId, height);
    }

    @Override
    protected Route createRouteItem(String routeNumber, String routeName) {
        return new MetroRoute(routeNumber, routeName);
    }

    @Override
    protected KeyboardListener createKeyboardListener(Activity context, TransitKeyboardView keyboard) {
        return new MetroKeyboardInput(context, keyboard, true);
    }
}
