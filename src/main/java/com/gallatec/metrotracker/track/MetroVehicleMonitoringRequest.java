/*
 * Vehicle monitoring request that keeps its data and parcel handling in the base class and only
 * supplies a CREATOR, so Android can recreate it as this type.
 */
package com.gallatec.metrotracker.track;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallatec.transittracker.track.VehicleMonitoringRequest;

public class MetroVehicleMonitoringRequest extends VehicleMonitoringRequest {
    public MetroVehicleMonitoringRequest(int id, String vehicleId) {
        super(id, vehicleId);
    }

    public MetroVehicleMonitoringRequest(Parcel in) {
        super(in);
    }

    /**
     * newArray returns an array of the given size filled with nulls, as the Parcelable contract
     * expects.
     */
    public static final Parcelable.Creator<MetroVehicleMonitoringRequest> CREATOR = new Parcelable.Creator<MetroVehicleMonitoringRequest>() {
        @Override
        public MetroVehicleMonitoringRequest createFromParcel(Parcel in) {
            return new MetroVehicleMonitoringRequest(in);
        }

        @Override
        public MetroVehicleMonitoringRequest[] newArray(int size) {
            return new MetroVehicleMonitoringRequest[size];
        }
    };
}
