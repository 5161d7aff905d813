package com.gallatec.transittracker.alerts;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Keeps track of status info for a vehicle.
 *
 */
public class VehicleStatus {
    private int id;
    private int alertId;
    private String vehicleNumber;
    private String direction;
    private List<TimedLocation> locations;
    private boolean eligible;

    /**
     * Creates an instance of the vehicle status from a database record.
     *
     * @param id            Primary key for the record.
     * @param alertId       Foreign key to the alert this status is associated with.
     * @param vehicleNumber Vehicle number.
     * @param direction     Direction the vehicle is going.
     * @param locations     Encoded location data (time, coordinates)
     * @param eligible      Indicates if the vehicle is still eligible.
     */
    public VehicleStatus(int id, int alertId, String vehicleNumber, String direction, String locations, boolean eligible) {
        this.id = id;
        this.alertId = alertId;
        this.vehicleNumber = vehicleNumber;
        this.direction = direction;
        // Expects "time,lat,lon" entries split by "|", as written by encodeLocations. An empty
        // string yields one empty entry and fails parsing, as does any entry with fewer than three
        // fields.
        String[] elements = locations.split("\\|");
        this.locations = new ArrayList<>();
        for (int i = 0; i < elements.length; i++) {
            String[] members = elements[i].split(",");
            this.locations.add(new TimedLocation(new Date(Long.parseLong(members[0])), Double.parseDouble(members[1]), Double.parseDouble(members[2])));
        }
        this.eligible = eligible;
    }

    /**
     * Creates a new, not yet saved instance of the vehicle status.
     *
     * @param alertId       Foreign key to the alert this status is associated with.
     * @param vehicleNumber Vehicle number.
     * @param direction     Direction the vehicle is going.
     */
    public VehicleStatus(int alertId, String vehicleNumber, String direction) {
        // -1 marks a status not yet stored; StatusDatabase.save inserts it and sets the id.
        this.id = -1;
        this.alertId = alertId;
        this.vehicleNumber = vehicleNumber;
        this.direction = direction;
        this.locations = new ArrayList<>();
        this.eligible = true;
    }

    public int getAlertId() {
        return this.alertId;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Adds a timed location to the list, but only if it is newer than the last one and the vehicle
     * has moved more than 5 meters since then. Only the last 3 locations are kept.
     */
    public void addLocation(TimedLocation timedLocation) {
        // A point that is not later than the last, or within 5 meters of it, is dropped. The first
        // point is always kept.
        if (locations.size() > 0) {
            TimedLocation lastTimedLocation = locations.get(locations.size() - 1);
            if (timedLocation.getTime().compareTo(lastTimedLocation.getTime()) > 0) {
                if (lastTimedLocation.getLocation().distanceTo(timedLocation.getLocation()) > 5) {
                    locations.add(timedLocation);
                }
            }
        } else {
            locations.add(timedLocation);
        }
        // Keeps the three newest points, oldest removed first.
        while (locations.size() > 3)
            locations.remove(0);
    }

    public void setEligible(boolean eligible) {
        this.eligible = eligible;
    }

    public int getLocationCount() {
        return locations.size();
    }

    public String encodeLocations() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < locations.size(); i++) {
            TimedLocation timedLocation = locations.get(i);
            // Time is in epoch milliseconds. %f prints six decimals; Locale.US keeps the decimal
            // point whatever the device locale, so the split in the constructor holds.
            builder.append(String.format(Locale.US, "%d,%f,%f", timedLocation.getTime().getTime(), timedLocation.getLatitude(), timedLocation.getLongitude()));
            if (i < locations.size() - 1) {
                builder.append("|");
            }
        }
        return builder.toString();
    }

    public String getDirection() {
        return this.direction;
    }

    public boolean isEligible() {
        return eligible;
    }

    public int getId() {
        return id;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }
}
