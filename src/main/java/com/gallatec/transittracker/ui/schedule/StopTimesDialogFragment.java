/*
 * Shows a dialog listing a stop's times for one route, titled with the route and stop names.
 * newInstance flattens the Date list into milliseconds in the arguments. onCreateDialog rebuilds
 * the Dates and hands them to a StopTimeAdapter. nextTimePosition then decides whether the
 * hide-past control is offered.
 */
package com.gallatec.transittracker.ui.schedule;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.gallatec.metrotracker.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StopTimesDialogFragment extends DialogFragment {
    static public StopTimesDialogFragment newInstance(String routeName, String stopName,
                                                      ArrayList<Date> times, int nextTimePosition) {
        StopTimesDialogFragment fragment = new StopTimesDialogFragment();
        Bundle args = new Bundle();
        args.putString("route", routeName);
        args.putString("stop", stopName);
        // A Bundle holds a long array directly, so each Date is stored as its epoch milliseconds
        // and rebuilt in onCreateDialog.
        long[] timeMillis = new long[times.size()];
        for (int i = 0; i < times.size(); i++) {
            timeMillis[i] = times.get(i).getTime();
        }
        args.putLongArray("times", timeMillis);
        args.putInt("next_time_position", nextTimePosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean lightTheme = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("theme", "light").equals("light");
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.stop_times_list, null);
        ListView timesList = view.findViewById(android.R.id.list);
        int nextTimePosition = getArguments().getInt("next_time_position");
        long[] timeMillis = getArguments().getLongArray("times");
        List<Date> times = new ArrayList<>();
        for (long time : timeMillis) {
            times.add(new Date(time));
        }
        final StopTimeAdapter adapter = new StopTimeAdapter(getActivity(), lightTheme, times);
        // Only whether nextTimePosition is -1 matters here: -1 shows every time, and any other
        // value starts with past times hidden.
        adapter.setHidePast(nextTimePosition != -1);
        timesList.setAdapter(adapter);
        if (nextTimePosition != -1) {
            View checkBox = view.findViewById(R.id.hide_past);
            ((CheckBox) checkBox).setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            adapter.setHidePast(isChecked);
                            // The empty view's visibility is recomputed after each toggle from the
                            // refiltered count, e.g. hiding past times when every time is past
                            // shows it.
                            view.findViewById(android.R.id.empty).setVisibility(
                                    adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
                        }
                    });
        } else {
            // With -1 the time_layout view is hidden, and no checkbox listener is attached.
            view.findViewById(R.id.time_layout).setVisibility(View.GONE);
        }

        // The close button has no listener; pressing it just dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("route") + " - " + getArguments().getString("stop"))
                .setView(view)
                .setPositiveButton(R.string.close, null)
                .create();
    }
}
