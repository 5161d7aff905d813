/*
 * Tests the app's message and push handling under Robolectric. It covers loading messages into the
 * drawer's messages screen, keeping stored messages when a load fails, turning Parse broadcasts
 * and GCM messages into notifications, and sending the GCM token to the backend once per token.
 * Robolectric only records service starts, so runService takes the recorded intent and drives the
 * IntentService itself. Each test then reads its result from the message table, the shadow
 * NotificationManager or the preferences. The backend.url system property decides where the
 * services connect, and BackendStub.devices() shows which tokens have arrived.
 */
package com.gallatec.metrotrackerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.gallatec.backendstub.BackendStub;
import com.gallatec.metrotracker.R;
import com.gallatec.metrotrackerfree.provider.MetroLiteProvider;
import com.gallatec.transittracker.service.GcmListenerService;
import com.gallatec.transittracker.service.InstanceIdListenerService;
import com.gallatec.transittracker.service.RegistrationIntentService;
import com.gallatec.transittracker.ui.alertoptions.Destination;
import com.gallatec.transittracker.ui.messages.MessagesFragment;
import com.gallatec.transittracker.util.Preferences;
import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.time.OffsetDateTime;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends AppTestSupport {

    /**
     * This is the action of the pushes the app receives. Each push test sends it with setPackage,
     * so only this app's receivers get the broadcast.
     */
    private static final String PUSH = "com.parse.push.intent.RECEIVE";

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the started IntentService of {@code type} (Robolectric only records starts) until it stops itself. */
    private static void runService(Class<? extends IntentService> type) {
        // getNextStartedService removes the start it returns, so each call takes the oldest start
        // not yet taken. A start of some other service fails the class-name assertion.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1, which hands the
        // intent to the service's worker thread. The service stops itself after handling it, and
        // that is what the wait watches for.
        IntentService service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        await(type.getSimpleName() + " done", () -> shadowOf(service).isStoppedBySelf());
    }

    /**
     * Counts every row of the message table, with no selection. Used to show that a failed load
     * left the stored row in place.
     */
    private static int storedMessages() {
        try (Cursor cursor = app().getContentResolver().query(MetroLiteProvider.messageUri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Application.NOTIFICATION_SERVICE);
    }

    private static Notification pushed(int id) {
        return shadowOf(notifications()).getNotification(id);
    }

    /**
     * Builds the expected text of a row's time. The ISO timestamp and its offset become an
     * instant, which is printed in the default locale's short date and short time format. The
     * result therefore follows the JVM's locale and time zone, just as the row does.
     */
    private static String dateText(String iso) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(Date.from(OffsetDateTime.parse(iso).toInstant()));
    }

    @Test
    public void drawerMessagesLoadsTheMessagesNewestFirst() {
        MainActivity activity = startApp(null).get();
        ListView drawer = activity.findViewById(R.id.drawer);
        // Drawer labels come from drawer_items indexed by Destination ordinal. The label is taken
        // at that index and then searched for among the adapter's items. The loop assumes the
        // label is listed.
        String label = activity.getResources().getStringArray(R.array.drawer_items)[Destination.MESSAGES.ordinal()];
        int position = 0;
        while (!label.equals(drawer.getAdapter().getItem(position))) {
            position++;
        }
        drawer.performItemClick(null, position, position);
        // Idling runs the fragment transaction posted by the click, so the messages screen is
        // current before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(currentScreen(activity) instanceof MessagesFragment);
        // Opening the messages screen records a start of MetroLiteGetMessagesService. Running it
        // here fetches the messages the list then shows.
        runService(MetroLiteGetMessagesService.class);

        ListView list = ((ListFragment) currentScreen(activity)).getListView();
        await("two messages", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Newest first: the message with the later timestamp is expected at position 0.
        assertRow(list, 0, "2026-12-01T06:00:00-08:00", "Holiday service on Dec 25: line 2 does not run.");
        assertRow(list, 1, "2026-11-20T08:00:00-08:00", "Line 28: Olympic Bl detour between Fairfax and Western this weekend.");
    }

    private static void assertRow(ListView list, int position, String date, String text) {
        ListAdapter adapter = list.getAdapter();
        // A null convertView makes the adapter build a fresh row for this position, independent of
        // what the list has laid out.
        android.view.View row = adapter.getView(position, null, list);
        assertEquals(dateText(date), ((TextView) row.findViewById(R.id.time)).getText().toString());
        assertEquals(text, ((TextView) row.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void aFailedLoadKeepsTheStoredMessages() throws Exception {
        // One message is stored before the load, so the count afterwards shows whether the failed
        // load removed or replaced it.
        ContentValues values = new MetroLiteConfig().buildMessageValues(new Date(), "stored");
        app().getContentResolver().insert(MetroLiteProvider.messageUri, values);
        // With the backend stopped, the service's request fails.
        BackendStub.stop();
        Robolectric.buildService(MetroLiteGetMessagesService.class).create().startCommand(0, 1);
        // the failure reaches its callback on the main looper: wait for it, then run it
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(50);
        }
        // If the looper is still idle here, no callback arrived at all. The test then fails
        // instead of passing on an untouched table.
        assertFalse("no reply", shadowOf(Looper.getMainLooper()).isIdle());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, storedMessages());
    }

    /** Also slip 3: Robolectric has no default notification sound and the ringtone preference is unset. */
    @Test
    public void aPushedMessageNotifiesAndItsTapOpensTheMessages() throws Exception {
        // A Parse push carries its payload as a JSON string in the com.parse.Data extra, and its
        // message field becomes the notification's ticker text.
        app().sendBroadcast(new Intent(PUSH).setPackage(app().getPackageName())
                .putExtra("com.parse.Data", "{\"message\":\"Line 2 detour\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        // Pushed messages are expected under notification id 3.
        Notification notification = pushed(3);
        assertNotNull("no notification", notification);
        assertEquals("Line 2 detour", notification.tickerText.toString());
        // The channel lookup gives null unless the app has created a channel with that id, so a
        // notification on an unknown channel fails here.
        assertNotNull("not on an app channel", notifications().getNotificationChannel(notification.getChannelId()));

        // Sending the content intent records an activity start in the shadow application. Building
        // MainActivity from that recorded intent shows which screen a tap opens.
        notification.contentIntent.send();
        Intent tapped = shadowOf(app()).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        assertTrue(currentScreen(activity) instanceof MessagesFragment);
    }

    @Test
    public void noNotificationForAPushWithoutDataOrWhenMessageNotificationsAreOff() {
        // First case: the broadcast has no com.parse.Data extra, so no notification may appear.
        app().sendBroadcast(new Intent(PUSH).setPackage(app().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(pushed(3));

        // commit writes synchronously, unlike apply, so the flag is stored before the next
        // broadcast is handled.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("message_notification", false).commit();
        app().sendBroadcast(new Intent(PUSH).setPackage(app().getPackageName())
                .putExtra("com.parse.Data", "{\"message\":\"Line 2 detour\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(pushed(3));
    }

    @Test
    public void registrationSendsTheTokenOnceAndAgainAfterARefresh() throws Exception {
        // This token is the one the registration service is expected to send. It is fetched first
        // so it can be looked up among the backend's devices afterwards.
        String token = InstanceID.getInstance(app()).getToken(app().getString(R.string.gcm_sender_id), "GCM", null);
        app().startService(new Intent(app(), RegistrationIntentService.class));
        runService(RegistrationIntentService.class);
        assertTrue(BackendStub.devices().contains(token));
        // The sent flag is what lets the second start skip sending, and the refresh further down
        // must clear it.
        assertTrue(Preferences.getFlag(R.string.preferences_gcm_token_sent, false, app()));

        // a second start sends nothing: a listener that would see any connection
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("backend.url", "https://localhost:" + listener.getLocalPort());
            app().startService(new Intent(app(), RegistrationIntentService.class));
            runService(RegistrationIntentService.class);
            // With a 1 ms timeout, accept throws SocketTimeoutException when no connection is
            // waiting, which is the passing outcome. An accepted connection means the token was
            // sent again.
            listener.setSoTimeout(1);
            try {
                listener.accept().close();
                throw new AssertionError("the token was sent again");
            } catch (SocketTimeoutException expected) {
                // nothing sent
            }
        }

        // BackendStub.start(0) returns the URL that backend.url is set back to, so the send after
        // the refresh reaches BackendStub again.
        System.setProperty("backend.url", BackendStub.start(0));
        // The refresh is expected to clear the sent flag and start the registration service. The
        // flag is read with default true, so a missing flag fails as well.
        Robolectric.buildService(InstanceIdListenerService.class).create().get().onTokenRefresh();
        assertFalse(Preferences.getFlag(R.string.preferences_gcm_token_sent, true, app()));
        runService(RegistrationIntentService.class);
        assertTrue(Preferences.getFlag(R.string.preferences_gcm_token_sent, false, app()));
    }

    @Test
    public void gcmMessagePostsItsNotification() {
        Bundle data = new Bundle();
        data.putString("message", "Line 28 detour");
        // The listener is called directly with a sender id and a bundle; the bundle's message key
        // becomes the notification text.
        Robolectric.buildService(GcmListenerService.class).create().get().onMessageReceived("000000000000", data);
        // GCM messages are expected under their own notification id, not the one used for Parse
        // pushes.
        Notification notification = pushed(576337323);
        assertNotNull("no notification", notification);
        assertEquals("Line 28 detour", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull("not on an app channel", notifications().getNotificationChannel(notification.getChannelId()));
    }

    @Test
    public void withoutGooglePlayServicesHomeShowsGooglesDialogAndRegistersNothing() {
        startApp(null);
        // Google's own dialog (the home screen may also show the app's database update dialog)
        boolean shown = false;
        // Several dialogs may have been shown, so each is checked, and the flag is set if any
        // showing AlertDialog carries Google's message. String.valueOf keeps a null message from
        // throwing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            shown |= dialog.isShowing() && dialog instanceof AlertDialog
                    && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).contains("without Google Play services");
        }
        assertTrue("no Google Play services dialog", shown);
        // Drains every recorded service start and fails if any of them is the registration
        // service.
        for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null; ) {
            assertFalse(RegistrationIntentService.class.getName().equals(started.getComponent().getClassName()));
        }
    }
}
