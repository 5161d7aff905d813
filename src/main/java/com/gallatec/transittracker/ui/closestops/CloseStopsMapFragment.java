/*
 * Shows a map of transit stops near a searched point and lets the user drill from a stop to the
 * routes that serve it. The caller's point and stop list travel in the arguments; onCreateView
 * draws those stops, and onResume redraws them through resetStopList while no stop is selected.
 * Tapping a marker fills the details bar. Tapping its info window runs RouteLoadTask, which fills
 * the route spinner and swaps the markers for the chosen route's stops and polyline; the list
 * button undoes this. The selected stop and route fields feed showItems and onItemClick, controls
 * fade five seconds after the last touch, and location updates start only after a permission
 * result event arrives.
 */
package com.gallatec.transittracker.ui.closestops;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.alerts.AlertDefinition;
import com.gallatec.transittracker.alerts.GeoPoint;
import com.gallatec.transittracker.database.GtfsDatabase;
import com.gallatec.transittracker.util.LocationSettings;
import com.gallatec.transittracker.model.ScheduleStops;
import com.gallatec.transittracker.model.api.Schedule;
import com.gallatec.transittracker.model.api.Stop;
import com.gallatec.transittracker.schedule.ScheduleRequester;
import com.gallatec.transittracker.track.MonitoringRequestFactory;
import com.gallatec.transittracker.track.MonitoringRequestType;
import com.gallatec.transittracker.ui.TrackerFragment;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.transittracker.ui.alertedit.EditAlertFragment;
import com.gallatec.transittracker.ui.alertoptions.Destination;
import com.gallatec.transittracker.ui.alertoptions.ListCallback;
import com.gallatec.transittracker.ui.alertoptions.ListItems;
import com.gallatec.transittracker.ui.schedule.ScheduleFragment;
import com.gallatec.transittracker.ui.track.MonitoringController;
import com.gallatec.transittracker.ui.track.RouteVariant;
import com.gallatec.transittracker.ui.track.StopMonitoringDialog;
import com.gallatec.transittracker.ui.view.MapControlSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloseStopsMapFragment extends TrackerFragment implements TransitTrackerActivity.HelpSectionProvider,
        ListCallback {
    /**
     * Default preferences; set in onActivityCreated, so onResume can read them but onCreateView
     * must use its own local copy.
     */
    private SharedPreferences preferences;
    private Resources resources;
    /**
     * Chooses the light or dark stop and user marker icons; set in onActivityCreated from the
     * "theme" preference.
     */
    private boolean isLightTheme;
    private boolean showLocation;
    /**
     * True only while the search location, system location and "show_my_location" all allow it and
     * permission was not refused; onPause removes location updates only when this is set.
     */
    private boolean locationEnabled = true;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private MapView mapView;
    private RelativeLayout controlsLayout;
    private RelativeLayout routeSpinnerLayout;
    private ArrayAdapter<RouteVariant> routeAdapter;
    private MapControlSpinner routeSpinner;
    private Marker userMarker;
    private Marker searchMarker;
    private Polyline routePolyline;
    /**
     * Looks up the stop behind a tapped marker; rebuilt as a new map on every redraw, so it holds
     * only the markers currently drawn.
     */
    private HashMap<Marker, Stop> markerStops;
    /**
     * Markers drawn for the current stops, in the same order as stops; hideOverlappingMarkers
     * walks this order.
     */
    private List<Marker> stopMarkers;
    /**
     * Route variants of the selected stop, as last loaded by RouteLoadTask; spinner positions
     * index into this list.
     */
    private List<RouteVariant> routes;
    /**
     * The stop list passed in the arguments; resetStopList restores it, and saved state stores
     * indexes into it.
     */
    private List<Stop> routeStops;
    /**
     * Stops currently drawn: either routeStops or the stops of the route chosen in the spinner.
     */
    private List<Stop> stops;
    private Stop selectedStop;
    /**
     * Set when route loading starts for a stop and cleared when loading fails or the list button
     * is pressed; while set, resetStopList does nothing and info window taps load no routes.
     */
    private boolean stopSelected;
    private ControlsFadeHandler hideHandler;
    private ScheduleRequester scheduleRequester;
    /**
     * Stop and route fields read by showItems, onItemClick and showAlertEditor.
     * selectedRouteNumber is null while the argument stops are shown, and that null selects the
     * shorter action list.
     */
    private String selectedStopNumber;
    private String selectedRouteNumber;
    private String selectedRouteName;
    private double selectedLatitude;
    private double selectedLongitude;

    /**
     * Packs the search point and the nearby stops into the arguments under the keys that
     * onCreateView and onResume read back.
     */
    public static CloseStopsMapFragment newInstance(double latitude, double longitude, ArrayList<Stop> stops) {
        CloseStopsMapFragment fragment = new CloseStopsMapFragment();
        Bundle arguments = new Bundle();

        arguments.putDouble("latitude", latitude);
        arguments.putDouble("longitude", longitude);
        arguments.putParcelableArrayList("stops", stops);

        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Installed as the map's camera listener in onActivityCreated and reinstalled after a bounds
     * retry, so marker overlap is recomputed after every pan or zoom.
     */
    private GoogleMap.OnCameraChangeListener cameraListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition position) {
            hideOverlappingMarkers();
        }
    };

    /**
     * Marks a stop as selected before the task starts, so further info window taps do not start a
     * second load while this one runs. selectedIndex is the spinner position to apply once the
     * routes arrive.
     */
    private void loadRoutesForStop(Stop stop, int selectedIndex) {
        stopSelected = true;
        selectedStop = stop;
        new RouteLoadTask(getActivity(), stop.getNumber(), selectedIndex).execute();
        showControls();
    }

    /**
     * Fills the number and name views and remembers the stop's coordinates for the alert editor. A
     * null stop, as given for a marker that is not in markerStops, changes nothing. getView() must
     * already exist, which is why the restore path in onCreateView posts its call.
     */
    private void showStop(final Stop stop, boolean moveCamera) {
        if (stop != null) {
            selectedStopNumber = stop.getNumber();
            selectedLatitude = stop.getLatitude();
            selectedLongitude = stop.getLongitude();
            ((TextView) getView().findViewById(R.id.number)).setText(stop.getNumber());
            ((TextView) getView().findViewById(R.id.name)).setText(stop.getName());

            // Only a marker tap moves the camera; resetStopList and the restore path leave the
            // camera to fitCameraToPoints or the saved map state.
            if (moveCamera && mapView != null) {
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        if (googleMap != null) {
                            googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(stop.getLatitude(), stop.getLongitude())));
                        }
                    }
                });
            }
        }
    }

    /**
     * Replaces every stop marker with one marker per entry in stops. With names shown (the
     * argument list), stop "Main St" numbered 1234 gets the title "Main St (1234)" and the snippet
     * "tap to show routes". With route stops, the title is "Main St" and the snippet is "1234".
     */
    private void redrawStopMarkers(final boolean showStopNames) {
        if (mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    if (googleMap != null) {
                        // A fresh lookup map drops entries for markers that are removed just
                        // below.
                        markerStops = new HashMap<>();
                        if (stopMarkers != null) {
                            for (Marker marker : stopMarkers) {
                                marker.remove();
                            }
                            // The list object is reused and only emptied, so the overlap pass
                            // reads the same list instance.
                            stopMarkers.clear();
                        } else {
                            stopMarkers = new ArrayList<>();
                        }

                        if (stops != null) {
                            int stopDrawable;
                            if (isLightTheme) {
                                stopDrawable = R.drawable.stop_light;
                            } else {
                                stopDrawable = R.drawable.stop_dark;
                            }

                            Marker marker;
                            for (Stop stop : stops) {
                                marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(stop.getLatitude(), stop.getLongitude()))
                                        .icon(BitmapDescriptorFactory.fromResource(stopDrawable))
                                        .title((showStopNames ? stop.getName() + " (" + stop.getNumber() + ")" : stop.getName()))
                                        .snippet((showStopNames ? "tap to show routes" : stop.getNumber())));
                                stopMarkers.add(marker);
                                markerStops.put(marker, stop);
                            }
                        }
                    }
                }
            });
        }

        // Also requests the overlap pass, which needs its own map callback because it reads screen
        // positions through the map projection.
        hideOverlappingMarkers();
    }

    /**
     * Moves the camera to show every point with 50 pixels of padding. Two or more points animate
     * to their bounds, one point only recentres without zooming, and an empty list leaves the
     * camera alone. Null entries are skipped when the bounds are built.
     */
    private void fitCameraToPoints(final List<LatLng> points) {
        if (mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    mapView.invalidate();

                    if (googleMap != null && points.size() > 0) {
                        if (points.size() > 1) {
                            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                            for (LatLng point : points) {
                                if (point != null) {
                                    boundsBuilder.include(point);
                                }
                            }
                            final LatLngBounds bounds = boundsBuilder.build();

                            try {
                                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
                            } catch (IllegalStateException exception) {
                                // Animating to bounds throws while the map has no size yet,
                                // so retry on the next camera change
                                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                                    @Override
                                    public void onCameraChange(CameraPosition cameraPosition) {
                                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
                                        // After the one retry, the normal listener is put back so
                                        // overlap hiding resumes on later camera changes.
                                        googleMap.setOnCameraChangeListener(cameraListener);
                                    }
                                });
                            }
                        } else {
                            googleMap.animateCamera(CameraUpdateFactory.newLatLng(points.get(0)));
                        }
                    }
                }
            });
        }
    }

    /**
     * Draws one half-transparent blue line through the route's points. Any previous route line is
     * removed first, so at most one line is drawn at a time.
     */
    private void drawRoutePolyline(final List<LatLng> points) {
        if (mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    if (googleMap != null) {
                        if (routePolyline != null) {
                            routePolyline.remove();
                        }

                        PolylineOptions polylineOptions = new PolylineOptions().color(Color.argb(128, 0, 0, 255));
                        for (LatLng point : points) {
                            polylineOptions.add(point);
                        }
                        routePolyline = googleMap.addPolyline(polylineOptions);
                    }
                }
            });
        }
    }

    /**
     * Makes the zoom and detail controls visible and restarts a 5000 ms countdown to fade them.
     * Because the pending message is removed first, a touch at 0 s and another at 3 s fade the
     * controls at 8 s, not at 5 s.
     */
    private void showControls() {
        // A fade still running is stopped without its end hiding the controls again.
        if (controlsLayout.getAnimation() != null) {
            controlsLayout.getAnimation().setAnimationListener(null);
        }
        controlsLayout.clearAnimation();
        controlsLayout.setVisibility(View.VISIBLE);
        hideHandler.removeMessages(2);
        Message message = new Message();
        message.what = 2;
        hideHandler.sendMessageDelayed(message, 5000);
    }

    /**
     * Created in onCreateView on the main thread, so its messages run on the main thread. It fades
     * the controls for any message; showControls and onPause only send or remove message 2.
     */
    @SuppressLint("HandlerLeak")
    private class ControlsFadeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // INVISIBLE keeps the layout space, so the map does not shift when the
                    // controls fade.
                    controlsLayout.setVisibility(RelativeLayout.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            controlsLayout.startAnimation(animation);
        }
    }

    /**
     * Hides a stop marker whose screen position lies within one stop icon of the last shown
     * marker. The icon size is taken from the light stop bitmap. With a 20 by 30 pixel icon,
     * markers at (100, 200) and (110, 205) differ by 10 and 5, both under the size, so the second
     * is hidden. Only neighbours in list order are compared, not all pairs.
     */
    private void hideOverlappingMarkers() {
        if (mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    if (googleMap != null && stopMarkers != null) {
                        Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.stop_light)).getBitmap();
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();

                        Marker previous = null;
                        for (Marker marker : stopMarkers) {
                            if (previous != null) {
                                Point previousPoint = googleMap.getProjection().toScreenLocation(previous.getPosition());
                                Point currentPoint = googleMap.getProjection().toScreenLocation(marker.getPosition());

                                if (Math.abs(previousPoint.x - currentPoint.x) < width &&
                                        Math.abs(previousPoint.y - currentPoint.y) < height) {
                                    marker.setVisible(false);
                                    // Clearing previous after hiding means the next marker is
                                    // checked against nothing and is always shown. Hidden
                                    // stops therefore alternate with shown ones instead of
                                    // collapsing a whole cluster.
                                    previous = null;
                                } else {
                                    marker.setVisible(true);
                                    previous = marker;
                                }
                            } else {
                                marker.setVisible(true);
                                previous = marker;
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Loads the route variants serving one stop from the GTFS database off the main thread.
     */
    class RouteLoadTask extends AsyncTask<Void, Void, List<RouteVariant>> {
        /**
         * Context used for the animation and toasts once loading finishes; the database backend is
         * opened from getActivity().
         */
        private Context context;
        private String stopNumber;
        /**
         * Spinner position to select when the routes arrive: 0 after an info window tap, or the
         * saved position after recreation. It must be below the number of routes loaded.
         */
        private int selectedIndex;

        public RouteLoadTask(Context context, String stopNumber, int selectedIndex) {
            this.context = context;
            this.stopNumber = stopNumber;
            this.selectedIndex = selectedIndex;
        }

        @Override
        protected List<RouteVariant> doInBackground(Void... values) {
            // Any database failure is logged and yields null, which onPostExecute reports as routes
            // that could not be loaded.
            List<RouteVariant> routes = null;
            GtfsDatabase db = null;
            try {
                db = getRepository().createBackend(getActivity());
                routes = db.queryRoutesForStop(stopNumber);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The database is closed whether the query succeeded or threw.
                if (db != null) {
                    db.close();
                }
            }
            return routes;
        }

        @Override
        protected void onPostExecute(List<RouteVariant> routes) {
            // Only a non-empty result replaces the routes. The chosen route's id and name become
            // the selection, and its stops and line replace the argument stops on the map, drawn
            // without names.
            if (routes != null && routes.size() > 0) {
                CloseStopsMapFragment.this.routes = routes;
                routeAdapter.clear();
                for (RouteVariant route : CloseStopsMapFragment.this.routes) {
                    routeAdapter.add(route);
                }

                selectedRouteNumber = CloseStopsMapFragment.this.routes.get(selectedIndex).getId();
                selectedRouteName = CloseStopsMapFragment.this.routes.get(selectedIndex).getName();
                routeSpinner.setSelection(selectedIndex);
                stops = CloseStopsMapFragment.this.routes.get(selectedIndex).getStops();
                redrawStopMarkers(false);
                drawRoutePolyline(CloseStopsMapFragment.this.routes.get(selectedIndex).getPoints());

                // The spinner is made visible before the slide-up starts, so the animation runs on
                // a shown view.
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_up);
                routeSpinnerLayout.setVisibility(View.VISIBLE);
                routeSpinnerLayout.startAnimation(animation);
            } else {
                // Clearing the flag lets a later info window tap try again and lets resetStopList
                // run. The toast tells apart a failed query (null) from a stop with no routes
                // (empty list, named by stop number).
                stopSelected = false;
                Toast.makeText(context, routes == null ? getString(R.string.failed_to_get_routes) : getString(R.string.no_service, stopNumber), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Restores the argument stops unless a stop is selected. It selects the first stop, so
     * routeStops must not be empty, then redraws named markers, removes the route line and fits
     * the camera to all stops. For example, three stops give bounds around all three, while a
     * single stop only recentres the camera.
     */
    private void resetStopList() {
        if (!stopSelected) {
            selectedRouteNumber = null;
            stops = routeStops;
            selectedStop = stops.get(0);
            redrawStopMarkers(true);

            if (routePolyline != null) {
                routePolyline.remove();
            }

            List<LatLng> points = new ArrayList<>();
            for (int index = 0; index < stops.size(); index++) {
                points.add(new LatLng(stops.get(index).getLatitude(), stops.get(index).getLongitude()));
            }
            // The details bar is filled without moving the camera, since fitCameraToPoints
            // positions it next.
            showStop(selectedStop, false);
            fitCameraToPoints(points);
        }
    }

    private void showTrackStopDialog() {
        // Opens the monitoring dialog for the stop last shown in the details bar.
        StopMonitoringDialog.newInstance(selectedStopNumber).show(getFragmentManager(), "dialog");
    }

    @Override
    public int getHelpSectionId() {
        return R.string.close_stops_map_help;
    }

    /**
     * Appends this screen's actions to the caller's list; the order must match the positions in
     * onItemClick. With a route selected, four items are added: track stop, route and stop alert,
     * track route, view schedule. Without a route, two are added: track stop and stop alert.
     */
    @Override
    public void showItems(List<Map<String, ListItems.ListItem>> listItems) {
        String item;
        if (selectedRouteNumber != null) {
            listItems.add(ListItems.textItem(getString(R.string.track_stop_item, selectedStopNumber)));
            listItems.add(ListItems.textItem(getString(R.string.create_route_stop_alert_item, selectedRouteNumber, selectedStopNumber)));
            listItems.add(ListItems.textItem(getString(R.string.track_route_item, selectedRouteNumber)));
            item = getString(R.string.view_schedule_item, selectedRouteNumber);
        } else {
            listItems.add(ListItems.textItem(getString(R.string.track_stop_item, selectedStopNumber)));
            item = getString(R.string.create_stop_alert_item, selectedStopNumber);
        }

        listItems.add(ListItems.textItem(item));
    }

    @Override
    public void onItemClick(int position) {
        // Positions 2 and 3 are only listed while a route is selected, so those cases use a
        // non-null selectedRouteNumber.
        switch (position) {
            case 0:
                showTrackStopDialog();
                break;
            case 1:
                showAlertEditor();
                break;
            case 2:
                MonitoringController monitoringController = getRepository().createMonitoringController(getTrackerActivity());
                MonitoringRequestFactory monitoringRequestFactory = getRepository().createMonitor();

                // The value -1 is passed as the first argument to the request factory, with the
                // route code and name.
                monitoringController.start(MonitoringRequestType.Routes, monitoringRequestFactory.createRouteRequest(-1, selectedRouteNumber, selectedRouteName), true);
                break;
            case 3:
                // The schedule result comes back through the listener set in onActivityCreated,
                // which opens the schedule screen.
                scheduleRequester.request(selectedRouteNumber, true, true);
                break;
        }
    }

    /**
     * Starts from the repository's alert definition and fills in what is selected. The route is
     * set only when one is chosen; the stop code and its coordinates are set only when a stop has
     * been shown.
     */
    protected void showAlertEditor() {
        AlertDefinition alertDefinition = getRepository().getDefinition();
        if (selectedRouteNumber != null) {
            alertDefinition.setRouteNumber(selectedRouteNumber);
        }
        if (selectedStopNumber != null) {
            alertDefinition.setStopCode(selectedStopNumber);
            alertDefinition.setLocation(new GeoPoint(selectedLatitude, selectedLongitude));
        }

        EditAlertFragment fragment = getTrackerActivity().getFragmentFactory().createAlertFragment(alertDefinition);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
        // The editor is added on top of the map rather than replacing it, and it is put on the
        // back stack so Back returns to the map.
        transaction.add(R.id.fragment_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Registration lets onEvent receive permission results; it is undone in onDestroy.
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A local copy of the preferences is read here because the preferences field is not set
        // until onActivityCreated.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean lightTheme = preferences.getString("theme", "light").equals("light");

        View view = inflater.inflate(R.layout.close_stops_map, null);
        // A new view brings a new map: the marker of the old one goes with it.
        userMarker = null;
        resources = getResources();

        // Both fields start as the same argument list: routeStops keeps it for resetStopList, and
        // stops is what gets drawn.
        routeStops = stops = getArguments().getParcelableArrayList("stops");
        // On a first creation mapView is still null here, so nothing is drawn yet. The markers
        // appear when onResume calls resetStopList.
        redrawStopMarkers(true);

        controlsLayout = view.findViewById(R.id.controls_layout);
        ImageButton zoomInButton = view.findViewById(R.id.zoom_in);
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapView != null) {
                    mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            if (googleMap != null) {
                                googleMap.animateCamera(CameraUpdateFactory.zoomIn());
                                showControls();
                            }
                        }
                    });
                }
            }
        });

        ImageButton zoomOutButton = view.findViewById(R.id.zoom_out);
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapView != null) {
                    mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            if (googleMap != null) {
                                googleMap.animateCamera(CameraUpdateFactory.zoomOut());
                                showControls();
                            }
                        }
                    });
                }
            }
        });

        routeSpinnerLayout = view.findViewById(R.id.route_spinner_layout);
        routeSpinner = view.findViewById(R.id.route_spinner);
        routeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A spinner choice swaps the drawn stops and the line for that route and updates
                // the route used by the actions; it expects routes to be loaded.
                selectedRouteNumber = routes.get(position).getId();
                selectedRouteName = routes.get(position).getName();
                stops = routes.get(position).getStops();
                redrawStopMarkers(false);
                drawRoutePolyline(routes.get(position).getPoints());
                showControls();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                showControls();
            }
        });
        Button showListButton = view.findViewById(R.id.show_search_results);
        showListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the argument stops only when a stop is selected. The flag is cleared
                // before the animation ends, so resetStopList, run when it ends, is not blocked.
                if (stopSelected) {
                    stopSelected = false;
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            routeSpinnerLayout.setVisibility(View.GONE);
                            resetStopList();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    routeSpinnerLayout.startAnimation(animation);
                    controlsLayout.setVisibility(View.VISIBLE);
                    showControls();
                }
            }
        });
        // The list button and the other controls pick light or dark artwork from the theme read at
        // the top of this method.
        showListButton.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(lightTheme ? R.drawable.crosshairs : R.drawable.crosshairs_dark),
                null, null, null);

        routeAdapter = new ArrayAdapter<RouteVariant>(getActivity(), lightTheme ? R.layout.tracking_spinner_text_light : R.layout.tracking_spinner_text_dark);
        // Systems older than Gingerbread MR1 always get the light drop-down layout, whatever the
        // theme.
        routeAdapter.setDropDownViewResource(lightTheme || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1 ? R.layout.spinner_dropdown_item_light : R.layout.spinner_dropdown_item_dark);
        routeSpinner.setAdapter(routeAdapter);

        // Created before the restore block below, whose loadRoutesForStop call reaches
        // showControls and needs the handler.
        hideHandler = new ControlsFadeHandler();

        zoomInButton.setImageDrawable(resources.getDrawable(lightTheme ? R.drawable.plus_light : R.drawable.plus_dark));
        zoomInButton.setBackgroundResource(lightTheme ? R.drawable.button_selector_light : R.drawable.button_selector_dark);
        zoomOutButton.setImageDrawable(resources.getDrawable(lightTheme ? R.drawable.minus_light : R.drawable.minus_dark));
        zoomOutButton.setBackgroundResource(lightTheme ? R.drawable.button_selector_light : R.drawable.button_selector_dark);

        routeSpinnerLayout.setBackgroundResource(lightTheme ? R.drawable.map_control_background_light : R.drawable.map_control_background_dark);
        view.findViewById(R.id.details_layout).setBackgroundResource(lightTheme ? R.drawable.map_control_background_light : R.drawable.map_control_background_dark);
        view.findViewById(R.id.zoom_button_layout).setBackgroundResource(lightTheme ? R.drawable.map_control_background_light : R.drawable.map_control_background_dark);

        // After recreation the saved index is looked up in the argument stops, where it was taken.
        // A selection outside them (-1) leaves the search results shown. The stop is shown once
        // the view is in place, as showStop reads it through getView().
        if (savedInstanceState != null && savedInstanceState.getBoolean("stop_selected") && savedInstanceState.getInt("stop_index") >= 0) {
            // stops still holds the argument list at this point, which matches how the index was
            // saved.
            Stop stop = stops.get(savedInstanceState.getInt("stop_index"));
            loadRoutesForStop(stop, savedInstanceState.getInt("stop_route_spinner"));
            view.post(() -> showStop(stop, false));
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((TransitTrackerActivity)getActivity()).selectDrawerItem(Destination.CLOSE_STOPS);

        if (mapView != null) {
            mapView.onResume();
        }

        // Controls start shown on every resume; showControls at the end schedules their fade.
        controlsLayout.setVisibility(View.VISIBLE);

        // The search point is read back from the arguments, and the default -1 marks a missing
        // value. An existing crosshair marker is removed before a new one is added, so resuming
        // never leaves two.
        showLocation = preferences.getBoolean("show_search_location", true);
        if (showLocation) {
            if (mapView != null) {
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        if (googleMap != null) {
                            double latitude = getArguments().getDouble("latitude", -1);
                            double longitude = getArguments().getDouble("longitude", -1);

                            if (latitude != -1 && longitude != -1) {
                                if (searchMarker != null) {
                                    searchMarker.remove();
                                }
                                searchMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.crosshairs)));
                            }
                        }
                    }
                });
            }
        } else {
            if (searchMarker != null) {
                searchMarker.remove();
            }
        }

        // All three conditions must hold. If any fails, no permission is requested and the user
        // marker is removed.
        locationEnabled = showLocation && LocationSettings.isLocationEnabled(getActivity()) && preferences.getBoolean("show_my_location", true);
        // Location updates start in onEvent when the result arrives, at once when the permission
        // is held, so they resume after every pause. Without location the user marker is removed.
        if (locationEnabled) {
            ((TransitTrackerActivity) getActivity()).requestPermissions(new TransitTrackerActivity.Permission[]{new TransitTrackerActivity.Permission(Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.permission_access_location), "CLOSE_STOPS_MAP_FRAGMENT_ACCESS_FINE_LOCATION")});
        } else {
            if (userMarker != null) {
                userMarker.remove();
                userMarker = null;
            }
        }

        // Map type and traffic are reapplied on each resume, so preference changes made elsewhere
        // take effect on return.
        if (mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    if (googleMap != null) {
                        googleMap.setMapType(preferences.getBoolean("satellite", false) ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
                        googleMap.setTrafficEnabled(preferences.getBoolean("traffic", false));
                    }
                }
            });
        }

        // Redraws the argument stops unless a stop is selected, and then starts the fade
        // countdown.
        resetStopList();
        showControls();
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        // Sets the fields used when markers and location icons are drawn; this runs after
        // onCreateView and before onResume.
        resources = getResources();
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        isLightTheme = preferences.getString("theme", "light").equals("light");

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // The first fix only creates the user marker, inside a map callback. Later fixes move that
        // marker and pass the location on to the activity, so the first fix is not passed on.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                if (userMarker == null) {
                    if (mapView != null) {
                        mapView.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                if (googleMap != null) {
                                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                                    userMarker = googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(isLightTheme ? R.drawable.user_light : R.drawable.user_dark)).position(latLng));
                                }
                            }
                        });
                    }
                } else {
                    userMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));

                    ((TransitTrackerActivity) getActivity()).onLocationChanged(location);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        mapView = getView().findViewById(R.id.map);
        // The map view receives the fragment's saved state and must be created before any map use,
        // including the callback below.
        mapView.onCreate(savedState);

        // Initialising the maps library lets BitmapDescriptorFactory build the marker icons.
        MapsInitializer.initialize(getActivity());

        if (mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    if (googleMap != null) {
                        // Returning false keeps the map's default handling, which shows the info
                        // window and centres the marker. A marker that is not a stop marker maps
                        // to null, which showStop ignores.
                        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                selectedStop = markerStops.get(marker);
                                showStop(selectedStop, true);
                                showControls();
                                return false;
                            }
                        });
                        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng latLng) {
                                showControls();
                            }
                        });
                        // An info window tap loads routes for the stop last tapped, starting at
                        // spinner position 0, and only while no stop is selected.
                        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                            @Override
                            public void onInfoWindowClick(Marker marker) {
                                if (!stopSelected) {
                                    loadRoutesForStop(selectedStop, 0);
                                }
                                showControls();
                            }
                        });
                        googleMap.setOnCameraChangeListener(cameraListener);
                    }
                }
            });
        }

        // Requests are made from onItemClick position 3; results arrive through the listener
        // below.
        scheduleRequester = getRepository().createScheduleRequester(getActivity());
        scheduleRequester.setScheduleRequestListener(new ScheduleRequester.ScheduleRequestListener() {
            @Override
            public void requestCompleted(Schedule schedule) {
                if (schedule != null) {
                    // The schedule screen replaces the map and is put on the back stack. Only the
                    // schedule's id, number, name and the "combine_services" setting (default
                    // true) are passed; the other four values are null.
                    ScheduleFragment fragment = ScheduleFragment.newInstance(new ScheduleStops(schedule.getScheduleId(), schedule.getNumber(), schedule.getName(), preferences.getBoolean("combine_services", true), null, null, null, null));

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                    ft.replace(R.id.fragment_container, fragment, "fragment");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }

            @Override
            public void requestFailed(String error) {
                // Failures show the error text in a dialog; a cancelled request does nothing.
                new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.route_download_failed, error)).setPositiveButton(R.string.ok, null).show();
            }

            @Override
            public void requestCancelled() {
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mapView != null) {
            // The map view's state goes into the same bundle that onActivityCreated passes back to
            // mapView.onCreate.
            mapView.onSaveInstanceState(outState);
        }

        outState.putBoolean("stop_selected", stopSelected);
        if (stopSelected) {
            // The index is taken from the argument stops (routeStops), the list the restore in
            // onCreateView reads; stops holds route stops while a stop is selected. The saved
            // spinner position is reapplied after the routes reload.
            outState.putInt("stop_index", routeStops.indexOf(selectedStop));
            // Saved only while a stop is selected. If the stop is no longer in routeStops, indexOf
            // gives -1 and the restore skips it.
            outState.putInt("stop_route_spinner", routeSpinner.getSelectedItemPosition());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
        if (locationEnabled) {
            // Updates are removed only when they may have been requested; onEvent clears the flag
            // when permission is refused.
            locationManager.removeUpdates(locationListener);
        }

        // Drops a pending fade so it does not fire while the fragment is paused; onResume
        // schedules a new one.
        hideHandler.removeMessages(2);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated only if no help item exists yet, so a repeated pass does not add
        // the items twice.
        if (menu.findItem(R.id.help) == null) {
            inflater.inflate(R.menu.close_stops_map, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onLowMemory() {
        if (mapView != null) {
            mapView.onLowMemory();
        }
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    /**
     * Handles only the result tagged for this fragment. Updates start only when the event reports
     * a grant and the permission is actually held. They come from GPS and the network provider,
     * whichever are enabled, with 0 ms and 0 m limits so that every fix is delivered.
     */
    public void onEvent(TransitTrackerActivity.PermissionResultEvent event) {
        if (event.getPermissionName().equals("CLOSE_STOPS_MAP_FRAGMENT_ACCESS_FINE_LOCATION")) {
            if (event.isGranted() && androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                }
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                }
            } else {
                // A refusal turns location off until the next onResume computes it again, and
                // makes onPause skip removeUpdates.
                locationEnabled = false;
            }
        }
    }
}
