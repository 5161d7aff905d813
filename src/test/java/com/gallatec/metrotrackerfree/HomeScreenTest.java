/*
 * Robolectric tests that drive the app's home screen, its list of saved cards, and the screens it
 * opens: the sort dialog, the add sheet, help, card taps, card menus and the settings screen. Each
 * test starts the app through startWithCards, which waits until the two default cards are listed.
 * Cards are inserted through the app's content provider, and adapter rows and menu windows are
 * read back through Robolectric shadows. Backend calls go to the server started by AppTestSupport
 * before each test. The static feature-flags object is swapped in allowLocalActivities and put
 * back in restoreEnvironment, around every test.
 */
package com.gallatec.metrotrackerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.gallatec.backendstub.BackendStub;
import com.gallatec.metrotracker.R;
import com.gallatec.metrotracker.ui.track.MetroTrackFragment;
import com.gallatec.metrotrackerfree.provider.MetroLiteProvider;
import com.gallatec.transittracker.model.ScheduleStops;
import com.gallatec.transittracker.model.api.Stop;
import com.gallatec.transittracker.nearby.CloseStops;
import com.gallatec.transittracker.track.MonitoringRequest;
import com.gallatec.transittracker.ui.PreferencesFragment;
import com.gallatec.transittracker.ui.alertoptions.HomeFragment;
import com.gallatec.transittracker.ui.closestops.CloseStopsMapFragment;
import com.gallatec.transittracker.ui.help.HelpFragment;
import com.gallatec.transittracker.ui.schedule.RouteNumberFragment;
import com.gallatec.transittracker.ui.schedule.ScheduleFragment;
import com.gallatec.transittracker.ui.schedule.ScheduleMapFragment;
import com.gallatec.transittracker.ui.track.TrackMapFragment;
import com.gallatec.transittracker.ui.view.FontHelper;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends AppTestSupport {

    /**
     * The flags object that was in place before the test, kept so restoreEnvironment can put it
     * back after each test.
     */
    private Object sandboxFlags;

    @Before
    public void allowLocalActivities() {
        // LocalActivityManager starts the preferences screen through ActivityThread.performLaunchActivity,
        // which with this flag on asks whether the intent is an SDK sandbox activity through the
        // system context, null under Robolectric; an app's own activity never is one, so with the
        // flag off the answer is the same.
        sandboxFlags = ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS");
        // A fake flags object with this one flag set to false replaces the static one that the
        // Flags accessors read.
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl();
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
    }

    @After
    public void restoreEnvironment() {
        // JUnit runs this after every test, including a failed one, so the fake never stays in
        // place past the test that set it.
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", sandboxFlags);
    }

    /**
     * Starts the app with no extras and waits up to the 10 s of await for exactly two cards. The
     * other tests show that these are a schedule card and a tracking card, both titled "28".
     */
    private static MainActivity startWithCards() {
        MainActivity activity = startApp(null).get();
        // Polled, so an adapter that is still empty or missing only delays the check and does not
        // fail it.
        await("the default cards", () -> cardTitles(activity).size() == 2);
        return activity;
    }

    private static ListView cardList(MainActivity activity) {
        return activity.findViewById(android.R.id.list);
    }

    /** The titles the cards show, top to bottom. */
    private static List<String> cardTitles(MainActivity activity) {
        // Each row is built fresh with adapter.getView and no recycled view, so titles are read
        // even for rows that are not laid out. A null adapter gives an empty list.
        ListView list = cardList(activity);
        ListAdapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            titles.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.card_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Inserts one card row through the provider's card URI. The sort test shows date_time drives
     * the "last added" order and last_used drives the "last used" order.
     */
    private static void addCard(String type, String subtype, String title, String json, long added, long used) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("subtype", subtype);
        values.put("title", title);
        values.put("json", json);
        values.put("date_time", added);
        values.put("last_used", used);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MetroLiteProvider.transitCardUri, values);
    }

    /**
     * Opens the sort dialog from the options menu and presses OK. A null choice leaves the
     * selection the dialog opened with; otherwise the item at that index is clicked first.
     */
    private static void sortBy(MainActivity activity, Integer choice) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.sort));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (choice != null) {
            shadowOf(dialog).clickOnItem(choice);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The list position of the first card of that type. */
    private static int cardOfType(MainActivity activity, String type) {
        // The adapter's items are Cursors over the card rows, so the type column is read from each
        // in list order. A missing type throws AssertionError, not -1.
        ListAdapter adapter = cardList(activity).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Cursor cursor = (Cursor) adapter.getItem(i);
            if (type.equals(cursor.getString(cursor.getColumnIndex("type")))) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " card");
    }

    private static void openCard(MainActivity activity, String type) {
        shadowOf(cardList(activity)).performItemClick(cardOfType(activity, type));
    }

    /** Taps the menu button of the first card of that type, then the menu item with that title. */
    private static void cardMenu(MainActivity activity, String type, String item) {
        // Idling 100 ms of main-looper time runs pending layout work, so the card's row exists as
        // a child before it is looked up.
        ListView list = cardList(activity);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // getChildAt counts only the rows on screen, so the adapter position is shifted by the
        // first visible position. For example, position 3 with row 1 at the top gives child 2.
        list.getChildAt(cardOfType(activity, type) - list.getFirstVisiblePosition()).findViewById(R.id.menu).performClick();
        ShadowLooper.idleMainLooper();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        // the newest window with a list: the database update offer may open over the menu
        ListView menu = null;
        // Walks from the newest window back. The loop has no lower bound, so if no window holds a
        // list the index drops below zero and get throws.
        for (int i = windows.size() - 1; menu == null; i--) {
            menu = findList(windows.get(i));
        }
        // Matches the first menu item whose text contains the given string.
        shadowOf(menu).performItemClick(shadowOf(menu).findIndexOfItemContainingText(item));
    }

    /**
     * Depth-first, pre-order search: the view itself is checked first, then each child in order. A
     * leaf with no list gives null.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** The names of the services the schedule screen in front lists, once it lists some. */
    private static List<String> servicesShown(MainActivity activity) {
        // Returns an empty list until a schedule screen is in front with its view created, so it
        // can be polled inside await. Each row's name is read from a freshly built row view.
        List<String> names = new ArrayList<>();
        if (currentScreen(activity) instanceof ScheduleFragment && currentScreen(activity).getView() != null) {
            ListAdapter adapter = ((ListView) currentScreen(activity).getView().findViewById(android.R.id.list)).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                names.add(((TextView) adapter.getView(i, null, null).findViewById(R.id.name)).getText().toString());
            }
        }
        return names;
    }

    @Test
    public void sortDialogOrdersTheCardsAndOkKeepsTheSavedOrder() {
        MainActivity activity = startWithCards();
        addCard("schedule", null, "10", "", 3, 1);
        addCard("close_stops_request", null, "20", "{}", 1, 3);
        addCard("monitoring_request", "0", "5", "{}", 2, 2);
        // OK without a new choice keeps the saved order, last added by default
        sortBy(activity, null);
        // Last added: "10" (added 3), then "5" (added 2), then "20" (added 1), after the defaults.
        await("cards sorted by last added", () -> cardTitles(activity).equals(Arrays.asList("28", "28", "10", "5", "20")));
        sortBy(activity, 0);
        // Title order is numeric: "5" comes before "10". A plain string order would put "5" last.
        await("cards sorted by title", () -> cardTitles(activity).equals(Arrays.asList("5", "10", "20", "28", "28")));
        sortBy(activity, 3);
        // Last used: "20" (used 3), then "5" (used 2), then "10" (used 1).
        await("cards sorted by last used", () -> cardTitles(activity).equals(Arrays.asList("28", "28", "20", "5", "10")));
        sortBy(activity, 1);
        // The type order puts the schedule card "10" first and the close-stops card "20" last,
        // between which the two "28" cards surround the tracking card "5".
        await("cards sorted by type", () -> cardTitles(activity).equals(Arrays.asList("10", "28", "5", "28", "20")));
    }

    @Test
    public void addButtonShowsTheSheetWhoseShortcutsOpenTrackAndSchedules() {
        MainActivity activity = startWithCards();
        View sheet = activity.findViewById(R.id.bottom_sheet);
        View addButton = activity.findViewById(R.id.button_floating_action);
        // A touch on the card list comes first; after it the sheet must be hidden and the add
        // button shown.
        cardList(activity).dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.GONE, sheet.getVisibility());
        assertEquals(View.VISIBLE, addButton.getVisibility());
        // Tapping the add button swaps the two: the sheet appears and the button hides.
        addButton.performClick();
        assertEquals(View.VISIBLE, sheet.getVisibility());
        assertEquals(View.GONE, addButton.getVisibility());
        activity.findViewById(R.id.track_action).performClick();
        await("the track screen", () -> currentScreen(activity) instanceof MetroTrackFragment);
        // Returns from the track screen so the schedule shortcut is tried from the home screen.
        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.findViewById(R.id.schedule_action).performClick();
        await("the schedules screen", () -> currentScreen(activity) instanceof RouteNumberFragment);
    }

    @Test
    public void helpShowsTheHelpOfTheScreenInFront() {
        MainActivity activity = startWithCards();
        activity.findViewById(R.id.button_floating_action).performClick();
        activity.findViewById(R.id.schedule_action).performClick();
        await("the schedules screen", () -> currentScreen(activity) instanceof RouteNumberFragment);
        // The help item is handled, returning true, while a screen with help text is in front.
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.help)));
        await("the help screen", () -> currentScreen(activity) instanceof HelpFragment && currentScreen(activity).getView() != null);
        assertEquals(activity.getString(R.string.route_number_help), ((TextView) currentScreen(activity).getView().findViewById(R.id.text)).getText().toString());
        // back on the card list, which has no help
        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertTrue(currentScreen(activity) instanceof HomeFragment);
        assertFalse(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.help)));
    }

    @Test
    public void trackingCardStartsTrackingItsRequest() {
        MainActivity activity = startWithCards();
        openCard(activity, "monitoring_request");
        await("the tracking map", () -> currentScreen(activity) instanceof TrackMapFragment);
        // The tracking map gets its requests as a parcelable list argument. The first request is
        // the default card's route "28".
        ArrayList<MonitoringRequest> requests = currentScreen(activity).getArguments().getParcelableArrayList("requests");
        assertEquals("28", requests.get(0).getNumber());
    }

    @Test
    public void scheduleCardsOpenTheRouteScheduleDownloadedThenStored() {
        MainActivity activity = startWithCards();
        openCard(activity, "schedule");
        // The first open downloads route 28's schedule from the backend and writes 28.json to
        // internal files.
        await("route 28's services", () -> servicesShown(activity).contains("Eastbound"));
        assertTrue(new File(activity.getFilesDir(), "28.json").exists());
        activity.getSupportFragmentManager().popBackStackImmediate();
        // stored: opens without the backend
        BackendStub.stop();
        openCard(activity, "schedule");
        await("route 28's stored services", () -> servicesShown(activity).contains("Westbound"));
    }

    @Test
    public void closeStopsCardRunsItsSearchAndOpensTheStopsMap() {
        MainActivity activity = startWithCards();
        // Saving a close-stops search makes a card titled by the search's name. Opening the card
        // then runs the search against the backend, which answers with three stops.
        new MetroLiteConfig().saveCloseStops(activity, new CloseStops("Olympic / Fairfax", 34.0577, -118.3612, 3, null));
        await("the close-stops card", () -> cardTitles(activity).contains("Olympic / Fairfax"));
        openCard(activity, "close_stops_request");
        await("the stops map", () -> currentScreen(activity) instanceof CloseStopsMapFragment);
        // The stops map receives the found stops as a parcelable list argument, in the order the
        // backend answered them.
        ArrayList<Stop> stops = currentScreen(activity).getArguments().getParcelableArrayList("stops");
        assertEquals(3, stops.size());
        assertEquals("Olympic / Fairfax", stops.get(0).getName());
    }

    @Test
    public void scheduleCardMenuViewsTheMapUpdatesAndDeletes() {
        MainActivity activity = startWithCards();
        // "View map" opens the map without first opening the schedule list, yet it stores 28.json,
        // as the next assertion checks.
        cardMenu(activity, "schedule", "View map");
        await("the schedule map", () -> currentScreen(activity) instanceof ScheduleMapFragment);
        activity.getSupportFragmentManager().popBackStackImmediate();
        File file = new File(activity.getFilesDir(), "28.json");
        assertTrue(file.exists());
        cardMenu(activity, "schedule", "Update schedule");
        // Read right after the tap, with no idling, so the progress dialog is shown as soon as the
        // menu item is clicked.
        assertEquals("querying route 28...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        await("the updated schedule", () -> servicesShown(activity).contains("Eastbound"));
        activity.getSupportFragmentManager().popBackStackImmediate();
        cardMenu(activity, "schedule", "Delete");
        // Deleting leaves only the default tracking card and also removes the stored schedule
        // file.
        await("the schedule card gone", () -> cardTitles(activity).equals(Arrays.asList("28")));
        assertFalse(file.exists());
    }

    /**
     * Opens settings from the options menu and returns the preference screen's list once its view
     * exists.
     */
    private static ListView openSettings(MainActivity activity) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.settings));
        await("the preferences screen", () -> currentScreen(activity) instanceof PreferencesFragment && currentScreen(activity).getView() != null);
        return currentScreen(activity).getView().findViewById(android.R.id.list);
    }

    /** Taps the preference with that title, then (for a list) the entry with that text. */
    private static void choose(ListView preferences, String title, String entry) {
        // Preferences are matched by a substring of their title, so "external storage" finds a
        // longer title. For a list preference, the entry is chosen by its exact text in the
        // dialog.
        shadowOf(preferences).performItemClick(shadowOf(preferences).findIndexOfItemContainingText(title));
        if (entry != null) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(entry));
        }
    }

    @Test
    public void preferencesChangedInTheSettingsScreenAreWhatTheAppReads() {
        MainActivity activity = startWithCards();
        ListView preferences = openSettings(activity);
        Fragment settings = currentScreen(activity);
        choose(preferences, "Theme", "Dark");
        choose(preferences, "Font", "Bold");
        // A null entry means the preference is toggled by the tap alone. The restarted app later
        // reads services as not combined.
        choose(preferences, "Combine services", null);
        long now = SystemClock.uptimeMillis();
        // Back is sent as a key down and up pair through the activity's key dispatch, as a real
        // press would be, rather than by popping the back stack directly.
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        await("the card list", () -> currentScreen(activity) instanceof HomeFragment);
        // the closed settings screen no longer hears Back presses
        assertFalse(EventBus.getDefault().isRegistered(settings));

        // A second activity reads the saved preferences at start. The dark theme shows as the
        // list's background color, and the bold font as the route-number field's typeface.
        MainActivity restarted = startWithCards();
        assertEquals(restarted.getColor(R.color.dark_gray), ((ColorDrawable) cardList(restarted).getBackground()).getColor());
        openCard(restarted, "schedule");
        await("route 28's services", () -> servicesShown(restarted).contains("Eastbound"));
        // The schedule screen receives its stops as a parcelable argument, which carries the
        // combine setting it was opened with.
        assertFalse(((ScheduleStops) currentScreen(restarted).getArguments().getParcelable("schedule_stops")).isServicesCombined());
        restarted.getSupportFragmentManager().popBackStackImmediate();
        restarted.findViewById(R.id.button_floating_action).performClick();
        restarted.findViewById(R.id.schedule_action).performClick();
        await("the schedules screen", () -> currentScreen(restarted) instanceof RouteNumberFragment && currentScreen(restarted).getView() != null);
        assertEquals(FontHelper.loadTypeface(restarted, "Roboto-Bold.ttf"), ((TextView) restarted.findViewById(R.id.route_number)).getTypeface());
    }

    @Test
    public void storingSchedulesExternallyMovesTheFilesAndTheCardsFollow() {
        MainActivity activity = startWithCards();
        openCard(activity, "schedule");
        await("route 28's services", () -> servicesShown(activity).contains("Eastbound"));
        activity.getSupportFragmentManager().popBackStackImmediate();
        File internal = new File(activity.getFilesDir(), "28.json");
        File external = new File(activity.getExternalFilesDir(null), "28.json");
        assertTrue(internal.exists());
        // Checked without waiting, so the file move happens during the tap on the preference.
        choose(openSettings(activity), "external storage", null);
        assertFalse(internal.exists());
        assertTrue(external.exists());
        try (Cursor cursor = activity.getContentResolver().query(MetroLiteProvider.transitCardUri, null, "type='schedule'", null, null)) {
            cursor.moveToFirst();
            // For a schedule card, the json column holds the stored file's path, which is
            // rewritten to the external location.
            assertEquals(external.getAbsolutePath(), cursor.getString(cursor.getColumnIndex("json")));
        }
    }
}
