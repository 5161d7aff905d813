/*
 * Shows the stops of one service so the user can pick an origin or a destination. The arguments
 * carry the ScheduleStops, the date and the allow_favorite flag. onActivityCreated loads the
 * schedule for that date and passes a StopsLoadListener, which writes this fragment's
 * package-level fields and fills the list.
 */
package com.gallatec.transittracker.ui.schedule;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.model.ScheduleStops;
import com.gallatec.transittracker.model.api.Schedule;
import com.gallatec.transittracker.ui.TrackerListFragment;

import java.util.Date;

public class StopsFragment extends TrackerListFragment {
    /**
     * Set by StopsLoadListener; StopClickListener reads it to describe the schedule to the
     * activity.
     */
    Schedule schedule;
    String routeNumber;
    String routeName;

    public static StopsFragment newInstance(ScheduleStops stops, Date date, boolean allowFavorite) {
        StopsFragment f = new StopsFragment();
        Bundle args = new Bundle();
        args.putParcelable("schedule_stops", stops);
        args.putSerializable("date", date);
        args.putBoolean("allow_favorite", allowFavorite);
        f.setArguments(args);
        return f;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        boolean lightTheme = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("theme", "light").equals("light");
        ScheduleStops stops = getArguments().getParcelable("schedule_stops");
        Date date = (Date) getArguments().getSerializable("date");
        // The load starts after the view exists because the listener looks up the title and list
        // views.
        stops.loadSchedule(getActivity(), getRepository(), date, new StopsLoadListener(this, stops, lightTheme, date));
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.schedule_stops_fragment, null);
    }
}
