/*
 * Drives the schedules feature end to end under Robolectric. The route number screen downloads a
 * route's schedule, caches it as a JSON file in the app's files directory and stores a schedule
 * card. The services, origin stops, destination stops and trip times screens follow, along with
 * the schedule map, favourites, and the alerts and tracking offered in the drawer. The helpers at
 * the top move between screens by tapping drawer entries, list rows and menu items, then wait on
 * the current fragment and its adapter before reading rows. Several tests rewrite the cached JSON
 * or a stored card and reopen a screen, so the app reads the edited data.
 */
package com.gallatec.metrotrackerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.gallatec.metrotracker.R;
import com.gallatec.backendstub.BackendStub;
import com.gallatec.metrotrackerfree.provider.MetroLiteProvider;
import com.gallatec.transittracker.alerts.AlertDefinition;
import com.gallatec.transittracker.model.api.ScheduleResponse;
import com.gallatec.transittracker.model.api.Stop;
import com.gallatec.transittracker.ui.alertedit.EditAlertFragment;
import com.gallatec.transittracker.ui.alertoptions.Destination;
import com.gallatec.transittracker.ui.schedule.ScheduleMapFragment;
import com.gallatec.transittracker.ui.schedule.StopTimesDialogFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gallatec.transittracker.ui.schedule.RouteNumberFragment;
import com.gallatec.transittracker.ui.schedule.ScheduleFragment;
import com.gallatec.transittracker.ui.schedule.ScheduleTimesFragment;
import com.gallatec.transittracker.ui.schedule.StopsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;


@RunWith(RobolectricTestRunner.class)
public class ScheduleTest extends AppTestSupport {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Finds the drawer entry whose label sits at the destination's ordinal in drawer_items and
     * clicks it. An unlisted entry fails the test, naming the label.
     */
    private static void drawer(MainActivity activity, Destination destination) {
        ListView drawer = activity.findViewById(R.id.drawer);
        String label = activity.getResources().getStringArray(R.array.drawer_items)[destination.ordinal()];
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (label.equals(drawer.getAdapter().getItem(i))) {
                drawer.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no drawer entry " + label);
    }

    /** An options menu item tapped: the call the framework makes, which hands it on to the screen. */
    private static void menu(MainActivity activity, int id) {
        // onMenuItemSelected with the options panel feature goes through the activity's own menu
        // dispatch, so the current fragment receives the item. Idling then runs any transaction or
        // dialog the handler posted.
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
        ShadowLooper.idleMainLooper();
    }

    private static void click(ListView list, int position) {
        // Passes a freshly built row for the position as the clicked view, rather than null.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static ListView listOf(Fragment fragment) {
        // Every list screen here keeps its list under android.R.id.list. The fragment's view must
        // already be created, or getView returns null.
        return fragment.getView().findViewById(android.R.id.list);
    }

    /** Types the route on the route number screen and submits it. */
    private static void submitRoute(MainActivity activity, String route) {
        // The wait covers a screen change still under way after a drawer click or a back press.
        await("route number screen", () -> currentScreen(activity) instanceof RouteNumberFragment);
        View view = currentScreen(activity).getView();
        ((TextView) view.findViewById(R.id.route_number)).setText(route);
        view.findViewById(R.id.submit_button).performClick();
    }

    /** The app started, the route downloaded through the SCHEDULES screen, its services listed. */
    private static MainActivity openSchedule(String route) {
        MainActivity activity = startApp(null).get();
        drawer(activity, Destination.SCHEDULES);
        submitRoute(activity, route);
        // A ScheduleFragment whose adapter is still null has not listed its services yet, so the
        // wait requires the adapter too.
        await("services of " + route, () -> currentScreen(activity) instanceof ScheduleFragment
                && listOf(currentScreen(activity)).getAdapter() != null);
        return activity;
    }

    private static String stopsTitle(MainActivity activity) {
        // The adapter is awaited before the title is read, because the title is what tells the
        // origin step from the destination step.
        await("stops", () -> currentScreen(activity) instanceof StopsFragment && listOf(currentScreen(activity)).getAdapter() != null);
        return ((TextView) currentScreen(activity).getView().findViewById(R.id.title)).getText().toString();
    }

    private static File scheduleFile(String route) {
        // The cache file is named after the route number, e.g. route 20 is 20.json in the files
        // directory.
        return new File(app().getFilesDir(), route + ".json");
    }

    private static int cards(String type, String title) {
        // Counts the stored cards that match both type and title, e.g. cards("schedule", "20") is
        // 1 after route 20 has been downloaded once.
        try (Cursor cursor = app().getContentResolver().query(MetroLiteProvider.transitCardUri, null,
                "type=? AND title=?", new String[] {type, title}, null)) {
            return cursor.getCount();
        }
    }

    /** Origin and destination picked on the stops screens of the first service: the trips between them. */
    private static MainActivity openTimes(String route, int origin, int destination) {
        MainActivity activity = openSchedule(route);
        // Row 0 is the first service. origin and destination are row positions on the two stops
        // lists.
        click(listOf(currentScreen(activity)), 0);
        assertEquals("choose your origin stop", stopsTitle(activity));
        click(listOf(currentScreen(activity)), origin);
        // The destination step reuses the same kind of screen with a new title, so the wait is on
        // the title text rather than the class.
        await("destination list", () -> "choose your destination stop".equals(stopsTitle(activity)));
        click(listOf(currentScreen(activity)), destination);
        await("trips", () -> currentScreen(activity) instanceof ScheduleTimesFragment && listOf(currentScreen(activity)).getAdapter() != null);
        return activity;
    }

    /** Waits for a marker at each stop, then for the stop tasks still queued (the spinner's first selection loads the stops again): one marker a stop. */
    private static ScheduleMapFragment awaitMap(MainActivity activity, int stops) {
        ShadowLooper.idleMainLooper(); // a service picked just before clears its markers first
        // Markers are counted by distinct title because stops loaded a second time add their
        // markers again. A distinct count equal to stops means every stop has at least one marker.
        await("schedule map", () -> currentScreen(activity) instanceof ScheduleMapFragment
                && ((List<Marker>) field(mapOf(currentScreen(activity)), "markers")).stream().map(Marker::getTitle).distinct().count() == stops);
        // A no-op task on AsyncTask's serial executor runs only after every task queued before it.
        // Once it is done, the stop tasks queued earlier have finished too.
        FutureTask<Void> queued = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(queued);
        await("stop tasks", queued::isDone);
        // Idling runs what those tasks posted to the main looper before the exact count is
        // checked, e.g. 5 markers for the 5 stops of route 20.
        ShadowLooper.idleMainLooper();
        assertEquals(stops, ((List<?>) field(mapOf(currentScreen(activity)), "markers")).size());
        return (ScheduleMapFragment) currentScreen(activity);
    }

    /** Opens the drawer, so it lists the screen's own items, and taps the one with this text. */
    private static void contextualItem(MainActivity activity, String text) {
        DrawerLayout layout = activity.findViewById(R.id.drawer_layout);
        ListView drawer = activity.findViewById(R.id.drawer);
        // Opening the drawer changes which items it lists. Idling lets that change reach the
        // adapter before the labels are read.
        layout.openDrawer(drawer);
        ShadowLooper.idleMainLooper();
        List<Object> labels = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            labels.add(drawer.getAdapter().getItem(i));
        }
        // The failure message prints every label, so a missing item shows what the drawer did
        // list.
        assertTrue(labels.toString(), labels.contains(text));
        drawer.performItemClick(null, labels.indexOf(text), 0);
        ShadowLooper.idleMainLooper();
    }

    private static AlertDefinition editedAlert(MainActivity activity) {
        await("alert editor", () -> currentScreen(activity) instanceof EditAlertFragment);
        // The editor receives the alert as its parcelable "alert" argument, which carries the
        // route or stop it was created for.
        return currentScreen(activity).getArguments().getParcelable("alert");
    }

    private static JsonObject cachedSchedule(String route) throws Exception {
        // Reads the whole cache file as UTF-8 and parses it to a JSON object; a missing file
        // throws.
        return JsonParser.parseString(new String(Files.readAllBytes(scheduleFile(route).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void cache(String route, JsonObject schedule) throws Exception {
        Files.write(scheduleFile(route).toPath(), schedule.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The cached schedule of route 28 gains an "Express" copy of each eastbound service: same direction and days. */
    private static void addExpressServices() throws Exception {
        JsonObject schedule = cachedSchedule("28");
        JsonArray services = new JsonArray();
        for (com.google.gson.JsonElement service : schedule.getAsJsonArray("services")) {
            services.add(service);
            // Only services whose inbound_outbound is 0 get a copy. deepCopy keeps the copy's
            // stops and days apart from the original before its name changes, so route 28's two
            // services become three.
            if (service.getAsJsonObject().get("inbound_outbound").getAsInt() == 0) {
                JsonObject express = service.deepCopy().getAsJsonObject();
                express.addProperty("name", "Express");
                services.add(express);
            }
        }
        // A new array is built and swapped in, because adding to the array while iterating over it
        // would disturb the loop.
        schedule.add("services", services);
        cache("28", schedule);
    }

    @Test
    public void routeNumberDownloadsCachesAndSavesCardThenUsesTheCache() throws Exception {
        installDatabase();
        MainActivity activity = startApp(null).get();
        drawer(activity, Destination.SCHEDULES);
        await("route number screen", () -> currentScreen(activity) instanceof RouteNumberFragment);
        // "2" typed, then the suggestion "20" (routes of the GTFS database) picked
        MultiAutoCompleteTextView input = currentScreen(activity).getView().findViewById(R.id.route_number);
        // The adapter appears once the route list has loaded. Text typed before that would show no
        // suggestions.
        await("suggestions", () -> input.getAdapter() != null);
        input.setText("2");
        // Placing the cursor after the one typed character makes "2" the term being completed.
        input.setSelection(1);
        // Three routes are expected to match "2". Waiting for that count makes sure filtering is
        // done before items are read.
        await("matching routes", () -> input.getAdapter().getCount() == 3);
        input.showDropDown();
        ShadowLooper.idleMainLooper();
        int twenty = 0;
        // The position of "20" among the matches is searched for rather than assumed.
        while (!"20".equals(input.getAdapter().getItem(twenty).toString())) {
            twenty++;
        }
        input.setListSelection(twenty);
        input.performCompletion();
        assertEquals("20", input.getText().toString());
        currentScreen(activity).getView().findViewById(R.id.submit_button).performClick();
        // The progress dialog is captured right after the submit, so it can be checked to have
        // closed once the services show.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        await("services", () -> currentScreen(activity) instanceof ScheduleFragment && listOf(currentScreen(activity)).getAdapter() != null);
        assertFalse(progress.isShowing());
        assertTrue(scheduleFile("20").exists());
        assertEquals(1, cards("schedule", "20"));
        // The per-route key, e.g. schedule_hash_20, is stored with the download and is what the
        // next request checks the cached file against.
        String hash = PreferenceManager.getDefaultSharedPreferences(app()).getString("schedule_hash_20", null);
        assertNotNull(hash);

        // the cached file is what the next request shows, once the stand-in says the hash is current
        String json = new String(Files.readAllBytes(scheduleFile("20").toPath()), StandardCharsets.UTF_8);
        // The edit marks the file: a row reading "Cached Eastbound" can only come from the cache,
        // never from a new download.
        Files.write(scheduleFile("20").toPath(), json.replace("Eastbound", "Cached Eastbound").getBytes(StandardCharsets.UTF_8));
        // The time of the last update check, with default 0, is compared after the second request
        // to prove that a check took place.
        long firstCheck = PreferenceManager.getDefaultSharedPreferences(app()).getLong("last_schedule_update_check_20", 0);
        activity.onBackPressed();
        // The 5 ms sleep makes the next check's timestamp strictly greater than the first.
        Thread.sleep(5);
        submitRoute(activity, "20");
        await("cached services", () -> currentScreen(activity) instanceof ScheduleFragment && listOf(currentScreen(activity)).getAdapter() != null);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getLong("last_schedule_update_check_20", 0) > firstCheck);
        assertEquals("Cached Eastbound", rowText(listOf(currentScreen(activity)), 0, R.id.name));
        // Opening the route from the cache adds no second card.
        assertEquals(1, cards("schedule", "20"));

        // with the server out of reach, the check fails and the cached file is shown
        activity.onBackPressed();
        stopBackend();
        submitRoute(activity, "20");
        await("cached services offline", () -> currentScreen(activity) instanceof ScheduleFragment && listOf(currentScreen(activity)).getAdapter() != null);
        assertEquals("Cached Eastbound", rowText(listOf(currentScreen(activity)), 0, R.id.name));
    }

    /** A null service or stop in a schedule reply reads as null and the rest is read on; equal stops hash alike. */
    @Test
    public void nullEntriesOfAScheduleReplyReadAsNull() throws Exception {
        String stop = "{\"id\": \"12001\", \"name\": \"Wilshire / Westwood\"}";
        ScheduleResponse reply = reply("{\"success\": true, \"schedule\": {\"number\": \"20\", \"services\": [null, "
                + "{\"name\": \"Eastbound\", \"stops\": [null, " + stop + ", " + stop + "]}]}, \"hash\": \"h1\"}", ScheduleResponse.class);
        assertNull(reply.getSchedule().getServices().get(0));
        List<Stop> stops = reply.getSchedule().getServices().get(1).getStops();
        assertNull(stops.get(0));
        // subList(1, 3) takes the two copies of the stop and skips the null at 0. A set of size 1
        // means they are equal and hash alike.
        assertEquals(1, new HashSet<>(stops.subList(1, 3)).size());
        assertEquals("h1", reply.getHash());
    }

    @Test
    public void unknownRouteSaysTheDownloadFailed() {
        MainActivity activity = startApp(null).get();
        drawer(activity, Destination.SCHEDULES);
        submitRoute(activity, "999");
        // The progress dialog is captured so that the wait ends when a different dialog, the
        // failure message, becomes the latest one.
        Dialog progress = ShadowDialog.getLatestDialog();
        await("the failure message", () -> ShadowDialog.getLatestDialog() != progress);
        assertFalse(progress.isShowing());
        // The expected message is the route_download_failed string formatted with the route number
        // "999".
        assertEquals(activity.getString(R.string.route_download_failed, "999"),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertTrue(currentScreen(activity) instanceof RouteNumberFragment);
        // A failed download leaves neither a cache file nor a card behind.
        assertFalse(scheduleFile("999").exists());
        assertEquals(0, cards("schedule", "999"));
    }

    @Test
    public void servicesStopsAndTripsBackFromDestinationAsksForOriginAgain() {
        MainActivity activity = openSchedule("20");
        ListView services = listOf(currentScreen(activity));
        assertEquals(2, services.getAdapter().getCount());
        assertEquals("Westbound", rowText(services, 1, R.id.name));
        click(services, 0);
        assertEquals("choose your origin stop", stopsTitle(activity));
        click(listOf(currentScreen(activity)), 1);
        await("destination list", () -> "choose your destination stop".equals(stopsTitle(activity)));
        // Back from the destination list returns to the origin list of the same service; idling
        // completes the pop.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("choose your origin stop", stopsTitle(activity));
        activity.onBackPressed();
        await("services", () -> currentScreen(activity) instanceof ScheduleFragment && listOf(currentScreen(activity)).getAdapter() != null);
        click(listOf(currentScreen(activity)), 0);
        assertEquals("choose your origin stop", stopsTitle(activity));
        click(listOf(currentScreen(activity)), 1);
        await("destination list", () -> "choose your destination stop".equals(stopsTitle(activity)));
        // Origin row 1 and destination row 3 give the trip between the two stops checked below.
        click(listOf(currentScreen(activity)), 3);
        await("trips", () -> currentScreen(activity) instanceof ScheduleTimesFragment && listOf(currentScreen(activity)).getAdapter() != null);

        View times = currentScreen(activity).getView();
        assertEquals("Wilshire / Beverly", ((TextView) times.findViewById(R.id.origin)).getText().toString());
        assertEquals("Wilshire / Western", ((TextView) times.findViewById(R.id.destination)).getText().toString());
        ListView trips = listOf(currentScreen(activity));
        ((CheckBox) times.findViewById(R.id.hide_past)).setChecked(false);
        // With hide_past off, the count does not depend on the time of day.
        assertEquals(60, trips.getAdapter().getCount()); // 05:00 to 24:40 every 20 minutes
        // The upcoming count is taken both before and after the filter is turned on. A trip that
        // leaves during the check still falls between the two bounds.
        long before = upcoming(312);
        ((CheckBox) times.findViewById(R.id.hide_past)).setChecked(true);
        int shown = trips.getAdapter().getCount();
        assertTrue(shown + " of " + before, shown <= before && shown >= upcoming(312));
    }

    /** How many of today's trips leaving first minutes after midnight, then every 20 minutes (60 trips), have not left yet. */
    private static long upcoming(int first) {
        // Departure instants are built from today's midnight in the default time zone.
        java.util.Calendar midnight = java.util.Calendar.getInstance();
        midnight.set(midnight.get(java.util.Calendar.YEAR), midnight.get(java.util.Calendar.MONTH), midnight.get(java.util.Calendar.DAY_OF_MONTH), 0, 0, 0);
        long now = System.currentTimeMillis();
        // Trip k leaves first + 20k minutes after midnight and counts if that instant is now or
        // later. For example, with first 300 and the time 10:00, trips k = 15 to 59 count, 45 of
        // 60.
        return java.util.stream.IntStream.range(0, 60).filter(k -> midnight.getTimeInMillis() + (first + 20L * k) * 60000 >= now).count();
    }

    /** The home screen's card with this title tapped, once the home screen lists count cards. */
    private static void openCard(MainActivity activity, String title, int count) {
        // Going through the HOME entry and waiting for the exact card count makes sure the list
        // includes any card just saved.
        drawer(activity, Destination.HOME);
        await("cards", () -> currentScreen(activity) instanceof com.gallatec.transittracker.ui.alertoptions.HomeFragment
                && listOf(currentScreen(activity)).getAdapter() != null && listOf(currentScreen(activity)).getAdapter().getCount() == count);
        ListView cards = listOf(currentScreen(activity));
        for (int i = 0; i < cards.getAdapter().getCount(); i++) {
            // Cards are matched by title text, and the first match is tapped.
            if (title.equals(rowText(cards, i, R.id.card_title))) {
                click(cards, i);
                return;
            }
        }
        throw new AssertionError("no card " + title);
    }

    @Test
    public void tripSavedAsFavouriteCardOpensItsTripTimesForToday() throws Exception {
        MainActivity activity = openTimes("20", 0, 2);
        // Origin and destination are kept to check that the favourite card reopens the same trip.
        String origin = text(currentScreen(activity), R.id.origin);
        String destination = text(currentScreen(activity), R.id.destination);
        // The favourite item opens a dialog. Confirming it stores the trip as a schedule_stops
        // card titled with the route and line name.
        menu(activity, R.id.favorite);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, cards("schedule_stops", "20 - Metro Local Line"));

        // Four cards: the two default ones, route 20's schedule card from the download, and the
        // new favourite.
        openCard(activity, "20 - Metro Local Line", 4);
        await("trips", () -> currentScreen(activity) instanceof ScheduleTimesFragment && listOf(currentScreen(activity)).getAdapter() != null);
        assertEquals(origin, text(currentScreen(activity), R.id.origin));
        assertEquals(destination, text(currentScreen(activity), R.id.destination));
        Menu options = new RoboMenu(activity);
        // Building the options menu anew shows that a trip opened from its favourite card offers
        // no favourite item.
        activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, options);
        assertNull(options.findItem(R.id.favorite));

        // the favourite's service and the cached schedule's services leave out today's weekday
        DayOfWeek weekday = LocalDate.now().getDayOfWeek();
        // getValue runs from 1 for Monday to 7 for Sunday, so the modulo gives 0 for Sunday and 1
        // to 6 for the rest. That is the index into a seven-character day string that starts on
        // Sunday.
        int today = weekday.getValue() % 7; // Sunday first
        // All ones with a 0 at today's index, e.g. on Wednesday (index 3) it is 1110111.
        String days = "1111111".substring(0, today) + "0" + "1111111".substring(today + 1);
        JsonObject schedule = cachedSchedule("20");
        for (com.google.gson.JsonElement service : schedule.getAsJsonArray("services")) {
            // Each service's days object is keyed by the lower-case day name, e.g. "wednesday",
            // which is set to false.
            service.getAsJsonObject().getAsJsonObject("days").addProperty(weekday.name().toLowerCase(Locale.ROOT), false);
        }
        cache("20", schedule);
        ContentValues card = new ContentValues();
        try (Cursor stored = app().getContentResolver().query(MetroLiteProvider.transitCardUri, null, "type=?", new String[] {"schedule_stops"}, null)) {
            stored.moveToFirst();
            // The card's JSON holds its days as a 1111111 string. Replacing it with the mask takes
            // today out of the favourite as well.
            card.put("json", stored.getString(stored.getColumnIndex("json")).replace("1111111", days));
        }
        app().getContentResolver().update(MetroLiteProvider.transitCardUri, card, "type=?", new String[] {"schedule_stops"});
        openCard(activity, "20 - Metro Local Line", 4);
        // With no service today, reopening the card shows this toast, and the trip times screen
        // stays current.
        await("the no-service message", () -> activity.getString(R.string.schedule_map_no_service).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(currentScreen(activity) instanceof ScheduleTimesFragment);
    }

    @Test
    public void scheduleMapShowsShapeStopsNextDepartureAndStopTimes() throws Exception {
        installDatabase();
        MainActivity activity = openSchedule("20");
        menu(activity, R.id.map);
        // Route 20 has five stops, so five markers are awaited.
        GoogleMap map = mapOf(awaitMap(activity, 5));
        List<Polyline> shape = field(map, "polylines");
        // The shape is awaited on its own because the marker wait does not cover polylines.
        await("route shape", () -> !shape.isEmpty());
        assertEquals(6, ((List<?>) field(shape.get(0), "points")).size()); // the shape of route 20 in the GTFS database
        Marker first = null;
        for (Marker marker : (List<Marker>) field(map, "markers")) {
            // Every marker's snippet must begin with the next-vehicle text. The loop also keeps
            // the marker titled for stop 2001 for the tap below.
            assertTrue((String) field(marker, "snippet"), ((String) field(marker, "snippet")).startsWith("next vehicle: "));
            first = marker.getTitle().equals("Wilshire / Westwood (2001)") ? marker : first;
        }
        ListView drawer = activity.findViewById(R.id.drawer);
        // The drawer keeps the SCHEDULES entry checked while the map is shown.
        assertEquals(activity.getResources().getStringArray(R.array.drawer_items)[Destination.SCHEDULES.ordinal()],
                drawer.getAdapter().getItem(drawer.getCheckedItemPosition()));

        ((GoogleMap.OnInfoWindowClickListener) field(map, "infoWindowClickListener")).onInfoWindowClick(first);
        // Calling the info window listener stored by the map stands for a tap. Idling lets the
        // stop times dialog fragment it opens be added.
        ShadowLooper.idleMainLooper();
        StopTimesDialogFragment times = (StopTimesDialogFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof StopTimesDialogFragment).findFirst().get();
        // The dialog holds all 60 departures of the day at that stop, and its title joins the line
        // name and the stop name.
        assertEquals(60, times.getArguments().getLongArray("times").length);
        assertEquals("Metro Local Line - Wilshire / Westwood", shadowOf(times.getDialog()).getTitle().toString());
    }

    @Test
    public void mapFromCardListsTodaysCombinedServices() throws Exception {
        // Opening route 28 once puts its schedule in the cache for addExpressServices to edit.
        openSchedule("28");
        addExpressServices();
        MainActivity activity = startApp(null).get();
        ListView cards = activity.findViewById(android.R.id.list);
        // The list stays at two cards because route 28's schedule card is one of the two default
        // cards.
        await("cards", () -> cards.getAdapter() != null && cards.getAdapter().getCount() == 2);
        // the card's "View map" item runs this requester (its androidx PopupMenu cannot be reached under Robolectric)
        ((com.gallatec.transittracker.schedule.ScheduleRequester) field(cards.getAdapter(), "mapRequester")).request("28", true, true);
        // Route 28's map shows six stop markers.
        ScheduleMapFragment fragment = awaitMap(activity, 6);
        Spinner spinner = fragment.getView().findViewById(R.id.service_spinner);
        // With combining on, the Express copy shares Eastbound's direction and days, so the two
        // merge into one spinner entry and two entries remain.
        assertEquals(2, spinner.getAdapter().getCount());
        assertTrue(((String) spinner.getAdapter().getItem(0)).startsWith("Eastbound/Express\n"));
        assertTrue(((String) spinner.getAdapter().getItem(1)).startsWith("Westbound\n"));
        // Selecting the second entry through its listener redraws the markers for Westbound, which
        // again number six.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
        awaitMap(activity, 6);
    }

    @Test
    public void servicesFollowTheCombinePreference() throws Exception {
        openSchedule("28");
        addExpressServices();
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("combine_services", false).commit();
        // Each openSchedule starts the app again, so the new services screen reads the preference
        // set just before. Combining off lists all three services; combining on merges Express
        // into Eastbound, leaving two.
        assertEquals(3, listOf(currentScreen(openSchedule("28"))).getAdapter().getCount());
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("combine_services", true).commit();
        assertEquals(2, listOf(currentScreen(openSchedule("28"))).getAdapter().getCount());
    }

    @Test
    public void routeNumberScreenRotatedBeforeItsRoutesAndDownloadComeIn() throws Exception {
        installDatabase();
        ActivityController<MainActivity> app = startApp(null);
        drawer(app.get(), Destination.SCHEDULES);
        // Running pending transactions makes the route number screen current at once, so the
        // reference kept is that screen and not the previous one.
        app.get().getSupportFragmentManager().executePendingTransactions();
        Fragment screen = currentScreen(app.get());
        submitRoute(app.get(), "999");
        // recreate replaces the activity, as on rotation, while the old screen's route list and
        // download are still running.
        app.recreate();
        // The left screen still receives its routes, which the wait checks through its routes
        // field.
        await("the routes of the screen left", () -> field(screen, "routes") != null);
        // the unknown route asked again: its failure comes after the first request's
        submitRoute(app.get(), "999");
        Dialog progress = ShadowDialog.getLatestDialog();
        // The wait ends when a dialog other than the progress dialog becomes the latest: the
        // failure message of this second request.
        await("the failure message", () -> ShadowDialog.getLatestDialog() != progress);
    }

    @Test
    public void screensWhoseScheduleFailsToLoadIgnoreFavouriteMapAndDate() {
        // combining off: a picked date lists the services screen's own schedule
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("combine_services", false).commit();
        ActivityController<MainActivity> app = startApp(null);
        drawer(app.get(), Destination.SCHEDULES);
        submitRoute(app.get(), "20");
        await("services", () -> currentScreen(app.get()) instanceof ScheduleFragment && listOf(currentScreen(app.get())).getAdapter() != null);
        click(listOf(currentScreen(app.get())), 0);
        // Called only for its wait; the title is not needed here.
        stopsTitle(app.get());
        click(listOf(currentScreen(app.get())), 0);
        await("destination list", () -> "choose your destination stop".equals(stopsTitle(app.get())));
        // the cached schedule is gone, and its download fails from here on
        assertTrue(scheduleFile("20").delete());
        BackendStub.stop();
        click(listOf(currentScreen(app.get())), 2);
        // The times screen opens even though its schedule fails to load, and the wait ends once no
        // dialog is showing.
        await("the failed download", () -> currentScreen(app.get()) instanceof ScheduleTimesFragment && !ShadowDialog.getLatestDialog().isShowing());
        menu(app.get(), R.id.favorite);
        // On this screen the favourite item shows no dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // rotated, then back to the services of a date picked anew
        app.recreate();
        // Three backs lead from the recreated times screen to the destination list, then the
        // origin list, then the services screen.
        for (int i = 0; i < 3; i++) {
            app.get().onBackPressed();
        }
        await("the failed download", () -> currentScreen(app.get()) instanceof ScheduleFragment && !ShadowDialog.getLatestDialog().isShowing());
        // On the failed services screen the map item must leave the screen unchanged, as the final
        // assertion checks.
        menu(app.get(), R.id.map);
        ((LinearLayout) currentScreen(app.get()).getView().findViewById(R.id.date_layout)).getChildAt(0).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first child of date_layout opened the date picker. Idling runs what confirming it
        // posted, and the services screen must still be current afterwards.
        ShadowLooper.idleMainLooper();
        assertTrue(currentScreen(app.get()) instanceof ScheduleFragment);
    }

    @Test
    public void mapAsksForTheUserPositionOnEveryResumeAndIsReleasedOnBack() {
        // The permission grant, the allowed location provider and the enabled GPS provider
        // together let the map request location updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps");
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        org.robolectric.android.controller.ActivityController<MainActivity> app = startApp(null);
        drawer(app.get(), Destination.SCHEDULES);
        submitRoute(app.get(), "20");
        await("services", () -> currentScreen(app.get()) instanceof ScheduleFragment && listOf(currentScreen(app.get())).getAdapter() != null);
        menu(app.get(), R.id.map);
        awaitMap(app.get(), 5);
        // A registered listener means location updates were requested: one after the map shows,
        // none after pause, and one again after resume.
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        app.pause();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        app.resume();
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        // The map view is kept so its state can still be read after back has removed the screen.
        View map = currentScreen(app.get()).getView().findViewById(R.id.map);
        app.get().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("destroyed", field(map, "state"));
    }

    @Test
    public void alertAndTrackingFromScheduleAndMap() throws Exception {
        MainActivity activity = openTimes("28", 0, 2);
        // This item is offered on the trip times screen, and the editor it opens must receive
        // route 28.
        contextualItem(activity, "Create alert for route 28");
        assertEquals("28", editedAlert(activity).getRouteNumber());
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        MainActivity mapped = openSchedule("28");
        menu(mapped, R.id.map);
        GoogleMap map = mapOf(awaitMap(mapped, 6));
        // Calling the stored marker click listener with the first marker stands for a tap on that
        // stop, after which the drawer offers an alert for it.
        Marker stop = ((List<Marker>) field(map, "markers")).get(0);
        ((GoogleMap.OnMarkerClickListener) field(map, "markerClickListener")).onMarkerClick(stop);
        // The stop code is the run of digits in parentheses at the end of the title, e.g.
        // "Wilshire / Westwood (2001)" gives 2001.
        String number = stop.getTitle().replaceAll(".*\\((\\d+)\\)$", "$1");
        contextualItem(mapped, "Create alert for stop " + number);
        assertEquals(number, editedAlert(mapped).getStopCode());
        ListView drawer = mapped.findViewById(R.id.drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            assertFalse(((String) drawer.getAdapter().getItem(i)).startsWith("Track stop")); // Metro builds no stop requests
        }

        contextualItem(activity, "Track route 28");
        // The latest dialog is the vehicles progress dialog opened by the tracking item.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals(activity.getString(R.string.loading_vehicles), shadowOf((android.app.ProgressDialog) loading).getMessage().toString());
        loading.cancel(); // so that no reply comes in once the next test has started
        ShadowLooper.idleMainLooper();
    }
}
