// Stand-in for the Google Maps SDK's CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLng(LatLng target) {
        CameraUpdate u = new CameraUpdate();
        u.target = target;
        return u;
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        CameraUpdate u = newLatLng(target);
        u.zoom = zoom;
        return u;
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        CameraUpdate u = new CameraUpdate();
        u.bounds = bounds;
        u.padding = padding;
        return u;
    }

    public static CameraUpdate newCameraPosition(CameraPosition p) {
        CameraUpdate u = newLatLngZoom(p.target, p.zoom);
        u.tilt = p.tilt;
        u.bearing = p.bearing;
        return u;
    }

    public static CameraUpdate zoomIn() { return zoomBy(1); }
    public static CameraUpdate zoomOut() { return zoomBy(-1); }

    private static CameraUpdate zoomBy(float amount) {
        CameraUpdate u = new CameraUpdate();
        u.zoomBy = amount;
        return u;
    }

    public static CameraUpdate zoomTo(float zoom) {
        CameraUpdate u = new CameraUpdate();
        u.zoom = zoom;
        return u;
    }
}
