package com.gallatec.transittracker.track;

import android.os.Parcel;

import com.google.gson.Gson;

/**
 * Builds each request kind from fields, a parcel or JSON; the parcel and JSON methods must give
 * the same objects the field methods would.
 */
public abstract class MonitoringRequestFactory {
    public abstract RouteMonitoringRequest createRoute(int id, String number, String name);
    public abstract StopMonitoringRequest createStop(int id, String number, int minutesOut, String routeFilter);
    public abstract VehicleMonitoringRequest createVehicle(int id, String number);

    public abstract RouteMonitoringRequest createRouteFromParcel(Parcel source);
    public abstract StopMonitoringRequest createStopFromParcel(Parcel source);
    public abstract VehicleMonitoringRequest createVehicleFromParcel(Parcel source);

    public abstract RouteMonitoringRequest createRouteFromJson(Gson gson, String json);
    public abstract StopMonitoringRequest createStopFromJson(Gson gson, String json);
    public abstract VehicleMonitoringRequest createVehicleFromJson(Gson gson, String json);
}
