package com.gallatec.transittracker.ui;

/**
 * Ordered and compared by name alone; the id argument is not stored.
 */
public class Stop implements Comparable<Stop> {

    String name;
    String direction;
    String number;
    double latitude;
    double longitude;

    public Stop(String id, String name, String direction, String number, double latitude, double longitude) {
        this.name = name;
        this.direction = direction;
        this.number = number;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public int compareTo(Stop stop) {
        // Case-sensitive ordering by name; a null name throws.
        return name.compareTo(stop.getName());
    }

    public String getNumber() {
        return number;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getDirection() {
        return direction;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Stop) {
            Stop s = (Stop) o;
            // Stops sharing a name are equal even when direction, number or position differ.
            return name.equals(s.getName());
        } else {
            return super.equals(o);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
