package com.gallatec.metrotrackerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.inputmethodservice.Keyboard;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.gallatec.backendstub.BackendStub;
import com.gallatec.metrotracker.R;
import com.gallatec.metrotracker.ui.track.MetroTrackFragment;
import com.gallatec.transittracker.api.Api;
import com.gallatec.transittracker.model.api.TrackResponse;
import com.gallatec.transittracker.model.api.Vehicle;
import com.gallatec.transittracker.ui.VehicleFragment;
import com.gallatec.transittracker.ui.alertedit.EditAlertFragment;
import com.gallatec.transittracker.ui.alertoptions.HomeFragment;
import com.gallatec.transittracker.ui.input.TransitKeyboardView;
import com.gallatec.transittracker.ui.schedule.ScheduleFragment;
import com.gallatec.transittracker.ui.track.TrackMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends AppTestSupport {

    /** Opens TRACK from the drawer, as a tap on its entry does. */
    private static void openTrack(MainActivity activity) {
        ListView drawer = activity.findViewById(R.id.drawer);
        String label = activity.getResources().getStringArray(R.array.drawer_items)[1];
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (label.equals(drawer.getAdapter().getItem(i))) {
                drawer.performItemClick(null, i, i);
            }
        }
        await("track screen", () -> currentScreen(activity) instanceof MetroTrackFragment);
    }

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the number field, then the keys of the app's keyboard for each character of text, then GO. */
    private static void typeAndGo(MainActivity activity, String text) {
        touch(activity.findViewById(R.id.number_value), 5, 5);
        TransitKeyboardView keyboard = activity.findViewById(R.id.keyboard);
        for (char c : (text + '\n').toCharArray()) {
            int code = c == '\n' ? Keyboard.KEYCODE_DONE : c;
            for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
                if (key.codes[0] == code) {
                    touch(keyboard, keyboard.getPaddingLeft() + key.x + key.width / 2f, keyboard.getPaddingTop() + key.y + key.height / 2f);
                }
            }
        }
    }

    private static TrackMapFragment awaitMap(MainActivity activity) {
        await("map", () -> currentScreen(activity) instanceof TrackMapFragment);
        return (TrackMapFragment) currentScreen(activity);
    }

    /** What the Maps stand-in keeps in its list named what ("markers", "polylines"). */
    @SuppressWarnings("unchecked")
    private static <T> List<T> onMap(TrackMapFragment map, String what) {
        await("map ready", () -> mapOf(map) != null);
        return new ArrayList<>(AppTestSupport.<List<T>>field(mapOf(map), what));
    }

    private static TreeSet<String> markerTitles(TrackMapFragment map) {
        TreeSet<String> titles = new TreeSet<>();
        for (Marker marker : TrackingTest.<Marker>onMap(map, "markers")) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /** The vehicle numbers the backend stand-in reports now. */
    private static TreeSet<String> standIn(String type, String id) throws Exception {
        TreeSet<String> numbers = new TreeSet<>();
        for (Vehicle v : Api.trackVehicle(RuntimeEnvironment.getApplication(), type, id).execute().body().getVehicles()) {
            numbers.add(v.getNumber());
        }
        return numbers;
    }

    /** Lets the map's clock run, one second at a time. */
    private static void tick(int seconds) {
        for (int i = 0; i < seconds; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    private static TreeSet<String> vehicleMarkers(TrackMapFragment map) {
        TreeSet<String> vehicles = new TreeSet<>();
        for (String title : markerTitles(map)) {
            if (title.matches("\\d+")) {
                vehicles.add(title);
            }
        }
        return vehicles;
    }

    private static View view(TrackMapFragment map, int id) {
        return map.getView().findViewById(id);
    }

    /** The number of the route 28 vehicle now farthest from its destination: it runs on for half an hour at least. */
    private static String freshVehicle() throws Exception {
        Vehicle fresh = null;
        double farthest = -1;
        for (Vehicle v : Api.trackVehicle(RuntimeEnvironment.getApplication(), "route", "28").execute().body().getVehicles()) {
            double left = Math.abs(v.getLongitude() - (v.getDestination().equals("Union Station") ? -118.2345 : -118.4174));
            if (left > farthest) {
                farthest = left;
                fresh = v;
            }
        }
        return fresh.getNumber();
    }

    private static void drawerItem(MainActivity activity, int position) {
        ((ListView) activity.findViewById(R.id.drawer)).performItemClick(null, position, position);
    }

    @Test
    public void routeNumberTypedOnTheKeyboardTracksItsVehiclesOnItsShapeAndRefreshes() throws Exception {
        MainActivity activity = startApp(null).get();
        acceptDatabaseUpdate(activity);
        openTrack(activity);
        TreeSet<String> before = standIn("route", "28");
        typeAndGo(activity, "28");
        TrackMapFragment map = awaitMap(activity);
        TreeSet<String> after = standIn("route", "28");
        TreeSet<String> vehicles = vehicleMarkers(map);
        assertTrue(vehicles + " reported " + before + " / " + after, vehicles.equals(before) || vehicles.equals(after));
        await("the route's stops", () -> markerTitles(map).size() == vehicles.size() + 6);
        assertTrue(markerTitles(map).containsAll(Arrays.asList("Century Park E / Santa Monica", "Olympic / Western", "Union Station")));
        await("the route's shape", () -> onMap(map, "polylines").size() == 1);

        TextView countdown = (TextView) view(map, R.id.countdown);
        tick(1);
        assertEquals("9", countdown.getText().toString());
        tick(9);
        assertEquals(View.VISIBLE, view(map, R.id.progress).getVisibility());
        await("the next round", () -> view(map, R.id.progress).getVisibility() == View.GONE && countdown.isShown());
        assertEquals("10", countdown.getText().toString());
    }

    @Test
    public void severalRoutesAtOnceWithAnUnknownOneRemovedOnRequest() {
        MainActivity activity = startApp(null).get();
        acceptDatabaseUpdate(activity);
        openTrack(activity);
        typeAndGo(activity, "28,20,8");
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(offer).getMessage().toString().contains("database:\n\n8\n"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView field = activity.findViewById(R.id.number_value);
        await("the unknown route removed", () -> field.getText().toString().equals("28,20"));
        TrackMapFragment map = awaitMap(activity);
        Spinner routes = (Spinner) view(map, R.id.route_spinner);
        assertEquals(3, routes.getCount());
        assertEquals("route 20", routes.getItemAtPosition(2));
    }

    @Test
    public void vehicleNumberIsTrackedAndSavedAsACardThatTracksItAgain() throws Exception {
        MainActivity activity = startApp(null).get();
        openTrack(activity);
        activity.findViewById(R.id.radio_vehicle).performClick();
        String vehicle = freshVehicle();
        typeAndGo(activity, vehicle);
        assertEquals(Collections.singleton(vehicle), vehicleMarkers(awaitMap(activity)));

        drawerItem(activity, 0);
        await("home", () -> currentScreen(activity) instanceof HomeFragment);
        ListView cards = activity.findViewById(android.R.id.list);
        await("the vehicle's card", () -> cards.getAdapter().getCount() == 3);
        int card = -1;
        for (int i = 0; i < cards.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) cards.getAdapter().getItem(i);
            if (vehicle.equals(row.getString(row.getColumnIndex("title")))) {
                assertEquals("vehicle number", row.getString(row.getColumnIndex("subtitle")));
                card = i;
            }
        }
        shadowOf(cards).performItemClick(card);
        assertEquals(Collections.singleton(vehicle), vehicleMarkers(awaitMap(activity)));
    }

    @Test
    public void mapActionsOpenTheAlertTheScheduleTheVehicleLinkAndFollowOneVehicle() throws Exception {
        MainActivity activity = startApp(null).get();
        openTrack(activity);
        String vehicle = freshVehicle();
        typeAndGo(activity, "28");
        TrackMapFragment map = awaitMap(activity);
        for (int i = 0; i < 10 && !((TextView) view(map, R.id.number)).getText().toString().equals(vehicle); i++) {
            view(map, R.id.next_button).performClick();
        }
        ListView drawer = activity.findViewById(R.id.drawer);
        int actions = drawer.getAdapter().getCount();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(drawer);
        await("the map's actions", () -> drawer.getAdapter().getCount() == actions + 3);
        assertEquals("Create alert for route 28", drawer.getAdapter().getItem(actions));
        assertEquals("Share vehicle " + vehicle, drawer.getAdapter().getItem(actions + 2));

        drawerItem(activity, actions);
        await("alert editor", () -> currentScreen(activity) instanceof EditAlertFragment);
        activity.getSupportFragmentManager().popBackStack();
        await("back on the map", () -> currentScreen(activity) == map);
        drawerItem(activity, actions + 1);
        await("schedule", () -> currentScreen(activity) instanceof ScheduleFragment);
        activity.getSupportFragmentManager().popBackStack();
        await("back on the map", () -> currentScreen(activity) == map);
        drawerItem(activity, actions + 2);
        await("vehicle panel", () -> currentScreen(activity) instanceof VehicleFragment);
        currentScreen(activity).getView().findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://busapp.example/v/" + vehicle,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        currentScreen(activity).getView().findViewById(R.id.close_button).performClick();
        await("back on the map", () -> currentScreen(activity) == map);

        view(map, R.id.track_button).performClick();
        tick(1);
        await("only the followed vehicle", () -> vehicleMarkers(map).equals(Collections.singleton(vehicle)));
    }

    @Test
    public void trackingLinkOpensTheAppOnTheVehicle() throws Exception {
        String vehicle = freshVehicle();
        ActivityController<MetroLiteSiteUriHandler> link = Robolectric.buildActivity(MetroLiteSiteUriHandler.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://busapp.example/v/" + vehicle))).setup();
        Intent[] app = new Intent[1];
        await("the app started", () -> app[0] != null || (app[0] = shadowOf(link.get()).getNextStartedActivity()) != null);
        assertTrue(link.get().isFinishing());
        assertEquals(MainActivity.class.getName(), app[0].getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, app[0]).setup().get();
        assertEquals(Collections.singleton(vehicle), vehicleMarkers(awaitMap(activity)));

        // the bare site address opens the app at its start
        MetroLiteSiteUriHandler root = Robolectric.buildActivity(MetroLiteSiteUriHandler.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://busapp.example"))).setup().get();
        assertTrue(root.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
    }

    /** A vehicle keeps its last GPS fix through a parcel (saved state, intents); a null entry of a vehicle list reads as null. */
    @Test
    public void vehicleKeepsItsLastFixThroughAParcelAndANullEntryReadsAsNull() throws Exception {
        Vehicle vehicle = Api.trackVehicle(RuntimeEnvironment.getApplication(), "route", "28").execute().body().getVehicles().get(0);
        assertNotNull(vehicle.getLastGpsFix());
        Parcel parcel = Parcel.obtain();
        vehicle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(vehicle.getLastGpsFix(), Vehicle.CREATOR.createFromParcel(parcel).getLastGpsFix());
        parcel.recycle();

        List<Vehicle> vehicles = reply("{\"success\": true, \"vehicles\": [null, {\"number\": \"5301\"}]}", TrackResponse.class).getVehicles();
        assertNull(vehicles.get(0));
        assertEquals("5301", vehicles.get(1).getNumber());
    }

    @Test
    public void emptyEntryUnknownVehicleAndAFailedRefreshAreHandled() {
        MainActivity activity = startApp(null).get();
        openTrack(activity);
        typeAndGo(activity, "");
        assertEquals(activity.getString(R.string.provide_number), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.radio_vehicle).performClick();
        typeAndGo(activity, "9999");
        await("no results", () -> activity.getString(R.string.no_results).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(currentScreen(activity) instanceof MetroTrackFragment);

        activity.findViewById(R.id.radio_route).performClick();
        typeAndGo(activity, "28");
        TrackMapFragment map = awaitMap(activity);
        TreeSet<String> vehicles = vehicleMarkers(map);
        BackendStub.stop();
        tick(10);
        TextView countdown = (TextView) view(map, R.id.countdown);
        await("the round ends", () -> view(map, R.id.progress).getVisibility() == View.GONE && countdown.isShown());
        assertEquals("10", countdown.getText().toString());
        assertEquals(View.VISIBLE, view(map, R.id.stale_data_indicator).getVisibility());
        assertEquals(vehicles, vehicleMarkers(map));
    }

    /** The track screen's route list, loaded while the screen was open, is dropped when it comes after the app closed. */
    @Test
    public void routesLoadedAfterTheAppClosedAreDropped() {
        ActivityController<MainActivity> app = startApp(null);
        acceptDatabaseUpdate(app.get());
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        openTrack(app.get());
        Fragment track = currentScreen(app.get());
        new ArrayList<>(loads).forEach(Runnable::run);
        app.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertNull(track.getActivity());
    }

    @Test
    public void controlsFadeAndTheUserPositionComesBackAfterAPause() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<MainActivity> app = startApp(null);
        openTrack(app.get());
        typeAndGo(app.get(), "28");
        TrackMapFragment map = awaitMap(app.get());
        await("position updates", () -> shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size() == 1);
        app.pause();
        assertEquals(0, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        app.resume();
        await("position updates again", () -> shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size() == 1);

        assertEquals(View.VISIBLE, view(map, R.id.controls_layout).getVisibility());
        tick(6);
        assertEquals(View.INVISIBLE, view(map, R.id.controls_layout).getVisibility());
    }
}
