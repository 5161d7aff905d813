/*
 * Supplies a list view with one row per trip, showing its start and end times in the device's time
 * format. The constructor stores the trip list, then refresh fills visibleTrips with either every
 * trip or, while past trips are hidden, the run of trips from the first one whose start is not
 * before now. getCount and getView read only that filtered copy. setHidePast changes the flag and
 * refilters, so the visible rows follow each toggle.
 */
package com.gallatec.transittracker.ui.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gallatec.metrotracker.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ScheduleTimeAdapter extends ArrayAdapter<DateRange> {
    static public class ScheduleTimeViewHolder {
        TextView originTime;
        TextView destinationTime;
    }

    private final int layoutId;
    private final LayoutInflater inflater;
    /**
     * Held by reference as given; refresh reads it in order, so hiding past trips only drops every
     * past trip when the list is sorted by start time.
     */
    private List<DateRange> trips;
    private List<DateRange> visibleTrips;
    private boolean hidePast;
    private final DateFormat timeFormat;

    public ScheduleTimeAdapter(Context context, boolean lightTheme, List<DateRange> trips) {
        super(context, lightTheme ? R.layout.schedule_time_light : R.layout.schedule_time_dark);
        // Chosen the same way as the resource passed to super, because getView inflates rows
        // itself and never uses the base adapter's layout.
        layoutId = lightTheme ? R.layout.schedule_time_light : R.layout.schedule_time_dark;
        inflater = LayoutInflater.from(context);
        this.trips = trips;
        this.visibleTrips = new ArrayList<>();
        hidePast = true;
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        refresh();
    }

    private void refresh() {
        visibleTrips.clear();
        if (hidePast) {
            Calendar now = Calendar.getInstance();
            boolean pastRemoved = false;
            Calendar start = Calendar.getInstance();
            // Keep everything from the first trip that has not started yet onward
            for (int i = 0; i < trips.size(); i++) {
                start.setTime(trips.get(i).getStart());
                // Once one upcoming trip is found, the flag admits every later entry too; e.g.
                // with starts 07:00, 09:00 and 08:00 at 08:30, both 09:00 and 08:00 remain.
                if (pastRemoved || !start.before(now)) {
                    visibleTrips.add(trips.get(i));
                    pastRemoved = true;
                }
            }
        } else {
            visibleTrips.addAll(trips);
        }
        notifyDataSetChanged();
    }

    public void setHidePast(boolean hidePast) {
        this.hidePast = hidePast;
        refresh();
    }

    @Override
    public int getCount() {
        return visibleTrips.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ScheduleTimeViewHolder holder;
        // A recycled row carries its holder in the tag, so the child lookups run once per inflated
        // view.
        if (view == null) {
            view = inflater.inflate(layoutId, null);
            holder = new ScheduleTimeViewHolder();
            holder.originTime = view.findViewById(R.id.origin_time);
            holder.destinationTime = view.findViewById(R.id.destination_time);
            view.setTag(holder);
        } else {
            holder = (ScheduleTimeViewHolder) view.getTag();
        }
        DateRange trip = visibleTrips.get(position);
        holder.originTime.setText(timeFormat.format(trip.getStart()));
        holder.destinationTime.setText(timeFormat.format(trip.getEnd()));

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false makes every row non-clickable.
        return false;
    }
}
