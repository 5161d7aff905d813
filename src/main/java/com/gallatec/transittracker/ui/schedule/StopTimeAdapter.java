/*
 * Supplies a list view with one row per time at a stop, formatted in the device's time format.
 * refresh fills visibleTimes from the full list, dropping the leading past times while hidePast is
 * set, and getCount and getView read that filtered list. setHidePast changes the flag and
 * refilters. Rows for times already passed are drawn with a disabled text view, so they stand
 * apart when past times are shown.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class StopTimeAdapter extends ArrayAdapter<String> {
    static public class StopTimeViewHolder {
        TextView timeView;
    }

    private SimpleDateFormat utcFormat;

    private final int layoutId;
    private final LayoutInflater inflater;
    /**
     * Held by reference as given; hiding relies on it being in ascending order.
     */
    private List<Date> times;
    private List<Date> visibleTimes;
    private boolean hidePast;
    private final DateFormat timeFormat;

    public StopTimeAdapter(Context context, boolean lightTheme, List<Date> times) {
        super(context, lightTheme ? R.layout.stop_time_light : R.layout.stop_time_dark);
        utcFormat = new SimpleDateFormat("HH:mm");
        utcFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        layoutId = lightTheme ? R.layout.stop_time_light : R.layout.stop_time_dark;
        inflater = LayoutInflater.from(context);
        this.times = times;
        this.visibleTimes = new ArrayList<>();
        hidePast = true;
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        refresh();
    }

    /**
     * Public, so a caller can refilter against the current clock without toggling the flag.
     */
    public void refresh() {
        visibleTimes.clear();
        if (hidePast) {
            Date now = Calendar.getInstance().getTime();
            boolean pastRemoved = false;
            // Keep everything from the first upcoming time onward
            for (int i = 0; i < times.size(); i++) {
                // Keeps the run from the first time not before now, so a time earlier than now
                // that follows a later one stays visible.
                if (pastRemoved || !times.get(i).before(now)) {
                    visibleTimes.add(times.get(i));
                    pastRemoved = true;
                }
            }
        } else {
            visibleTimes.addAll(times);
        }
        notifyDataSetChanged();
    }

    public void setHidePast(boolean hidePast) {
        this.hidePast = hidePast;
        refresh();
    }

    @Override
    public int getCount() {
        return visibleTimes.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final StopTimeViewHolder holder;
        if (view == null) {
            view = inflater.inflate(layoutId, null);
            holder = new StopTimeViewHolder();
            holder.timeView = view.findViewById(R.id.time);
            view.setTag(holder);
        } else {
            holder = (StopTimeViewHolder) view.getTag();
        }
        holder.timeView.setText(timeFormat.format(visibleTimes.get(position)));
        // Compared with the clock at bind time, so a row rebound after its time passes turns
        // disabled; a time exactly equal to now counts as past here although refresh keeps it.
        holder.timeView.setEnabled(visibleTimes.get(position).after(Calendar.getInstance().getTime()));
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // No row reacts to clicks.
        return false;
    }
}
