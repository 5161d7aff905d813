/*
 * Pairs a timestamp with a latitude and longitude held in a GeoPoint built at construction.
 * VehicleStatus keeps these as samples and compares their time and distance.
 */
package com.gallatec.transittracker.alerts;

import java.util.Date;

/**
 * Vehicle location at a particular time.
 *
 */
public class TimedLocation {
    private GeoPoint location;
    private Date time;

    public TimedLocation(Date time, double latitude, double longitude) {
        this.time = time;
        location = new GeoPoint(latitude, longitude);
    }

    public GeoPoint getLocation() {
        return location;
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public Date getTime() {
        return time;
    }
}
