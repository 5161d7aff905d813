// Stand-in for the Google Maps SDK's Projection: Web Mercator, 256*2^zoom pixels per world width,
// camera target at the view centre, bearing and tilt ignored.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {
    private final CameraPosition camera;
    private final int width, height;
    private final double scale;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.scale = 256 * Math.pow(2, camera.zoom);
    }

    // world coordinates in [0, 1]
    static double x(double longitude) { return (longitude + 180) / 360; }
    static double y(double latitude) {
        double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }
    static double longitude(double x) { return x * 360 - 180; }
    static double latitude(double y) { return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))); }

    public Point toScreenLocation(LatLng p) {
        LatLng t = camera.target;
        return new Point((int) Math.round((x(p.longitude) - x(t.longitude)) * scale + width / 2.0),
                (int) Math.round((y(p.latitude) - y(t.latitude)) * scale + height / 2.0));
    }

    private LatLng fromScreen(double sx, double sy) {
        LatLng t = camera.target;
        return new LatLng(latitude(y(t.latitude) + (sy - height / 2.0) / scale),
                longitude(x(t.longitude) + (sx - width / 2.0) / scale));
    }

    public VisibleRegion getVisibleRegion() {
        if (width == 0 || height == 0) {
            return new VisibleRegion(new LatLngBounds(camera.target, camera.target));
        }
        return new VisibleRegion(new LatLngBounds(fromScreen(0, height), fromScreen(width, 0)));
    }
}
