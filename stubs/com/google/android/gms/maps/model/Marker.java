// Stand-in for the Google Maps SDK's Marker: kept in its map's list, drawn nowhere.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private LatLng position;
    private final String title, snippet;
    final BitmapDescriptor icon;
    boolean visible = true, infoWindowShown;
    float zIndex;

    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public String getTitle() { return title; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public boolean isInfoWindowShown() { return infoWindowShown; }

    /**
     * Marks this marker shown even when hidden; the Maps SDK shows the info window only for a
     * visible marker.
     */
    public void showInfoWindow() {
        for (Marker other : map) other.infoWindowShown = false;
        infoWindowShown = true;
    }

    public void remove() { map.remove(this); }
}
