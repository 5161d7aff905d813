/*
 * Supplies the Metro-specific pieces of a CardContract: route objects, keyboard input, map bounds
 * and centre, a GTFS database backend and a monitoring request factory. The class is abstract, so
 * a concrete subclass such as MetroLiteConfig adds the storage URIs, column maps and services.
 * Every factory method here builds a new object on each call, so a caller that needs one shared
 * instance must keep the first result.
 */
package com.gallatec.metrotracker.utilities;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.gallatec.metrotracker.track.MetroMonitoringRequestFactory;
import com.gallatec.transittracker.database.GtfsDatabase;
import com.gallatec.transittracker.geo.Bounds;
import com.gallatec.transittracker.util.CardContract;
import com.gallatec.transittracker.track.MonitoringRequestFactory;
import com.gallatec.transittracker.ui.Route;
import com.gallatec.transittracker.ui.input.KeyboardListener;
import com.gallatec.transittracker.ui.input.TransitKeyboardView;

import java.io.IOException;

import metro.shared.core.data.MetroDatabase;
import metro.shared.core.ui.MetroRoute;
import metro.shared.core.ui.input.MetroKeyboardInput;

public abstract class MetroAgencyConfig extends CardContract
{
    @Override
    public Route createRoute(String number, String name) {
        return new MetroRoute(number, name);
    }

    /**
     * Always passes false as the third MetroKeyboardInput argument, while
     * createKeyboardInputOptional passes the caller's allowDistance; these two calls differ only
     * in that flag.
     */
    @Override
    public KeyboardListener createKeyboardInput(final Activity activity,
                                                final TransitKeyboardView view) {
        return new MetroKeyboardInput(activity, view, false);
    }

    @Override
    public KeyboardListener createKeyboardInputOptional(final Activity activity,
                                                final TransitKeyboardView view,
                                                final boolean allowDistance
                                                        ) {
        return new MetroKeyboardInput(activity, view, allowDistance);
    }
    @Override
    public String getAgency() {
        return "Metro";
    }

    @Override
    public Bounds createBounds() {
        // Los Angeles
        return new Bounds(33.707205, -118.700409, 34.243595, -117.751465);
    }

    @Override
    public String getContentType() {
        return "LA";
    }
    /**
     * Can throw IOException while the MetroDatabase is opened from the given context.
     */
    @Override
    public GtfsDatabase createBackend(Context context) throws IOException {
        return new MetroDatabase(context);
    }

    /**
     * Names the single backend file, "gtfs.sqlite"; it is returned in a fresh array on each call,
     * so a caller may change the array without touching this config.
     */
    @Override
    public String[] getBackendFiles() {
        return new String[] {"gtfs.sqlite"};
    }

    @Override
    public LatLng getLocation() {
        // Los Angeles
        return new LatLng(34.052234, -118.243685);
    }

    /**
     * Returns a new MetroMonitoringRequestFactory on each call.
     */
    @Override
    public MonitoringRequestFactory createMonitor() {
        return new MetroMonitoringRequestFactory();
    }
}
