// Stand-in for the Google Maps SDK's CameraUpdate: holds one change of the camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * With a zero-size view, a bounds update here only centres on the bounds, whereas the real SDK
 * throws IllegalStateException.
 */
public final class CameraUpdate {
    LatLng target;
    float zoom = Float.NaN, zoomBy, tilt = Float.NaN, bearing = Float.NaN; // NaN: unchanged
    LatLngBounds bounds;
    int padding;

    CameraPosition apply(CameraPosition c, int width, int height) {
        LatLng t = target != null ? target : c.target;
        float z = Float.isNaN(zoom) ? c.zoom + zoomBy : zoom;
        if (bounds != null) {
            double x1 = Projection.x(bounds.southwest.longitude), x2 = Projection.x(bounds.northeast.longitude);
            double y1 = Projection.y(bounds.southwest.latitude), y2 = Projection.y(bounds.northeast.latitude);
            t = new LatLng(Projection.latitude((y1 + y2) / 2), Projection.longitude((x1 + x2) / 2));
            double w = width - 2 * padding, h = height - 2 * padding;
            if (width > 0 && height > 0 && w > 0 && h > 0) {
                double fit = Math.min(w / Math.max(x2 - x1, 1e-9), h / Math.max(y1 - y2, 1e-9)) / 256;
                z = (float) (Math.log(fit) / Math.log(2));
            }
        }
        z = Math.max(2, Math.min(21, z));
        return new CameraPosition(t, z, Float.isNaN(tilt) ? c.tilt : tilt, Float.isNaN(bearing) ? c.bearing : bearing);
    }
}
