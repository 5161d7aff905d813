/*
 * Parcelable, iterable list of vehicles. writeToParcel stores the count, followed by each
 * vehicle's own parcel data. The Parcel constructor reads the count and rebuilds that many
 * vehicles with the Vehicle parcel constructor, so both sides must keep this order. The add, get,
 * remove and clear methods act directly on the backing list.
 */
package com.gallatec.transittracker.track;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallatec.transittracker.model.api.Vehicle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MonitoringResponse implements Parcelable, Iterable<Vehicle> {

    private List<Vehicle> vehicles = new ArrayList<>();

    public MonitoringResponse() {
    }

    public MonitoringResponse(Parcel source) {
        // For example, a count of 3 reads three vehicles back to back from the current parcel
        // position.
        int count = source.readInt();
        for (int i = 0; i < count; i++) {
            vehicles.add(new Vehicle(source));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(vehicles.size());
        for (int i = 0; i < vehicles.size(); i++) {
            vehicles.get(i).writeToParcel(dest, flags);
        }
    }

    public static final Parcelable.Creator<MonitoringResponse> CREATOR = new Parcelable.Creator<MonitoringResponse>() {
        @Override
        public MonitoringResponse createFromParcel(Parcel source) {
            return new MonitoringResponse(source);
        }

        @Override
        public MonitoringResponse[] newArray(int size) {
            return new MonitoringResponse[size];
        }
    };

    public void add(Vehicle v) {
        vehicles.add(v);
    }

    /**
     * Removes by index, not by object. An index outside 0 to getCount() - 1 makes the list throw.
     */
    public void remove(int i) {
        vehicles.remove(i);
    }

    public Vehicle get(int i) {
        return vehicles.get(i);
    }

    public void clear() {
        vehicles.clear();
    }

    public int getCount() {
        return vehicles.size();
    }

    @Override
    public Iterator<Vehicle> iterator() {
        return vehicles.iterator();
    }


}
