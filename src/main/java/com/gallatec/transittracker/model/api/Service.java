/*
 * Models one service of a schedule: a name, a Days value, inclusion and exclusion date lists, a
 * direction number and an ordered list of stops. It is read from JSON by the nested Gson adapter
 * and passed as a Parcelable. Merged services built by Schedule.forDate also fill timesByStop
 * through addStopTimes, keyed by stop id and then by series key. isUnorderable uses those times to
 * sort the stops, comparing the first shared series time of two stops. The Parcel form carries
 * only name, direction, days and stops, so inclusions and exclusions are null and timesByStop is
 * empty after unparceling.
 */
package com.gallatec.transittracker.model.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("unused")
public class Service implements Parcelable {
    @SerializedName("name")
    private String name;
    @SerializedName("days")
    private Days days;
    @SerializedName("inclusions")
    private List<String> inclusions;
    @SerializedName("exclusions")
    private List<String> exclusions;
    /**
     * Read from the inbound_outbound key; Schedule.forDate groups services by this value.
     */
    @SerializedName("inbound_outbound")
    private int direction;

    /**
     * Order matters: isUnorderable sorts this list in place and addStopTimes appends to it, so for
     * merged services it must be mutable.
     */
    @SerializedName("stops")
    private List<Stop> stops;

    // stop id -> stop series key -> time list
    private HashMap<String, HashMap<String, List<String>>> timesByStop = new HashMap<>();

    public Service() {
    }

    /**
     * Reads in the order writeToParcel writes: name, direction, days, stops.
     */
    public Service(Parcel parcel) {
        setName(parcel.readString());
        setDirection(parcel.readInt());
        setDays(parcel.readParcelable(Days.class.getClassLoader()));
        setStops(parcel.createTypedArrayList(Stop.CREATOR));
    }

    /**
     * Keeps the given list itself; Schedule.forDate passes a new empty ArrayList, which
     * addStopTimes then fills.
     */
    public Service(List<Stop> stops) {
        setStops(stops);
    }

    public Days getDays() {
        return days;
    }

    /**
     * Linear scan comparing stop ids with equals; returns the first match or null.
     */
    public Stop findStop(String stopId) {
        for (Stop stop : stops) {
            if (stop.getStopId().equals(stopId)) {
                return stop;
            }
        }
        return null;
    }

    /**
     * Returns the series-key-to-times map for the stop's id, or null when addStopTimes was never
     * called for that stop.
     */
    public HashMap<String, List<String>> getTimesByStop(Stop stop) {
        return timesByStop.get(stop.getStopId());
    }

    public final void setDirection(int direction) {
        this.direction = direction;
    }

    public final void setDays(Days days) {
        this.days = days;
    }

    /**
     * Adds the stop the first time it is seen, together with an empty map under its id, then
     * stores times under stopSeries, replacing any list already under that key. Stop.equals,
     * through contains, decides whether a stop is already present, and the map is then reached
     * through the stored instance's id.
     */
    public void addStopTimes(Stop stop, String stopSeries, List<String> times) {
        if (!stops.contains(stop)) {
            stops.add(stop);
            timesByStop.put(stop.getStopId(), new HashMap<String, List<String>>());
        }
        timesByStop.get(stops.get(stops.indexOf(stop)).getStopId()).put(stopSeries, times);
    }

    public final void setExclusions(List<String> exclusions) {
        this.exclusions = exclusions;
    }

    public List<String> getExclusions() {
        return exclusions;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setInclusions(List<String> inclusions) {
        this.inclusions = inclusions;
    }

    public int getDirection() {
        return direction;
    }

    public final void setStops(List<Stop> stops) {
        this.stops = stops;
    }

    public List<String> getInclusions() {
        return inclusions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    public List<Stop> getStops() {
        return stops;
    }

    /**
     * True once addStopTimes has run at least once.
     */
    public boolean hasStopTimes() {
        return timesByStop.size() > 0;
    }

    /**
     * Sorts stops in place by their times and returns true when no consistent order was found:
     * either the sort threw IllegalArgumentException, as Collections.sort may for a comparator
     * that breaks its contract, or some pair could not be compared. The list is left in whatever
     * order the sort reached, even when true is returned.
     */
    public boolean isUnorderable() {
        // A new comparator on each call, so its failed flag starts false.
        StopComparator stopComparator = new StopComparator();
        try {
            Collections.sort(stops, stopComparator);
        } catch (IllegalArgumentException e) {
            return true;
        }
        return stopComparator.isFailed();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getName());
        dest.writeInt(getDirection());
        dest.writeParcelable(getDays(), flags);
        dest.writeTypedList(getStops());
    }

    public static final Creator<Service> CREATOR = new Creator<Service>() {
        @Override
        public Service createFromParcel(Parcel parcel) {
            return new Service(parcel);
        }

        @Override
        public Service[] newArray(int size) {
            return new Service[size];
        }
    };

    /**
     * Orders two stops by a time they share in some series. Any pair it cannot order is reported
     * as equal and marks the comparator failed for the rest of the sort.
     */
    private class StopComparator implements Comparator<Stop> {
        private boolean failed = false;

        @Override
        public int compare(Stop stop1, Stop stop2) {
            // Every stop being sorted needs an entry in timesByStop, as addStopTimes creates for
            // each stop it adds.
            HashMap<String, List<String>> stop1Map = timesByStop.get(stop1.getStopId());
            HashMap<String, List<String>> stop2Map = timesByStop.get(stop2.getStopId());
            String matchingKey = null;
            // Takes the first series key present at both stops in HashMap iteration order, so when
            // several keys are shared, insertion order does not decide which one is used.
            for (String key1 : stop1Map.keySet()) {
                for (String key2 : stop2Map.keySet()) {
                    if (key1.equals(key2)) {
                        matchingKey = key1;
                        break;
                    }
                }
                if (matchingKey != null) {
                    break;
                }
            }
            if (matchingKey != null) {
                List<String> list1 = stop1Map.get(matchingKey);
                List<String> list2 = stop2Map.get(matchingKey);
                // Compares at the first index where both lists have a non-empty time, using plain
                // string comparison; e.g. ["", "7:05"] against ["6:50", "7:10"] skips index 0 and
                // returns a negative value from "7:05" versus "7:10", placing stop1 first.
                for (int i = 0; i < list1.size() && i < list2.size(); i++) {
                    if (list1.get(i).length() > 0 && list2.get(i).length() > 0) {
                        return list1.get(i).compareTo(list2.get(i));
                    }
                }
            }
            // With no shared key, or no index holding two non-empty times, this returns 0 and sets
            // failed, which isUnorderable then reports.
            failed = true;
            return 0;
        }

        boolean isFailed() {
            return failed;
        }
    }

    /**
     * Maps a Service to and from a JSON object; timesByStop is never written or read.
     */
    public static final class GsonTypeAdapter extends TypeAdapter<Service> {
        private final TypeAdapter<String> stringAdapter;
        private final TypeAdapter<Integer> integerAdapter;
        private final TypeAdapter<List<String>> stringListAdapter;
        private final TypeAdapter<Days> daysAdapter;
        private final TypeAdapter<List<Stop>> stopListAdapter;

        public GsonTypeAdapter(Gson gson) {
            stringAdapter = gson.getAdapter(String.class);
            integerAdapter = gson.getAdapter(Integer.class);
            stringListAdapter = gson.getAdapter(new TypeToken<List<String>>() {
            });
            daysAdapter = gson.getAdapter(Days.class);
            stopListAdapter = gson.getAdapter(new TypeToken<List<Stop>>() {
            });
        }

        @Override
        public void write(JsonWriter writer, Service value) throws IOException {
            writer.beginObject();
            if (value.getName() != null) {
                writer.name("name");
                stringAdapter.write(writer, value.getName());
            }
            // Direction is written every time, as a primitive int, while the other keys appear
            // only when non-null.
            writer.name("inbound_outbound");
            integerAdapter.write(writer, value.getDirection());
            if (value.getInclusions() != null) {
                writer.name("inclusions");
                stringListAdapter.write(writer, value.getInclusions());
            }
            if (value.getExclusions() != null) {
                writer.name("exclusions");
                stringListAdapter.write(writer, value.getExclusions());
            }
            if (value.getDays() != null) {
                writer.name("days");
                daysAdapter.write(writer, value.getDays());
            }
            if (value.getStops() != null) {
                writer.name("stops");
                stopListAdapter.write(writer, value.getStops());
            }
            writer.endObject();
        }

        @Override
        public Service read(JsonReader reader) throws IOException {
            Service value = null;
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue();
            } else {
                value = new Service();
                reader.beginObject();
                while (reader.hasNext()) {
                    String _name = reader.nextName();
                    // Null values are skipped, so the Integer read for inbound_outbound is never
                    // unboxed from null and direction keeps 0.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        continue;
                    }
                    switch (_name) {
                        case "name": {
                            value.setName(stringAdapter.read(reader));
                            break;
                        }
                        case "inbound_outbound": {
                            value.setDirection(integerAdapter.read(reader));
                            break;
                        }
                        case "inclusions": {
                            value.setInclusions(stringListAdapter.read(reader));
                            break;
                        }
                        case "exclusions": {
                            value.setExclusions(stringListAdapter.read(reader));
                            break;
                        }
                        case "days": {
                            value.setDays(daysAdapter.read(reader));
                            break;
                        }
                        case "stops": {
                            value.setStops(stopListAdapter.read(reader));
                            break;
                        }
                        default: {
                            reader.skipValue();
                            break;
                        }
                    }
                }
                reader.endObject();
            }
            return value;
        }
    }
}
