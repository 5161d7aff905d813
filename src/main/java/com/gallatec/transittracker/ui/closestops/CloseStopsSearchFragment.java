/*
 * Shows a map on which a long press starts a search for transit stops near the pressed point and
 * saves the chosen result through the repository. Zoom buttons, map taps and resuming all call
 * showControls, which shows the control overlay and schedules a fade-out five seconds later
 * through a Handler message. When the system location setting and the "show_my_location"
 * preference allow it, onResume builds a location listener and asks the activity for permission.
 * The answer comes back as an event-bus event, which starts updates that place and move a user
 * marker. The MapView's lifecycle calls are forwarded from the fragment's own lifecycle methods.
 */
package com.gallatec.transittracker.ui.closestops;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.nearby.CloseStops;
import com.gallatec.transittracker.util.LocationSettings;
import com.gallatec.transittracker.ui.TrackerFragment;
import com.gallatec.transittracker.ui.TransitTrackerActivity;

public class CloseStopsSearchFragment extends TrackerFragment {
    /**
     * Message code for the fade-out; showControls and onPause remove pending messages with this
     * same code, so at most one fade is pending at a time.
     */
    private static final int EVENT_HIDE_CONTROLS = 1;
    /**
     * Milliseconds the controls stay visible after the last interaction (five seconds).
     */
    private static final long HIDE_DELAY = 5000L;

    private SharedPreferences preferences;
    private Resources resources;
    /**
     * Read in onActivityCreated and used to pick the user marker icon when the first location fix
     * arrives.
     */
    private boolean lightTheme;
    /**
     * Taken from the arguments, with 15 as the default, and passed into every CloseStops search.
     */
    private int stopCount;
    private String routeFilter;
    private MapView mapView;
    private RelativeLayout controlsLayout;
    private ControlsFadeHandler hideHandler;
    /**
     * Starts true and onResume ANDs it with the system setting and preference, while a denied
     * permission sets it false; nothing sets it back to true, so once false it stays false for
     * this fragment instance.
     */
    private boolean locationEnabled = true;
    /**
     * Null until the first fix adds the marker; after that, fixes only move it. onCreateView and
     * onResume (when location is off) reset it.
     */
    private Marker userMarker;
    /**
     * Only the most recent search is held, and it is the one onPause cancels.
     */
    private StopSearchTask stopSearchTask;
    private LocationManager locationManager;
    private LocationListener locationListener;

    /**
     * Created with no Looper in onCreateView, so it runs on that thread's looper, the main thread.
     * Any message it handles fades the controls out.
     */
    @SuppressLint("HandlerLeak")
    private class ControlsFadeHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            // A view animation does not change visibility by itself, so the end callback sets the
            // layout INVISIBLE to keep it hidden once the fade is over.
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    controlsLayout.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            controlsLayout.startAnimation(fadeOutAnimation);
        }
    }

    /**
     * Values go into the arguments bundle rather than fields so they survive the fragment being
     * recreated; onActivityCreated reads them back.
     */
    public static CloseStopsSearchFragment newInstance(int stopCount, String routeFilter) {
        CloseStopsSearchFragment closeStopsSearchFragment = new CloseStopsSearchFragment();
        Bundle args = new Bundle();
        args.putInt("stop_count", stopCount);
        args.putString("route_filter", routeFilter);
        closeStopsSearchFragment.setArguments(args);
        return closeStopsSearchFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration here is paired with the unregister in onDestroy, so permission results
        // reach onEvent for the whole life of the fragment, including while it is paused.
        super.onCreate(savedInstanceState);
        // register with the event bus
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This local theme flag styles the zoom buttons and backgrounds below; the field of the
        // same name is set later, in onActivityCreated.
        boolean lightTheme = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("theme", "light").equals("light");

        View view = inflater.inflate(R.layout.close_stops_search_map, null);
        // A new view brings a new map: the marker of the old one goes with it.
        userMarker = null;
        resources = getResources();
        controlsLayout = view.findViewById(R.id.controls_layout);
        ImageButton zoomInButton = view.findViewById(R.id.zoom_in);
        // Each zoom fetches the map asynchronously, then calls showControls, which restarts the
        // five-second hide timer.
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mapView != null) {
                    mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            if(googleMap != null) {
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
                if(mapView != null) {
                    mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            if(googleMap != null) {
                                googleMap.animateCamera(CameraUpdateFactory.zoomOut());
                                showControls();
                            }
                        }
                    });
                }
            }
        });
        // hide the controls after a delay
        hideHandler = new ControlsFadeHandler();
        ImageButton zoomIn = view.findViewById(R.id.zoom_in);
        // Light theme uses the light plus icon and selector, and dark uses the dark ones; the same
        // choice is repeated for the minus button and both backgrounds.
        zoomIn.setImageDrawable(resources.getDrawable(lightTheme ? R.drawable.plus_light : R.drawable.plus_dark));
        zoomIn.setBackgroundResource(lightTheme ? R.drawable.button_selector_light : R.drawable.button_selector_dark);
        ImageButton zoomOut = view.findViewById(R.id.zoom_out);
        zoomOut.setImageDrawable(resources.getDrawable(lightTheme ? R.drawable.minus_light : R.drawable.minus_dark));
        zoomOut.setBackgroundResource(lightTheme ? R.drawable.button_selector_light : R.drawable.button_selector_dark);
        view.findViewById(R.id.instructions_layout).setBackgroundResource(lightTheme ? R.drawable.map_control_background_light : R.drawable.map_control_background_dark);
        view.findViewById(R.id.zoom_button_layout).setBackgroundResource(lightTheme ? R.drawable.map_control_background_light : R.drawable.map_control_background_dark);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // preferences is first assigned here, and onResume reads it, so this must run before
        // onResume.
        resources = getResources();
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        lightTheme = preferences.getString("theme", "light").equals("light");

        // The MapView lifecycle calls (onCreate, onResume, onPause, onSaveInstanceState,
        // onLowMemory, onDestroy) are forwarded by hand. Leaving one out breaks the map.
        mapView = getView().findViewById(R.id.map);
        // The MapView must get onCreate before getMapAsync is called further down.
        mapView.onCreate(savedInstanceState);
        // Initialize the Google Maps API
        MapsInitializer.initialize(getActivity());
        stopCount = getArguments().getInt("stop_count", 15);
        routeFilter = getArguments().getString("route_filter");
        if (mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    if(googleMap != null) {
                        // A plain tap brings the controls back and restarts the hide timer.
                        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng latLng) {
                                showControls();
                            }
                        });
                        // Before any location fix, the camera starts at the repository's stored
                        // location.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLng(getRepository().getLocation()));
                        googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                            @Override
                            public void onMapLongClick(LatLng latLng) {
                                // add feedback for long tap
                                Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                                vibrator.vibrate(100);
                                // The crosshair marks the pending search point; both callbacks
                                // remove it, whether a stop is chosen or the search is cancelled.
                                final Marker marker = googleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.crosshairs)));
                                // search for stops near the long-pressed point
                                stopSearchTask = new StopSearchTask(getTrackerActivity());
                                stopSearchTask.setCallback(new StopSearchTask.Callback() {
                                    @Override
                                    public void onStopSelected(CloseStops closeStops) {
                                        // Saves the chosen result in the repository, using the
                                        // fragment's activity as context.
                                        getRepository().saveCloseStops(CloseStopsSearchFragment.this.getActivity(), closeStops);
                                        if(marker != null) {
                                            marker.remove();
                                        }
                                    }

                                    @Override
                                    public void requestCancelled() {
                                        if(marker != null) {
                                            marker.remove();
                                        }
                                    }
                                });
                                // The search gets a CloseStops with a null first value, the
                                // long-pressed coordinates, and the stop count and route filter
                                // from the arguments.
                                stopSearchTask.execute(new CloseStops(null, latLng.latitude, latLng.longitude, stopCount, routeFilter));
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mapView != null) {
            mapView.onPause();
        }
        // cancel any running stop search
        if (stopSearchTask != null) {
            // Cancelling here ends with requestCancelled if the task calls it, which also removes
            // the crosshair marker.
            stopSearchTask.cancel();
        }

        // The manager and listener exist only when onResume ran with location enabled, which is
        // what this flag records.
        if (locationEnabled) {
            locationManager.removeUpdates(locationListener);
        }
        // Drops a pending fade so it cannot run while the fragment is paused; onResume schedules a
        // new one.
        hideHandler.removeMessages(EVENT_HIDE_CONTROLS);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mapView != null) {
            mapView.onResume();
        }
        // Controls are made visible at once on return, even if a fade had hidden them before the
        // pause.
        controlsLayout.setVisibility(View.VISIBLE);
        // only use the user marker if location is enabled and allowed
        locationEnabled = locationEnabled && LocationSettings.isLocationEnabled(getActivity()) && preferences.getBoolean("show_my_location", true);
        if(locationEnabled) {
            // A new manager and listener are built on every resume, but updates start only once
            // onEvent receives a granted permission result.
            locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(final Location location) {
                    // The first fix adds the marker and centres the camera on it.
                    if(userMarker == null) {
                        if (mapView != null) {
                            mapView.getMapAsync(new OnMapReadyCallback() {
                                @Override
                                public void onMapReady(GoogleMap googleMap) {
                                    if(googleMap != null) {
                                        LatLng userPosition = new LatLng(location.getLatitude(), location.getLongitude());
                                        int markerResourceId = lightTheme ? R.drawable.user_light : R.drawable.user_dark;
                                        userMarker  = googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(markerResourceId)).position(userPosition));
                                        googleMap.animateCamera(CameraUpdateFactory.newLatLng(userPosition));
                                    }
                                }
                            });
                        }
                    } else {
                        // Later fixes move the marker without moving the camera and pass the
                        // location on to the activity. Only fixes that arrive after the marker
                        // exists are forwarded.
                        userMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                        ((TransitTrackerActivity)getActivity()).onLocationChanged(location);
                    }
                }
                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {}
                @Override
                public void onProviderEnabled(String s) {}
                @Override
                public void onProviderDisabled(String s) {}
            };

            // request permission (answered at once when it is held, so updates resume after a pause)
            if(locationEnabled) {
                ((TransitTrackerActivity)getActivity()).requestPermissions(new TransitTrackerActivity.Permission[]{new TransitTrackerActivity.Permission(Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.permission_access_location), "CLOSE_STOPS_SEARCH_FRAGMENT_ACCESS_FINE_LOCATION")});
            }
        } else if(userMarker != null) {
            // With location now off, a marker left over from an earlier resume is removed so a
            // stale position is not shown.
            userMarker.remove();
            userMarker = null;
        }

        if(mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    if(googleMap != null) {
                        // Map type and traffic are read from the preferences on each resume, so
                        // changes made in settings take effect when the user returns.
                        googleMap.setMapType(preferences.getBoolean("satellite", false) ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
                        googleMap.setTrafficEnabled(preferences.getBoolean("traffic", false));
                    }
                }
            });
        }
        // Starts the first five-second hide countdown after resume.
        showControls();
    }

    private void showControls() {
        // A fade still running is stopped without its end hiding the controls again.
        if (controlsLayout.getAnimation() != null) {
            controlsLayout.getAnimation().setAnimationListener(null);
        }
        controlsLayout.clearAnimation();
        controlsLayout.setVisibility(View.VISIBLE);
        // Removing the pending message before sending a new one restarts the countdown. For
        // example, a tap three seconds after the last one moves the fade from two seconds away to
        // five.
        hideHandler.removeMessages(EVENT_HIDE_CONTROLS);
        Message message = new Message();
        message.what = EVENT_HIDE_CONTROLS;
        hideHandler.sendMessageDelayed(message, HIDE_DELAY);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mapView != null) {
            // The MapView saves its own state into the same bundle the fragment saves.
            mapView.onSaveInstanceState(outState);
        }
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
        // The map is destroyed before the fragment leaves the event bus.
        if (mapView != null) {
            mapView.onDestroy();
        }
        // unregister from the event bus
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    /**
     * Handles permission results posted on the bus and acts only on the key sent from onResume.
     * Updates start only if the event reports a grant and a fresh check confirms it.
     */
    public void onEvent(TransitTrackerActivity.PermissionResultEvent permissionResultEvent) {
        if(permissionResultEvent.getPermissionName().equals("CLOSE_STOPS_SEARCH_FRAGMENT_ACCESS_FINE_LOCATION")) {
            if(permissionResultEvent.isGranted() && androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Register the listener with the Location Manager to receive location updates from GPS or other provider
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // A minimum time of 0 and a minimum distance of 0 ask for every update. GPS
                    // and network each register separately, so the listener can get fixes from
                    // both.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                }
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                }
            } else {
                // A denial turns location off, and this stays in effect for every later resume.
                locationEnabled = false;
            }
        }
    }
}
