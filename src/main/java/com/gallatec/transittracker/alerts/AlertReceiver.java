/*
 * Relays each alarm broadcast to the job service named by the subclass. It copies the incoming
 * intent's data URI and extras into a new intent and enqueues it under AlertService.JOB_ID.
 */
package com.gallatec.transittracker.alerts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

public abstract class AlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Class serviceClass = getJobServiceClass();
        Intent newIntent = new Intent(context, serviceClass);
        newIntent.setData(intent.getData());
        newIntent.putExtras(intent);
        JobIntentService.enqueueWork(context, serviceClass, AlertService.JOB_ID, newIntent);
    }

    protected abstract Class getJobServiceClass();
}
