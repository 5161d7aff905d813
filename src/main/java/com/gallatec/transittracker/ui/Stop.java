package com.gallatec.transittracker.ui;

/**
 * Ordered and compared by number alone; the id argument is not stored.
 */
public class Stop implements Comparable<Stop> {

    String number;
    String name;
    String direction;
    double latitude;
    double longitude;

    public Stop(String id, String number, String name, String direction, double latitude, double longitude) {
        this.number = number;
        this.name = name;
        this.direction = direction;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public int compareTo(Stop stop) {
        // Case-sensitive ordering by number; a null number throws.
        return number.compareTo(stop.getNumber());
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
            // Stops sharing a number are equal even when name, direction or position differ.
            return number.equals(s.getNumber());
        } else {
            return super.equals(o);
        }
    }

    @Override
    public String toString() {
        return number;
    }
}
