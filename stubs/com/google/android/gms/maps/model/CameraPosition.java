// Stand-in for the Google Maps SDK's CameraPosition: a camera value.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    /**
     * Only tilt can be set here, unlike the SDK's Builder.
     */
    public static final class Builder {
        // A value left unset (null, NaN) keeps the map's current one when the position is applied.
        private float tilt = Float.NaN;

        public Builder tilt(float tilt) {
            this.tilt = tilt;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(null, Float.NaN, tilt, Float.NaN);
        }
    }
}
