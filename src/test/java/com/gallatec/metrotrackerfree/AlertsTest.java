/*
 * Robolectric tests that drive the alert feature through the app's screens and then check what was
 * stored, scheduled and notified. Screens are worked by clicking views and rows found by their
 * text, and stored alerts are read straight from MetroLiteAlertManager. Work handed to
 * JobScheduler is captured by the WorkKeepingJobScheduler shadow and run by runJobs through
 * AlertService.onHandleWork, alarms are fired from the shadow AlarmManager, and notifications are
 * read from the shadow NotificationManager. The time zone, locale and clock property are
 * process-wide, so setUp and tearDown set and restore them around every test.
 */
package com.gallatec.metrotrackerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.alerts.AlertDefinition;
import com.gallatec.transittracker.alerts.AlertService;
import com.gallatec.transittracker.alerts.StatusDatabase;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.transittracker.ui.alertedit.AlertMessageFragment;
import com.gallatec.transittracker.ui.alertedit.AlertsListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import metro.shared.core.ui.MetroEditAlertFragment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlertsTest.WorkKeepingJobScheduler.class)
public class AlertsTest extends AppTestSupport {

    /** Robolectric's JobScheduler drops the work of JobIntentService.enqueueWork; this one keeps it for the test to run. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static, so it outlives each test; setUp clears it and runJobs drains it.
         */
        static final List<Intent> WORK = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            // Recorded before delegating, so the shadow's own bookkeeping still runs.
            WORK.add(work.getIntent());
            return super.enqueue(job, work);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private TimeZone zone;
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        // a zone in which it is about noon now, so that windows around now stay inside the day
        zone = TimeZone.getDefault();
        // At 20:00 UTC the offset is 12 - 20 = -8, giving GMT-08:00, where it is 12:00; at 03:00
        // UTC it is GMT+09:00. %+03d always writes the sign and two digits, and offsets run from
        // +12 down to -11.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - hour)));
        WorkKeepingJobScheduler.WORK.clear();
        installDatabase();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
        // The clock property is global; clearing it keeps one test's time out of the next.
        System.clearProperty("backend.stub.now");
    }

    private static MainActivity openAlerts() {
        MainActivity activity = startApp(null).get();
        ListView drawer = activity.findViewById(R.id.drawer);
        // Every drawer entry whose text is exactly Alerts gets clicked.
        for (int i = 0; i < drawer.getCount(); i++) {
            if ("Alerts".equals(drawer.getItemAtPosition(i))) {
                drawer.performItemClick(null, i, i);
            }
        }
        await("alert list", () -> currentScreen(activity) instanceof AlertsListFragment);
        return activity;
    }

    /** Clicks the first row of the screen's list that shows {@code text}, once the list has loaded. */
    private static void clickRow(MainActivity activity, String text) {
        // The list fills asynchronously, so the method waits, then looks the row up again in the
        // loaded list.
        await("a row with " + text, () -> rowOf(activity, text) >= 0);
        ListView list = currentScreen(activity).getView().findViewById(android.R.id.list);
        int row = rowOf(activity, text);
        // A fresh row view, its position and its id, as the ListView would pass them to its click
        // listener.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
    }

    private static int rowOf(MainActivity activity, String text) {
        View screen = currentScreen(activity).getView();
        ListView list = screen != null ? screen.findViewById(android.R.id.list) : null;
        // Returns -1 while the screen has no view, no list or no adapter yet, so await can keep
        // polling it.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            String texts = "\n" + texts(list.getAdapter().getView(i, null, list));
            if (texts.contains("\n" + text + "\n") || texts.contains("\n" + text + " ")) {
                return i;
            }
        }
        return -1;
    }

    /** The texts of a view and its children, one a line. */
    private static String texts(View view) {
        // Buttons and edit fields are TextViews too, so their text counts; a view that is neither
        // a TextView nor a group adds nothing.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** In the editor: picks the route, then the stop, with the search screens. */
    private static void pickRouteAndStop(MainActivity activity, String route, String stop) {
        // Each search screen returns to the editor after a row click, and the await confirms that
        // before the next step.
        View editor = currentScreen(activity).getView();
        editor.findViewById(R.id.route_search_button).performClick();
        clickRow(activity, route);
        await("editor", () -> currentScreen(activity) instanceof MetroEditAlertFragment);
        editor.findViewById(R.id.stop_search_button).performClick();
        clickRow(activity, stop);
        await("editor", () -> currentScreen(activity) instanceof MetroEditAlertFragment);
    }

    /** In the editor: sets a time button through its picker. */
    private static void pickTime(View editor, int button, Calendar time) {
        ((LinearLayout) editor.findViewById(R.id.time_layout)).getChildAt(button).performClick();
        // The picker opened by the button is the latest dialog; callers use child 0 for the start
        // time and child 2 for the end.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static List<AlertDefinition> storedAlerts() {
        // Reads the database directly and closes it even when reading fails, so assertions see
        // what was saved, not what the screen shows.
        MetroLiteAlertManager database = new MetroLiteAlertManager(RuntimeEnvironment.getApplication());
        try {
            return database.findAll();
        } finally {
            database.close();
        }
    }

    @Test
    public void alertsAreAddedListedEditedAndDeleted() {
        MainActivity activity = openAlerts();
        AlertsListFragment list = (AlertsListFragment) currentScreen(activity);
        // The database starts with no alerts.
        assertEquals(0, list.getListAdapter().getCount());
        list.getView().findViewById(R.id.button_floating_action).performClick();
        await("editor", () -> currentScreen(activity) instanceof MetroEditAlertFragment);

        // a required field left empty: the editor says so and stores nothing
        shadowOf(activity).clickMenuItem(R.id.done);
        assertEquals("Please provide a route number.", ShadowToast.getTextOfLatestToast());
        assertTrue(currentScreen(activity) instanceof MetroEditAlertFragment);
        assertEquals(0, storedAlerts().size());

        pickRouteAndStop(activity, "28", "2802");
        View editor = currentScreen(activity).getView();
        assertEquals("28", ((TextView) editor.findViewById(R.id.route_number)).getText().toString());
        assertEquals("2802", ((TextView) editor.findViewById(R.id.stop_number)).getText().toString());
        ((EditText) editor.findViewById(R.id.description)).setText("To work");
        ((Spinner) editor.findViewById(R.id.alert_type_spinner)).setSelection(0);
        ((Spinner) editor.findViewById(R.id.miles_spinner)).setSelection(2);
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 7);
        start.set(Calendar.MINUTE, 30);
        pickTime(editor, 0, start);
        start.add(Calendar.MINUTE, 20);
        // The end is 20 minutes after the start: 7:30 to 7:50.
        pickTime(editor, 2, start);
        ((ViewGroup) editor.findViewById(R.id.select_days_layout)).getChildAt(0).performClick();
        // Toggles the first entry of the day list and confirms; the stored day pattern is asserted
        // below.
        AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
        days.getListView().performItemClick(null, 0, 0);
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity).clickMenuItem(R.id.done);
        // Saving returns to the list, with the new alert as its first row.
        await("the alert listed", () -> currentScreen(activity) instanceof AlertsListFragment && rowOf(activity, "To work") == 0);

        AlertDefinition saved = storedAlerts().get(0);
        assertEquals("28", saved.getRouteNumber());
        assertEquals("2802", saved.getStopCode());
        assertEquals(AlertDefinition.AlertType.DistanceBefore, saved.getType());
        assertEquals(1.0, saved.getRadius(), 0);
        assertEquals(34.0577, saved.getLocation().getLatitude(), 1e-6);
        assertTrue(Arrays.equals(new boolean[] {true, true, true, true, true, true, false}, saved.getDays()));
        ListView rows = currentScreen(activity).getView().findViewById(android.R.id.list);
        String row = texts(rows.getAdapter().getView(0, null, rows));
        // A row shows route / stop, the type label, the start time and the chosen days by name.
        assertTrue(row, row.contains("28 / 2802") && row.contains("Distance before") && row.contains("7:30")
                && row.contains("Sunday") && !row.contains("Saturday"));

        // opened and edited again
        clickRow(activity, "To work");
        await("editor", () -> currentScreen(activity) instanceof MetroEditAlertFragment);
        editor = currentScreen(activity).getView();
        // Reopening fills the editor from the stored alert.
        assertEquals("2802", ((TextView) editor.findViewById(R.id.stop_number)).getText().toString());
        ((EditText) editor.findViewById(R.id.description)).setText("To school");
        shadowOf(activity).clickMenuItem(R.id.done);
        await("the edited alert listed", () -> currentScreen(activity) instanceof AlertsListFragment && rowOf(activity, "To school") == 0);

        // a second alert (7:55 to 8:10), then a new one equal to it but for its description, which takes its place
        start.add(Calendar.MINUTE, 20);
        for (String description : new String[] {"", "To the gym"}) {
            currentScreen(activity).getView().findViewById(R.id.button_floating_action).performClick();
            await("editor", () -> currentScreen(activity) instanceof MetroEditAlertFragment);
            pickRouteAndStop(activity, "20", "2003");
            editor = currentScreen(activity).getView();
            ((EditText) editor.findViewById(R.id.description)).setText(description);
            pickTime(editor, 2, start);
            shadowOf(activity).clickMenuItem(R.id.done);
            // Each pass waits for a 20 / 2003 alert at the top of the list.
            await("two alerts", () -> currentScreen(activity) instanceof AlertsListFragment && rowOf(activity, "20 / 2003") == 0);
        }
        await("the new alert in the old one's place", () -> rowOf(activity, "To the gym") == 0);
        // Two, not three: the second 20 / 2003 alert did not add a row of its own.
        assertEquals(2, storedAlerts().size());
        // both ticked and deleted through the action mode
        AlertsListFragment alerts = (AlertsListFragment) currentScreen(activity);
        for (int i = 0; i < 2; i++) {
            alerts.getListAdapter().getView(i, null, alerts.getListView()).findViewById(R.id.checkbox).performClick();
        }
        // The action mode is read by reflection from the field named actionMode, so renaming that
        // field breaks this test.
        ActionMode mode = ReflectionHelpers.getField(alerts, "actionMode");
        mode.getMenu().performIdentifierAction(R.id.delete, 0);
        assertEquals("Deleted 2 alert(s)", ShadowToast.getTextOfLatestToast());
        assertEquals(0, alerts.getListAdapter().getCount());
        // Deletion reaches the database, not just the list.
        assertEquals(0, storedAlerts().size());
    }

    /** Adds an alert on {@code route} at {@code stop}, of type Arrival, for today, from {@code from} to {@code to} minutes from now. */
    private static MainActivity addAlert(String route, String stop, int from, int to) {
        MainActivity activity = openAlerts();
        currentScreen(activity).getView().findViewById(R.id.button_floating_action).performClick();
        await("editor", () -> currentScreen(activity) instanceof MetroEditAlertFragment);
        pickRouteAndStop(activity, route, stop);
        View editor = currentScreen(activity).getView();
        ((Spinner) editor.findViewById(R.id.alert_type_spinner)).setSelection(1);
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, from);
        pickTime(editor, 0, time);
        // Adds to - from so the end lands to minutes from now: from -5 and to 30 give now - 5 to
        // now + 30.
        time.add(Calendar.MINUTE, to - from);
        pickTime(editor, 2, time);
        // DAY_OF_WEEK starts at Sunday = 1, so today is 0 on Sunday and 6 on Saturday. The day
        // comes from the end time, which setUp's noon zone keeps on the start's date.
        int today = time.get(Calendar.DAY_OF_WEEK) - 1;
        // On those two days today's entry is ticked in the day dialog so the alert covers today.
        if (today == 0 || today == 6) {
            ((ViewGroup) editor.findViewById(R.id.select_days_layout)).getChildAt(0).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, today, today);
        }
        shadowOf(activity).clickMenuItem(R.id.done);
        await("the alert listed", () -> currentScreen(activity) instanceof AlertsListFragment);
        return activity;
    }

    /** Runs the alert jobs enqueued so far, as JobScheduler would. */
    private static void runJobs() throws Exception {
        // Copied and cleared first, so work queued while these jobs run, such as a follow-up poll,
        // waits for the next call.
        List<Intent> work = new ArrayList<>(WorkKeepingJobScheduler.WORK);
        WorkKeepingJobScheduler.WORK.clear();
        MetroLiteAlertService service = Robolectric.setupService(MetroLiteAlertService.class);
        // onHandleWork is declared on AlertService, not on the subclass, and reflection opens it
        // so it can be called directly.
        Method onHandleWork = AlertService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        for (Intent intent : work) {
            onHandleWork.invoke(service, intent);
        }
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void anOpenWindowPollsTheRouteAndNotifiesWhenTheBusArrives() throws Exception {
        // the stand-in's clock: a Wednesday, 08:29:19 in Los Angeles; westbound bus 5321 of line 28 is 41 s before stop 2804
        System.setProperty("backend.stub.now", "2026-12-09T16:29:19Z");
        addAlert("28", "2804", -5, 30);
        // Saving arms one daily repeating alarm, and since the window is already open, one job is
        // queued at once.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().getScheduledAlarms().get(0).getIntervalMs());
        assertEquals(1, WorkKeepingJobScheduler.WORK.size());

        // first poll, in a locale with a decimal comma: the bus is seen at the stop and kept where it was seen;
        // the next poll is armed beside the daily alarm
        Locale.setDefault(Locale.GERMANY);
        runJobs();
        // No notification yet: the bus has not reached the stop.
        assertNull(notifications().getNotification(1));
        StatusDatabase statuses = new StatusDatabase(app);
        String seen = statuses.find(storedAlerts().get(0).getId(), "5321", null).encodeLocations();
        statuses.close();
        // Under the German locale a locale-formatted latitude would read 34,0; finding ,34.0 shows
        // it is written with a decimal point.
        assertTrue(seen, seen.contains(",34.0"));
        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms().getScheduledAlarms();
        assertEquals(2, armed.size());
        // The poll is the one-shot alarm, with interval 0; the other is the daily one.
        ShadowAlarmManager.ScheduledAlarm poll = armed.get(0).getIntervalMs() == 0 ? armed.get(0) : armed.get(1);
        // the bus's next report, 30 s later: 11 s before the stop
        System.setProperty("backend.stub.now", "2026-12-09T16:29:49Z");
        // Firing the alarm queues the job asynchronously, hence the await before running it.
        alarms().fireAlarm(poll);
        await("the poll's job", () -> WorkKeepingJobScheduler.WORK.size() == 1);
        runJobs();

        Notification notification = notifications().getNotification(1);
        assertNotNull(notification);
        assertEquals("alerts", notification.getChannelId());
        String message = "Vehicle 5321 on route 28 is arriving at stop 2804 (Olympic / Vermont).";
        assertEquals(message, notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Masked, so only the vibrate bit is checked and other defaults may also be set.
        assertEquals(Notification.DEFAULT_VIBRATE, notification.defaults & Notification.DEFAULT_VIBRATE);

        // tapped: the alert message screen
        MainActivity shown = Robolectric.buildActivity(MainActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        await("alert message", () -> currentScreen(shown) instanceof AlertMessageFragment);
        assertTrue(texts(currentScreen(shown).getView()).contains(message));

        // its action: the tracking link of the bus, which opens the app tracking it
        Notification.Action track = notification.actions[0];
        assertEquals("Track vehicle 5321", track.title.toString());
        Intent link = shadowOf(track.actionIntent).getSavedIntent();
        assertEquals("http://busapp.example/v/5321", link.getDataString());
        MetroLiteSiteUriHandler handler = Robolectric.buildActivity(MetroLiteSiteUriHandler.class, link).setup().get();
        await("tracking", () -> shadowOf(handler).peekNextStartedActivity() != null);
        // SiteUriHandler marks the main activity's launch intent with the track type once the bus
        // is found.
        assertEquals("track", shadowOf(handler).getNextStartedActivity().getStringExtra(TransitTrackerActivity.EXTRA_INTENT_TYPE));
    }

    @Test
    public void aWindowWithoutVehiclesEndsWithTheErrorNotification() throws Exception {
        // 03:00 in Los Angeles: line 20 does not run
        System.setProperty("backend.stub.now", "2026-12-09T11:00:00Z");
        // the window is over when its last poll runs
        addAlert("20", "2003", -7, -1);
        // The window has ended, so saving queues no job; only the daily alarm is armed.
        assertEquals(0, WorkKeepingJobScheduler.WORK.size());
        // in a locale that writes numbers in other digits (Arabic)
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        // Firing the daily alarm runs the window's last check, which finds no vehicle.
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        await("the alarm's job", () -> WorkKeepingJobScheduler.WORK.size() == 1);
        runJobs();

        Notification notification = notifications().getNotification(2);
        assertNotNull(notification);
        // The error is saved on the alert as well as shown in the notification.
        assertTrue(storedAlerts().get(0).getError().startsWith("No route 20 vehicles met these conditions for stop 2003"));
        MainActivity shown = Robolectric.buildActivity(MainActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        // Tapping the error notification opens the alert list with the error in the alert's row.
        await("alert list", () -> currentScreen(shown) instanceof AlertsListFragment && rowOf(shown, "No route 20") == 0);
    }

    @Test
    public void afterARestartTheSavedAlertsAreArmedAgain() throws Exception {
        addAlert("28", "2802", 60, 90);
        // a restart loses the alarms
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancelAll();
        assertEquals(0, alarms().getScheduledAlarms().size());
        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        await("the daily alarm", () -> alarms().getScheduledAlarms().size() == 1);
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().getScheduledAlarms().get(0).getIntervalMs());
        // The window starts an hour from now, so re-arming queues no job.
        assertEquals(0, WorkKeepingJobScheduler.WORK.size());
    }
}
