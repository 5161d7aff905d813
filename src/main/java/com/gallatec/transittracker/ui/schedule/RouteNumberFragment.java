/*
 * Lets the user type a route number, with suggestions, and opens that route's schedule. onCreate
 * starts a background query for the routes. Both onPostExecute and onCreateView try to attach the
 * suggestion adapter, and each needs both the route list and the input view to exist. Submitting,
 * by the enter key or the button, hides both keyboards and asks a ScheduleRequester for the
 * number. A result pushes a ScheduleFragment onto the back stack, a failure shows a dialog, and
 * onPause cancels the requester still held in the field.
 */
package com.gallatec.transittracker.ui.schedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.database.GtfsDatabase;
import com.gallatec.transittracker.model.ScheduleStops;
import com.gallatec.transittracker.model.api.Schedule;
import com.gallatec.transittracker.schedule.ScheduleRequester;
import com.gallatec.transittracker.ui.Route;
import com.gallatec.transittracker.ui.TrackerFragment;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.transittracker.ui.adapter.RouteAdapter;
import com.gallatec.transittracker.ui.input.TransitKeyboardView;
import com.gallatec.transittracker.ui.view.WholeTextTokenizer;

import java.util.List;

public class RouteNumberFragment extends TrackerFragment implements TransitTrackerActivity.HelpSectionProvider {
    /**
     * Filled by the background query in onCreate; it stays null until the query succeeds and stays
     * null if the query fails.
     */
    protected List<Route> routes;
    protected SharedPreferences preferences;
    private MultiAutoCompleteTextView routeInput;
    private TransitKeyboardView keyboard;
    /**
     * The latest requester, kept so onPause can cancel it; each submit replaces it with a new one.
     */
    private ScheduleRequester requester;
    /**
     * Set in onCreateView from the "theme" preference and used to pick the light or dark
     * suggestion row layout.
     */
    private boolean lightTheme;

    @Override
    public int getHelpSectionId() {
        return R.string.route_number_help;
    }

    /**
     * Hides both the system soft input and the app's own TransitKeyboardView before reading the
     * input, so neither stays over the next screen. Input that is empty or only whitespace is
     * trimmed to "" and gets a toast instead of a request.
     */
    public void submitRouteNumber() {
        ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(routeInput.getWindowToken(), 0);
        keyboard.hide();
        String routeNumber = routeInput.getText().toString().trim();
        if (routeNumber.length() > 0) {
            ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(routeInput.getWindowToken(), 0);
            // A fresh requester is built for each submit, and its listener is attached before
            // request is called.
            requester = getRepository().createScheduleRequester(getActivity());
            requester.setScheduleRequestListener(new ScheduleRequester.ScheduleRequestListener() {
                @Override
                public void requestCompleted(Schedule schedule) {
                    // A detached fragment has no fragment manager, so a result that arrives after
                    // leaving the screen opens nothing. A null schedule is dropped the same way.
                    if (schedule != null && getFragmentManager() != null) {
                        // Only the route id, number, name and the combine_services preference
                        // (default true) are known here. Service name, days and the origin and
                        // destination stop ids start as null and are filled in by later screens.
                        ScheduleStops stops = new ScheduleStops(schedule.getScheduleId(), schedule.getNumber(), schedule.getName(),
                                preferences.getBoolean("combine_services", true), null, null, null, null);
                        ScheduleFragment fragment = ScheduleFragment.newInstance(stops);
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                        // Replacing the shared container and adding to the back stack lets Back
                        // return to this input screen.
                        transaction.replace(R.id.fragment_container, fragment, "fragment");
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                }

                @Override
                public void requestFailed(String message) {
                    // getActivity is null once the fragment is detached, and the dialog needs it
                    // as its context, so a late failure shows nothing.
                    if (getActivity() != null) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(getString(R.string.route_download_failed, message))
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                }

                @Override
                public void requestCancelled() {

                }
            });
            requester.request(routeNumber, false, true);
        } else {
            Toast.makeText(getActivity(), R.string.provide_number, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The route query runs off the main thread, and the backend is opened and closed within
        // doInBackground.
        new AsyncTask<Void, Void, List<Route>>() {
            @Override
            protected List<Route> doInBackground(Void... params) {
                GtfsDatabase db = null;
                try {
                    db = getRepository().createBackend(getActivity());
                    return db.queryRoutes(null, false);
                } catch (Exception e) {
                    // Any exception becomes a null result, which onPostExecute treats as no
                    // suggestions; the input still works without them.
                    e.printStackTrace();
                    return null;
                } finally {
                    // Runs on both success and failure. db stays null if createBackend itself
                    // threw, so there is nothing to close then.
                    if (db != null) {
                        db.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(List<Route> routes) {
                if (routes != null) {
                    RouteNumberFragment.this.routes = routes;
                    // The view may not exist yet when the query finishes; onCreateView then
                    // attaches the adapter from the stored routes. A screen already left gets none.
                    if (routeInput != null && getActivity() != null) {
                        // Devices below Gingerbread MR1 get the light row layout whatever the
                        // theme preference says.
                        routeInput.setAdapter(new RouteAdapter(getActivity(), RouteNumberFragment.this.routes,
                                (lightTheme || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) ? R.layout.simple_list_item_2_light : R.layout.simple_list_item_2_dark,
                                getResources().getDimensionPixelSize(R.dimen.simple_list_item_2_height)));
                    }
                }
            }
        }.execute();
        // Without this, onCreateOptionsMenu is not called and the help item is not added.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates only when no help item is present yet, so repeated menu creation does not add
        // the items twice.
        if (menu.findItem(R.id.help) == null) {
            inflater.inflate(R.menu.schedule_number, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.route_number_fragment, null);
        Resources resources = getResources();
        // Falls back to "light" when the preference is unset; any other stored value selects the
        // dark layouts.
        String theme = PreferenceManager.getDefaultSharedPreferences(this.getActivity()).getString("theme", "light");
        lightTheme = theme.equals("light");
        // The custom keyboard belongs to the activity's layout rather than this fragment's view,
        // so it is looked up through the activity.
        keyboard = getActivity().findViewById(R.id.keyboard);
        keyboard.setOnKeyboardActionListener(getRepository().createKeyboardInput(getActivity(), keyboard));
        routeInput = view.findViewById(R.id.route_number);
        // Covers the case where the route query finished before this view was created; otherwise
        // onPostExecute attaches the adapter later.
        if (routes != null) {
            routeInput.setAdapter(new RouteAdapter(getActivity(), routes,
                    (lightTheme || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) ? R.layout.simple_list_item_2_light : R.layout.simple_list_item_2_dark,
                    resources.getDimensionPixelSize(R.dimen.simple_list_item_2_height)));
        }
        // The tokenizer decides which part of the typed text is matched against the route
        // suggestions.
        routeInput.setTokenizer(new WholeTextTokenizer());
        routeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only a key event for the enter key submits. Editor actions that arrive without a
                // key event are passed on unhandled.
                if (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                    return false;
                }
                submitRouteNumber();
                return true;
            }
        });
        view.findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitRouteNumber();
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // requester is null if nothing was ever submitted. Cancelling here ends any pending
        // request when the screen pauses.
        if (requester != null) {
            requester.cancel();
        }
    }
}
