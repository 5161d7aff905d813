/*
 * Vehicle request that adds no fields of its own, so only the base type and number are stored and
 * parcelled.
 */
package com.gallatec.transittracker.track;

import android.os.Parcel;

public abstract class VehicleMonitoringRequest extends MonitoringRequest {

    public VehicleMonitoringRequest(int id, String number) {
        super(MonitoringRequestType.Vehicles, id, number);
    }

    public VehicleMonitoringRequest(Parcel source) {
        super(source);
    }
}
