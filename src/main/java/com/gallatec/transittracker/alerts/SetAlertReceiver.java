/*
 * On receiving a broadcast, loads every alert definition from the store and closes it. Each
 * enabled definition is then scheduled with the alarm manager and given the chance to post a
 * notification if active.
 */
package com.gallatec.transittracker.alerts;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

/**
 * Broadcast receiver that enables schedules for all active alerts.
 */
public abstract class SetAlertReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Transit Tracker", "Setting alarms for alerts...");

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        AlertDatabase database = getAlertStore(context);
        List<AlertDefinition> alerts;

        // The store is closed even if findAll throws, in which case the exception propagates and
        // no alarms are set.
        try {
            alerts = database.findAll();
        }
        finally {
            database.close();
        }

        if (alerts != null) {
            for (AlertDefinition definition : alerts) {
                if (definition.isEnabled()) {
                    definition.schedule(context, alarmManager);
                    definition.notifyIfActive(context);
                }
            }
        }
    }

    protected abstract AlertDatabase getAlertStore(Context context);
}
