/*
 * Abstract base for picking a stop, optionally limited to one route's stops; subclasses choose the
 * database and the list adapter through createDatabase and createAdapter. onResume disables the
 * search box and queries directed stops on a background task. It then sorts them, installs the
 * subclass's adapter and re-enables the box, whose text filters the list. A pick returns
 * "result_ok", the stop number, latitude and longitude as saved extras on TransitTrackerActivity
 * and pops the back stack. onDestroy cancels a running load.
 */
package com.gallatec.transittracker.ui;

import android.app.Activity;
import android.content.Context;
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
import com.gallatec.transittracker.ui.adapter.StopAdapter;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public abstract class StopSearchFragment extends TrackerListFragment {

    private StopAdapter adapter;
    private AsyncTask<Void, Void, List<Stop>> stopLoadTask;

    /**
     * Called on the background thread from doInBackground; a thrown IOException is caught there
     * and ends as the failed-stops toast.
     */
    protected abstract GtfsDatabase createDatabase(Context context) throws IOException;

    /**
     * light is true when the theme preference is "light" or unset.
     */
    protected abstract StopAdapter createAdapter(Context context, List<Stop> stopList, boolean light);

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Stop stop = adapter.getItem(position);
        Bundle resultExtras = new Bundle();
        resultExtras.putBoolean("result_ok", true);
        // Unlike the route picker, the stop's position is returned too, as two doubles under
        // separate keys.
        resultExtras.putString("stop", stop.getNumber());
        resultExtras.putDouble("stop_latitude", stop.getLatitude());
        resultExtras.putDouble("stop_longitude", stop.getLongitude());
        ((TransitTrackerActivity) getActivity()).setSavedExtras(resultExtras);
        getFragmentManager().popBackStack();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stop_search, null);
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
        boolean light = prefs.getString("theme", "light").equals("light");
        EditText editText = view.findViewById(R.id.search_text);
        editText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(light ? R.drawable.search_light : R.drawable.search_dark), null,
                null, null);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopLoadTask is assigned in onResume, which a fragment destroyed before resuming never ran.
        if (stopLoadTask != null) {
            stopLoadTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The activity result stays cancelled; the choice travels through setSavedExtras instead.
        getActivity().setResult(Activity.RESULT_CANCELED);
        getView().findViewById(R.id.search_text).setEnabled(false);

        String routeNumber = null;

        if (getArguments() != null) {
            // With no arguments or no key, routeNumber stays null and is passed to
            // queryDirectedStops as is.
            routeNumber = getArguments().getString("route_number");
        }

        if (routeNumber != null && routeNumber.length() > 0) {
            TextView emptyText = getView().findViewById(android.R.id.empty);
            emptyText.setText(getString(R.string.loading_stops_for_route_, routeNumber));
        }

        final String number = routeNumber;

        stopLoadTask = new AsyncTask<Void, Void, List<Stop>>() {

            @Override
            protected List<Stop> doInBackground(Void... params) {
                List<Stop> result = null;
                GtfsDatabase backend = null;
                try {
                    backend = createDatabase(getActivity());
                    // Any exception leaves result null, which onPostExecute reports as failure;
                    // the database is closed in finally either way.
                    result = backend.queryDirectedStops(number);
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
            protected void onPostExecute(List<Stop> stops) {
                // A null list means the load failed, and the toast and pop run only while the
                // fragment is attached.
                if (stops == null && getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.failed_to_get_stops, Toast.LENGTH_SHORT).show();
                    getActivity().getSupportFragmentManager().popBackStack();
                } else if (!isCancelled() && isVisible() && getActivity() != null) {
                    // Reached only when the task is not cancelled and the fragment is attached and
                    // visible, so a hidden fragment gets no adapter and keeps the box disabled.
                    // Stop.compareTo orders by number as a case-sensitive string, so "10" sorts
                    // before "9".
                    Collections.sort(stops);
                    adapter = createAdapter(getActivity(), stops, PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
                            "theme", "light").equals("light"));
                    setListAdapter(adapter);
                    ((TextView) getView().findViewById(android.R.id.empty)).setText(R.string.no_results);
                    // After the box is enabled, setting its text to itself fires the watcher,
                    // applying any text already present as a filter on the new adapter.
                    getView().findViewById(R.id.search_text).setEnabled(true);
                    ((EditText) getView().findViewById(R.id.search_text)).setText(((EditText) getView().findViewById(R.id.search_text)).getText()
                            .toString());
                }
            }
        }.execute();
    }
}
