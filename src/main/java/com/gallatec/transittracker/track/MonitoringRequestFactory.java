/*
 * Abstract factory declaring how concrete route, stop and vehicle requests are built in three
 * ways: from raw values, restored from a Parcel, or parsed from JSON with a supplied Gson. The
 * request classes are all abstract, so callers obtain instances through an implementation of this
 * factory.
 */
package com.gallatec.transittracker.track;

import android.os.Parcel;

import com.google.gson.Gson;

public abstract class MonitoringRequestFactory {
    public abstract RouteMonitoringRequest createRouteRequest(int id, String number, String name);
    public abstract StopMonitoringRequest createStopRequest(int id, String number, int minutesOut, String routeFilter);
    public abstract VehicleMonitoringRequest createVehicleRequest(int id, String number);

    public abstract RouteMonitoringRequest createRouteRequestFromParcel(Parcel source);
    public abstract StopMonitoringRequest createStopRequestFromParcel(Parcel source);
    public abstract VehicleMonitoringRequest createVehicleRequestFromParcel(Parcel source);

    public abstract RouteMonitoringRequest routeRequestFromJson(Gson gson, String json);
    public abstract StopMonitoringRequest stopRequestFromJson(Gson gson, String json);
    public abstract VehicleMonitoringRequest vehicleRequestFromJson(Gson gson, String json);
}
