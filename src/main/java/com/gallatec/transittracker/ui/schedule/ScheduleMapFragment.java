/*
 * Shows one transit schedule on a Google map: the selected service's route shapes as blue
 * polylines, a marker per stop whose snippet gives the next departure, a marker for the user's
 * position, and zoom and service controls that fade after a pause. onActivityCreated reads the
 * arguments, picks today's services (combining them when the preference allows), fills the service
 * spinner and calls loadStops and drawRoutes for the first service; choosing another spinner entry
 * repeats those calls. Stop markers are added later by StopTimesTask into three maps keyed by
 * marker, which the click listeners read, and the stopsLoad counter makes results of an earlier
 * pass add nothing. Tapping a numbered stop records it as the selection that showItems and
 * onItemClick use to offer a stop alert or tracking. Location updates start only when the
 * permission result arrives through EventBus, and they stop in onPause.
 */
package com.gallatec.transittracker.ui.schedule;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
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
import com.gallatec.transittracker.model.api.Schedule;
import com.gallatec.transittracker.model.api.Service;
import com.gallatec.transittracker.model.api.Stop;
import com.gallatec.transittracker.ui.TrackerFragment;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.transittracker.ui.alertedit.EditAlertFragment;
import com.gallatec.transittracker.ui.alertoptions.Destination;
import com.gallatec.transittracker.ui.alertoptions.ListCallback;
import com.gallatec.transittracker.ui.alertoptions.ListItems;
import com.gallatec.transittracker.ui.track.StopMonitoringDialog;
import com.gallatec.transittracker.ui.view.MapControlSpinner;
import com.gallatec.transittrackerfree.ui.AdTransitTrackerActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Map screen for one schedule; the list callbacks supply and handle the options for the stop last
 * tapped on the map.
 */
public class ScheduleMapFragment extends TrackerFragment implements ListCallback {
	private Resources resources;
	
    /**
     * Set from the arguments, then possibly replaced by its combined form for today, so spinner
     * positions and later service lookups use that same object.
     */
    private Schedule schedule;
    private String agency;
    /**
     * Service now on the map; each StopTimesTask copies it when created, and hasServiceToday reads
     * it when the next departure is worked out.
     */
    private Service service;
    private ArrayAdapter<String> spinnerAdapter;
    private SharedPreferences preferences;
    /**
     * Device time format for marker snippets; it is assigned before the first loadStops, and the
     * snippets are built only later in StopTimesTask.onPostExecute.
     */
    private DateFormat timeFormat;

    private MapView mapView;
    private ViewGroup controlsLayout;
    /**
     * Handles message 2, which fades the controls out; showControls schedules it and onPause
     * cancels it.
     */
    private FadeHandler hideHandler;
    private ViewGroup serviceSpinnerLayout;
    private MapControlSpinner serviceSpinner;

    private LocationManager locationManager;
    private LocationListener locationListener;
    private Marker userMarker;

    /**
     * Sorted departures for each stop marker; its key set also holds the stop markers that
     * loadStops removes and that updateMarkerVisibility checks for overlap.
     */
    private HashMap<Marker, ArrayList<Date>> stopTimes;
    /**
     * Stop behind each marker, read by the marker and info window click listeners; loadStops
     * replaces the map on every pass.
     */
    private HashMap<Marker, Stop> markerStops;
    /**
     * Index of the next departure in the marker's list, or -1, passed to the stop times dialog.
     */
    private HashMap<Marker, Integer> markerIndexes;
    /**
     * Polylines now drawn for the route, kept so they can be removed before another service is
     * drawn.
     */
    private List<Polyline> routePolylines;
    // Counts the loadStops passes; a StopTimesTask of an earlier pass adds no marker.
    private int stopsLoad;

    /**
     * Runs the overlap check again after every camera move, because on-screen distances between
     * markers change with zoom and panning.
     */
    private GoogleMap.OnCameraChangeListener cameraListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            updateMarkerVisibility();
        }
    };

    /**
     * Parses "HH:mm" in GMT (the zone is set in onActivityCreated), so the parsed Date's millis
     * equal the time of day; "07:30" gives 27,000,000 ms.
     */
    private SimpleDateFormat timeParser = new SimpleDateFormat("HH:mm");
    /**
     * From the arguments; when true, showItems adds the "track stop" entry.
     */
    private boolean stopsSupported;
    private boolean lightTheme;
    /**
     * Starts true and is only ever set false (permission denied, location off in settings, or the
     * show_my_location preference off), so once cleared it stays cleared for this fragment.
     */
    private boolean locationEnabled = true;

    /**
     * Position and number of the last tapped stop that had a number; a null selectedStopName means
     * no stop has been chosen.
     */
    private double selectedLat;
    private double selectedLng;
    private String selectedStopName;

    /**
     * Packs the arguments under the keys that onActivityCreated reads back: "schedule",
     * "stops_supported" and "agency".
     */
    public static ScheduleMapFragment newInstance(Schedule schedule, boolean stopsSupported, String agency) {
        ScheduleMapFragment fragment = new ScheduleMapFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable("schedule", schedule);
        bundle.putBoolean("stops_supported", stopsSupported);
        bundle.putString("agency", agency);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * If the service has per-stop times, every time list for this stop from getTimesByStop is
     * merged; otherwise the stop's own list is used. Each non-empty string becomes today's date at
     * midnight plus its parsed offset, so "14:05" adds 50,700 seconds and gives today 14:05 local
     * time. Strings that fail to parse are printed and skipped. The result is sorted ascending,
     * which findNextIndex needs.
     */
    private ArrayList<Date> getDepartureTimes(Service service, Stop stop) {
        List<List<String>> lists = new ArrayList<List<String>>();
        ArrayList<Date> departureTimes = new ArrayList<Date>();

        if (service.hasStopTimes()) {
            lists.addAll(service.getTimesByStop(stop).values());
        } else {
            lists.add(stop.getTimes());
        }

        Calendar now = Calendar.getInstance();
        Calendar c = Calendar.getInstance();

        for (List<String> times : lists) {
            for (String timeString : times) {
                if (timeString.length() > 0) {
                    try {
                        // Resets the shared calendar to today's midnight before each entry, so one
                        // entry's offset is not added on top of the one before it.
                        c.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                        Date time = timeParser.parse(timeString);
                        c.add(Calendar.SECOND, (int) time.getTime() / 1000);
                        departureTimes.add(c.getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The merged lists can arrive in any order, so sorting makes the first time after now the
        // next departure.
        Collections.sort(departureTimes);
        return departureTimes;
    }

    /**
     * An empty list leaves the camera alone, a single point centres on it, and two or more points
     * are fitted inside bounds with 50 pixels of padding. Null points are left out of the bounds.
     */
    private void fitBounds(final List<LatLng> points) {
        if (mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap map) {
                    mapView.invalidate();

                    if (map == null || points.size() <= 0) {
                        return;
                    }

                    if (points.size() > 1) {
                        final LatLngBounds.Builder builder = new LatLngBounds.Builder();

                        for (LatLng point : points) {
                            if (point != null) {
                                builder.include(point);
                            }
                        }

                        final LatLngBounds bounds = builder.build();
                        
                        // Bounds without a view size throw IllegalStateException before the map
                        // has been laid out; the fallback waits for the first camera change,
                        // animates then, and puts back cameraListener so overlap hiding keeps
                        // working.
                        try {
                        	map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
                        } catch (IllegalStateException e) {
                        	map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
       							@Override
       							public void onCameraChange(CameraPosition cameraPosition) {
       								map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
       								map.setOnCameraChangeListener(cameraListener);
       							}
                        	});
                        }
                    } else {
                        map.animateCamera(CameraUpdateFactory.newLatLng(points.get(0)));
                    }
                }
            });
        }
    }

    /**
     * Returns -1 when the selected service does not run on today's weekday or no time is later
     * than now; otherwise it returns the first later index in the sorted list. For 08:00, 12:00
     * and 18:00 checked at 13:00, the result is 2.
     */
    private int findNextIndex(List<Date> times) {
        if (!hasServiceToday()) {
            return -1;
        }
        final Date now = Calendar.getInstance().getTime();

        for (int i = 0; i < times.size(); i++) {
            if (times.get(i).after(now)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removing any pending message 2 before posting a new one restarts the 5-second countdown, so
     * controls touched at 4 seconds do not fade one second later.
     */
    private void showControls() {
        if (controlsLayout != null && hideHandler != null) {
            controlsLayout.setVisibility(View.VISIBLE);
            hideHandler.removeMessages(2);

            Message msg = new Message();
            msg.what = 2;
            hideHandler.sendMessageDelayed(msg, 5000);
        }
    }

    /**
     * Matches today's Calendar weekday to the selected service's day flags; an unexpected value
     * counts as no service.
     */
    private boolean hasServiceToday() {
        Calendar calendar = Calendar.getInstance();
        final int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                return service.getDays().isSunday();
            case Calendar.MONDAY:
                return service.getDays().isMonday();
            case Calendar.TUESDAY:
                return service.getDays().isTuesday();
            case Calendar.WEDNESDAY:
                return service.getDays().isWednesday();
            case Calendar.THURSDAY:
                return service.getDays().isThursday();
            case Calendar.FRIDAY:
                return service.getDays().isFriday();
            case Calendar.SATURDAY:
                return service.getDays().isSaturday();
            default:
                return false;
        }
    }

    /**
     * Markers are compared in the key set's iteration order, which HashMap does not tie to map
     * position. Each marker is checked only against the last marker that was kept. When both
     * screen distances are below the icon size it is hidden, so with a 30 px wide icon, markers 10
     * px apart across and 5 px apart down hide the second one.
     */
    private void updateMarkerVisibility() {
        if (mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    if (map != null && stopTimes != null) {
                        // The light stop icon's bitmap size stands for the marker footprint in
                        // both themes.
                        Drawable drawable = getResources().getDrawable(R.drawable.stop_light);
                        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();

                        // A marker overlapping the one before it on screen is hidden, and the next marker is not compared
                        Marker lastMarker = null;
                        for (Marker marker : stopTimes.keySet()) {
                            if (lastMarker != null) {
                                Projection projection = map.getProjection();
                                Point thisMarkerPoint = projection.toScreenLocation(marker.getPosition());
                                Point lastMarkerPoint = projection.toScreenLocation(lastMarker.getPosition());

                                if (Math.abs(lastMarkerPoint.x - thisMarkerPoint.x) < width && Math.abs(lastMarkerPoint.y - thisMarkerPoint.y) < height) {
                                    marker.setVisible(false);
                                    lastMarker = null;
                                    continue;
                                } else {
                                    // Markers hidden at an earlier zoom are shown again once they
                                    // no longer overlap.
                                    marker.setVisible(true);
                                }
                            }
                            lastMarker = marker;
                        }
                    }
                }
            });
        }
    }

    /**
     * Opened from onItemClick position 1, which showItems offers only while a stop is selected.
     */
    private void showTrackDialog() {
        StopMonitoringDialog.newInstance(selectedStopName).show(getFragmentManager(), "dialog");
    }

    /**
     * Uses cached shapes when they exist and otherwise starts RouteLoadTask, which draws them once
     * the query finishes. The old polylines are removed first, so switching services does not
     * leave earlier routes on the map.
     */
    private void drawRoutes() {
        if (service != null && mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    List<List<LatLng>> shapes = GtfsDatabase.getCachedShapes(schedule, service);

                    if (shapes != null) {
                        if (routePolylines != null) {
                            for (Polyline polyline : routePolylines) {
                                polyline.remove();
                            }
                        }

                        routePolylines = new ArrayList<Polyline>();

                        for (List<LatLng> segment : shapes) {
                            PolylineOptions polylineOptions = new PolylineOptions()
                                    .color(Color.BLUE);

                            for (LatLng point : segment) {
                                polylineOptions.add(point);
                            }

                            routePolylines.add(map.addPolyline(polylineOptions));
                        }
                    } else {
                        new RouteLoadTask().execute(service);
                    }
                }
            });
        }
    }

    /**
     * Increments stopsLoad before anything else, so tasks still running from the previous pass,
     * which copied the old value, add no markers. markerStops and markerIndexes get new maps,
     * while stopTimes is cleared in place after its markers are removed from the map. One
     * StopTimesTask starts per stop, and the camera is fitted to all stop positions. A null
     * service clears the stops and adds none.
     */
    private void loadStops() {
        if (mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    if (map != null) {
                        stopsLoad++;
                        markerStops = new HashMap<Marker, Stop>();
                        markerIndexes = new HashMap<Marker, Integer>();

                        if (stopTimes != null) {
                            for (Marker marker : stopTimes.keySet()) {
                                marker.remove();
                            }
                            stopTimes.clear();
                        } else {
                            stopTimes = new HashMap<Marker, ArrayList<Date>>();
                        }

                        if (service != null) {
                            List<LatLng> points = new ArrayList<LatLng>();

                            for (Stop stop : service.getStops()) {
                                points.add(new LatLng(stop.getLatitude(), stop.getLongitude()));

                                // Only when the host is the ad-supported activity, each stop is
                                // reported through onTrackingStopped with the agency and the
                                // schedule's description.
                                if (getActivity() instanceof AdTransitTrackerActivity) {
                                    ((TransitTrackerActivity) getActivity()).onTrackingStopped(
                                        agency,
                                        getRepository().describeSchedule(schedule),
                                        stop.getStopId()
                                    );
                                }

                                new StopTimesTask().execute(stop);
                            }
                            fitBounds(points);
                        }
                    }
                }
            });
        }
        // Runs before the stop tasks have added markers; the camera listener repeats the check
        // after later moves, such as the fitBounds animation.
        updateMarkerVisibility();
    }

    /**
     * Positions follow the order showItems adds entries: 0 creates a stop alert and 1 opens
     * tracking.
     */
    @Override
    public void onItemClick(int position) {
        switch (position) {
            case 0:
                addStopAlert();
                break;
            case 1:
                showTrackDialog();
        }
    }

    @Override
    public void showItems(List<Map<String, ListItems.ListItem>> items) {
        if (selectedStopName != null) {
            items.add(ListItems.textItem(getString(R.string.create_stop_alert_item, selectedStopName)));

            if (stopsSupported) {
            	items.add(ListItems.textItem(getString(R.string.track_stop_item, selectedStopName)));
            }
        }
    }

    /**
     * Starts from the repository's definition and fills in the stop number and position only when
     * a stop is selected. It then slides the edit fragment over the container and puts it on the
     * back stack, so Back returns to the map.
     */
    protected void addStopAlert() {
        AlertDefinition alertDefinition = getRepository().getDefinition();

        if (selectedStopName != null) {
            alertDefinition.setStopCode(selectedStopName);
            alertDefinition.setLocation(new GeoPoint(selectedLat, selectedLng));
        }

        EditAlertFragment alertFragment = getTrackerActivity().getFragmentFactory().createAlertFragment(alertDefinition);

        final androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
        transaction.add(R.id.fragment_container, alertFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        stopsSupported = getArguments().getBoolean("stops_supported");
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Any theme value other than "light" gives the dark drawables and layouts.
        lightTheme = preferences.getString("theme", "light").equals("light");
        // Must run before loadStops, because StopTimesTask parses times with timeParser.
        timeParser.setTimeZone(TimeZone.getTimeZone("GMT"));
        resources = getResources();
        schedule = getArguments().getParcelable("schedule");
        agency = getArguments().getString("agency");

        // When combining is enabled and today's first service has no per-stop times, the schedule
        // is replaced by its combined form for today, and the spinner lists its services.
        List<Service> services = schedule.getServicesForDate(new Date());
        if (preferences.getBoolean("combine_services", true) && services.size() > 0 && !services.get(0).hasStopTimes()) {
            schedule = schedule.forDate(new Date());
            services = schedule.getServicesForDate(new Date());
        }

        // MapView needs its own onCreate; onResume, onPause, onLowMemory, onSaveInstanceState and
        // onDestroy below forward the other lifecycle calls.
        this.mapView = getView().findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        MapsInitializer.initialize(getActivity());

        if (mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    if (map != null) {
                        // Markers without a stop entry, such as the user marker, and stops without
                        // a number leave the selection as it was. Returning false keeps the map's
                        // default marker behaviour, such as showing the info window.
                        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                Stop stop = markerStops.get(marker);

                                if (stop != null && stop.getNumber() != null) {
                                    selectedStopName = stop.getNumber();
                                    selectedLat = stop.getLatitude();
                                    selectedLng = stop.getLongitude();
                                }

                                showControls();
                                return false;
                            }
                        });

                        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng latLng) {
                                showControls();
                            }
                        });

                        // Opens the stop's sorted departures together with the next-departure
                        // index, which is -1 when none is left today.
                        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                            @Override
                            public void onInfoWindowClick(Marker marker) {
                                showControls();

                                final Stop stop = markerStops.get(marker);

                                StopTimesDialogFragment stopTimesDialogFragment =  StopTimesDialogFragment.newInstance(
                                        schedule.getName(),
                                        stop.getName(),
                                        stopTimes.get(marker),
                                        markerIndexes.get(marker)
                                );
                                stopTimesDialogFragment.show(getFragmentManager(), null);
                            }
                        });

                        map.setOnCameraChangeListener(cameraListener);
                    }
                }
            });
        }

        // The layout that showControls makes visible and FadeHandler fades out.
        controlsLayout = (RelativeLayout) getView().findViewById(R.id.controls_layout);

        // Each zoom tap also restarts the fade countdown.
        getView().findViewById(R.id.zoom_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mapView != null) {
                    mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap map) {
                            if (map != null) {
                                map.animateCamera(CameraUpdateFactory.zoomIn());
                                showControls();
                            }
                        }
                    });
                }
            }
        });
        getView().findViewById(R.id.zoom_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mapView != null) {
                    mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap map) {
                            if (map != null) {
                                map.animateCamera(CameraUpdateFactory.zoomOut());
                                showControls();
                            }
                        }
                    });
                }
            }
        });

        hideHandler = new FadeHandler();
        serviceSpinnerLayout = (LinearLayout) getView().findViewById(R.id.service_spinner_layout);
        serviceSpinner = getView().findViewById(R.id.service_spinner);

        // The dark dropdown layout is used only on API 10 and above; older dark-theme devices get
        // the light dropdown.
        spinnerAdapter = new ArrayAdapter<String>(getActivity(), lightTheme ? R.layout.multiline_spinner_text_light : R.layout.multiline_spinner_text_dark);
        spinnerAdapter.setDropDownViewResource(lightTheme ? R.layout.multiline_dropdown_item_light : ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) ? R.layout.multiline_dropdown_item_dark : R.layout.multiline_dropdown_item_light));
        serviceSpinner.setAdapter(spinnerAdapter);

        // Each entry is the name, then a direction line unless the name is already "Inbound" or
        // "Outbound" in any case, then the days description. "Route 5" with direction 0 gives
        // "Route 5\noutbound\n<days>", while a service named "inbound" gives "inbound\n<days>".
        // Any direction other than 0 is shown as inbound.
        for (Service service : services) {
            spinnerAdapter.add(
                service.getName()
                    + "\n"
                    + (service.getName().matches("(?i)(In|Out)bound") ? "" : ((service.getDirection() == 0 ? "outbound" : "inbound") + "\n"))
                    + service.getDays().getDescription(getActivity())
            );
        }

        serviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The spinner was filled from the same (possibly combined) schedule's services.
                service = schedule.getServicesForDate(new Date()).get(position);
                loadStops();
                drawRoutes();
                showControls();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                showControls();
            }
        });

        timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        // With no services today the service stays null, so loadStops adds no stops and drawRoutes
        // draws nothing.
        service = services.size() > 0 ? services.get(0) : null;
        loadStops();
        drawRoutes();

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // The first fix adds the user marker and later fixes move it; every fix is also passed on
        // to the activity.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (userMarker == null) {
                    if (mapView != null) {
                        mapView.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap map) {
                                if (map != null) {
                                    final LatLng origin = new LatLng(location.getLatitude(), location.getLongitude());

                                    userMarker = map.addMarker(new MarkerOptions()
                                            .icon(BitmapDescriptorFactory.fromResource(
                                                    lightTheme ? R.drawable.user_light : R.drawable.user_dark
                                            ))
                                            .position(origin)
                                    );
                                }
                            }
                        });
                    }
                } else {
                    userMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                }
                ((TransitTrackerActivity)getActivity()).onLocationChanged(location);
            }

            @Override
            public void onProviderDisabled(String provider) {}
            @Override
            public void onProviderEnabled(String provider) {}
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}
        };

        // Theme-specific icons and backgrounds for the zoom buttons and the control panels.
        final ImageButton zoomInButton = getView().findViewById(R.id.zoom_in);
        zoomInButton.setImageDrawable(resources.getDrawable(lightTheme ? R.drawable.plus_light : R.drawable.plus_dark));
        zoomInButton.setBackgroundResource(lightTheme ? R.drawable.button_selector_light : R.drawable.button_selector_dark);

        final ImageButton zoomOutButton = getView().findViewById(R.id.zoom_out);
        zoomOutButton.setImageDrawable(resources.getDrawable(lightTheme ? R.drawable.minus_light : R.drawable.minus_dark));
        zoomOutButton.setBackgroundResource(lightTheme ? R.drawable.button_selector_light : R.drawable.button_selector_dark);

        serviceSpinnerLayout.setBackgroundResource(lightTheme ? R.drawable.map_control_background_light : R.drawable.map_control_background_dark);
        getView().findViewById(R.id.zoom_button_layout).setBackgroundResource(lightTheme ? R.drawable.map_control_background_light : R.drawable.map_control_background_dark);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so onEvent receives permission results
        // for the whole life of the fragment.
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.schedule_map_fragment, null);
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
     * Reacts only to results tagged with this fragment's request name. On a grant that
     * checkSelfPermission also confirms, it subscribes to each enabled provider, GPS and network,
     * with zero minimum time and distance so every fix arrives. A denial clears locationEnabled,
     * which stops later requests and makes onPause skip removeUpdates.
     */
    public void onEvent(TransitTrackerActivity.PermissionResultEvent event) {
    	if (event.getPermissionName().equals("SCHEDULE_MAP_FRAGMENT_ACCESS_FINE_LOCATION")) {
            if (event.isGranted() && androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                }
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                }
    		} else {
    			locationEnabled = false;
    		}
    	}
    }

    @Override
	public void onLowMemory() {
		// Forwarded so the map can free memory as well.
		if (mapView != null) {
            mapView.onLowMemory();
        }
		super.onLowMemory();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mapView != null) {
            mapView.onPause();
        }
		// Updates registered on resume are removed here, so none arrive while the fragment is
		// paused.
		if (locationEnabled) {
            locationManager.removeUpdates(locationListener);
        }
		// Cancels a pending fade so it cannot run while the fragment is paused.
		hideHandler.removeMessages(2);
	}

	@Override
	public void onResume() {
		super.onResume();
        ((TransitTrackerActivity)getActivity()).selectDrawerItem(Destination.SCHEDULES);

        if (mapView != null) {
            mapView.onResume();
        }
        if (controlsLayout != null) {
            controlsLayout.setVisibility(View.VISIBLE);
        }
        if (locationManager != null) {
            // The && keeps a cleared flag cleared, and otherwise rechecks system location settings
            // and the show_my_location preference on every resume.
            locationEnabled = locationEnabled && LocationSettings.isLocationEnabled(getActivity()) && preferences.getBoolean("show_my_location", true);

            // Permission is requested on each resume (onPause removed the updates); with location
            // off the user marker is removed.
            if (!locationEnabled) {
	            if (userMarker != null) {
	                userMarker.remove();
	                userMarker = null;
	            }
            } else {
                ((TransitTrackerActivity) getActivity()).requestPermissions(new TransitTrackerActivity.Permission[]{
                    new TransitTrackerActivity.Permission(Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.permission_access_location), "SCHEDULE_MAP_FRAGMENT_ACCESS_FINE_LOCATION")
                });
            }
        }

        if (mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    if (map != null) {
                        // Applied on each resume, so changes to the satellite and traffic settings
                        // take effect when the user comes back.
                        map.setMapType(preferences.getBoolean("satellite", false) ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
                        map.setTrafficEnabled(preferences.getBoolean("traffic", false));
                    }
                }
            });
        }
        // Restarts the 5-second fade after the controls were made visible above.
        showControls();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null) {
            // Forwarded so the map keeps its own state, such as the camera, across recreation.
            mapView.onSaveInstanceState(outState);
        }
	}

    /**
     * Computes a stop's departures in the background for the service it was started with, then,
     * unless loadStops has run again, adds its marker with the next departure in the snippet and
     * records it in the three marker maps.
     */
    private class StopTimesTask extends AsyncTask<Stop, Void, Void> {
        /**
         * Both fields are copied on the main thread when loadStops creates the task, so the task
         * works for that pass and that service even if the selection changes later.
         */
        private final int load = stopsLoad;
        private final Service service = ScheduleMapFragment.this.service;
        private Stop stop;
        ArrayList<Date> departureTimes;

        @Override
        protected Void doInBackground(Stop... args) {
            stop = args[0];
            // Runs off the main thread; onPostExecute reads stop and departureTimes afterwards.
            departureTimes = getDepartureTimes(service, stop);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (mapView != null) {
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap map) {
                        // A changed stopsLoad means loadStops ran again after this task started,
                        // so its marker would belong to a service that is no longer shown.
                        if (map != null && load == stopsLoad) {
                            final int nextIndex = findNextIndex(departureTimes);

                            String timeText;
                            // With a next departure at 14:05, the snippet reads "next vehicle:
                            // 14:05 (tap for more times)" in the device's time format.
                            if (nextIndex != -1) {
                                timeText = "next vehicle: " + timeFormat.format(departureTimes.get(nextIndex)) + " (tap for more times)";
                            } else {
                                timeText = "tap to show times";
                            }

                            Marker marker = map.addMarker(new MarkerOptions()
                                    .position(new LatLng(stop.getLatitude(), stop.getLongitude()))
                                    .icon(BitmapDescriptorFactory.fromResource(lightTheme ? R.drawable.stop_light : R.drawable.stop_dark))
                                    .title(stop.getName() + " (" + stop.getNumber() + ")")
                                    .snippet(timeText)
                            );

                            // All three maps receive the same marker key, which the info window
                            // listener needs in order to find the stop, its times and its index
                            // together.
                            stopTimes.put(marker, departureTimes);
                            markerStops.put(marker, stop);

                            markerIndexes.put(marker, nextIndex);
                        }
                    }
                });
            }
        }
    }

    /**
     * Opens a database backend, queries the shapes for the given service and the current schedule,
     * and closes the backend in finally. Any exception is printed and gives null, and a null
     * result draws nothing, so the existing polylines stay on the map.
     */
    private class RouteLoadTask extends AsyncTask<Service, Void, List<List<LatLng>>> {
        @Override
        protected List<List<LatLng>> doInBackground(Service... args) {
            GtfsDatabase gtfsDatabase = null;
            List<List<LatLng>> shapes = null;

            try {
                gtfsDatabase = getRepository().createBackend(getActivity());
                shapes = gtfsDatabase.queryShapes(schedule, args[0]);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (gtfsDatabase != null) {
                    gtfsDatabase.close();
                }
            }
            return shapes;
        }

        @Override
        protected void onPostExecute(final List<List<LatLng>> shapes) {
            if (mapView != null) {
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap map) {
                        if (map != null && shapes != null) {
                            if (routePolylines != null) {
                                for (Polyline polyline : routePolylines) {
                                    polyline.remove();
                                }
                            }

                            // Same redraw as drawRoutes: the previous polylines are removed and
                            // each shape segment becomes one blue polyline.
                            routePolylines = new ArrayList<Polyline>();

                            for (List<LatLng> segment : shapes) {
                                PolylineOptions polylineOptions = new PolylineOptions()
                                        .color(Color.BLUE);

                                for (LatLng point : segment) {
                                    polylineOptions.add(point);
                                }

                                routePolylines.add(map.addPolyline(polylineOptions));
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Every message fades the controls; only showControls posts to it, always with what = 2. The
     * layout becomes INVISIBLE only when the animation ends, and showControls makes it VISIBLE
     * again.
     */
    @SuppressLint("HandlerLeak")
    private class FadeHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            final Animation fade = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            fade.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    controlsLayout.setVisibility(View.INVISIBLE);
                }
            });

            controlsLayout.startAnimation(fade);
        }
    }
}
