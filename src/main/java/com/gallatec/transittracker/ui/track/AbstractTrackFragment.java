/*
 * Lets the user track routes, vehicles or stops by number and starts a monitoring request for what
 * was entered. onCreate loads every route and directed stop from the GTFS database on two
 * background tasks and wraps each list in an adapter. onCreateView wires the inputs, and the radio
 * buttons switch the number field's hint, suggestions, tokenizer, filters and custom keyboard.
 * submitRequest checks the entered numbers against the loaded lists, builds a request through the
 * factory and hands it to the controller. When monitoring completes, the request is saved and the
 * route of the first vehicle is reported to the activity, with a background database lookup when
 * the route id is not cached.
 */
package com.gallatec.transittracker.ui.track;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.database.GtfsDatabase;
import com.gallatec.transittracker.model.api.Vehicle;
import com.gallatec.transittracker.track.MonitoringRequest;
import com.gallatec.transittracker.track.MonitoringRequestFactory;
import com.gallatec.transittracker.track.MonitoringRequestType;
import com.gallatec.transittracker.track.MonitoringResponse;
import com.gallatec.transittracker.ui.Route;
import com.gallatec.transittracker.ui.Stop;
import com.gallatec.transittracker.ui.TrackerFragment;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.transittracker.ui.adapter.RouteAdapter;
import com.gallatec.transittracker.ui.adapter.StopAdapter;
import com.gallatec.transittracker.ui.input.KeyboardListener;
import com.gallatec.transittracker.ui.input.KeyboardMetrics;
import com.gallatec.transittracker.ui.input.TransitKeyboardView;
import com.gallatec.transittracker.ui.view.WholeTextTokenizer;
import com.gallatec.transittrackerfree.ui.AdTransitTrackerActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTrackFragment extends TrackerFragment implements TransitTrackerActivity.HelpSectionProvider {

	/**
	 * When false, the stop radio and stop options layout are never looked up, so stopRadio and the
	 * stop layout stay null.
	 */
	private boolean hasStopOption;
	/**
	 * When false, the route filter views are never looked up and their fields stay null.
	 */
	private boolean routeFilterEnabled;
	
	protected MultiAutoCompleteTextView numberInput;
	private RadioButton routeRadio;
	private RadioButton vehicleRadio;
	private RadioButton stopRadio;
	private CheckBox routeFilterCheckBox;
	private RelativeLayout routeFilterLayout;
	private MultiAutoCompleteTextView routeFilterInput;
	private TransitKeyboardView keyboardView;
	
	private KeyboardMetrics routeKeyboard;
	private KeyboardMetrics stopKeyboard;
	
	/**
	 * Cleared at the start of every submit; only a non-null value at the end of submitRequest
	 * starts monitoring.
	 */
	private MonitoringRequest pendingRequest;

	protected boolean isLightTheme;
	protected Resources resources;
	protected MonitoringController controller;
	
	/**
	 * Stays null until the background load succeeds; submitRequest then accepts any route number
	 * instead of rejecting it.
	 */
	protected List<Route> routes;
	private RouteAdapter routeAdapter;
	/**
	 * Null until loaded, like routes; a null list makes any stop number pass the check.
	 */
	protected List<Stop> stops;
	private StopAdapter stopAdapter;
	
	protected AbstractTrackFragment(boolean hasStopOption, boolean routeFilterEnabled, boolean cityServerEnabled) {
		super();
		this.hasStopOption = hasStopOption;
		this.routeFilterEnabled = routeFilterEnabled;
	}

	protected abstract Route createRouteItem(String number, String name);

	protected abstract KeyboardListener createKeyboardListener(Activity activity, TransitKeyboardView keyboardView);

	protected abstract StopAdapter createStopAdapter(Context context, List<Stop> stops, int layoutId, int height);

	/**
	 * Applied to each comma-separated route number before lookup, so "12a" becomes "12A" by
	 * default; the same value is later matched against kept and bad numbers.
	 */
	protected String normalizeNumber(String s) {
		return s.toUpperCase();
	}

	@Override
	public int getHelpSectionId() {
		return R.string.track_help;
	}
	
	protected abstract int getLayoutId();
	
	/**
	 * Passed unchanged into every stop request; the default is 0.
	 */
	protected int getFilterType() {
		return 0;
	}
	
	/**
	 * A null result leaves the number field with no input filters while the route radio is
	 * selected.
	 */
	protected InputFilter createRouteFilter() {
		return null;
	}
	
	protected InputFilter createStopFilter() {
		return null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resources = getResources();
		
		// One controller serves the fragment's lifetime; onPause cancels its work and each submit
		// replaces its listener.
		controller = getRepository().createMonitoringController(getTrackerActivity());
		
		// Opens its own database backend and closes it in finally; any exception yields null,
		// which leaves routes unset.
		new AsyncTask<Void, Void, List<Route>>() {
			@Override
			protected List<Route> doInBackground(Void... params) {
				GtfsDatabase db = null;
				try {
					db = getRepository().createBackend(getActivity());
				}
				catch(Exception e) {
					e.printStackTrace();
					return null;
				}
				try {
					return db.queryRoutes(null, true);
				}
				catch(Exception e) {
					e.printStackTrace();
					return null;
				}
				finally {
					if(db != null) {
						db.close();
					}
				}
			}
			@Override
			protected void onPostExecute(List<Route> result) {
				// The view may already exist when loading finishes, so the adapter is attached
				// here as well as in onCreateView. A fragment detached before loading finishes has
				// no activity, so the result is dropped.
				if(result != null && getActivity() != null) {
					routes = result;
					routeAdapter = new RouteAdapter(getActivity(), routes, 
							(isLightTheme || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) ? R.layout.simple_list_item_2_light : R.layout.simple_list_item_2_dark,  
							resources.getDimensionPixelSize(R.dimen.simple_list_item_2_height));
					if(numberInput != null) {
						numberInput.setAdapter(routeAdapter);
					}
					if(routeFilterInput != null) {
						routeFilterInput.setAdapter(routeAdapter);
					}
				}
			}
		}.execute();
		
		// Unlike the route task, this one does not attach its adapter; the stop adapter is only
		// set when the stop radio becomes checked.
		new AsyncTask<Void, Void, List<Stop>>() {
			@Override
			protected List<Stop> doInBackground(Void... params) {
				GtfsDatabase db = null;
				try {
					db = getRepository().createBackend(getActivity());
				}
				catch(Exception e) {
					e.printStackTrace();
					return null;
				}
				try {
					return db.queryDirectedStops(null);
				}
				catch(Exception e) {
					e.printStackTrace();
					return null;
				}
				finally {
					if(db != null) {
						db.close();
					}
				}
			}
			@Override
			protected void onPostExecute(List<Stop> result) {
				if(result != null && getActivity() != null) {
					stops = result;
					stopAdapter = createStopAdapter(getActivity(), stops, 
							(isLightTheme || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) ? R.layout.simple_list_item_2_light : R.layout.simple_list_item_2_dark, 
							resources.getDimensionPixelSize(R.dimen.simple_list_item_2_height));
				}
			}
		}.execute();
		
		// Built once and swapped into the shared keyboard view on focus and radio changes.
		routeKeyboard = new KeyboardMetrics(getActivity(), R.xml.route_keyboard);
		stopKeyboard = new KeyboardMetrics(getActivity(), R.xml.stop_vehicle_keyboard);

		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflates the menu only when no help item is present, which avoids duplicate items if
		// another fragment or the activity already added it.
		if(menu.findItem(R.id.help) == null) {
			inflater.inflate(R.menu.track, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// A missing preference counts as light; any value other than "light" selects the dark list
		// layouts.
		String theme = preferences.getString("theme", "light");
		isLightTheme = theme.equals("light");
		
		View view = inflater.inflate(getLayoutId(), null);
		
		routeRadio = view.findViewById(R.id.radio_route);
		vehicleRadio = view.findViewById(R.id.radio_vehicle);
		if(hasStopOption) {
			stopRadio = view.findViewById(R.id.radio_stop);
		}
		numberInput = view.findViewById(R.id.number_value);
		// Attached here only when both lists are loaded; otherwise the adapter comes from
		// onPostExecute or the route radio listener.
		if(routes != null && stops != null) {
			numberInput.setAdapter(routeAdapter);
		}
		// The comma tokenizer lets several route numbers be completed one after another in the
		// same field.
		numberInput.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		numberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The route keyboard is shown for routes, and the stop keyboard for both vehicles
				// and stops.
				if(hasFocus) {
					if(routeRadio.isChecked()) {
						keyboardView.setKeyboard(routeKeyboard);
					}
					else {
						keyboardView.setKeyboard(stopKeyboard);
					}
				}
			}
		});
		
		// The keyboard view belongs to the activity's layout, not this fragment's view, so it is
		// found through the activity.
		keyboardView = getActivity().findViewById(R.id.keyboard);
		keyboardView.setKeyboard(routeKeyboard);
		keyboardView.setOnKeyboardActionListener(createKeyboardListener(getActivity(), keyboardView));

		numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only key events carrying ENTER submit; editor actions that arrive without an
				// event return false and are left to the default handling.
				if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					submitRequest(null);
					return true;
				}
				return false;
			}
		});
		
		if(routeFilterEnabled) {
			routeFilterCheckBox = view.findViewById(R.id.route_filter_checkbox);
			routeFilterLayout = view.findViewById(R.id.route_filter_layout);
			routeFilterInput = view.findViewById(R.id.route_filter_value);
			if(routes != null && stopAdapter != null) {
				routeFilterInput.setAdapter(routeAdapter);
			}
			routeFilterInput.setTokenizer(new WholeTextTokenizer());
			routeFilterInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus) {
						keyboardView.setKeyboard(routeKeyboard);
					}
				}
			});
			// Hiding the layout does not clear the filter text; submitRequest reads the checkbox
			// state, not the layout visibility.
			routeFilterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					routeFilterLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				}
			});
		}

		final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);  
		
		View submitButton = view.findViewById(R.id.track_button);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitRequest(null);
			}
		});

		// Null without the stop option; every use below is guarded by hasStopOption.
		final LinearLayout stopOptionsLayout = hasStopOption ? (LinearLayout) view.findViewById(R.id.stop_options_layout) : null;
		
		// stopRadio is null without the stop option, so it is skipped and gets no listener.
		for(RadioButton button : new RadioButton[] { routeRadio, vehicleRadio, stopRadio }) {
			if(button != null) {
				button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Only the newly checked button acts; the text is cleared because numbers
						// typed for one mode are not valid in another.
						if(isChecked) {
							numberInput.setText("");
							if(buttonView == routeRadio) {
								numberInput.setHint(R.string.routes_hint);
								if(routes != null) {
									numberInput.setAdapter(routeAdapter);
								}
								numberInput.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
								InputFilter filter = createRouteFilter();
								numberInput.setFilters(filter != null ? new InputFilter[] { filter } : new InputFilter[] { });
								if(hasStopOption) {
									stopOptionsLayout.setVisibility(View.GONE);
								}
								keyboardView.setKeyboard(routeKeyboard);
							}
							else if(hasStopOption && buttonView == stopRadio) {
								numberInput.setHint(R.string.stop_hint);
								if(stops != null) {
									numberInput.setAdapter(stopAdapter);
								}
								numberInput.setTokenizer(new WholeTextTokenizer());
								InputFilter filter = createStopFilter();
								numberInput.setFilters(filter != null ? new InputFilter[] { filter } : new InputFilter[] { });
								stopOptionsLayout.setVisibility(View.VISIBLE);
								keyboardView.setKeyboard(stopKeyboard);
							}
							else { 
								numberInput.setHint(R.string.vehicle_hint);
								numberInput.setAdapter(null);
								numberInput.setTokenizer(null);
								numberInput.setFilters(new InputFilter[] { });
								if(hasStopOption) {
									stopOptionsLayout.setVisibility(View.GONE);
								}
								keyboardView.setKeyboard(stopKeyboard);
							}
						}
					}
				});
			}
		}
		
		// Checking the route radio fires the listener above when its state changes, so the initial
		// hint, adapter, tokenizer, filters and keyboard are set by the same code as a user tap.
		routeRadio.setChecked(true);
		
		return view;
	}

	/**
	 * keptNumbers lists route numbers the user chose to keep after being told they are unknown;
	 * they pass the database check on this second call.
	 */
	private void submitRequest(List<String>keptNumbers) {
		
		pendingRequest = null;
		
		InputMethodManager imm  = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Both the system keyboard and the custom keyboard are hidden before any toast or dialog
		// appears.
		imm.hideSoftInputFromWindow(numberInput.getWindowToken(), 0);
		keyboardView.hide();
		
		// For example, "  12 , 45 ,  " trims to "12 , 45 ,", the spaces around commas collapse to
		// give "12,45,", and the trailing comma is dropped, leaving "12,45".
		String number = numberInput.getText().toString().trim().replaceAll("\\s*,\\s*", ",").replaceAll(",$", "");
		if(number.length() > 0) {
			MonitoringRequestType type = null;
			MonitoringRequestFactory requestFactory = getRepository().createMonitor();
			if(routeRadio.isChecked()) {
				type = MonitoringRequestType.Routes;
				String[] parts = TextUtils.split(number, ",");
				List<String> trueNumbers = new ArrayList<String>();
				List<String> badNumbers = new ArrayList<String>();
				for(String s : parts) {
					s = normalizeNumber(s);
					if(s.length() > 0) {
						// without a loaded route list every number is accepted
						int idx = routes != null ? routes.indexOf(createRouteItem(s, null)) : 0;
						// On the second call, numbers the user kept pass even when the loaded list
						// does not contain them.
						if((keptNumbers != null && keptNumbers.contains(s)) || idx != -1) {
							// A single known route gets a request carrying its stored name;
							// several are joined into one request below.
							if(idx != -1 && parts.length == 1) {
								pendingRequest = requestFactory.createRouteRequest(-1, s, routes != null ? routes.get(idx).getName() : null);
							}
							trueNumbers.add(s);
						}
						else {
							badNumbers.add(s);
						}
					}
				}
				// Several accepted numbers, or a single kept unknown one, become one request
				// joined with ", ", for example "12, 45", with no name.
				if(trueNumbers.size() > 0 && pendingRequest == null) {
					pendingRequest = requestFactory.createRouteRequest(-1, TextUtils.join(", ", trueNumbers), null);
				}
				// Any bad number discards the request built so far, and nothing starts until the
				// user answers the dialog; both answers call submitRequest again.
				if(badNumbers.size() > 0) {
					// Holds the cleaned text before uppercasing, which is why the removal pattern
					// below ignores case.
					final String numbers = number;
					pendingRequest = null;
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder. 
					setTitle("Invalid route number(s)"). 
					setMessage("The following route(s) are not in the route database:\n\n" 
								+ TextUtils.join(", ", badNumbers.toArray(new String[badNumbers.size()])) 
								+ "\n\nRemove them from this request?"). 
					setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String number = numbers;
							for(String replace : badNumbers) {
								// Each bad number is removed as a whole entry, in any case, then any
								// trailing comma or space is trimmed.
								number = number.replaceAll("(?i)(?<=^|,)\\Q" + replace + "\\E(,|$)", "").replaceAll("(,|\\s+)$", "");
							}
							numberInput.setText(number);
							numberInput.setSelection(numberInput.getText().length());
							submitRequest(null);
						}
					}).
					setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Resubmits with the bad numbers as kept numbers; normalizeNumber
							// produces the same values again, so they match the kept list.
							submitRequest(badNumbers);
						}
					});
					builder.create().show();
				}
			}
			else if(vehicleRadio.isChecked()) {
				// The whole cleaned text is sent as one vehicle request without any lookup or
				// splitting.
				pendingRequest = requestFactory.createVehicleRequest(-1, number);
				type = MonitoringRequestType.Vehicles;
			}
			else if(stopRadio.isChecked()) {
				// Stops are matched by number alone; without a loaded list the number is accepted
				// and sent with an empty name.
				int idx = stops != null ? stops.indexOf(new Stop(null, number, null, null, 0.0d, 0.0d)) : 0;
				if(idx != -1) {
					// With routes, the stop number and its stored name form the key; with no stop
					// list loaded, the name part is empty, for example "1234|".
					int filterType = getFilterType();
					// stop requests are keyed as "number|name"
					if(routeFilterCheckBox.isChecked()) {
						String filter = routeFilterInput.getText().toString().trim();
						if(filter.length() > 0) {
							pendingRequest = requestFactory.createStopRequest(-1, 
								String.format("%s|%s", number, stops != null ? stops.get(idx).getName() : ""), filterType, filter);
						}
						else {
							// With an empty filter only the toast shows; type is still set below,
							// but pendingRequest stays null, so nothing starts.
							Toast.makeText(getActivity(), R.string.provide_filter_number, Toast.LENGTH_SHORT).show();
						}
					}
					else {
						pendingRequest = requestFactory.createStopRequest(-1, 
							String.format("%s|%s", number, stops != null ? stops.get(idx).getName() : ""), filterType, null);
					}
					type = MonitoringRequestType.Stops;
				}
				else {
					// Only a loaded stop list can reach this branch, since a null list gives index
					// 0.
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder. 
					setTitle("Invalid stop number"). 
					setMessage(String.format("%s is not a valid stop number.", number)). 
					setPositiveButton(R.string.ok, null);  
					builder.create().show();
				}
			}
			if(pendingRequest != null) {
				// Replacing the listener on each submit means only the latest request's results
				// are handled.
				controller.setListener(new MonitoringController.MonitoringListener() {
					@Override
					public void requestCancelled() {
					}
					@Override
					public void onMonitoringFinished(MonitoringRequest request, ArrayList<MonitoringRequest> nextRequests, 
						ArrayList<MonitoringResponse> responseSet, boolean complete) {
						// Only complete result sets are handled; for each response with vehicles,
						// the first vehicle's route id comes from the cache or from a background
						// lookup.
						if(complete) {
							for(MonitoringResponse response : responseSet) {
								if(response.getCount() > 0) {
									Vehicle vehicle = response.get(0);
									String routeId = GtfsDatabase.getCachedRouteId(vehicle);
									if(routeId != null) {
										// The activity is notified only when it is an
										// AdTransitTrackerActivity; otherwise the route id is
										// found but not reported.
										if(getActivity() instanceof AdTransitTrackerActivity) {
											((TransitTrackerActivity) getActivity()).onTrackingStarted(getRepository().getContentType(), routeId, null);
										}
									}
									else {
										new VehicleLookupTask(getActivity()).execute(vehicle);
									}
								}
							}							
							// Saving happens for every complete result, even when no response held
							// a vehicle.
							getRepository().saveMonitoringRequest(getActivity(), request);
						}
					}
					@Override
					public boolean isHandled() {
						return false;
					}
				});
				controller.start(type, pendingRequest, true);
			}
		}
		else {
			Toast.makeText(getActivity(), R.string.provide_number, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops any monitoring still running once the fragment leaves the foreground.
		if(controller != null) {
			controller.cancelAll();
		}
	}

	/**
	 * Resolves a vehicle's route id from the database when the cache has none; a failure is logged
	 * and returns null, which onPostExecute ignores. As an inner class, it reaches the fragment's
	 * repository and activity.
	 */
	class VehicleLookupTask extends AsyncTask<Vehicle, Void, String> {

		/**
		 * The activity captured when monitoring finished; it is used only to open the database
		 * backend.
		 */
		private Context context;
		
		public VehicleLookupTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected String doInBackground(Vehicle... params) {
			GtfsDatabase db = null;
			String routeId = null;
			try {
				db = getRepository().createBackend(context);
				routeId = db.fetchRouteId(params[0]);
			} 
			catch(Exception e) {
				e.printStackTrace();
			} 
			finally {
				if(db != null) {
					db.close();
				}
			}
			return routeId;
		}
		
		@Override
		protected void onPostExecute(String routeId) {
			if(routeId != null) {
				// A detached fragment has no activity, so the instanceof check fails and the
				// result is dropped.
				if(getActivity() instanceof AdTransitTrackerActivity) {
					((TransitTrackerActivity) getActivity()).onTrackingStarted(getRepository().getContentType(), routeId, null);
				}
			}
		}
	}
}
