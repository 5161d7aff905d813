package com.gallatec.transittracker.ui;

/**
 * Equality ignores case and the name; the subclass supplies compareTo.
 */
public abstract class Route implements Comparable<Route> {

    private String number;
    private String name;

    public Route(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Route) {
            Route s = (Route) o;
            // Uppercasing makes numbers that differ only in case count as equal routes; a null
            // number throws.
            return number.toUpperCase().equals(s.getNumber().toUpperCase());
        } else {
            return super.equals(o);
        }
    }

    @Override
    public String toString() {
        return number;
    }
}
