/*
 * Renders a service's stops as rows of name, number and origin marker, and decides which rows
 * accept taps. With selectedIndex -1, meaning no origin yet, every stop except the last is
 * enabled; otherwise only the stops after the origin are. For example, with five stops and origin
 * 2, only rows 3 and 4 are enabled. An empty list has no rows at all.
 */
package com.gallatec.transittracker.ui.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.model.api.Service;
import com.gallatec.transittracker.model.api.Stop;

import java.util.List;

public class StopAdapter extends ArrayAdapter<Service> {
    private final LayoutInflater inflater;
    private final int layoutResId;
    /**
     * The origin's position in stops, or -1 while the user is still choosing an origin.
     */
    private int selectedIndex;
    private List<Stop> stops;

    public StopAdapter(Context context, boolean lightTheme, List<Stop> stops, int selectedIndex) {
        super(context, lightTheme ? R.layout.schedule_stop_light : R.layout.schedule_stop_dark);
        layoutResId = lightTheme ? R.layout.schedule_stop_light : R.layout.schedule_stop_dark;
        inflater = LayoutInflater.from(context);
        this.stops = stops;
        this.selectedIndex = selectedIndex;
    }

    public int getCount() {
        return this.stops.size();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(this.layoutResId, null);
            holder = new ViewHolder();
            holder.nameView = convertView.findViewById(R.id.name);
            holder.numberView = convertView.findViewById(R.id.number);
            holder.originView = convertView.findViewById(R.id.origin);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Stop stop = this.stops.get(position);
        holder.nameView.setText(stop.getName());
        // The greyed text follows the same rule as isEnabled, so the greyed rows are exactly the
        // ones that ignore taps.
        boolean enabled = this.selectedIndex == -1 ? position < this.stops.size() - 1 : position > this.selectedIndex;
        holder.nameView.setEnabled(enabled);
        holder.numberView.setText(stop.getNumber());
        enabled = this.selectedIndex == -1 ? position < this.stops.size() - 1 : position > this.selectedIndex;
        holder.numberView.setEnabled(enabled);
        // INVISIBLE rather than GONE: the origin marker shows only on the selected row and the
        // row height stays the same.
        holder.originView.setVisibility(position != this.selectedIndex ? View.INVISIBLE : View.VISIBLE);
        return convertView;
    }

    /**
     * ListView checks this before it delivers a click. The last stop cannot be an origin because
     * no destination follows it, and a destination must come after the origin.
     */
    public boolean isEnabled(int position) {
        return this.selectedIndex == -1 ? position < this.stops.size() - 1 : position > this.selectedIndex;
    }

    public static class ViewHolder {
        TextView nameView;
        TextView numberView;
        TextView originView;
    }
}
