/*
 * Alert store for the free flavour, so definitions it creates are MetroLiteAlertDefinition
 * objects.
 */
package com.gallatec.metrotrackerfree;

import android.content.Context;

import com.gallatec.transittracker.alerts.AlertDatabase;
import com.gallatec.transittracker.alerts.AlertDefinition;

public class MetroLiteAlertManager extends AlertDatabase {
    public MetroLiteAlertManager(Context context) {
        super(context);
    }

    /**
     * Called by the parent store whenever it needs a new, empty definition.
     */
    @Override
    protected AlertDefinition createDefinition() {
        return new MetroLiteAlertDefinition();
    }
}
