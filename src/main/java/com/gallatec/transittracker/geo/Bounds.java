package com.gallatec.transittracker.geo;

/**
 * The area an agency serves: south-west and north-east corners, latitude and longitude in degrees.
 */
public class Bounds {
    private final double swLatitude;
    private final double swLongitude;
    private final double neLatitude;
    private final double neLongitude;

    /**
     * Stored as given. Nothing checks or swaps the corners, so callers must pass south-west first.
     */
    public Bounds(double swLatitude, double swLongitude, double neLatitude, double neLongitude) {
        this.swLatitude = swLatitude;
        this.swLongitude = swLongitude;
        this.neLatitude = neLatitude;
        this.neLongitude = neLongitude;
    }
}
