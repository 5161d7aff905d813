/*
 * Receiver that sets alerts, bound to the free flavour's alert store so it reads and writes
 * MetroLiteAlertDefinition entries.
 */
package com.gallatec.metrotrackerfree;

import android.content.Context;

import com.gallatec.transittracker.alerts.AlertDatabase;
import com.gallatec.transittracker.alerts.SetAlertReceiver;

public class MetroLiteSetAlertReceiver extends SetAlertReceiver {
    @Override
    protected AlertDatabase getAlertStore(Context context) {
        return new MetroLiteAlertManager(context);
    }
}
