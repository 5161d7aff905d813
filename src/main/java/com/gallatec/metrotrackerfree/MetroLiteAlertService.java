/*
 * Metro alert service bound to the free flavour's alert store and vehicle-tracking screen.
 */
package com.gallatec.metrotrackerfree;

import android.content.Context;
import android.content.Intent;

import com.gallatec.metrotracker.alerts.MetroAlertService;
import com.gallatec.transittracker.alerts.AlertDatabase;

public class MetroLiteAlertService extends MetroAlertService {
    @Override
    protected AlertDatabase getAlertStore(Context context) {
        return new MetroLiteAlertManager(context);
    }

    /**
     * Tracking opens MetroLiteSiteUriHandler, the free flavour's tracking handler.
     */
    @Override
    protected Intent getTrackVehicleIntent(Context context) {
        return new Intent(context, MetroLiteSiteUriHandler.class);
    }
}
