/*
 * Runs once the ScheduleStops' schedule has loaded, and builds the StopsFragment screen from it.
 * It copies the schedule and route details into the fragment and finds the origin's position among
 * the service's stops. That position drives the title, the StopAdapter's enabled rows and the
 * StopClickListener's branch. When an origin is set, the list is also scrolled to it.
 */
package com.gallatec.transittracker.ui.schedule;

import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.model.ScheduleStops;
import com.gallatec.transittracker.model.api.Service;

import java.util.Date;

class StopsLoadListener implements ScheduleStops.InitializationListener {
    final StopsFragment fragment;
    final boolean lightTheme;
    final Date date;
    final ScheduleStops stops;

    StopsLoadListener(StopsFragment fragment, ScheduleStops stops, boolean lightTheme, Date date) {
        this.fragment = fragment;
        this.stops = stops;
        this.lightTheme = lightTheme;
        this.date = date;
    }

    @Override
    public void onInitialized() {
        fragment.schedule = stops.getSchedule();
        fragment.routeNumber = stops.getRouteNumber();
        fragment.routeName = stops.getRouteName();
        Service service = stops.getService();
        service.getName();
        service.getDays();
        // -1 means no origin stop has been chosen yet
        int originIndex = service.getStops().indexOf(service.findStop(stops.getOriginStopId()));
        ((TextView) fragment.getView().findViewById(R.id.title)).setText(originIndex == -1 ? "choose your origin stop" : "choose your destination stop");
        ArrayAdapter<Service> adapter = new StopAdapter(fragment.getActivity(), lightTheme, service.getStops(), originIndex);
        fragment.setListAdapter(adapter);
        adapter.notifyDataSetChanged();
        ListView lv = fragment.getView().findViewById(android.R.id.list);
        // The click listener is given this object so it can reach the fragment, the ScheduleStops
        // and the date.
        lv.setOnItemClickListener(new StopClickListener(this, originIndex, service));
        if (originIndex != -1) {
            // Moves the list to the origin row, which is the first row that cannot be tapped, just
            // above the enabled destinations.
            lv.setSelection(originIndex);
        }
    }
}
