/*
 * Turns each incoming push message into a system notification. The bundle's "message" string
 * becomes both the content text and the subtext, and the app name is the title. Tapping the
 * notification opens the app's launch activity and dismisses the notification.
 */
package com.gallatec.transittracker.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.gallatec.metrotracker.R;

public class GcmListenerService extends com.google.android.gms.gcm.GcmListenerService {

    /**
     * A fixed id is passed to notify, so a newer message replaces the notification of an older one
     * instead of adding another.
     */
    private static final int notificationId = 576337323;

    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        super.onMessageReceived(from, bundle);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "messages");

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName()),
                0
        );
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setSmallIcon(R.drawable.notification);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText(bundle.getString("message"));
        notificationBuilder.setSubText(bundle.getString("message"));
        notificationBuilder.setAutoCancel(true);
        // The accent colour is applied only on API 21 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(getResources().getColor(R.color.color_primary));
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
