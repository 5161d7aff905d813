package com.gallatec.transittracker.ui;

/**
 * Equality ignores case and the number; the subclass supplies compareTo.
 */
public abstract class Route implements Comparable<Route> {

    private String name;
    private String number;

    public Route(String name, String number) {
        this.name = name;
        this.number = number;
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
            // Uppercasing makes names that differ only in case count as equal routes; a null name
            // throws.
            return name.toUpperCase().equals(s.getName().toUpperCase());
        } else {
            return super.equals(o);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
