package com.gallatec.transittracker;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.util.CardContract;

/**
 * Holds the flavour's card contract for code without an activity, and creates the alerts and
 * service messages notification channels.
 */
public abstract class TransitTrackerApplication extends Application {

    private CardContract cardContract;

    public abstract CardContract createCardContract();

    /**
     * Synchronized so that callers without an activity, on any thread, share one contract. It is
     * created on the first call and kept for the life of the process.
     */
    public synchronized CardContract getCardContract() {
        if (cardContract == null) {
            cardContract = createCardContract();
        }
        return cardContract;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AlertService posts its notifications on "alerts", MessageReceiver and GcmListenerService on "messages"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Alerts get high importance and messages default. Creating a channel that already
            // exists only updates its name and keeps the user's settings.
            manager.createNotificationChannel(new NotificationChannel("alerts", getString(R.string.alerts_channel), NotificationManager.IMPORTANCE_HIGH));
            manager.createNotificationChannel(new NotificationChannel("messages", getString(R.string.messages_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }
}
