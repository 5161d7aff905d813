/*
 * Shows live vehicle positions for one or more monitoring requests on a Google map, with one
 * detail panel per request, track, previous and next controls, an optional filter spinner and stop
 * markers for the selected vehicle's route. onActivityCreated builds the list of MonitoringState
 * objects from the fragment arguments or the saved state, and inflates one detail view per state
 * at the same index. onResume starts a one-second CountdownHandler; when secondsUntilRefresh runs
 * out it sends one track API call per state, 300 ms apart. Each reply reaches onResponseReceived
 * by state index, and when pendingResponses reaches zero the panels, filter and markers are
 * redrawn and the countdown restarts. Every map operation goes through getMapAsync, and subclasses
 * supply state creation, filter items and panel binding.
 */
package com.gallatec.transittracker.ui.track;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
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
import com.google.android.gms.maps.model.PolylineOptions;
import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.alerts.AlertDefinition;
import com.gallatec.transittracker.alerts.GeoPoint;
import com.gallatec.transittracker.api.Api;
import com.gallatec.transittracker.api.NullOnFailureCallback;
import com.gallatec.transittracker.database.GtfsDatabase;
import com.gallatec.transittracker.util.LocationSettings;
import com.gallatec.transittracker.model.ScheduleStops;
import com.gallatec.transittracker.model.api.Schedule;
import com.gallatec.transittracker.model.api.Stop;
import com.gallatec.transittracker.model.api.TrackResponse;
import com.gallatec.transittracker.model.api.Vehicle;
import com.gallatec.transittracker.schedule.ScheduleRequester;
import com.gallatec.transittracker.track.MonitoringRequest;
import com.gallatec.transittracker.track.MonitoringRequestFactory;
import com.gallatec.transittracker.track.MonitoringResponse;
import com.gallatec.transittracker.track.RouteMonitoringRequest;
import com.gallatec.transittracker.ui.TrackerFragment;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.transittracker.ui.alertedit.EditAlertFragment;
import com.gallatec.transittracker.ui.alertoptions.Destination;
import com.gallatec.transittracker.ui.alertoptions.ListCallback;
import com.gallatec.transittracker.ui.alertoptions.ListItems;
import com.gallatec.transittracker.ui.schedule.ScheduleFragment;
import com.gallatec.transittracker.ui.VehicleFragment;
import com.gallatec.transittracker.ui.view.MapControlSpinner;
import com.gallatec.transittracker.ui.view.TouchableMapFrameLayout;
import com.gallatec.transittrackerfree.ui.AdTransitTrackerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

@SuppressLint("UseSparseArrays")
public abstract class TrackMapFragment extends TrackerFragment implements
		TransitTrackerActivity.HelpSectionProvider, ListCallback {

	/**
	 * Alpha 200 of 255 leaves every route color about 78% opaque, so polylines and tinted arrows
	 * let the map show through.
	 */
	protected static final int COLOR_BLUE = Color.argb(200, 0, 0, 210);
	protected static final int COLOR_RED = Color.argb(200, 128, 0, 0);
	protected static final int COLOR_GREEN = Color.argb(200, 0, 128, 0);
	protected static final int COLOR_ORANGE = Color.argb(200, 200, 100, 0);
	protected static final int COLOR_PURPLE = Color.argb(200, 170, 0, 200);
	protected static final int COLOR_BLACK = Color.argb(200, 0, 0, 0);

	/**
	 * Default palette returned by getRouteColors. pickColor cycles through it by state index, so a
	 * seventh route reuses blue.
	 */
	private static final int[] ROUTE_COLORS = {
			COLOR_BLUE, COLOR_RED, COLOR_GREEN, COLOR_ORANGE, COLOR_PURPLE, COLOR_BLACK,
	};

	protected Resources resources;
	protected MapView mapView;
	/**
	 * The state whose vehicle has the focus. It is set to the first state that has a vehicle, and
	 * changed by the route spinner and by vehicle marker clicks. Most methods read it without a
	 * null check, so it must be set before they run.
	 */
	protected MonitoringState selectedState;
	/**
	 * Set by a stop marker click and cleared by a map click or a vehicle marker click. While it is
	 * set, the options list offers stop-specific items and the alert editor gets the stop's code
	 * and location.
	 */
	protected Stop selectedStop;
	/**
	 * Created lazily by refreshStopMarkers and cleared there on each redraw. It maps each stop
	 * marker back to its Stop for the click listener.
	 */
	protected HashMap<Marker, Stop> markerStops;
	/**
	 * Replaced with a new map on every updateVehicleMarkers pass. It holds only the markers drawn
	 * in that pass, each mapped to the state it belongs to.
	 */
	protected HashMap<Marker, MonitoringState> markerStates;
	/**
	 * Index i here matches detailViews index i and the responseIndex passed to onResponseReceived,
	 * so the list's order must not change after onActivityCreated.
	 */
	protected ArrayList<MonitoringState> monitoringStates;
	private FadeHandler fadeHandler;
	private CountdownHandler countdownHandler;
	/**
	 * True only when the states come from the fragment arguments. onResume then centers on the
	 * repository location, and the first updateVehicleMarkers pass consumes the flag to fit or
	 * zoom to the vehicles.
	 */
	private boolean fitOnNextMap;
	/**
	 * When true, a completed refresh moves the camera to the selected vehicle. It is cleared when
	 * the vehicle leaves the visible area, on the user button, on a tracking-spinner change and on
	 * a stop click.
	 */
	private boolean followVehicle;
	private ImageButton trackButton;
	private ImageButton previousButton;
	private ImageButton nextButton;
	private ArrayList<ViewGroup> detailViews;
	private View userButtonLayout;
	private SharedPreferences prefs;
	/**
	 * Camera target captured in onPause or restored from the saved state. onResume moves back to
	 * it with lastZoom unless fitOnNextMap is set.
	 */
	private LatLng lastLatLng;
	private boolean showStopActions;
	private float lastZoom;
	private ArrayList<Call> pendingCalls;
	private boolean lightTheme;
	/**
	 * True from the start of a refresh round in CountdownHandler until onResponseReceived handles
	 * the round's last reply.
	 */
	private boolean refreshing;
	/**
	 * Both handlers check this flag, so ticks and fades that arrive after onPause do nothing.
	 */
	private boolean resumed;

	/**
	 * It is only ever set to false or ANDed with other conditions, so once location display is
	 * turned off it stays off for the life of this fragment.
	 */
	private boolean showLocation = true;
	private Marker userMarker;
	private LocationManager locationManager;
	private LocationListener locationListener;
	private MapControlSpinner routeSpinner;
	private MapControlSpinner trackSpinner;
	private ProgressBar progressBar;
	private TextView countdownText;
	/**
	 * The CountdownHandler decrements this on each tick, and a result of zero or less starts a
	 * refresh round. Setting it to 0 therefore makes the next tick refresh: 0 becomes -1, which is
	 * not greater than 0.
	 */
	private int secondsUntilRefresh;
	private RelativeLayout controlsLayout;
	private MapControlSpinner filterSpinner;
	/**
	 * Id of the chosen filter item, or null for no filter. While it is set, onResponseReceived and
	 * updateVehicleMarkers drop every vehicle for which isFilteredOut returns true.
	 */
	private String filterValue;
	/**
	 * Swallows exactly one filter-spinner selection event. The listener clears it after each
	 * event, whether or not that event was ignored.
	 */
	private boolean ignoreFilterEvent;
	private ArrayAdapter<NamedId> filterAdapter;
	private AdapterView.OnItemSelectedListener filterListener;
	private ViewGroup filterLayout;
	/**
	 * Replies still outstanding in the current round. It is set to the number of states when the
	 * round starts and decremented in onResponseReceived.
	 */
	private int pendingResponses;
	/**
	 * Stops drawn for the selected state's vehicle, or null when the "stops" preference is off.
	 */
	private List<Stop> stops;
	/**
	 * Cache key of the vehicle whose stops were last loaded. Stops are reloaded only when the
	 * selected state's vehicle key differs from it.
	 */
	private String lastVehicleKey;

	/**
	 * Kept in the order of the stops list. hideOverlappingMarkers compares each marker only with
	 * the one before it in this order.
	 */
	private List<Marker> stopMarkers;
	private MonitoringRequestFactory requestFactory;
	private ScheduleRequester scheduleRequester;

	/**
	 * showStopActions decides whether showItems adds item 3, which tracks the selected stop.
	 */
	protected TrackMapFragment(boolean showStopActions) {
		this.showStopActions = showStopActions;
	}

	/**
	 * The default cycles through the palette by index: with six colors, i = 7 gives 7 % 6 = 1,
	 * which is red. An empty routeColors list makes the modulo throw ArithmeticException.
	 */
	protected int pickColor(int i, MonitoringState monitoringState, List<Integer> routeColors) {
		return routeColors.get(i % routeColors.size());
	}
	protected abstract MonitoringState createMonitoringState(MonitoringRequest request);
	/**
	 * May return null to leave a vehicle out of the filter spinner, since updateFilterSpinner
	 * skips null items.
	 */
	protected abstract NamedId createFilterItem(Vehicle vehicle);

	/**
	 * Runs on every camera change. fitBounds and updateVehicleMarkers swap it out for one-shot
	 * listeners and then put it back.
	 */
	private GoogleMap.OnCameraChangeListener cameraListener = new GoogleMap.OnCameraChangeListener() {
		@Override
		public void onCameraChange(CameraPosition cameraPosition) {

			if (selectedState !=
					null && selectedState.getSelectedVehicle() != null) {
				// The vehicle's position is captured now, so the async visibility check tests
				// where the vehicle was at the time of this camera change.
				final LatLng target =
						new LatLng(
								selectedState.getSelectedVehicle()
										.getLatitude(),
								selectedState.getSelectedVehicle()
										.getLongitude());
				if (mapView != null) {
					mapView.getMapAsync(new OnMapReadyCallback() {
						@Override
						public void onMapReady(GoogleMap googleMap) {
							// stop following once the selected vehicle leaves the visible area
							if (!googleMap.getProjection().getVisibleRegion().latLngBounds.contains(target)) {
								followVehicle = false;
							}
						}
					});
				}
			}
			// Screen distances between stops change with zoom, so overlap is re-evaluated after
			// every camera move.
			hideOverlappingMarkers();
		}
	};

	/**
	 * Expects a selected vehicle, since item 2 reads its number. The route name for every item
	 * comes from selectedState.
	 */
	@Override
	public void showItems(List<Map<String, ListItems.ListItem>> items) {

		// The item order here must match the indices in onItemClick: 0 alert, 1 schedule, 2
		// vehicle, 3 stop tracking. Item 3 appears only when stop actions are on and a stop is
		// selected.
		String name = selectedState.getSelectedRoute();
		// With a stop selected, the alert item names both the route and the stop number. Otherwise
		// it names only the route.
		if (selectedStop != null) {
			items.add(ListItems.textItem(getString(R.string
					.create_route_stop_alert_item, name,
					selectedStop.getNumber())));
		}
		else {
			items.add(ListItems.textItem(getString(R.string
					.create_route_alert_item, name)));
		}

		items.add(ListItems.textItem(getString(R.string
				.view_schedule_item, name)));

		items.add(ListItems.textItem(
				getString(R.string.share_vehicle,
						selectedState.getSelectedVehicle()
								.getNumber())));

		if (showStopActions && selectedStop != null) {
			items.add(ListItems.textItem(
					getString(R.string.track_stop_item,
							selectedStop.getNumber())));
		}
	}

	/**
	 * Positions follow the order built by showItems. Position 3 exists only when showItems added
	 * the stop-tracking item.
	 */
	@Override
	public void onItemClick(int position) {
		switch (position) {
			case 0:
				openAlertEditor();
				break;
			case 1:
				// The result arrives asynchronously in the ScheduleRequestListener set up in
				// onActivityCreated, which opens a ScheduleFragment or shows an error dialog.
				scheduleRequester.request(selectedState.getSelectedRoute(), true,
						true);
				break;
			case 2:

				// The vehicle detail is added over the map rather than replacing it, so going back
				// pops it and leaves this fragment running underneath.
				VehicleFragment
						vehicleFragment =
						getTrackerActivity()
								.getFragmentFactory()
								.createDetailFragment(selectedState.getSelectedVehicle()
										.getNumber());

				FragmentTransaction
						transaction =
						getFragmentManager()
								.beginTransaction();

				transaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down,
						R.anim.slide_up, R.anim.slide_down);
				transaction.add(R.id.fragment_container,
						vehicleFragment);
				transaction.addToBackStack("fragment");
				transaction.commit();

				break;
			case 3:
				showStopMonitoringDialog();
				break;
		}
	}

	private void selectVehicle(final Vehicle vehicle) {
		// Changes the current request to follow the vehicle, then sets secondsUntilRefresh to 0 so the
		// next countdown tick refreshes at once.
		selectedState.setSelectedIndex(0);
		// replaceAll drops every run of non-digits from the vehicle number, so "12-345" becomes
		// "12345" before the vehicle request is built.
		selectedState
				.setCurrentRequest(
						requestFactory.createVehicleRequest(-1,
								vehicle.getNumber()
										.replaceAll(
												"\\D+",
												"")));
		// Position 1 is the case in moveCameraToSelection that follows the vehicle.
		trackSpinner.setSelection(1);
		secondsUntilRefresh = 0;
	}

	/**
	 * The order of steps matters: the states must exist before the detail views are inflated, and
	 * the detail views must exist before anything calls refreshViews. Buttons, spinners and map
	 * listeners are wired up after that.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		resources = getResources();
		prefs =
				PreferenceManager.getDefaultSharedPreferences(
						getActivity());
		lightTheme =
				prefs.getString("theme", "light")
						.equals("light");

		mapView =
				getView().findViewById(
								R.id.map);

		// The MapView needs its lifecycle calls forwarded. Its own state is kept in a nested
		// bundle that onSaveInstanceState writes under the same key.
		mapView.onCreate(savedInstanceState != null ?
				savedInstanceState.getBundle(
						"map_view_saved_state") :
				null);

		MapsInitializer.initialize(
				getActivity());

		progressBar =
				getView().findViewById(
								R.id.progress);
		countdownText =
				getView().findViewById(
								R.id.countdown);

		// This button's layout is made visible only from onLocationChanged, after a user marker
		// has been requested, so in normal use userMarker is set when the button is pressed.
		getView().findViewById(
				R.id.user_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(
							View v) {
						if (mapView != null) {
							mapView.getMapAsync(
									new OnMapReadyCallback() {
										@Override
										public void onMapReady(
												GoogleMap googleMap) {
											if (googleMap != null) {
												// Clearing followVehicle keeps the next refresh from
												// pulling the camera back to the vehicle.
												followVehicle =
														false;
												googleMap.animateCamera(
														CameraUpdateFactory
																.newLatLng(
																		userMarker
																				.getPosition()));
											}
										}
									});
						}
					}
				});

		getView().findViewById(
				R.id.zoom_in).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(
							View view) {
						if (mapView != null) {
							mapView.getMapAsync(
									new OnMapReadyCallback() {
										@Override
										public void onMapReady(
												GoogleMap googleMap) {
											if (googleMap != null) {
												googleMap.animateCamera(
														CameraUpdateFactory
																.zoomIn());
												// Each zoom press restarts the five-second fade
												// timer for the controls.
												showControls();
											}
										}
									});
						}
					}
				});

		getView().findViewById(
				R.id.zoom_out).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(
							View view) {
						if (mapView != null) {
							mapView.getMapAsync(
									new OnMapReadyCallback() {
										@Override
										public void onMapReady(
												GoogleMap googleMap) {
											if (googleMap != null) {
												googleMap.animateCamera(
														CameraUpdateFactory
																.zoomOut());
												showControls();
											}
										}
									});
						}
					}
				});

		// On a fresh start, the "requests" and "responses" arguments are paired by index, so
		// responses must have at least as many entries as requests.
		if (savedInstanceState == null) {

			// A selection that survives while the view is rebuilt without a saved state keeps the
			// existing states and skips the rebuild.
			if (selectedState == null) {

				fitOnNextMap = true;

				ArrayList<MonitoringRequest>
						requests =
						getArguments()
								.getParcelableArrayList(
										"requests");
				ArrayList<MonitoringResponse>
						responses =
						getArguments()
								.getParcelableArrayList(
										"responses");

				monitoringStates =
						new ArrayList<>();
				for (int j = 0; j <
						requests.size(); j++) {
					MonitoringState state = createMonitoringState(requests.get(j));
					state.updateResponse(
							getActivity(),
							responses.get(j));
					// setIndex records the state's position, which matches its detail view and its
					// responseIndex.
					state.setIndex(j);
					monitoringStates.add(state);
				}

				// select the first state that has a vehicle
				for (MonitoringState state :
						monitoringStates) {
					if (state.getSelectedVehicle() !=
							null) {
						selectedState =
								state;
						break;
					}
				}
				// If no state has a vehicle, the first state is used. An empty list leaves
				// selectedState null.
				if (selectedState == null &&
						monitoringStates.size() > 0) {
					selectedState =
							monitoringStates.get(
									0);
				}
			}
		}
		else {
			// These keys are the ones written in onSaveInstanceState. The whole states list and
			// the selected state come back as parcels.
			lastLatLng =
					savedInstanceState
							.getParcelable(
									"last_latlng");
			lastZoom =
					savedInstanceState
							.getFloat(
									"last_zoom");
			monitoringStates =
					savedInstanceState
							.getParcelableArrayList(
									"monitoring_states");
			selectedState =
					savedInstanceState
							.getParcelable(
									"monitoring_state");
		}

		// One panel per state, added in state order. refreshViews uses detailViews.get(i) for
		// monitoringStates.get(i).
		detailViews =
				new ArrayList<>();
		LinearLayout detailsLayouts =
				getView().findViewById(
								R.id.details_layouts);
		LinearLayout.LayoutParams
				params =
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
		// Only the bottom margin is set, which spaces the stacked panels apart.
		params.setMargins(0, 0, 0,
				resources
						.getDimensionPixelSize(
								R
										.dimen.details_spacing));

		List<Integer>
				routeColors =
				getRouteColors();

		LayoutInflater inflater =
				LayoutInflater.from(
						getActivity());
		for (int i = 0; i <
				monitoringStates.size(); i++) {
			// Each state keeps its color. The color is used for its panel strip, its polyline and
			// the tinted vehicle arrows.
			int color = pickColor(i, monitoringStates.get(i), routeColors);
			monitoringStates.get(i).setColor(color);
			final ViewGroup
					container =
					(ViewGroup)
							inflater.inflate(
									R.layout.route_detail_layout,
									null);
			// The color strip is shown only with several routes, where it ties a panel to its line
			// and markers. With one route it is hidden.
			if (monitoringStates.size() >
					1) {
				container
						.findViewById(
								R
										.id.side_color).setBackgroundColor(
						color);
			}
			else {
				container.findViewById(
						R.id.side_color).setVisibility(
						View.GONE);
			}
			container.findViewById(
					R.id.stale_data_indicator).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(
								View v) {
							Toast.makeText(
									getActivity(),
									R.string.last_request_returned_no_results,
									Toast.LENGTH_SHORT).show();
						}
					});
			detailsLayouts.addView(container,
					params);
			detailViews.add(container);
		}

		controlsLayout =
				getView().findViewById(
								R.id.controls_layout);

		previousButton =
				getView().findViewById(
								R.id.previous_button);
		// Steps to the previous vehicle within the selected state. followVehicle and
		// refreshViews(true, true) then move the camera to that vehicle's marker.
		previousButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(
							View view) {
						selectedState.selectPrevious();
						followVehicle =
								true;
						refreshViews(true,
								true);
						showControls();
					}
				});

		trackButton =
				getView().findViewById(
								R.id.track_button);
		// Toggles between following the selected vehicle and showing the whole request. With no
		// selected vehicle, starting to track does nothing.
		trackButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(
							View view) {
						if (selectedState
								.isTracking()) {
							stopTracking();
						}
						else {
							Vehicle vehicle = selectedState.getSelectedVehicle();
							if (vehicle != null) {
								selectVehicle(
										vehicle);
							}
						}

						updateTrackingButtons();
						showControls();
					}
				});

		nextButton =
				getView().findViewById(
								R.id.next_button);
		nextButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(
							View view) {
						selectedState.selectNext();
						followVehicle =
								true;
						refreshViews(true,
								true);
						showControls();
					}
				});

		routeSpinner =
				getView().findViewById(
								R.id.route_spinner);
		trackSpinner =
				getView().findViewById(
								R.id.track_spinner);
		ArrayAdapter<String> trackAdapter =
				new ArrayAdapter<>(
						getActivity(),
						lightTheme ?
								R.layout
										.tracking_spinner_text_light :
								R.layout
										.spinner_text_dark,
						resources.getStringArray(
								R.array
										.tracking_types));
		// The light dropdown layout is used on a light theme and also on API levels below
		// GINGERBREAD_MR1, whatever the theme.
		trackAdapter.setDropDownViewResource(
				lightTheme ||
						Build.VERSION.SDK_INT <
								Build.VERSION_CODES.GINGERBREAD_MR1 ?
						R.layout
								.spinner_dropdown_item_light :
						R.layout
								.spinner_dropdown_item_dark);
		trackSpinner.setAdapter(
				trackAdapter);
		// Positions map to moveCameraToSelection's cases: 0 user location, 1 vehicle, 2 both. Any
		// selection turns off followVehicle before the camera moves.
		trackSpinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(
							AdapterView<?> parent,
							View view,
							int position,
							long id) {
						followVehicle =
								false;
						showControls();
						moveCameraToSelection();
					}

					@Override
					public void onNothingSelected(
							AdapterView<?> parent) {
					}
				});

		filterLayout =
				getView().findViewById(
								R.id.filter_layout);
		filterSpinner =
				getView().findViewById(
								R.id.filter_spinner);

		if (monitoringStates.size() >
				1) {
			ArrayAdapter<String> adapter =
					new ArrayAdapter<>(
							getActivity(),
							lightTheme ?
									R.layout
											.tracking_spinner_text_light :
									R.layout
											.spinner_text_dark);
			adapter.setDropDownViewResource(
					lightTheme ||
							Build.VERSION.SDK_INT <
									Build.VERSION_CODES.GINGERBREAD_MR1 ?
							R.layout
									.spinner_dropdown_item_light :
							R.layout
									.spinner_dropdown_item_dark);
			routeSpinner.setAdapter(
					adapter);
			// Position 0 is "all routes", and position p refers to monitoringStates.get(p - 1).
			// For example, with three routes, position 2 selects the state at index 1.
			adapter.add("all routes");
			for (MonitoringState state :
					monitoringStates) {
				adapter.add("route " +
						state.getSelectedRoute());
			}
			routeSpinner.setOnItemSelectedListener(
					new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(
								AdapterView<?> parent,
								View view,
								int position,
								long id) {
							Iterator<MonitoringState>
									i =
									monitoringStates
											.iterator();
							// "All routes" shows every state but keeps the current selectedState.
							// Any other position hides all states, then shows and selects just the
							// one chosen.
							if (position ==
									0) {
								while (i.hasNext()) {
									i.next()
											.setDisplayed(
													true);
								}
							}
							else {
								while (i.hasNext()) {
									i.next()
											.setDisplayed(
													false);
								}
								selectedState =
										monitoringStates
												.get(
														position -
																1);
								selectedState
										.setDisplayed(
												true);
							}
							// Markers are redrawn for the new set of displayed states first. Then
							// the panels, camera and polylines are refreshed, and z-indices are
							// set last so the selected route's line draws on top.
							updateVehicleMarkers();
							refreshViews(true,
									true);
							updateZIndices();
							updateTrackingButtons();
							previousButton
									.setEnabled(!selectedState
											.isTracking());
							nextButton
									.setEnabled(!selectedState
											.isTracking());
						}

						@Override
						public void onNothingSelected(
								AdapterView<?> parent) {
						}
					});
		}
		else {
			// With a single route, the tracking spinner starts at the vehicle position and the
			// route spinner has no use, so it is hidden.
			trackSpinner.setSelection(1);
			getView().findViewById(
					R.id.route_spinner).setVisibility(
					View.GONE);
		}

		// the first selection event comes from filling the spinner, not from the user
		ignoreFilterEvent =
				true;
		updateFilterSpinner();

		fadeHandler =
				new FadeHandler();
		countdownHandler =
				new CountdownHandler();
		// The interval preference is stored as a string with a default of "10". Integer.parseInt
		// throws on a value that is not a number.
		secondsUntilRefresh =
				Integer.parseInt(
						prefs.getString(
								"interval",
								"10"));

		trackButton.setImageDrawable(
				resources.getDrawable(
						lightTheme ?
								R.drawable
										.single_vehicle_light :
								R.drawable
										.single_vehicle_dark));
		trackButton.setBackgroundResource(
				lightTheme ?
						R.drawable
								.button_selector_light :
						R.drawable
								.button_selector_dark);

		previousButton.setImageDrawable(
				resources.getDrawable(
						lightTheme ?
								R.drawable
										.left_light :
								R.drawable
										.left_dark));
		previousButton.setBackgroundResource(
				lightTheme ?
						R.drawable
								.button_selector_light :
						R.drawable
								.button_selector_dark);

		nextButton.setImageDrawable(
				resources.getDrawable(
						lightTheme ?
								R.drawable
										.right_light :
								R.drawable
										.right_dark));
		nextButton.setBackgroundResource(
				lightTheme ?
						R.drawable
								.button_selector_light :
						R.drawable
								.button_selector_dark);

		// The track button icon and the spinner visibility depend on the current tracking state,
		// so they are set once here before the first refresh.
		updateTrackingButtons();

		for (ViewGroup detailView :
				detailViews) {
			detailView.setBackgroundResource(
					lightTheme ?
							R.drawable
									.map_control_background_light :
							R.drawable
									.map_control_background_dark);
		}
		getView().findViewById(
				R.id.track_button_layout).setBackgroundResource(
				lightTheme ?
						R.drawable
								.map_control_background_light :
						R.drawable
								.map_control_background_dark);
		getView().findViewById(
				R.id.zoom_button_layout).setBackgroundResource(
				lightTheme ?
						R.drawable
								.map_control_background_light :
						R.drawable
								.map_control_background_dark);
		getView().findViewById(
				R.id.spinner_layout).setBackgroundResource(
				lightTheme ?
						R.drawable
								.map_control_background_light :
						R.drawable
								.map_control_background_dark);
		getView().findViewById(
				R.id.progress_layout).setBackgroundResource(
				lightTheme ?
						R.drawable
								.map_control_background_light :
						R.drawable
								.map_control_background_dark);
		getView().findViewById(
				R.id.filter_layout).setBackgroundResource(
				lightTheme ?
						R.drawable
								.map_control_background_light :
						R.drawable
								.map_control_background_dark);
		userButtonLayout = getView().findViewById(
				R.id.user_button_layout);
		userButtonLayout.setBackgroundResource(
				lightTheme ?
						R.drawable
								.map_control_background_light :
						R.drawable
								.map_control_background_dark);

		ImageButton zoomIn =
				getView().findViewById(
								R.id.zoom_in);
		zoomIn.setImageDrawable(
				resources.getDrawable(
						lightTheme ?
								R.drawable
										.plus_light :
								R.drawable
										.plus_dark));
		zoomIn.setBackgroundResource(
				lightTheme ?
						R.drawable
								.button_selector_light :
						R.drawable
								.button_selector_dark);

		ImageButton zoomOut =
				getView().findViewById(
								R.id.zoom_out);
		zoomOut.setImageDrawable(
				resources.getDrawable(
						lightTheme ?
								R.drawable
										.minus_light :
								R.drawable
										.minus_dark));
		zoomOut.setBackgroundResource(
				lightTheme ?
						R.drawable
								.button_selector_light :
						R.drawable
								.button_selector_dark);

		ImageButton userButton =
				getView().findViewById(
								R.id.user_button);
		userButton.setImageDrawable(
				resources.getDrawable(
						lightTheme ?
								R.drawable
										.user_light :
								R.drawable
										.user_dark));
		userButton.setBackgroundResource(
				lightTheme ?
						R.drawable
								.button_selector_light :
						R.drawable
								.button_selector_dark);

		// The marker, map-click and camera listeners are installed once, when the map is ready.
		if (mapView != null) {
			mapView.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(
						final GoogleMap googleMap) {
					if (googleMap !=
							null) {
						// Returning false at the end keeps the map's default marker behavior,
						// which opens the info window and centers on the marker.
						googleMap.setOnMarkerClickListener(
								new GoogleMap.OnMarkerClickListener() {
									@Override
									public boolean onMarkerClick(
											Marker marker) {

										showControls();
										// The marker title is the vehicle number, which
										// selectVehicle on the state uses to pick the vehicle.
										// Tracking mode and followVehicle are set so the camera
										// stays on it.
										if (markerStates.containsKey(
												marker)) {
											selectedStop =
													null;
											selectedState =
													markerStates.get(
															marker);
											selectedState.selectVehicle(
													marker.getTitle());
											followVehicle =
													true;
											trackSpinner.setSelection(
													1);

											refreshViews(
													true,
													true);
											showControls();
											updateZIndices();
											updateVehicleMarkers();
											updateTrackingButtons();
											previousButton.setEnabled(
													!selectedState.isTracking());
											nextButton.setEnabled(
													!selectedState.isTracking());
										}
										else if (markerStops.containsKey(
												marker)) {

											followVehicle =
													false;
											// Position 3 matches no case in moveCameraToSelection,
											// so a stop click does not move the camera to the
											// vehicle or the user.
											trackSpinner.setSelection(
													3);

											marker.showInfoWindow();
											selectedStop =
													markerStops.get(
															marker);
											// The route id comes only from the cache here. When it
											// is known and the activity is the
											// AdTransitTrackerActivity type, the activity is told
											// about the route and stop.
											String routeId = GtfsDatabase.getCachedRouteId(selectedState.getSelectedVehicle());
											if (routeId != null && getActivity() instanceof AdTransitTrackerActivity) {
												((TransitTrackerActivity) getActivity()).onTrackingStopped(getRepository().getContentType(), routeId, selectedStop.getStopId());
												((TransitTrackerActivity) getActivity()).onVehicleUpdated(getRepository().getContentType(), routeId, selectedStop.getStopId());
											}
										}
										return false;
									}
								});
						// A tap on empty map clears the selected stop, so the options list goes
						// back to route-only items.
						googleMap.setOnMapClickListener(
								new GoogleMap.OnMapClickListener() {
									@Override
									public void onMapClick(
											LatLng latLng) {
										showControls();
										selectedStop =
												null;
									}
								});
						googleMap.setOnCameraChangeListener(
								cameraListener);
					}
				}
			});
		}

		// The listener opens a ScheduleFragment for a completed schedule, shows a dialog with the
		// error text on failure, and ignores cancellation.
		scheduleRequester = getRepository()
				.createScheduleRequester(getActivity());
		scheduleRequester.setScheduleRequestListener(
				new ScheduleRequester.ScheduleRequestListener() {
					@Override
					public void requestFailed(String errorMessage) {
						new AlertDialog.Builder(
								getActivity())
								.setMessage(getString(
										R.string
												.route_download_failed,
										errorMessage))
								.setPositiveButton(
										R.string.ok,
										null)
								.show();
					}

					@Override
					public void requestCompleted(Schedule schedule) {
						if (schedule != null) {
							// The "combine_services" preference defaults to true. Only the
							// schedule id, number and name are passed; the other fields are null.
							ScheduleFragment scheduleFragment = ScheduleFragment.newInstance(new ScheduleStops(schedule.getScheduleId(), schedule.getNumber(), schedule.getName(), prefs.getBoolean("combine_services", true), null, null, null, null));
							FragmentTransaction transaction = getFragmentManager().beginTransaction();
							transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
							transaction.replace(R.id.fragment_container, scheduleFragment, "fragment");
							transaction.addToBackStack(null);
							transaction.commit();
						}
					}

					@Override
					public void requestCancelled() {
					}
				});

		((TouchableMapFrameLayout) getView().findViewById(R.id.touchable_map_layout)).setOnMapTouchListener(new TouchableMapFrameLayout.OnMapTouchListener() {
			@Override
			public void onMapTouch() {
				// Every touch rebuilds the vehicle markers, so the arrow icons, which are computed
				// relative to the camera bearing, keep up with map rotation.
				updateVehicleMarkers();
			}
		});
	}

	private void showControls() {
		// A fade still running is stopped without its end hiding the controls again.
		if (controlsLayout.getAnimation() != null) {
			controlsLayout.getAnimation().setAnimationListener(null);
		}
		controlsLayout.clearAnimation();
		controlsLayout.setVisibility(
				View.VISIBLE);
		// Any earlier pending fade message is removed, so the controls fade five seconds after the
		// last interaction rather than after the first.
		fadeHandler.removeMessages(0);
		Message message =
				new Message();
		message.what =
				0;
		fadeHandler.sendMessageDelayed(
				message,
				5_000);
	}

	/**
	 * Only one tick is ever queued. removeMessages stops ticks from doubling up when both onResume
	 * and the handler itself schedule one.
	 */
	private void scheduleCountdown() {
		countdownHandler.removeMessages(0);
		Message message =
				new Message();
		message.what =
				0;
		countdownHandler.sendMessageDelayed(
				message,
				1_000);
	}

	/**
	 * Setting the counter to 0 makes the next tick refresh at once. refreshViews(false, true)
	 * updates the panels and camera but leaves the polylines as they are.
	 */
	private void stopTracking() {
		selectedState.clearTracking();
		secondsUntilRefresh =
				0;
		trackSpinner.setSelection(1);

		showControls();
		refreshViews(false, true);
	}

	/**
	 * Walks the stop markers in list order and hides a marker that lies within one stop-icon width
	 * and height, on screen, of the last marker kept visible. For example, with a 20x20 icon and
	 * the previous marker at (100,100), a marker at (110,115) is hidden and one at (125,100) stays
	 * visible.
	 */
	private void hideOverlappingMarkers() {
		if (mapView != null) {
			mapView.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(final GoogleMap googleMap) {
					if (isVisible() && googleMap != null && stopMarkers != null) {

						// The size comes from the stop_light bitmap, whichever of the two stop
						// icons refreshStopMarkers actually drew.
						Bitmap stopLight = ((BitmapDrawable) getResources().getDrawable(R.drawable.stop_light)).getBitmap();
						int stopLightWidth = stopLight.getWidth();
						int stopLightHeight = stopLight.getHeight();

						Marker last = null;
						for (Marker stopMarker : stopMarkers) {
							if (last != null) {
								Point lastPoint = googleMap.getProjection().toScreenLocation(last.getPosition());
								Point thisPoint = googleMap.getProjection().toScreenLocation(stopMarker.getPosition());
								if (Math.abs(lastPoint.x - thisPoint.x) < stopLightWidth &&
										Math.abs(lastPoint.y - thisPoint.y) < stopLightHeight) {
									stopMarker.setVisible(false);
									// the marker after a hidden one starts a new comparison
									last = null;
									continue;
								}
								else {
									stopMarker.setVisible(true);
								}
							}
							else {
								stopMarker.setVisible(true);
							}
							last = stopMarker;
						}
					}
				}
			});
		}
	}

	/**
	 * Requires selectedStop to be set, which is the only case where showItems offers this item.
	 */
	private void showStopMonitoringDialog() {
		StopMonitoringDialog.newInstance(selectedStop.getNumber()).show(getFragmentManager(), "dialog");
	}

	/**
	 * Filtering is offered only for a single route request whose state has more than one vehicle.
	 * The adapter and listener are created once and attached once, but the items are rebuilt on
	 * every call. The earlier choice is kept when an equal item is still present, and anything
	 * else resets to position 0.
	 */
	private void updateFilterSpinner() {

		if (monitoringStates.size() == 1 && selectedState.getRequest() instanceof RouteMonitoringRequest && selectedState.getVehicleCount() > 1) {

			if (filterAdapter == null) {

				filterAdapter = new ArrayAdapter<>(
						getActivity(),
						lightTheme ?
								R.layout
										.tracking_spinner_text_light :
								R.layout
										.spinner_text_dark);
				filterAdapter.setDropDownViewResource(
						lightTheme || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1 ?
								R.layout
										.spinner_dropdown_item_light :
								R.layout
										.spinner_dropdown_item_dark);

				filterListener = new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						if (!ignoreFilterEvent) {
							// Position 0 is the "no filter" entry, whose "*" id is never used as a
							// filter value. Any other position filters on the chosen item's id.
							filterValue = position == 0 ? null : ((NamedId) filterSpinner.getSelectedItem()).getId();
							// The new filter applies from the next round, which starts on the next
							// tick, and the camera switches to following the vehicle.
							secondsUntilRefresh = 0;
							trackSpinner.setSelection(1);
							showControls();
							refreshViews(false, true);
						}
						ignoreFilterEvent = false;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				};
			}
			if (filterSpinner.getAdapter() == null) {
				filterSpinner.setAdapter(filterAdapter);
				filterSpinner.setOnItemSelectedListener(filterListener);
			}

			int selection = 0;
			// The current item is read before clear() so the same choice can be found again among
			// the new items.
			NamedId current = (NamedId) filterSpinner.getSelectedItem();

			filterAdapter.clear();
			filterAdapter.add(new NamedId(getNoFilterLabel(), "*"));
			HashSet<String> added = new HashSet<>();
			for (Vehicle vehicle : selectedState.getResponse()) {
				NamedId item = createFilterItem(vehicle);
				if (item != null) {
					// Items are de-duplicated by their toString text, so several vehicles that
					// share a filter item produce one entry.
					if (!added.contains(item.toString())) {
						added.add(item.toString());
						filterAdapter.add(item);
						if (current != null) {
							if (current.equals(item)) {
								selection = filterAdapter.getCount() - 1;
							}
						}
					}
				}
			}
			filterSpinner.setSelection(selection);

			// When no vehicle produced a filter item, the code falls through, so the spinner is
			// hidden and any active filter is dropped.
			if (added.size() > 0) {
				filterLayout.setVisibility(View.VISIBLE);
				return;
			}
		}

		filterValue = null;
		filterLayout.setVisibility(View.GONE);
	}

	/**
	 * Acts only while tracking, with location display on and a user marker present. Otherwise the
	 * camera is left alone.
	 */
	private void moveCameraToSelection() {
		if (mapView != null) {
			mapView.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					if (selectedState != null && selectedState.isTracking() && showLocation && userMarker != null) {
						List<LatLng> latLngs;
						switch (trackSpinner.getSelectedItemPosition()) {
							case 0:
								if (googleMap != null) {
									googleMap.animateCamera(
											CameraUpdateFactory.newLatLng(
													userMarker.getPosition()));
								}
								break;
							case 1:
								Vehicle vehicle =
										selectedState.getSelectedVehicle();
								if (vehicle != null) {
									if (googleMap !=
											null) {
										googleMap.animateCamera(
												CameraUpdateFactory
														.newLatLng(
																new LatLng(
																		vehicle.getLatitude(),
																		vehicle.getLongitude())));
									}
								}
								break;
							case 2:
								// Both the user and the vehicle are fitted into view. Without a
								// vehicle only the user's point is passed, and fitBounds then
								// simply centers on it.
								latLngs =
										new ArrayList<>();
								latLngs.add(
										userMarker.getPosition());
								Vehicle vehicle2 =
										selectedState.getSelectedVehicle();
								if (vehicle2 !=
										null) {
									latLngs.add(
											new LatLng(
													vehicle2.getLatitude(),
													vehicle2.getLongitude()));
								}
								fitBounds(
										latLngs);
								break;
						}
					}
				}
			});
		}
	}

	/**
	 * Two or more points are fitted with 50 px of padding, and a single point just centers the
	 * camera. An empty list does nothing.
	 */
	private void fitBounds(final List<LatLng> points) {

		if (mapView != null) {
			mapView.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(final GoogleMap googleMap) {
					mapView.invalidate();
					if (googleMap != null && points.size() > 0) {
						if (points.size() > 1) {
							LatLngBounds.Builder builder =
									new LatLngBounds.Builder();
							for (LatLng latLng : points) {
								// Null points are skipped in the bounds. The single-point branch
								// uses its one point as given.
								if (latLng != null) {
									builder.include(latLng);
								}
							}
							final LatLngBounds bounds =
									builder.build();
							try {
								googleMap.animateCamera(
										CameraUpdateFactory
												.newLatLngBounds(
														bounds, 50));
							} catch (IllegalStateException e) {
								// the map has no size yet; retry on the first camera change
								googleMap.setOnCameraChangeListener(
										new GoogleMap.OnCameraChangeListener() {
											@Override
											public void onCameraChange(
													CameraPosition cameraPosition) {
												googleMap.animateCamera(
														CameraUpdateFactory
																.newLatLngBounds(
																		bounds, 50));
												googleMap.setOnCameraChangeListener(
														cameraListener);
											}
										});
							}
						}
						else {
							googleMap.animateCamera(
									CameraUpdateFactory.newLatLng(
											points.get(0)));
						}
					}
				}
			});
		}
	}

	/**
	 * Displayed states other than the selected one get z-indices 0, 1, 2 and so on in list order,
	 * and the selected state's line gets the next value, so it draws on top. For example, with
	 * three displayed states and the middle one selected: first 0, third 1, middle 2.
	 */
	private void updateZIndices() {
		int index = 0;
		for (MonitoringState state :
				monitoringStates) {
			if (state.isDisplayed() && !state.equals(selectedState) && state.getPolyline() != null) {
				state.getPolyline().setZIndex(index);
				index++;
			}
		}
		if (selectedState.getPolyline() != null) {
			selectedState.getPolyline().setZIndex(index);
		}
	}

	/**
	 * For each state that has a selected vehicle: removes the old line, draws a new one from the
	 * cache or loads the shape in the background, loads stops for the selected state when its
	 * vehicle changed, and reports the route id when it is known.
	 */
	private void updatePolylines() {

		if (mapView != null) {
			mapView.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(final GoogleMap googleMap) {
					if (googleMap != null) {
						for (MonitoringState state : monitoringStates) {
							Vehicle vehicle = state.getSelectedVehicle();
							if (vehicle != null) {
								String key = GtfsDatabase
										.vehicleCacheKey(vehicle);

								// The old line is removed even for a hidden state, so a hidden
								// state shows no line until it is displayed again.
								if (state.getPolyline() != null) {
									Log.i("TransitTracker", "removing polyline");
									state.getPolyline().remove();
								}

								if (state.isDisplayed() && prefs.getBoolean("shape", true)) {
									List<LatLng> points = GtfsDatabase.getCachedPolyline(vehicle);
									if (points != null) {
										PolylineOptions polylineOptions = new PolylineOptions().color(state.getColor());
										for (LatLng latLng : points) {
											polylineOptions.add(latLng);
										}
										state.setPolyline(googleMap.addPolyline(polylineOptions));
									}
									else {
										// ShapeLoader is bound to this state and draws its line
										// when the query finishes.
										new ShapeLoader(getActivity(), state).execute(vehicle);
									}
								}

								// With the "stops" preference off, stops are cleared and the
								// markers removed on every pass, for every state.
								if (!prefs.getBoolean("stops", true)) {
									stops = null;
									refreshStopMarkers();
								}
								else if (selectedState.equals(state) &&
										!key.equals(lastVehicleKey)) {

									// The key is recorded before the load finishes, so a pass made
									// while the load is still running does not start a second
									// load.
									lastVehicleKey = key;

									List<Stop> stops = GtfsDatabase.getCachedStops(vehicle);
									if (stops == null) {
										new StopsLoader(getActivity()).execute(vehicle);
									}
									else {
										TrackMapFragment.this.stops = stops;
										refreshStopMarkers();
									}
								}

								String routeId = GtfsDatabase.getCachedRouteId(vehicle);
								if (routeId != null) {
									if (getActivity() instanceof AdTransitTrackerActivity) {
										((TransitTrackerActivity) getActivity()).onTrackingStopped(getRepository().getContentType(), routeId, null);
										((TransitTrackerActivity) getActivity()).onVehicleUpdated(getRepository().getContentType(), routeId, null);
									}
								}
								else {
									// RouteIdLoader reports the route to the activity once the
									// database query returns.
									new RouteIdLoader(getActivity()).execute(vehicle);
								}
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Removes every existing stop marker and redraws one marker per stop, with the stop name as
	 * title and the stop number as snippet.
	 */
	private void refreshStopMarkers() {

		if (mapView != null) {
			mapView.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(
						GoogleMap googleMap) {
					if (googleMap != null) {
						if (stopMarkers != null) {
							for (Marker marker :
									stopMarkers) {
								marker.remove();
							}
							stopMarkers.clear();
							markerStops.clear();
						}
						else {
							stopMarkers =
									new ArrayList<>();
							markerStops =
									new HashMap<>();
						}
						if (stops != null) {
							// Dark icons are used when "contrast_stops" equals lightTheme. For
							// example, a light theme with contrast off gives false == true, so
							// light icons; a dark theme with contrast off gives false == false, so
							// dark icons.
							int iconId =
									prefs.getBoolean(
											"contrast_stops",
											false)
											==
											lightTheme ?
											R
													.drawable.stop_dark :
											R.drawable.stop_light;
							for (Stop stop :
									stops) {
								Marker marker =
										googleMap.addMarker(
												new MarkerOptions()
														.position(
																new LatLng(
																		stop.getLatitude(),
																		stop.getLongitude()))
														.icon(
																BitmapDescriptorFactory
																		.fromResource(
																				iconId)
														)
														.title(
																stop.getName())
														.snippet(
																stop.getNumber()));
								stopMarkers.add(
										marker);
								markerStops.put(
										marker,
										stop);
							}
						}
					}
				}
			});
		}

		hideOverlappingMarkers();
	}

	/**
	 * When resumed, fades the controls out and hides them at the end of the animation.
	 * showControls cancels a fade that is still running.
	 */
	@SuppressLint("HandlerLeak")
	private class FadeHandler extends Handler {
		@Override
		public void handleMessage(
				Message msg) {
			if (resumed) {
				Animation animation =
						AnimationUtils.loadAnimation(
								getActivity(),
								R.anim.fade_out);
				animation.setAnimationListener(
						new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(
									Animation animation) {
							}

							@Override
							public void onAnimationEnd(
									Animation animation) {
								controlsLayout.setVisibility(
										View.INVISIBLE);
							}

							@Override
							public void onAnimationRepeat(
									Animation animation) {
							}
						});
				controlsLayout.startAnimation(
						animation);
			}
		}
	}

	/**
	 * Each tick updates the buttons and counts down one second, then either shows the new count
	 * and queues the next tick or starts a refresh round. For example, a count of 1 becomes 0 and
	 * starts the round.
	 */
	@SuppressLint("HandlerLeak")
	private class CountdownHandler extends Handler {
		@Override
		public void handleMessage(
				Message message) {
			if (resumed) {
				updateTrackingButtons();
				if (--secondsUntilRefresh >
						0) {
					countdownText.setText(
							Integer.toString(
									secondsUntilRefresh));
					// A new tick is queued only while counting down. During a round no tick runs,
					// and onResponseReceived restarts the chain.
					scheduleCountdown();
				}
				else {
					countdownText.setVisibility(
							View.GONE);
					progressBar.setVisibility(
							View.VISIBLE);
					refreshing =
							true;
					pendingCalls =
							new ArrayList<>();
					// Set before any call is sent, so no reply can bring the count to zero early.
					pendingResponses =
							monitoringStates
									.size();
					// stagger the requests 300 ms apart
					int delay =
							0;
					int i =
							0;
					// Requests start 300 ms apart: with three states, at 0, 300 and 600 ms. The
					// index i passed along matches the state's position in monitoringStates.
					for (MonitoringState state : monitoringStates) {
						Call<TrackResponse> call = Api.trackVehicle(
								getActivity(),
								state.getRequest()
										.getRequestType()
										.getApiType(),
								state.getRequest()
										.getNumber());
						pendingCalls.add(call);
						new Handler().postDelayed(
								new DelayedRequest(call,
										i++),
								delay);
						delay += 300;
					}
				}
			}
		}

		/**
		 * Sends one prepared call later on the main thread and carries the state index through to
		 * the reply.
		 */
		private class DelayedRequest implements Runnable {
			final Call call;
			final int index;

			DelayedRequest(Call call,
						   int i) {
				this.call = call;
				index = i;
			}

			@Override
			public void run() {
				call.enqueue(new TrackResponseCallback());
			}

			/**
			 * Turns a reply into a MonitoringResponse. Only a non-null, successful body
			 * contributes vehicles, and anything else arrives as an empty response.
			 */
			private class TrackResponseCallback extends NullOnFailureCallback<TrackResponse> {
				@Override
				public void onResponse(Call<TrackResponse> call, Response<TrackResponse> response) {
					// A failed or unsuccessful reply counts as an empty response, so the round
					// still finishes.
					TrackResponse trackResponse = response != null ? response.body() : null;
					MonitoringResponse monitoringResponse = new MonitoringResponse();
					if (trackResponse != null && trackResponse.isSuccess()) {
						for (Vehicle v : trackResponse.getVehicles()) {
							monitoringResponse.add(v);
						}
					}
					onResponseReceived(monitoringResponse, index);
				}
			}
		}
	}

	/**
	 * Stores one reply in its state, then finishes the round when it is the last one outstanding.
	 * Replies that arrive while the fragment is not visible are dropped before they are counted.
	 */
	protected void onResponseReceived(MonitoringResponse response, int responseIndex) {

		if (!isVisible()) {
			return;
		}

		if (filterValue != null) {
			// Removing from the end keeps the lower indices valid. For example, with 3 vehicles,
			// index 2 is removed before index 1 is checked.
			for (int j = response.getCount() - 1; j >= 0; j--) {
				if (isFilteredOut(response.get(j), filterValue)) {
					response.remove(j);
				}
			}
		}

		MonitoringState monitoringState = monitoringStates.get(
				responseIndex);
		monitoringState.updateResponse(
				getActivity(),
				response);
		// When every state's response is empty, the user is told there are no results and the
		// activity is closed.
		if (--pendingResponses ==
				0) {

			boolean responseHasData = false;
			Iterator<MonitoringState> i = monitoringStates.iterator();
			while (!responseHasData && i.hasNext()) {
				MonitoringState state = i.next();
				if (state.getResponse() != null && state.getResponse().getCount() > 0) {
					responseHasData = true;
				}
			}
			if (!responseHasData) {
				Toast.makeText(getActivity(), R.string.no_results, Toast.LENGTH_SHORT).show();
				getActivity().finish();
				return;
			}

			// followVehicle decides whether this refresh moves the camera to the selected
			// vehicle's marker.
			refreshViews(true, followVehicle);
			updateFilterSpinner();
			updateVehicleMarkers();
			progressBar.setVisibility(
					View.GONE);
			countdownText.setVisibility(
					View.VISIBLE);
			// The countdown restarts from the current interval preference, which may have changed
			// since the last round.
			secondsUntilRefresh =
					Integer.parseInt(
							prefs.getString(
									"interval",
									"10"));
			countdownText.setText(
					Integer.toString(
							secondsUntilRefresh));
			scheduleCountdown();
			refreshing =
					false;
		}
	}

	/**
	 * Tracking shows the "multiple vehicles" icon, meaning the button now leads back to the whole
	 * request. previous and next are disabled while tracking.
	 */
	private void updateTrackingButtons() {
		if (selectedState.isTracking()) {
			trackButton.setImageDrawable(
					resources.getDrawable(
							lightTheme ?
									R.drawable
											.multiple_vehicles_light :
									R.drawable
											.multiple_vehicles_dark));
			if (showLocation) {
				getView().findViewById(
						R.id.spinner_layout).setVisibility(
						View.VISIBLE);
				trackSpinner.setVisibility(
						View.VISIBLE);
			}
			else {
				getView().findViewById(
						R.id.spinner_layout).setVisibility(
						View.GONE);
			}
		}
		else {
			trackButton.setImageDrawable(
					resources.getDrawable(
							lightTheme ?
									R.drawable
											.single_vehicle_light :
									R.drawable
											.single_vehicle_dark));
			trackSpinner.setVisibility(
					View.GONE);
			// With several routes, the spinner layout stays visible because it also holds the
			// route spinner. Only the tracking spinner is hidden.
			if (monitoringStates.size() ==
					1) {
				getView().findViewById(
						R.id.spinner_layout).setVisibility(
						View.GONE);
			}
		}
		previousButton.setEnabled(
				!selectedState.isTracking());
		nextButton.setEnabled(
				!selectedState.isTracking());
	}

	/**
	 * refreshViews calls this for every state. It then calls bindVehicleDetail when the state has
	 * a selected vehicle, and bindDetailView when it has none.
	 */
	protected abstract void bindStateDetail(MonitoringState state, boolean selected,ViewGroup container);

	protected abstract void bindDetailView(
			ViewGroup container);

	protected abstract void bindVehicleDetail(MonitoringState state, ViewGroup container, boolean selected, Vehicle vehicle);

	/**
	 * Rebinds every panel, then moves the camera to the selected vehicle's marker or falls back to
	 * moveCameraToSelection, and optionally redraws the polylines. Any exception shows a toast and
	 * closes the activity.
	 */
	protected void refreshViews(boolean updatePolylines, boolean moveCamera) {
		try {

			for (int i = 0; i <
					monitoringStates.size(); i++) {
				MonitoringState state = monitoringStates.get(i);
				if (state !=
						null) {
					final ViewGroup
							container =
							detailViews.get(
									i);

					// selected tells the binder whether this panel belongs to the focused state.
					boolean selected = selectedState.equals(state);

					bindStateDetail(state, selected, container);

					final Vehicle vehicle = state.getSelectedVehicle();
					if (vehicle != null) {
						bindVehicleDetail(state, container, selected, vehicle);
					}
					else {

						bindDetailView(container);
					}
				}
			}

			if (moveCamera &&
					selectedState.getSelectedVehicle() !=
							null) {
				HashMap<String, Marker>
						markers =
						selectedState.getMarkers();
				// The state's marker map is keyed by vehicle number, the same key
				// updateVehicleMarkers uses for titles.
				if (markers.containsKey(
						selectedState.getSelectedVehicle()
								.getNumber())) {

					final Marker
							marker =
							markers.get(
									selectedState.getSelectedVehicle()
											.getNumber());
					marker.showInfoWindow();

					if (mapView != null) {
						mapView.getMapAsync(new OnMapReadyCallback() {
							@Override
							public void onMapReady(GoogleMap googleMap) {
								if (googleMap != null) {
									googleMap.animateCamera(
											CameraUpdateFactory.newLatLng(
													marker.getPosition()));
								}
							}
						});
					}
				}
			}
			else {
				moveCameraToSelection();
			}

			if (updatePolylines) {
				updatePolylines();
			}
		} catch (Exception e) {
			Toast.makeText(getActivity(), "Failed to update map.  Please make your request again.", Toast.LENGTH_SHORT).show();
			getActivity().finish();
		}
	}

	/**
	 * Rebuilds every vehicle marker, because each icon depends on the current camera bearing. A
	 * new marker is added before the old one is removed, and an open info window is reopened on
	 * the new marker. Markers for vehicles no longer reported are removed, and hidden states lose
	 * all their markers and have their lines hidden.
	 */
	protected void updateVehicleMarkers() {

		if (mapView != null) {
			mapView.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(final GoogleMap googleMap) {
					if (googleMap != null && monitoringStates != null) {

						ArrayList<LatLng> latLngs = new ArrayList<>();
						markerStates = new HashMap<>();

						for (MonitoringState state : monitoringStates) {

							if (state.isDisplayed() && state.getResponse() != null) {

								HashMap<String, Marker> markers = state.getMarkers();

								// markers left in this list belong to vehicles no longer reported
								ArrayList<Marker> staleMarkers = new ArrayList<>();
								for (Marker marker : markers.values()) {
									staleMarkers.add(marker);
								}

								for (Vehicle vehicle : state.getResponse()) {

									String title = vehicle.getNumber();


									// Filtered-out vehicles get no new marker, so their old marker
									// is left in staleMarkers and removed.
									if (filterValue == null || !isFilteredOut(vehicle, filterValue)) {

										Bitmap
												bitmap =
												buildVehicleIcon(
														vehicle,
														lightTheme,
														state.getColor(),
														googleMap
																.getCameraPosition()
																.bearing);
										boolean wasOpen =
												markers.containsKey(title) &&
														markers
																.get(title)
																.isInfoWindowShown();
										Marker marker =
												googleMap
														.addMarker(
																new MarkerOptions()
																		.position(
																				new LatLng(
																						vehicle
																								.getLatitude(),
																						vehicle
																								.getLongitude()))
																		.icon(
																				BitmapDescriptorFactory
																						.fromBitmap(
																								bitmap))
																		.title(title)
														);

										// Vehicle markers draw above the stop markers, which keep
										// the default z-index.
										marker.setZIndex(100);

										// For a vehicle seen for the first time,
										// markers.get(title) is null, so nothing is taken out of
										// the stale list.
										staleMarkers
												.remove(
														markers
																.get(
																		title));
										if (markers.containsKey(title)) {
											markers
													.get(title)
													.remove();
										}
										markers.put(title, marker);
										if (wasOpen) {
											marker.showInfoWindow();
										}
										markerStates.put(marker, state);

										latLngs.add(new LatLng(vehicle.getLatitude(), vehicle.getLongitude()));
									}
								}

								for (Marker marker :
										staleMarkers) {
									markers.remove(
											marker.getTitle());
									marker.remove();
								}

								if (state.getPolyline() != null) {
									state.getPolyline().setVisible(true);
								}
							}
							else {
								HashMap<String, Marker>
										markerMap =
										state.getMarkers();
								for (Marker marker :
										markerMap.values()) {
									marker.remove();
								}
								markerMap.clear();
								if (state.getPolyline() != null) {
									state.getPolyline().setVisible(false);
								}
							}
						}

						// The first pass after creation either fits the camera to every vehicle or
						// zooms to the first vehicle.
						if (fitOnNextMap) {
							fitOnNextMap = false;

							if (prefs.getBoolean("fit_vehicles", true)) {
								try {
									fitBounds(latLngs);
									// Resets the tilt to 0 without changing the target or zoom set
									// by the fit.
									googleMap.moveCamera(
											CameraUpdateFactory
													.newCameraPosition(
															new CameraPosition.Builder()
																	.tilt(
																			0)
																	.build()));
								} catch (Exception e) {
									e
											.printStackTrace();
								}
							}
							else {
								// The zoom waits for the next camera change, then the listener
								// restores cameraListener.
								googleMap.setOnCameraChangeListener(
										new GoogleMap.OnCameraChangeListener() {
											@Override
											public void onCameraChange(
													CameraPosition cameraPosition) {
												// Zoom is the "initial_zoom_level" preference plus
												// 10, so the default "4" gives 14. The camera then
												// centers on the first drawn vehicle, so at least
												// one vehicle must have been drawn.
												int zoom =
														Integer.parseInt(
																prefs.getString(
																		"initial_zoom_level",
																		"4")) +
																10;
												googleMap
														.animateCamera(
																CameraUpdateFactory
																		.zoomTo(
																				zoom));
												googleMap
														.animateCamera(
																CameraUpdateFactory
																		.newLatLng(
																				latLngs
																						.get(
																								0)));
												googleMap
														.setOnCameraChangeListener(
																cameraListener);
											}
										});
							}
						}
					}
				}
			});
		}
	}

	/**
	 * By default only vehicles whose direction equals the filter value are kept. A vehicle with a
	 * null direction is always filtered out, since equals(null) is false.
	 */
	protected boolean isFilteredOut(Vehicle vehicle, String filterValue) {
		return !filterValue.equals(vehicle.getDirection());
	}

	/**
	 * Draws the base vehicle bitmap, then overlays an arrow tinted with the route color. The arrow
	 * is chosen from the vehicle bearing minus the camera bearing, in 45 degree sectors centered
	 * on the compass points.
	 */
	protected Bitmap buildVehicleIcon(
			Vehicle vehicle, boolean light, int color, float
			cameraBearing) {

		Bitmap
				baseVehicleBitmap =
				BitmapFactory.decodeResource(
						resources,
						light ?
								R.drawable.vehicle_light :
								R.drawable.vehicle_dark);
		Bitmap
				bitmap =
				Bitmap.createBitmap(
						baseVehicleBitmap
								.getWidth(),
						baseVehicleBitmap
								.getHeight(),
						baseVehicleBitmap
								.getConfig());

		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(
				baseVehicleBitmap,
				new Matrix(),
				null);

		int arrowResource = -1;
		// a bearing of -1 means the vehicle reports no heading
		if (vehicle.getBearing() ==
				-1) {

			// With a single route and no heading, the plain icon is returned and no tint is
			// needed. With several routes a square is drawn instead, so the color still shows
			// which route it is.
			if (monitoringStates.size() <=
					1) {
				return baseVehicleBitmap;
			}
			arrowResource =
					R.drawable.vehicle_square;
		}
		else {
			float bearing =
					vehicle.getBearing() -
							cameraBearing;
			// Brings the relative bearing back into 0 to 360. For example, a bearing of 10 with a
			// camera bearing of 350 gives -340, then 20, which is north. A bearing of 100 with the
			// camera at 0 is east.
			if (bearing < 0) {
				bearing +=
						360;
			}
			if ((360 >= bearing &&
					bearing >= 337.5) || (0 <= bearing &&
					bearing <= 22.5)) {
				arrowResource =
						R.drawable.arrow_n;
			}
			else if (bearing >
					22.5 &&
					bearing <
							67.5) {
				arrowResource =
						R.drawable.arrow_ne;
			}
			else if (bearing >=
					67.5 &&
					bearing <= 112.5) {
				arrowResource =
						R.drawable.arrow_e;
			}
			else if (bearing >
					112.5 &&
					bearing <
							157.5) {
				arrowResource =
						R.drawable.arrow_se;
			}
			else if (bearing >=
					157.5 &&
					bearing <= 202.5) {
				arrowResource =
						R.drawable.arrow_s;
			}
			else if (bearing >
					202.5 &&
					bearing <
							247.5) {
				arrowResource =
						R.drawable.arrow_sw;
			}
			else if (bearing >=
					247.5 &&
					bearing <= 292.5) {
				arrowResource =
						R.drawable.arrow_w;
			}
			else if (bearing >
					292.5 &&
					bearing <
							337.5) {
				arrowResource =
						R.drawable.arrow_nw;
			}
		}

		// A mutable ARGB_8888 copy is needed so its pixels can be rewritten.
		Bitmap
				arrowBitmap =
				BitmapFactory.decodeResource(
						resources,
						arrowResource).copy(
						Bitmap.Config.ARGB_8888,
						true);
		int[] pixels =
				new int[arrowBitmap
						.getHeight() *
						arrowBitmap.getWidth()];

		arrowBitmap.getPixels(
				pixels,
				0,
				arrowBitmap.getWidth(),
				0,
				0,
				arrowBitmap.getWidth(),
				arrowBitmap
						.getHeight());

		// tint every non-transparent pixel with the route color
		for (int i = 0; i <
				arrowBitmap.getHeight() *
						arrowBitmap.getWidth();
				i++) {
			// Fully transparent pixels (0) stay clear. Every other pixel, including partly
			// transparent edges, becomes the solid route color.
			if (pixels[i] !=
					0) {
				pixels[i] =
						color;
			}
		}

		arrowBitmap.setPixels(
				pixels,
				0,
				arrowBitmap.getWidth(),
				0,
				0,
				arrowBitmap.getWidth(),
				arrowBitmap
						.getHeight());

		canvas.drawBitmap(arrowBitmap,
				new Matrix(),
				null);
		return bitmap;
	}

	/**
	 * Label for position 0 of the filter spinner. Subclasses may override it along with
	 * isFilteredOut.
	 */
	protected String getNoFilterLabel() {
		return "no direction filter";
	}

	/**
	 * A fresh list each call, so a subclass or caller can change it without touching ROUTE_COLORS.
	 */
	protected List<Integer> getRouteColors() {
		List<Integer> colors = new ArrayList<>();
		for (int color : ROUTE_COLORS) {
			colors.add(color);
		}
		return colors;
	}

	/**
	 * Fills the repository's alert definition with the selected route, plus the stop code and
	 * location when a stop is selected, then shows the editor over the map with the same
	 * animations and back-stack handling as the vehicle detail.
	 */
	protected void openAlertEditor() {
		AlertDefinition alertDefinition =
				getRepository().getDefinition();
		alertDefinition.setRouteNumber(
				selectedState.getSelectedRoute());

		if (selectedStop !=
				null) {
			alertDefinition.setStopCode(
					selectedStop.getNumber());
			alertDefinition.setLocation(
					new GeoPoint(
							selectedStop.getLatitude(),
							selectedStop.getLongitude()));
		}

		EditAlertFragment
				editAlertFragment =
				getTrackerActivity()
						.getFragmentFactory()
						.createAlertFragment(alertDefinition);

		FragmentTransaction
				transaction =
				getFragmentManager()
						.beginTransaction();

		transaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down,
				R.anim.slide_up, R.anim.slide_down);
		transaction.add(R.id.fragment_container,
				editAlertFragment);
		transaction.addToBackStack("fragment");
		transaction.commit();
	}

	@Override
	public int getHelpSectionId() {
		return R.string.track_map_help;
	}

	/**
	 * Registering with the event bus is what delivers PermissionResultEvent to onEvent. onDestroy
	 * unregisters.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		requestFactory = getRepository().createMonitor();
		de.greenrobot.event.EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent. The view is attached by the fragment framework.
		return inflater.inflate(
				R.layout.track_map,
				null);
	}

	/**
	 * The MapView is destroyed with the fragment, and the keep-screen-on flag that onResume may
	 * have set is cleared.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mapView != null) {
			mapView.onDestroy();
		}
		getActivity().getWindow().clearFlags(
				WindowManager
						.LayoutParams
						.FLAG_KEEP_SCREEN_ON);

		de.greenrobot.event.EventBus.getDefault().unregister(this);
	}

	/**
	 * Handles only the result tagged in onResume's permission request. When granted, updates come
	 * from GPS and network, each enabled provider with 0 minimum time and distance. When denied,
	 * location display is turned off for good and the tracking spinner is hidden.
	 */
	public void onEvent(TransitTrackerActivity.PermissionResultEvent event) {
		if (event.getPermissionName().equals("TRACK_MAP_FRAGMENT_ACCESS_FINE_LOCATION")) {
			if (event.isGranted() &&
					ContextCompat.checkSelfPermission(
							getActivity(),
							Manifest.permission
									.ACCESS_FINE_LOCATION) ==
							PackageManager.PERMISSION_GRANTED) {
				if (locationManager.isProviderEnabled(
						LocationManager.GPS_PROVIDER)) {
					locationManager.requestLocationUpdates(
							LocationManager
									.GPS_PROVIDER, 0, 0,
							locationListener);
				}
				if (locationManager.isProviderEnabled(
						LocationManager
								.NETWORK_PROVIDER)) {
					locationManager.requestLocationUpdates(
							LocationManager
									.NETWORK_PROVIDER,
							0,
							0,
							locationListener);
				}
			}
			else {
				showLocation =
						false;
				trackSpinner.setVisibility(
						View.GONE);
				moveCameraToSelection();
			}
		}
	}

	/**
	 * Passes the low-memory signal on to the MapView.
	 */
	@Override
	public void onLowMemory() {
		if (mapView != null) {
			mapView.onLowMemory();
		}
		super.onLowMemory();
	}

	/**
	 * Stops location updates and pending fades, and saves the camera for onResume. A countdown
	 * tick that arrives while paused does nothing and queues no further tick, so the chain stops
	 * until onResume calls scheduleCountdown.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mapView != null) {
			mapView.onPause();
		}
		resumed = false;
		if (showLocation) {
			locationManager.removeUpdates(
					locationListener);
		}
		fadeHandler.removeMessages(0);
		if (mapView != null) {
			mapView.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					if (googleMap != null) {
						// Captured inside the async callback, so the values may be set after
						// onPause has returned.
						lastLatLng =
								googleMap
										.getCameraPosition()
										.target;
						lastZoom =
								googleMap
										.getCameraPosition()
										.zoom;
					}
				}
			});
		}
	}

	/**
	 * Restarts location, map settings, the countdown and the controls, and applies display
	 * preferences that may have changed while the fragment was away.
	 */
	@Override
	public void onResume() {
		super.onResume();
		((TransitTrackerActivity) getActivity())
				.selectDrawerItem(Destination.TRACK);

		if (mapView != null) {
			mapView.onResume();
		}
		// The remaining countdown is capped at the current interval. For example, 25 seconds left
		// with the interval now set to 10 becomes 10.
		secondsUntilRefresh =
				Math.min(secondsUntilRefresh,
						Integer.parseInt(
								prefs.getString(
										"interval",
										"10")));
		resumed =
				true;
		showLocation =
				showLocation &&
						LocationSettings.isLocationEnabled(
								getActivity()) &&
						prefs.getBoolean(
								"show_my_location",
								true);
		if (showLocation) {
			// The manager and listener are created once and reused across resumes. Only the update
			// registration is redone.
			if (locationManager == null) {
				locationManager =
						(LocationManager)
								getActivity()
										.getSystemService(
												Context
														.LOCATION_SERVICE);
				locationListener =
						new LocationListener() {
							@Override
							public void onLocationChanged(
									final Location location) {
								// The first fix creates the user marker. Later fixes move it and
								// are also passed to the activity.
								if (userMarker == null) {

									if (mapView != null) {
										mapView.getMapAsync(new OnMapReadyCallback() {
											@Override
											public void onMapReady(GoogleMap googleMap) {
												if (googleMap != null) {
													userMarker =
															googleMap
																	.addMarker(
																			new MarkerOptions()
																					.icon(
																							BitmapDescriptorFactory
																									.fromResource(
																											lightTheme ?
																													R
																															.drawable
																															.user_light :
																													R
																															.drawable
																															.user_dark))
																					.position(
																							new LatLng(
																									location
																											.getLatitude(),
																									location
																											.getLongitude())));
												}
											}
										});
									}
								}
								else {
									userMarker.setPosition(
											new LatLng(
													location
															.getLatitude(),
													location
															.getLongitude()));
									if (getActivity() != null) {
										((TransitTrackerActivity) getActivity()).onLocationChanged(location);
									}
								}
								// The camera follows the user only in tracking modes 0 and 2. The
								// user button is made visible from the first fix on.
								moveCameraToSelection();
								userButtonLayout.setVisibility(View.VISIBLE);
							}

							@Override
							public void onStatusChanged(
									String provider,
									int status,
									Bundle extras) {
							}

							@Override
							public void onProviderEnabled(
									String provider) {
							}

							@Override
							public void onProviderDisabled(
									String provider) {
							}
						};
			}

			// Asked on every resume (onPause removed the updates); the activity answers at once
			// when the permission is already held.
			if (showLocation) {
				((TransitTrackerActivity)
						getActivity()).requestPermissions(
						new TransitTrackerActivity.Permission[]{new TransitTrackerActivity.Permission(
								Manifest
										.permission.ACCESS_FINE_LOCATION,
								getString(R
										.string
										.permission_access_location),
								"TRACK_MAP_FRAGMENT_ACCESS_FINE_LOCATION")});
			}
		}
		else if (userMarker !=
				null) {
			// With location display off, the user marker and its button are removed.
			userMarker.remove();
			userMarker =
					null;
			userButtonLayout.setVisibility(
					View.GONE);
		}

		if (mapView != null) {
			mapView.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					if (googleMap != null) {
						googleMap
								.setMapType(
										prefs
												.getBoolean(
														"satellite",
														false) ?
												GoogleMap.MAP_TYPE_SATELLITE :
												GoogleMap.MAP_TYPE_NORMAL);
						googleMap.setTrafficEnabled(prefs.getBoolean("traffic", false));
						googleMap
								.getUiSettings().setRotateGesturesEnabled(
								!prefs.getBoolean("rotation", false));

						// A fresh start centers on the repository's location at the current zoom.
						// Otherwise the saved target and zoom are restored, and with neither the
						// camera is left as it is.
						CameraUpdate cameraUpdate = null;
						if (fitOnNextMap) {
							cameraUpdate =
									CameraUpdateFactory
											.newLatLng(
													getRepository()
															.getLocation());
						}
						else if (lastLatLng != null) {
							cameraUpdate =
									CameraUpdateFactory
											.newLatLngZoom(
													lastLatLng,
													lastZoom);
						}
						if (cameraUpdate != null) {
							googleMap.moveCamera(
									cameraUpdate);
						}
					}
				}
			});
		}

		// Panels and camera are refreshed without moving to the vehicle, markers are redrawn, and
		// the countdown and fade timer restart.
		refreshViews(true, false);
		updateVehicleMarkers();
		scheduleCountdown();
		showControls();

		getView().findViewById(
				R.id.details_layouts).setVisibility(
				prefs.getBoolean(
						"show_information_panels",
						true) ?
						View.VISIBLE :
						View.GONE);
		getView().findViewById(
				R.id.progress_layout).setVisibility(
				prefs.getBoolean(
						"show_countdown",
						true) ?
						View.VISIBLE :
						View.GONE);

		// The keep-screen-on flag follows the "screen_on" preference on every resume.
		if (prefs.getBoolean("screen_on", false)) {
			getActivity().getWindow().addFlags(
					WindowManager
							.LayoutParams
							.FLAG_KEEP_SCREEN_ON);
		}
		else {
			getActivity().getWindow().clearFlags(
					WindowManager
							.LayoutParams
							.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * The MapView state goes into its own nested bundle. The camera position is written from an
	 * async callback, and the states are saved as parcels.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {

		if (mapView != null) {
			Bundle mapViewSaveState =
					new Bundle(outState);
			mapView.onSaveInstanceState(
					mapViewSaveState);
			outState.putBundle(
					"map_view_saved_state",
					mapViewSaveState);

			mapView.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					if (googleMap != null) {
						outState
								.putParcelable(
										"last_latlng",
										googleMap
												.getCameraPosition()
												.target);
						outState
								.putFloat(
										"last_zoom",
										googleMap
												.getCameraPosition()
												.zoom);
					}
				}
			});
		}

		// Saving the whole list keeps the states' indices and colors paired with their detail
		// views when they are restored.
		outState.putParcelableArrayList(
				"monitoring_states",
				monitoringStates);
		outState.putParcelable(
				"monitoring_state",
				selectedState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Queries the stops for one vehicle on a background thread and always closes the database. A
	 * null result keeps the stops already shown.
	 */
	class StopsLoader extends AsyncTask<Vehicle, Void, List<Stop>> {
		private Context context;

		public StopsLoader(Context c) {
			context = c;
		}

		@Override
		protected List<Stop> doInBackground(Vehicle... vehicles) {

			GtfsDatabase db = null;
			List<Stop> stops = null;
			try {
				db = getRepository().createBackend(context);
				stops = db.queryStops(vehicles[0]);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}

			return stops;
		}

		@Override
		protected void onPostExecute(List<Stop> stops) {
			if (stops != null) {
				TrackMapFragment.this.stops =
						stops;
				refreshStopMarkers();
			}
		}
	}

	/**
	 * Looks up a vehicle's route id in the background. A route id found for the
	 * AdTransitTrackerActivity type is reported the same way updatePolylines does.
	 */
	class RouteIdLoader extends AsyncTask<Vehicle, Void, String> {
		private Context context;

		public RouteIdLoader(Context c) {
			context = c;
		}

		@Override
		protected String doInBackground(Vehicle... vehicles) {

			String routeId = null;
			GtfsDatabase db = null;
			try {
				db = getRepository().createBackend(context);
				routeId = db.fetchRouteId(vehicles[0]);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}

			return routeId;
		}

		@Override
		protected void onPostExecute(String routeId) {
			if (routeId != null && getActivity() instanceof AdTransitTrackerActivity) {
				((TransitTrackerActivity) getActivity()).onTrackingStopped(getRepository().getContentType(), routeId, null);
				((TransitTrackerActivity) getActivity()).onVehicleUpdated(getRepository().getContentType(), routeId, null);
			}
		}
	}

	/**
	 * Loads one state's polyline in the background, then replaces that state's line, using its
	 * color. A failed query returns null and draws nothing.
	 */
	class ShapeLoader extends AsyncTask<Vehicle, Void, List<LatLng>> {

		private Context context;
		private MonitoringState state;

		public ShapeLoader(Context c, MonitoringState s) {
			context = c;
			state = s;
		}

		@Override
		protected List<LatLng> doInBackground(Vehicle... vehicles) {

			List<LatLng> points = null;
			GtfsDatabase db = null;
			try {
				db = getRepository().createBackend(context);
				points = db.queryPolyline(vehicles[0]);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}

			return points;
		}

		@Override
		protected void onPostExecute(final List<LatLng> points) {
			if (mapView != null) {
				mapView.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap googleMap) {
						if (googleMap != null && points != null) {
							if (state.getPolyline() != null) {
								state.getPolyline().remove();
							}
							PolylineOptions polylineOptions = new PolylineOptions().color(state.getColor());
							for (LatLng latLng : points) {
								polylineOptions.add(latLng);
							}
							state.setPolyline(googleMap.addPolyline(polylineOptions));
						}
					}
				});
			}
		}
	}
}
