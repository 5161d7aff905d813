/*
 * Handles a tap on a stop in the StopsFragment list. Before an origin is chosen, the tapped stop
 * becomes the origin of a new ScheduleStops, and another StopsFragment is pushed to pick the
 * destination. Once an origin exists, the tapped stop is set as the destination on the shared
 * ScheduleStops and a ScheduleTimesFragment is pushed. Each branch then reports the stop id to the
 * activity, along with the repository's description of the fragment's schedule.
 */
package com.gallatec.transittracker.ui.schedule;

import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentTransaction;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.model.ScheduleStops;
import com.gallatec.transittracker.model.api.Service;
import com.gallatec.transittracker.ui.TransitTrackerActivity;

class StopClickListener implements AdapterView.OnItemClickListener {
    /**
     * Gives access to the fragment, its ScheduleStops and the date the schedule was loaded for.
     */
    final StopsLoadListener loadListener;
    /**
     * The origin's position in the service's stops, or -1 when no origin has been chosen yet.
     */
    final int originIndex;
    final Service service;

    StopClickListener(StopsLoadListener loadListener, int originIndex, Service service) {
        this.loadListener = loadListener;
        this.originIndex = originIndex;
        this.service = service;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Without an origin the tapped stop becomes the origin, otherwise the destination
        if (originIndex == -1) {
            // The next fragment gets its own ScheduleStops with the origin set, so it asks for the
            // destination while this one (back on Back) still asks for the origin.
            ScheduleStops stops = loadListener.stops;
            // position indexes service.getStops(), the same list StopAdapter shows, so it picks
            // out the tapped stop. The combine flag, service name and days are copied over
            // unchanged.
            ScheduleStops next = new ScheduleStops(stops.getRouteId(), stops.getRouteNumber(), stops.getRouteName(), stops.isServicesCombined(), stops.getServiceName(), stops.getServiceDays(), service.getStops().get(position).getStopId(), null);
            // The date and the allow_favorite flag pass through unchanged to the next screen.
            StopsFragment fragment = StopsFragment.newInstance(next, loadListener.date, loadListener.fragment.getArguments().getBoolean("allow_favorite"));
            FragmentTransaction transaction = loadListener.fragment.getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            transaction.replace(R.id.fragment_container, fragment, "fragment");
            transaction.addToBackStack(null);
            transaction.commit();
            ((TransitTrackerActivity) loadListener.fragment.getActivity()).onStopUpdated(loadListener.fragment.getRepository().getContentType(), loadListener.fragment.getRepository().describeSchedule(loadListener.fragment.schedule), service.getStops().get(position).getStopId());
            return;
        }
        // Here the existing ScheduleStops is changed in place, unlike the origin branch, so the
        // fragment on the back stack also sees the destination.
        loadListener.stops.setDestinationStopId(service.getStops().get(position).getStopId());
        ScheduleTimesFragment fragment = ScheduleTimesFragment.newInstance(loadListener.stops, loadListener.date, loadListener.fragment.getArguments().getBoolean("allow_favorite"));
        FragmentTransaction transaction = loadListener.fragment.getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.fragment_container, fragment, "fragment");
        transaction.addToBackStack(null);
        transaction.commit();
        ((TransitTrackerActivity) loadListener.fragment.getActivity()).onRouteUpdated(loadListener.fragment.getRepository().getContentType(), loadListener.fragment.getRepository().describeSchedule(loadListener.fragment.schedule), service.getStops().get(position).getStopId());
    }
}
