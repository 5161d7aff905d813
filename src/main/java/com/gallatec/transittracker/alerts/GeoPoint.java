package com.gallatec.transittracker.alerts;

import java.util.ArrayList;

/**
 * Generic class to handle geo coordinates.
 */
public class GeoPoint {
    double latitude;
    double longitude;
    double cumulativeDistance;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.cumulativeDistance = 0.0;
    }

    /**
     * Calculates the distance in meters between two points.
     * @param startPoint    Starting point.
     * @param endPoint      Ending point.
     */
    public static double distanceMeters(GeoPoint startPoint, GeoPoint endPoint) {
        // Uses the equatorial radius in kilometres; the result is scaled to meters on return.
        double R = 6378.137; // Radius of earth in KM
        double distanceLatitude = Math.toRadians(endPoint.getLatitude()) - Math.toRadians(startPoint.getLatitude());
        double distanceLongitude = Math.toRadians(endPoint.getLongitude() - startPoint.getLongitude());
        // Haversine formula: a is the square of half the chord length between the points.
        double a = Math.sin(distanceLatitude / 2) * Math.sin(distanceLatitude / 2) + Math.sin(distanceLongitude / 2) * Math.sin(distanceLongitude / 2) * Math.cos(Math.toRadians(startPoint.getLatitude())) * Math.cos(Math.toRadians(endPoint.getLatitude()));
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        return R * c * 1000; // Convert to meters.
    }

    /**
     * Returns a list of points along a segment with the two passed-in endpoints, inserting
     * midpoints until no sub-segment is longer than the target length.
     *
     * @param startPoint    The starting point.
     * @param endPoint      The ending point.
     * @param targetMeters  Target number of meters to aim at for each segment.
     */
    public static ArrayList<GeoPoint> interpolate(GeoPoint startPoint, GeoPoint endPoint, int targetMeters) {
        // Starts with just the two endpoints; each segment longer than targetMeters gets its
        // midpoint inserted before it, and the index only moves on once a segment is short enough.
        // For a 100 m segment and a 20 m target, halving gives 50, 25, then 12.5 m pieces, so 9
        // points in all.
        ArrayList<GeoPoint> waypoints = new ArrayList<>();
        waypoints.add(startPoint);
        waypoints.add(endPoint);
        int i = 0;
        // A targetMeters of zero or less never ends for distinct points, since a split segment
        // never reaches zero length.
        while (i < waypoints.size() - 1) {
            GeoPoint startSegment = waypoints.get(i);
            GeoPoint endSegment = waypoints.get(i + 1);
            if (GeoPoint.distanceMeters(startSegment, endSegment) > targetMeters) {
                waypoints.add(i + 1, GeoPoint.midpoint(startSegment, endSegment));
            } else {
                i++;
            }
        }
        return waypoints;
    }

    /**
     * Computes cumulative distances of a set of waypoints. Each waypoint's cumulative distance will
     * be the distance of all the preceding segments.
     */
    public static void computeCumulativeDistances(ArrayList<GeoPoint> waypoints) {
        // The first point keeps its own cumulative distance as the base, normally 0; every later
        // point adds one segment length. Points 0, 20 and 35 m apart give 0, 20 and 55.
        for (int i = 1; i < waypoints.size(); i++) {
            double segmentLength = GeoPoint.distanceMeters(waypoints.get(i - 1), waypoints.get(i));
            double distance = waypoints.get(i - 1).getCumulativeDistance() + segmentLength;
            waypoints.get(i).setCumulativeDistance(distance);
        }
    }

    /**
     * Interpolates points between the two passed-in endpoints using a default target
     * length of 20 meters.
     *
     * @param startPoint    The starting point.
     * @param endPoint      The ending point.
     */
    public static ArrayList<GeoPoint> interpolateDefault(GeoPoint startPoint, GeoPoint endPoint) {
        return interpolate(startPoint, endPoint, 20);
    }

    /**
     * Finds the geographic midpoint of a line between two points.
     *
     * @param startPoint    The starting point.
     * @param endPoint      The ending point.
     * @return  New GeoPoint instance.
     */
    public static GeoPoint midpoint(GeoPoint startPoint, GeoPoint endPoint) {
        // Great-circle midpoint: Bx and By give the end point in a frame rotated by the longitude
        // difference.
        double distanceLongitude = Math.toRadians(endPoint.getLongitude()) - Math.toRadians(startPoint.getLongitude());
        double Bx = Math.cos(Math.toRadians(endPoint.getLatitude())) * Math.cos(distanceLongitude);
        double By = Math.cos(Math.toRadians(endPoint.getLatitude())) * Math.sin(distanceLongitude);
        double latitude = Math.atan2(Math.sin(Math.toRadians(startPoint.getLatitude())) + Math.sin(Math.toRadians(endPoint.getLatitude())), Math.sqrt((Math.cos(Math.toRadians(startPoint.getLatitude())) + Bx) * (Math.cos(Math.toRadians(startPoint.getLatitude())) + Bx) + By * By));
        // The longitude is not normalised, so near the antimeridian it may fall outside -180 to
        // 180.
        double longitude = Math.toRadians(startPoint.getLongitude()) + Math.atan2(By, Math.cos(Math.toRadians(startPoint.getLatitude())) + Bx);
        return new GeoPoint(Math.toDegrees(latitude), Math.toDegrees(longitude));
    }

    public double getCumulativeDistance() {
        return cumulativeDistance;
    }

    /**
     * Returns the distance in meters to the specified point.
     */
    public double distanceTo(GeoPoint otherPoint) {
        return GeoPoint.distanceMeters(this, otherPoint);
    }

    public void setCumulativeDistance(double cumulativeDistance) {
        this.cumulativeDistance = cumulativeDistance;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        // Prints latitude, longitude and cumulative distance with six decimals each.
        return String.format("%f,%f,%f", latitude, longitude, cumulativeDistance);
    }
}
