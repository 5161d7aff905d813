/*
 * Lets the user pick a route, optionally limited to those serving one stop, and hands the choice
 * to TransitTrackerActivity. onCreateView builds a search box whose text filters the adapter.
 * onResume disables that box, loads routes from the GTFS database on a background task, then sorts
 * them, installs the adapter and re-enables the box. A pick stores "result_ok" and the route
 * number as saved extras on the activity and pops the back stack. onDestroy cancels a running
 * load.
 */
package com.gallatec.transittracker.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.database.GtfsDatabase;
import com.gallatec.transittracker.ui.adapter.RouteAdapter;

import java.util.Collections;
import java.util.List;

public class RouteSearchFragment extends TrackerListFragment {

    /**
     * Null until the first load succeeds, which is why the text watcher checks it before
     * filtering.
     */
    private RouteAdapter adapter;
    private AsyncTask<Void, Void, List<Route>> routeLoadTask;

    public static RouteSearchFragment newInstance(String stopNumber) {
        RouteSearchFragment routeSearchFragment = new RouteSearchFragment();
        // Arguments are set only for a non-empty stop number, so getArguments() can be null later,
        // and onResume checks for that.
        if (stopNumber != null && stopNumber.length() > 0) {
            Bundle args = new Bundle();
            args.putString("stop_number", stopNumber);
            routeSearchFragment.setArguments(args);
        }
        return routeSearchFragment;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Route route = adapter.getItem(position);
        Bundle resultExtras = new Bundle();
        resultExtras.putBoolean("result_ok", true);
        // Only the number is returned; the route name is not passed back.
        resultExtras.putString("route", route.getNumber());
        ((TransitTrackerActivity) getActivity()).setSavedExtras(resultExtras);
        getFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.route_search, null);
        EditText searchText = view.findViewById(R.id.search_text);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (adapter != null) {
                    // Each change filters with the whole current text, not just the edited part.
                    adapter.getFilter().filter(editable.toString());
                }
            }
        });
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A missing theme preference counts as light; any other stored value picks the dark search
        // icon.
        boolean light = prefs.getString("theme", "light").equals("light");
        EditText editText = view.findViewById(R.id.search_text);
        editText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(light ? R.drawable.search_light : R.drawable.search_dark),
                null, null, null);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // routeLoadTask is assigned in onResume, which a fragment destroyed before resuming never ran.
        if (routeLoadTask != null) {
            routeLoadTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity result stays cancelled; a pick is delivered through setSavedExtras rather
        // than setResult.
        getActivity().setResult(Activity.RESULT_CANCELED);
        // The box stays disabled until the routes have loaded.
        getView().findViewById(R.id.search_text).setEnabled(false);

        String stopNumber = null;

        if (getArguments() != null) {
            stopNumber = getArguments().getString("stop_number");
        }

        if (stopNumber != null && stopNumber.length() > 0) {
            TextView emptyText = getView().findViewById(android.R.id.empty);
            emptyText.setText(getString(R.string.loading_routes_for_stop_, stopNumber));
        }

        // Copied into a final local so the anonymous task can read it; a null stop number is
        // passed to queryRoutes as is.
        final String number = stopNumber;

        routeLoadTask = new AsyncTask<Void, Void, List<Route>>() {

            @Override
            protected List<Route> doInBackground(Void... params) {
                List<Route> result = null;
                GtfsDatabase backend = null;
                try {
                    backend = getRepository().createBackend(getActivity());
                    // Any exception, including one from createBackend, leaves result null, which
                    // onPostExecute treats as failure; the backend is closed in either case.
                    result = backend.queryRoutes(number, true);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (backend != null) {
                        backend.close();
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(List<Route> routes) {
                // A null list means the load failed, and the toast and pop run only while the
                // fragment is attached. When it is detached, getActivity() is null in the else
                // branch too, so nothing happens.
                if (routes == null && getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.failed_to_get_routes, Toast.LENGTH_SHORT).show();
                    getActivity().getSupportFragmentManager().popBackStack();
                } else if (!isCancelled() && getActivity() != null) {
                    // Reached only when the task is not cancelled and the fragment is attached;
                    // the sort uses Route.compareTo, which the concrete subclass supplies.
                    Collections.sort(routes);
                    adapter = new RouteAdapter(getActivity(), routes, PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
                            "theme", "light").equals("light"));
                    setListAdapter(adapter);
                    ((TextView) getView().findViewById(android.R.id.empty)).setText(R.string.no_results);
                    // After the box is enabled, setting its text to itself fires afterTextChanged,
                    // so text already in the box filters the new adapter at once.
                    getView().findViewById(R.id.search_text).setEnabled(true);
                    ((EditText) getView().findViewById(R.id.search_text)).setText(((EditText) getView().findViewById(R.id.search_text)).getText().toString());
                }
            }
        }.execute();
    }
}
