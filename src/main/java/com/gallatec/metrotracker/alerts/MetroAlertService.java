/*
 * Supplies the Metro-specific parts of the shared alert service. It provides notification titles
 * from string resources, the rule for when a vehicle matches an alert, a Metro database as the
 * transit cache, the Metro request factory, route labels, an intent aimed at MetroSiteUriHandler
 * and a fixed base address. The class stays abstract, so only a concrete subclass can run.
 */
package com.gallatec.metrotracker.alerts;

import android.content.Context;
import android.content.Intent;

import com.gallatec.metrotracker.R;
import com.gallatec.metrotracker.track.MetroMonitoringRequestFactory;
import com.gallatec.metrotracker.ui.track.MetroSiteUriHandler;
import com.gallatec.transittracker.alerts.AlertDefinition;
import com.gallatec.transittracker.alerts.AlertService;
import com.gallatec.transittracker.database.GtfsDatabase;
import com.gallatec.transittracker.model.api.Vehicle;
import com.gallatec.transittracker.track.MonitoringRequestFactory;
import metro.shared.core.data.MetroDatabase;

import java.io.IOException;

public abstract class MetroAlertService extends AlertService {
    @Override
    protected String getErrorTitle() {
        return getString(R.string.metro_transit_alert_error);
    }

    @Override
    protected String getAlertTitle() {
        return getString(R.string.metro_transit_alert);
    }

    @Override
    protected boolean shouldNotify(final AlertDefinition alert, Vehicle vehicle) {
        // Notifies only when the vehicle has a nonzero trip and the alert's destination equals
        // that trip written in decimal. For example, trip 1234 matches destination "1234" but not
        // "01234", and trip 0 never matches.
        return vehicle.getTrip() != 0 && alert.getDestination() != null && Integer.toString(vehicle.getTrip()).equals(alert.getDestination());
    }

    @Override
    protected GtfsDatabase getTransitCache(Context context) {
        // If opening the database throws IOException, the trace is printed and null is returned,
        // so the caller gets no cache.
        MetroDatabase database = null;
        try {
            database = new MetroDatabase(context);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return database;
    }

    @Override
    protected MonitoringRequestFactory getTrackRequestBuilder() {
        return new MetroMonitoringRequestFactory();
    }

    @Override
    protected String getRouteDirectionLabel(String routeNumber, String direction) {
        // The direction is ignored; the label is the route number unchanged.
        return routeNumber;
    }

    @Override
    protected Intent getTrackVehicleIntent(Context context) {
        return new Intent(context, MetroSiteUriHandler.class);
    }

    @Override
    protected String getBaseUrl() {
        return "http://busapp.example";
    }
}
