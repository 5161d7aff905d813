/*
 * Lists stops in two-line rows. The caller supplies both the layout and its row height, and the
 * height is reported unchanged through RowHeightProvider.
 */
package com.gallatec.transittracker.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gallatec.transittracker.ui.Stop;

import java.util.List;

/**
 * Stop rows: the stop number in text1, the stop name in text2; filtered on the number.
 */
public class StopAdapter extends ArrayAdapter<Stop> implements RowHeightProvider {

    private final int rowHeight;

    public StopAdapter(Context context, List<Stop> stops, int layoutId, int rowHeight) {
        super(context, layoutId, android.R.id.text1, stops);
        this.rowHeight = rowHeight;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class inflates or recycles the row and fills text1 from the item's toString;
        // both lines are then overwritten with the stop's number and name.
        View view = super.getView(position, convertView, parent);
        Stop stop = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(stop.getNumber());
        ((TextView) view.findViewById(android.R.id.text2)).setText(stop.getName());
        return view;
    }

    @Override
    public int getRowHeight() {
        return rowHeight;
    }
}
