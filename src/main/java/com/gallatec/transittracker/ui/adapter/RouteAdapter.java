/*
 * Lists routes in two-line rows and reports a fixed row height through RowHeightProvider, so
 * callers can size a list from its count.
 */
package com.gallatec.transittracker.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.ui.Route;

import java.util.List;

/**
 * Route rows: the route code in text1, the route name in text2; filtered on the code.
 */
public class RouteAdapter extends ArrayAdapter<Route> implements RowHeightProvider {

    private final int rowHeight;

    public RouteAdapter(Context context, List<Route> routes, int layoutId, int rowHeight) {
        // text1 is passed as the field id so that the base ArrayAdapter inflates and recycles the
        // row; getView then overwrites its text.
        super(context, layoutId, android.R.id.text1, routes);
        this.rowHeight = rowHeight;
    }

    public RouteAdapter(Context context, List<Route> routes, boolean light) {
        // The convenience constructor picks a themed two-line layout and reads its height from a
        // dimension in pixels, keeping the two matched.
        this(context, routes, light ? R.layout.simple_list_item_2_light : R.layout.simple_list_item_2_dark,
                context.getResources().getDimensionPixelSize(R.dimen.simple_list_item_2_height));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        Route route = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(route.getNumber());
        ((TextView) view.findViewById(android.R.id.text2)).setText(route.getName());
        return view;
    }

    @Override
    public int getRowHeight() {
        return rowHeight;
    }
}
