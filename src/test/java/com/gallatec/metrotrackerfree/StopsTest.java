/*
 * Robolectric tests that drive MainActivity through its drawer, the close-stops maps, the alert
 * editor and its route and stop pickers, and check what they show against the route/stop database
 * and the card content provider. Most tests start the app, accept the database update offer so a
 * filled gtfs.sqlite exists, then navigate by clicks and direct listener calls and poll with await
 * until the expected screen or adapter state appears. Map taps, marker clicks and long presses go
 * through listeners and lists read by name from the GoogleMap object rather than through touch
 * events. Other tests cover a download that cannot be written, a missing database, a stopped
 * backend, rotations and pause/resume.
 */
package com.gallatec.metrotrackerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.gallatec.metrotracker.R;
import com.gallatec.metrotrackerfree.provider.MetroLiteProvider;
import com.gallatec.transittracker.model.api.Stop;
import com.gallatec.transittracker.ui.RouteSearchFragment;
import com.gallatec.transittracker.ui.StopSearchFragment;
import com.gallatec.transittracker.ui.alertedit.AlertsListFragment;
import com.gallatec.transittracker.ui.alertedit.EditAlertFragment;
import com.gallatec.transittracker.ui.alertoptions.HomeFragment;
import com.gallatec.transittracker.ui.closestops.CloseStopsMapFragment;
import com.gallatec.transittracker.ui.closestops.CloseStopsSearchFragment;
import com.gallatec.transittracker.ui.schedule.ScheduleFragment;
import com.gallatec.transittracker.ui.track.TrackMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StopsTest extends AppTestSupport {

    /**
     * Reads the map's "markers" list through the field helper; the marker search for stop 2802 and
     * the user-position waits both scan this list.
     */
    private static List<Marker> markers(GoogleMap map) {
        return field(map, "markers");
    }

    /**
     * Matches rows with equals against the adapter's item objects, so the drawer items must be the
     * label strings themselves; the first matching row is clicked.
     */
    private static void openDrawerEntry(MainActivity activity, String label) {
        ListView drawer = activity.findViewById(R.id.drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (label.equals(drawer.getItemAtPosition(i))) {
                shadowOf(drawer).performItemClick(i);
                return;
            }
        }
        // Reached only when no row matched, so a renamed or missing entry fails the test here
        // instead of leaving the screen unchanged.
        throw new AssertionError("no drawer entry " + label);
    }

    /** The close-stops search map from the drawer, once its map listens. */
    private static GoogleMap openCloseStops(MainActivity activity) {
        openDrawerEntry(activity, "Close stops");
        await("close-stops search", () -> currentScreen(activity) instanceof CloseStopsSearchFragment);
        GoogleMap map = mapOf(currentScreen(activity));
        // longPress calls this listener directly, so calling it before the map has registered one
        // would throw a NullPointerException instead of searching.
        await("map ready", () -> field(map, "mapLongClickListener") != null);
        return map;
    }

    /**
     * Stands in for a touch by handing the coordinates straight to the map's registered long-press
     * listener.
     */
    private static void longPress(GoogleMap map, double latitude, double longitude) {
        ((GoogleMap.OnMapLongClickListener) field(map, "mapLongClickListener")).onMapLongClick(new LatLng(latitude, longitude));
    }

    private static CloseStopsMapFragment awaitStopsMap(MainActivity activity) {
        await("stops map", () -> currentScreen(activity) instanceof CloseStopsMapFragment);
        return (CloseStopsMapFragment) currentScreen(activity);
    }

    /**
     * Only cards of type close_stops_request are returned; callers own the cursor and close it
     * with try-with-resources.
     */
    private static Cursor closeStopsCards() {
        return RuntimeEnvironment.getApplication().getContentResolver().query(
                MetroLiteProvider.transitCardUri, null, "type=?", new String[] {"close_stops_request"}, null);
    }

    /**
     * Goes Alerts, then the floating action button, and returns the editor for a new alert.
     */
    private static EditAlertFragment openNewAlert(MainActivity activity) {
        openDrawerEntry(activity, "Alerts");
        await("alert list", () -> currentScreen(activity) instanceof AlertsListFragment);
        currentScreen(activity).getView().findViewById(R.id.button_floating_action).performClick();
        await("alert editor", () -> currentScreen(activity) instanceof EditAlertFragment);
        return (EditAlertFragment) currentScreen(activity);
    }

    /** Types into the picker's search field and waits until its list shows count rows. */
    private static ListView type(Fragment picker, String text, int count) {
        ListView list = picker.getView().findViewById(android.R.id.list);
        // The adapter must exist before typing, otherwise the filter text could be set before the
        // list is loaded.
        await("loaded list", () -> list.getAdapter() != null);
        ((EditText) picker.getView().findViewById(R.id.search_text)).setText(text);
        // The count must match exactly, so a filter that matches too many rows keeps this wait
        // unsatisfied.
        await(count + " rows for " + text, () -> list.getAdapter().getCount() == count);
        return list;
    }

    @Test
    public void startCheckDownloadsTheDatabaseAndTheManualCheckFindsItUpToDate() throws Exception {
        MainActivity activity = startApp(null).get();
        acceptDatabaseUpdate(activity);
        // A non-zero file length shows that accepting the update actually wrote the database.
        assertTrue(new File(activity.getApplicationInfo().dataDir, "databases/gtfs.sqlite").length() > 0);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.check_for_updates));
        // The reply is expected as an appcompat AlertDialog, not the framework AlertDialog
        // imported above.
        await("up-to-date message", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Your route/stops database is up to date.", message.getText().toString());

        // a manual check whose reply comes after the activity finished shows nothing
        Dialog upToDate = ShadowDialog.getLatestDialog();
        // The dismissed dialog is kept as a reference; the final assertSame proves no newer dialog
        // was created after it.
        upToDate.dismiss();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        long checked = prefs.getLong("gtfs_update_check", 0);
        // Lets the clock move on so the value the second check stores can differ from checked,
        // which is how the wait below sees that the reply arrived.
        Thread.sleep(5);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.check_for_updates));
        // Finishing before the reply means the reply reaches an activity that is already
        // finishing.
        activity.finish();
        await("the reply", () -> prefs.getLong("gtfs_update_check", 0) != checked);
        assertSame(upToDate, ShadowDialog.getLatestDialog());
    }

    /** A download that cannot be written stores no version, and the next check offers it again. */
    @Test
    public void aDatabaseDownloadThatCannotBeWrittenIsOfferedAgain() {
        MainActivity activity = startApp(null).get();
        // The update offer is a DialogFragment tagged "dialog"; its positive button is clicked
        // below.
        await("update offer", () -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        File database = new File(activity.getApplicationInfo().dataDir, "databases/gtfs.sqlite");
        File obstacle = new File(database, "in the way");
        // A directory made inside the database path turns that path into a non-empty directory, so
        // the download cannot be written there.
        assertTrue(obstacle.mkdirs());
        ((AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("download over", () -> !ShadowDialog.getLatestDialog().isShowing());
        // 0 is also the default, so this passes only if no version was stored for the failed
        // download.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("gtfs_database_version", 0));

        // The obstacle must go first because a directory can only be deleted once it is empty; &&
        // skips the second delete if the first fails.
        assertTrue(obstacle.delete() && database.delete());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.check_for_updates));
        acceptDatabaseUpdate(activity);
        assertTrue(database.length() > 0);
    }

    /** Taps stop 2802's marker, then its info window, and waits for its routes and shape. */
    private static Spinner showRoutesOf2802(CloseStopsMapFragment screen) {
        GoogleMap map = mapOf(screen);
        // Waits for the click listener and for more than one marker, so the loop below sees the
        // loaded stop markers.
        await("stop markers", () -> field(map, "markerClickListener") != null && markers(map).size() > 1);
        Marker marker = null;
        // Keeps the last marker whose title ends with "(2802)"; if none matches, marker stays null
        // and the listeners get null.
        for (Marker each : markers(map)) {
            if (each.getTitle() != null && each.getTitle().endsWith("(2802)")) {
                marker = each;
            }
        }
        ((GoogleMap.OnMarkerClickListener) field(map, "markerClickListener")).onMarkerClick(marker);
        ((GoogleMap.OnInfoWindowClickListener) field(map, "infoWindowClickListener")).onInfoWindowClick(marker);
        Spinner routes = screen.getView().findViewById(R.id.route_spinner);
        // Done once the route spinner has entries and exactly one polyline, the stop's shape, is
        // on the map.
        await("routes of stop 2802", () -> routes.getAdapter().getCount() > 0 && ((List<?>) field(map, "polylines")).size() == 1);
        return routes;
    }

    @Test
    public void nearbyStopsOpenTheStopsMapSaveACardAndLeadFromAStopToItsRoute() {
        MainActivity activity = startApp(null).get();
        acceptDatabaseUpdate(activity);
        // The long press searches near 34.0577, -118.3612, and the result opens the stops map.
        longPress(openCloseStops(activity), 34.0577, -118.3612);
        CloseStopsMapFragment screen = awaitStopsMap(activity);
        List<Stop> stops = screen.getArguments().getParcelableArrayList("stops");
        // The found stops travel in the fragment's arguments under "stops": 15 of them, with 2802
        // first.
        assertEquals(15, stops.size());
        assertEquals("2802", stops.get(0).getNumber());
        try (Cursor card = closeStopsCards()) {
            assertTrue(card.moveToFirst());
            // The card title gives each coordinate with five decimals, so 34.0577 reads "34.05770"
            // and -118.3612 reads "-118.36120".
            assertEquals("34.05770, -118.36120", card.getString(card.getColumnIndex("title")));
            assertEquals("15 stops", card.getString(card.getColumnIndex("subtitle")));
        }

        // the stop's marker, then its info window: the stop's routes and shape from the database
        Spinner routes = showRoutesOf2802(screen);
        // each of today's variants of route 28 serving the stop
        assertEquals(2, routes.getAdapter().getCount());
        // Entries read "route - direction", one for each variant.
        assertEquals("28 - Eastbound", routes.getAdapter().getItem(0).toString());
        assertEquals("28 - Westbound", routes.getAdapter().getItem(1).toString());

        // the stop's drawer items: alert, route tracking, schedule
        screen.onItemClick(1);
        await("alert editor", () -> currentScreen(activity) instanceof EditAlertFragment);
        assertEquals("28", text(currentScreen(activity), R.id.route_number));
        assertEquals("2802", text(currentScreen(activity), R.id.stop_number));
        // Popping the back stack must return the same stops-map instance, which is what the
        // identity check waits for.
        activity.getSupportFragmentManager().popBackStack();
        await("stops map again", () -> currentScreen(activity) == screen);
        screen.onItemClick(2);
        await("route tracking", () -> currentScreen(activity) instanceof TrackMapFragment);
        activity.getSupportFragmentManager().popBackStack();
        await("stops map again", () -> currentScreen(activity) == screen);
        screen.onItemClick(3);
        await("route schedule", () -> currentScreen(activity) instanceof ScheduleFragment);
    }

    @Test
    public void routeAndStopPickersListTheDatabaseAndHandThePickToTheEditor() {
        MainActivity activity = startApp(null).get();
        acceptDatabaseUpdate(activity);
        EditAlertFragment editor = openNewAlert(activity);
        editor.getView().findViewById(R.id.route_search_button).performClick();
        await("route search", () -> currentScreen(activity) instanceof RouteSearchFragment);
        Fragment routes = currentScreen(activity);
        // An empty filter lists both routes, "9" matches none and shows the empty view, and "28"
        // leaves exactly one row to pick.
        type(routes, "", 2);
        type(routes, "9", 0);
        assertEquals("No results", text(routes, android.R.id.empty));
        shadowOf(type(routes, "28", 1)).performItemClick(0);
        await("editor with route", () -> currentScreen(activity) == editor);
        assertEquals("28", text(editor, R.id.route_number));

        editor.getView().findViewById(R.id.stop_search_button).performClick();
        await("stop search", () -> currentScreen(activity) instanceof StopSearchFragment);
        Fragment stops = currentScreen(activity);
        // Six stops with no filter; "2805" narrows them to one.
        type(stops, "", 6);
        shadowOf(type(stops, "2805", 1)).performItemClick(0);
        await("editor with stop", () -> currentScreen(activity) == editor);
        assertEquals("2805", text(editor, R.id.stop_number));
    }

    /** A stop whose id is part of longer ids on a route (12801|12802|...) is not taken as served by that route. */
    @Test
    public void aStopWhoseIdIsInsideLongerIdsHasNoRoutes() throws Exception {
        // The database is put in place before the app starts, so the row inserted below is there
        // when the app reads it.
        installDatabase();
        Context app = RuntimeEnvironment.getApplication();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getApplicationInfo().dataDir + "/databases/gtfs.sqlite", null, SQLiteDatabase.OPEN_READWRITE)) {
            // Stop id 1280 is a prefix of longer stop ids on a route, so a substring match on the
            // route's stop list would wrongly count it as served.
            db.execSQL("INSERT INTO stops VALUES ('1280', '1280', 'Olympic / La Brea', 34.0560, -118.3440)");
        }
        MainActivity activity = startApp(null).get();
        EditAlertFragment editor = openNewAlert(activity);
        ((TextView) editor.getView().findViewById(R.id.stop_number)).setText("1280");
        editor.getView().findViewById(R.id.route_search_button).performClick();
        await("route search", () -> currentScreen(activity) instanceof RouteSearchFragment);
        Fragment routes = currentScreen(activity);
        type(routes, "", 0);
        assertEquals("No results", text(routes, android.R.id.empty));
        // the close-stops map's lookup of the stop's routes
        assertEquals(0, ((MetroTransitTrackerApplication) app).getCardContract().createBackend(app).queryRoutesForStop("1280").size());
    }

    /** A stop picker rebuilt below another screen by a rotation closes without having been resumed. */
    @Test
    public void aStopPickerRebuiltBelowAnotherScreenCloses() throws Exception {
        installDatabase();
        ActivityController<MainActivity> controller = startApp(null);
        // The stop picker is opened and then covered by the Messages screen, so the rotation below
        // rebuilds it under another screen.
        openNewAlert(controller.get()).getView().findViewById(R.id.stop_search_button).performClick();
        await("stop search", () -> currentScreen(controller.get()) instanceof StopSearchFragment);
        openDrawerEntry(controller.get(), "Messages");
        controller.recreate();
        openDrawerEntry(controller.get(), "Home");
        // Reaching Home shows that navigation still works after the rebuilt picker closed without
        // being resumed.
        await("home", () -> currentScreen(controller.get()) instanceof HomeFragment);
    }

    @Test
    public void withoutADatabaseTheStopPickerSaysSoAndReturnsToTheEditor() {
        // No update is accepted here, so the stop picker has no database to read.
        MainActivity activity = startApp(null).get();
        EditAlertFragment editor = openNewAlert(activity);
        editor.getView().findViewById(R.id.stop_search_button).performClick();
        await("back at the editor", () -> currentScreen(activity) == editor && ShadowToast.getLatestToast() != null);
        assertEquals("Could not load the stops.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedNearbySearchSaysSoAndStaysOnTheSearchMap() {
        MainActivity activity = startApp(null).get();
        GoogleMap map = openCloseStops(activity);
        // The backend is stopped after the search map is ready, so only the nearby search itself
        // fails.
        stopBackend();
        longPress(map, 34.0577, -118.3612);
        await("failure toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("No results", ShadowToast.getTextOfLatestToast());
        assertTrue(currentScreen(activity) instanceof CloseStopsSearchFragment);
        // A failed search adds no markers and writes no close-stops card.
        assertEquals(0, markers(map).size());
        try (Cursor cards = closeStopsCards()) {
            assertEquals(0, cards.getCount());
        }
    }

    /** A rotation keeps the stop whose routes are shown, and the maps of the screens it ends are released. */
    @Test
    public void aStopsRoutesComeBackAfterARotationAndTheOldMapsAreReleased() {
        ActivityController<MainActivity> controller = startApp(null);
        acceptDatabaseUpdate(controller.get());
        GoogleMap searchMap = openCloseStops(controller.get());
        // Both map views are kept so their state can be checked after the rotation has ended their
        // screens.
        View searchMapView = currentScreen(controller.get()).getView().findViewById(R.id.map);
        longPress(searchMap, 34.0577, -118.3612);
        CloseStopsMapFragment screen = awaitStopsMap(controller.get());
        View stopsMapView = screen.getView().findViewById(R.id.map);
        showRoutesOf2802(screen);

        // recreate rebuilds the activity as a rotation would, and the stops map must be restored
        // with its stop and route.
        controller.recreate();
        CloseStopsMapFragment again = awaitStopsMap(controller.get());
        Spinner routes = again.getView().findViewById(R.id.route_spinner);
        await("routes of stop 2802 again", () -> routes.getAdapter().getCount() > 0);
        assertEquals("2802", text(again, R.id.number));
        // The restored spinner must have a route 28 variant selected; which direction is not
        // fixed.
        assertTrue(routes.getSelectedItem().toString().startsWith("28 - "));
        // The map views of the screens ended by the rotation must both report "destroyed".
        assertEquals("destroyed", AppTestSupport.<String>field(stopsMapView, "state"));
        assertEquals("destroyed", AppTestSupport.<String>field(searchMapView, "state"));
    }

    /** Slip 2: the user's position still reaches both close-stops maps after they were paused, and the search map built again after Back. */
    @Test
    public void theUserPositionKeepsComingAfterAPause() {
        Application app = RuntimeEnvironment.getApplication();
        // Location permission and an enabled GPS provider are both needed before the maps can
        // receive simulated fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<MainActivity> controller = startApp(null);
        MainActivity activity = controller.get();
        GoogleMap searchMap = openCloseStops(activity);
        // Each pause/resume is followed by a fresh fix, so the wait proves updates still arrive
        // after a pause.
        controller.pause().resume();
        // Each step uses different coordinates, so a marker left from an earlier fix cannot
        // satisfy a later wait.
        awaitUserMarker(locations, searchMap, 34.05, -118.30);

        longPress(searchMap, 34.0577, -118.3612);
        CloseStopsMapFragment screen = awaitStopsMap(activity);
        controller.pause().resume();
        awaitUserMarker(locations, mapOf(screen), 34.06, -118.31);

        // Back builds the search map again: the next fix marks the user on the map now on screen
        activity.onBackPressed();
        // The new search map must be a different GoogleMap object from the first one, showing that
        // Back built the map again.
        await("search map again", () -> currentScreen(activity) instanceof CloseStopsSearchFragment && mapOf(currentScreen(activity)) != searchMap);
        awaitUserMarker(locations, mapOf(currentScreen(activity)), 34.07, -118.32);
    }

    /**
     * Sends one GPS fix through the shadow LocationManager, then waits for a marker on the given
     * map at exactly those coordinates.
     */
    private static void awaitUserMarker(LocationManager locations, GoogleMap map, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(locations).simulateLocation(location);
        // Positions are compared with ==, so the marker must carry the exact latitude and
        // longitude that were simulated.
        await("user marker at " + latitude + ", " + longitude, () -> markers(map).stream().anyMatch(
                marker -> marker.getPosition().latitude == latitude && marker.getPosition().longitude == longitude));
    }
}
