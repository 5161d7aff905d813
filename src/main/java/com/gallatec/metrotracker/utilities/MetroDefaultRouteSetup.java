/*
 * Seeds a new card store with one default route, by saving a schedule and then a monitoring
 * request for line "28" through the CardContract that a subclass supplies from getCardContract.
 */
package com.gallatec.metrotracker.utilities;

import android.content.Context;

import com.gallatec.metrotracker.track.MetroRouteMonitoringRequest;
import com.gallatec.transittracker.util.DefaultCardsInserter;
import com.gallatec.transittracker.model.api.Schedule;

public abstract class MetroDefaultRouteSetup extends DefaultCardsInserter {
    protected MetroDefaultRouteSetup(Context context) {
        super(context);
    }

    /**
     * The schedule is saved before the monitoring request; both calls go through the same contract
     * and context.
     */
    @Override
    protected void insertCards() {
        getCardContract().saveSchedule(context, new Schedule(null, "28","Metro Local Line", false), null);
        getCardContract().saveMonitoringRequest(context, new MetroRouteMonitoringRequest(-1,
                "28","Metro Local Line"));
    }
}
