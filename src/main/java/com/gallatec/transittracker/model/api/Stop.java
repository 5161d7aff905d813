/*
 * Holds one transit stop (id, name, number, latitude, longitude, a list of time strings and a
 * routes string) and moves it through two formats. The first is an Android Parcel, written by
 * writeToParcel and read back by the Parcel constructor, which must read fields in the same order
 * they were written. The second is JSON, handled by the nested Gson adapter. That adapter leaves
 * out null strings and a null list but always writes both coordinates, and when reading it skips
 * JSON nulls and unknown keys. Equality and hashing look only at name and stopId.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Stop implements Parcelable {

    /**
     * The adapter below writes and reads these same keys as literal strings, so changing one
     * annotation alone does not change what the adapter uses.
     */
    @SerializedName("id")
    private String stopId;
    @SerializedName("name")
    private String name;
    @SerializedName("number")
    private String number;
    @SerializedName("latitude")
    private double latitude;
    @SerializedName("longitude")
    private double longitude;
    @SerializedName("times")
    private List<String> times;
    @SerializedName("routes")
    private String routes;

    /**
     * GsonTypeAdapter.read starts from this and fills fields through setters, so any key missing
     * from the JSON leaves its field null or 0.0.
     */
    public Stop() {

    }

    /**
     * Reads must follow writeToParcel exactly: id, name, number, latitude, longitude, time count,
     * each time, routes; one read out of place shifts every later value.
     */
    public Stop(Parcel in) {
        setStopId(in.readString());
        setName(in.readString());
        setNumber(in.readString());
        setLatitude(in.readDouble());
        setLongitude(in.readDouble());
        // A count of -1 stands for a null list, so times is left null, while 0 yields an empty
        // list; writing ["08:15","08:45"] stores 2 followed by the two entries.
        int timeSize = in.readInt();
        if (timeSize >= 0){
            List<String> times = new ArrayList<>();
            for (int i = 0; i < timeSize; i++) {
                // Each time was stored with writeSerializable, so it has to come back through
                // readSerializable and a cast, not readString, to match that encoding.
                times.add((String) in.readSerializable());
            }
            setTimes(times);
        }
        setRoutes(in.readString());
    }

    /**
     * Sets only id, number, name and coordinates; times and routes stay null.
     */
    public Stop(String stopId, String number, String name, double latitude, double longitude) {
        this.stopId = stopId;
        this.number = number;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getStopId() {
        return stopId;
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

    public String getName() {
        return name;
    }

    public String getRoutes() {
        return routes;
    }

    public List<String> getTimes() {
        return times;
    }

    /**
     * The setters are final because the constructors call them, so a subclass cannot override one
     * and have it run before its own fields are set.
     */
    public final void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public final void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setNumber(String number) {
        this.number = number;
    }

    public final void setRoutes(String routes) {
        this.routes = routes;
    }

    public final void setStopId(String stopId) {
        this.stopId = stopId;
    }

    /**
     * Keeps the given list reference, so later changes the caller makes to that list show up in
     * this Stop.
     */
    public final void setTimes(List<String> times) {
        this.times = times;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcelled content carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int i) {
        p.writeString(getStopId());
        p.writeString(getName());
        p.writeString(getNumber());
        p.writeDouble(getLatitude());
        p.writeDouble(getLongitude());
        // Writing -1 for a null list lets the Parcel constructor tell null apart from an empty
        // list.
        if (getTimes() == null){
            p.writeInt(-1);
        } else {
            p.writeInt(getTimes().size());
            for (String t : getTimes()) {
                p.writeSerializable(t);
            }
        }
        p.writeString(getRoutes());
    }

    /**
     * Android finds this public static field by the name CREATOR to rebuild a Stop, or an array of
     * them, from a Parcel.
     */
    public static final Parcelable.Creator<Stop> CREATOR = new Parcelable.Creator<Stop>() {

        @Override
        public Stop createFromParcel(Parcel parcel) {
            return new Stop(parcel);
        }

        @Override
        public Stop[] newArray(int i) {
            return new Stop[i];
        }
    };

    @Override
    public boolean equals(Object o) {
        // Two stops match when name and stopId match, even if number, coordinates, times or routes
        // differ.
        if (o instanceof Stop){
            Stop s = (Stop) o;
            return name.equals(s.getName()) && stopId.equals(s.getStopId());
        }
        return false;
    }

    // Built from the same two fields as equals, so equal stops hash alike.
    @Override
    public int hashCode() {
        return Objects.hash(name, stopId);
    }


    // TypeAdapter for Gson
    public static final class GsonTypeAdapter extends TypeAdapter<Stop> {
        /**
         * The three delegate adapters are fetched once from Gson and reused on every read and
         * write.
         */
        private final TypeAdapter<String> stringAdapter;
        private final TypeAdapter<Double> doubleAdapter;
        private final TypeAdapter<List<String>> timesAdapter;

        public GsonTypeAdapter(Gson gson) {
            stringAdapter = gson.getAdapter(String.class);
            doubleAdapter = gson.getAdapter(Double.class);
            timesAdapter = gson.getAdapter(new TypeToken<List<String>>() {});
        }

        /**
         * Keys go out in the order id, name, number, latitude, longitude, times, routes; a Stop
         * with no coordinates set still writes latitude 0.0 and longitude 0.0.
         */
        @Override public void write(JsonWriter writer, Stop source) throws IOException {
            writer.beginObject();
            if (source.getStopId() != null) {
                writer.name("id");
                stringAdapter.write(writer, source.getStopId());
            }
            if (source.getName() != null) {
                writer.name("name");
                stringAdapter.write(writer, source.getName());
            }
            if (source.getNumber() != null) {
                writer.name("number");
                stringAdapter.write(writer, source.getNumber());
            }
            writer.name("latitude");
            // The primitive double is boxed to Double for the adapter and is never null, so it
            // needs no check.
            doubleAdapter.write(writer, source.getLatitude());
            writer.name("longitude");
            doubleAdapter.write(writer, source.getLongitude());
            if (source.getTimes() != null) {
                writer.name("times");
                timesAdapter.write(writer, source.getTimes());
            }
            if (source.getRoutes() != null) {
                writer.name("routes");
                stringAdapter.write(writer, source.getRoutes());
            }
            writer.endObject();
        }

        @Override public Stop read(JsonReader reader) throws IOException {
            // Anything other than an object is skipped and yields null
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue();
                return null;
            }
            
            Stop value = new Stop();
            reader.beginObject();
            while (reader.hasNext()) {
                String _name = reader.nextName();
                // A JSON null is consumed and skipped, so "latitude": null leaves latitude at 0.0
                // and "name": null leaves name null.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                switch (_name) {
                  case "id": {
                    value.setStopId(stringAdapter.read(reader));
                    break;
                  }
                  case "name": {
                    value.setName(stringAdapter.read(reader));
                    break;
                  }
                  case "number": {
                    value.setNumber(stringAdapter.read(reader));
                    break;
                  }
                  case "latitude": {
                    // The Double read here is unboxed into the setter; the null check above keeps
                    // a null from reaching this point.
                    value.setLatitude(doubleAdapter.read(reader));
                    break;
                  }
                  case "longitude": {
                    value.setLongitude(doubleAdapter.read(reader));
                    break;
                  }
                  case "times": {
                      value.setTimes(timesAdapter.read(reader));
                      break;
                  }
                  case "routes": {
                      value.setRoutes(stringAdapter.read(reader));
                      break;
                  }
                  // Unknown keys are skipped as whole values, nested objects included, so extra
                  // fields in the JSON do not stop parsing.
                  default: {
                      reader.skipValue();
                      break;
                  }
                }
            }
            // Consumes the closing brace so that an enclosing reader, such as the one for a list
            // of stops, continues at the next element.
            reader.endObject();
            return value;
        }
    }
}
