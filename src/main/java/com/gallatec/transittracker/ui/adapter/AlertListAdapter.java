/*
 * Binds a list of alert definitions to rows that show the optional name, the route and stop, the
 * type with its time window and chosen days, and any error text. The check box in each row writes
 * straight into the alert object's checked flag, so the selection lives in the shared list rather
 * than in the views. After every toggle the owning fragment is told whether any alert is still
 * selected, and getSelectedCount recounts the whole list each time it is asked.
 */
package com.gallatec.transittracker.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.alerts.AlertDefinition;
import com.gallatec.transittracker.ui.alertedit.AlertsListFragment;

import java.text.DateFormat;
import java.util.List;

/**
 * Rows of the alert list. The row check box selects alerts for deletion; the selection is kept in
 * each alert's checked flag, which AlertsListFragment clears when the action mode ends.
 */
public class AlertListAdapter extends BaseAdapter {
    private final AlertsListFragment fragment;
    /**
     * Held by reference; every position this adapter is given indexes straight into this list.
     */
    private final List<AlertDefinition> alerts;
    /**
     * Chooses the light or dark row layout when a row is first inflated.
     */
    private final boolean lightTheme;

    public AlertListAdapter(AlertsListFragment fragment, List<AlertDefinition> alerts, boolean lightTheme) {
        this.fragment = fragment;
        this.alerts = alerts;
        this.lightTheme = lightTheme;
    }

    public AlertDefinition getAlert(int position) {
        return alerts.get(position);
    }

    public boolean isChecked(int position) {
        return getAlert(position).isChecked();
    }

    public int getSelectedCount() {
        int count = 0;
        for (AlertDefinition alert : alerts)
            if (alert.isChecked()) count++;
        return count;
    }

    @Override
    public int getCount() {
        return alerts.size();
    }

    @Override
    public Object getItem(int position) {
        return getAlert(position);
    }

    @Override
    public long getItemId(int position) {
        // The alert's own id serves as the row id, so ids follow the alert rather than its
        // position.
        return getAlert(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        // Recycled rows keep the layout they were inflated with; only fresh rows choose between
        // the light and dark layout.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(
                lightTheme ? R.layout.alert_item_light : R.layout.alert_item_dark, parent, false);
        final AlertDefinition alert = getAlert(position);

        TextView description = view.findViewById(R.id.description);
        boolean hasName = alert.getName() != null && alert.getName().length() > 0;
        description.setText(alert.getName());
        // A null or empty name hides the line with GONE so that it takes no space.
        description.setVisibility(hasName ? View.VISIBLE : View.GONE);

        ((TextView) view.findViewById(R.id.route_stop)).setText(alert.getRouteNumber() + " / " + alert.getStopCode());

        // Type, time window and the selected days (index 0 = Sunday)
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        // The type's enum ordinal indexes the alert_types array, so that array must list the type
        // names in enum order.
        StringBuilder details = new StringBuilder(context.getResources().getStringArray(R.array.alert_types)[alert.getType().ordinal()])
                .append(", ").append(timeFormat.format(alert.getStartTime()))
                .append(" - ").append(timeFormat.format(alert.getEndTime()));
        String[] days = context.getResources().getStringArray(R.array.days);
        // A day name is appended only when its flag is set; for example, flags for Monday and
        // Friday add two names after the time window.
        for (int i = 0; i < days.length; i++)
            if (alert.getDays()[i]) details.append(", ").append(days[i]);
        ((TextView) view.findViewById(R.id.details)).setText(details);

        // The error holds the text of a window that passed without any vehicle
        TextView errorText = view.findViewById(R.id.error_text);
        boolean hasError = alert.getError() != null && alert.getError().length() > 0;
        errorText.setText(alert.getError());
        errorText.setVisibility(hasError ? View.VISIBLE : View.GONE);

        CheckBox checkBox = view.findViewById(R.id.checkbox);
        // The listener is removed before setChecked so that restoring a recycled row's state does
        // not fire the listener of the alert previously bound to that row and flip that alert's
        // flag.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(alert.isChecked());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                alert.setChecked(checked);
                // Recounting after each change lets the fragment turn the action mode on at the
                // first check and off when the last box is cleared.
                fragment.setActionModeActive(getSelectedCount() > 0);
            }
        });
        return view;
    }
}
