// Stand-in for the Google Maps SDK's Polyline: kept in its map's list, drawn nowhere.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> map;
    final List<LatLng> points;
    final int color;
    boolean visible = true;
    float zIndex;

    public Polyline(List<Polyline> map, PolylineOptions options) {
        this.map = map;
        points = new ArrayList<>(options.points);
        color = options.color;
    }

    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void remove() { map.remove(this); }
}
