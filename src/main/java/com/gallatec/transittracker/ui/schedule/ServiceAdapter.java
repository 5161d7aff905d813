/*
 * Renders each service in a list as a row with its name, a direction label and seven weekday
 * markers. The row layout follows the theme. Rows are recycled through a ViewHolder kept in each
 * view's tag, so the id lookups happen once per inflated row.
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

import java.util.List;

public class ServiceAdapter extends ArrayAdapter<Service> {
    private final LayoutInflater inflater;
    private final int layoutResId;
    /**
     * The list the rows are read from. The superclass was given no items, so getCount and getView
     * are overridden to use this list instead.
     */
    private List<Service> services;

    public ServiceAdapter(Context context, boolean lightTheme, List<Service> services) {
        super(context, lightTheme ? R.layout.schedule_service_light : R.layout.schedule_service_dark);
        // Kept here because getView inflates rows itself rather than going through ArrayAdapter's
        // own view creation.
        layoutResId = lightTheme ? R.layout.schedule_service_light : R.layout.schedule_service_dark;
        inflater = LayoutInflater.from(context);
        this.services = services;
    }

    public int getCount() {
        return this.services.size();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its holder, so findViewById runs only for rows that are
        // newly inflated.
        if (convertView == null) {
            convertView = this.inflater.inflate(this.layoutResId, null);
            holder = new ViewHolder();
            holder.nameView = convertView.findViewById(R.id.name);
            holder.inboundOutboundView = convertView.findViewById(R.id.inbound_outbound);
            holder.sundayHighlight = convertView.findViewById(R.id.sunday_highlight);
            holder.mondayHighlight = convertView.findViewById(R.id.monday_highlight);
            holder.tuesdayHighlight = convertView.findViewById(R.id.tuesday_highlight);
            holder.wednesdayHighlight = convertView.findViewById(R.id.wednesday_highlight);
            holder.thursdayHighlight = convertView.findViewById(R.id.thursday_highlight);
            holder.fridayHighlight = convertView.findViewById(R.id.friday_highlight);
            holder.saturdayHighlight = convertView.findViewById(R.id.saturday_highlight);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Service service = this.services.get(position);
        String nameStr = service.getName();
        holder.nameView.setText(nameStr);
        // A name that is exactly "Inbound" or "Outbound", in any letter case, gets an empty label
        // so the direction is not shown twice. Otherwise direction 0 reads "outbound" and any
        // other value reads "inbound". For example, "INBOUND" gives "", and "Express" with
        // direction 1 gives "inbound".
        holder.inboundOutboundView.setText(nameStr.matches("(?i)(In|Out)bound") ? "" : service.getDirection() == 0 ? "outbound" : "inbound");
        // INVISIBLE keeps each marker's space, so the weekday columns line up across rows.
        holder.sundayHighlight.setVisibility(service.getDays().isSunday() ? View.VISIBLE : View.INVISIBLE);
        holder.mondayHighlight.setVisibility(service.getDays().isMonday() ? View.VISIBLE : View.INVISIBLE);
        holder.tuesdayHighlight.setVisibility(service.getDays().isTuesday() ? View.VISIBLE : View.INVISIBLE);
        holder.wednesdayHighlight.setVisibility(service.getDays().isWednesday() ? View.VISIBLE : View.INVISIBLE);
        holder.thursdayHighlight.setVisibility(service.getDays().isThursday() ? View.VISIBLE : View.INVISIBLE);
        holder.fridayHighlight.setVisibility(service.getDays().isFriday() ? View.VISIBLE : View.INVISIBLE);
        holder.saturdayHighlight.setVisibility(service.getDays().isSaturday() ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    public static class ViewHolder {
        TextView nameView;
        TextView inboundOutboundView;
        View sundayHighlight;
        View mondayHighlight;
        View tuesdayHighlight;
        View wednesdayHighlight;
        View thursdayHighlight;
        View fridayHighlight;
        View saturdayHighlight;
    }
}
