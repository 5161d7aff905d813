/*
 * Builds the Metro request types from plain arguments, from a Parcel, or from JSON through Gson,
 * so callers of the shared factory get Metro route and vehicle requests. Stop monitoring has no
 * Metro type: every stop method returns null, and any caller that handles stop requests has to
 * allow for that.
 */
package com.gallatec.metrotracker.track;

import android.os.Parcel;

import com.google.gson.Gson;
import com.gallatec.transittracker.track.MonitoringRequestFactory;
import com.gallatec.transittracker.track.RouteMonitoringRequest;
import com.gallatec.transittracker.track.StopMonitoringRequest;
import com.gallatec.transittracker.track.VehicleMonitoringRequest;

public class MetroMonitoringRequestFactory extends MonitoringRequestFactory {
    @Override
    public RouteMonitoringRequest createRouteRequest(int id, String routeNumber, String routeName) {
        return new MetroRouteMonitoringRequest(id, routeNumber, routeName);
    }

    @Override
    public RouteMonitoringRequest createRouteRequestFromParcel(Parcel in) {
        return new MetroRouteMonitoringRequest(in);
    }

    @Override
    public RouteMonitoringRequest routeRequestFromJson(Gson gson, String json) {
        // Passing the Metro class makes Gson build a MetroRouteMonitoringRequest, the same type
        // the other two route methods return.
        return gson.fromJson(json, MetroRouteMonitoringRequest.class);
    }

    @Override
    public StopMonitoringRequest createStopRequest(int id, String stopNumber, int maxMinutes, String routeNumber) {
        // No stop request is built; null comes back whatever the arguments are.
        return null;
    }

    @Override
    public StopMonitoringRequest createStopRequestFromParcel(Parcel in) {
        return null;
    }

    @Override
    public StopMonitoringRequest stopRequestFromJson(Gson gson, String json) {
        return null;
    }

    @Override
    public VehicleMonitoringRequest createVehicleRequest(int id, String vehicleId) {
        return new MetroVehicleMonitoringRequest(id, vehicleId);
    }

    @Override
    public VehicleMonitoringRequest createVehicleRequestFromParcel(Parcel in) {
        return new MetroVehicleMonitoringRequest(in);
    }

    @Override
    public VehicleMonitoringRequest vehicleRequestFromJson(Gson gson, String json) {
        // As with routes, naming the concrete class keeps JSON, parcel and direct construction all
        // producing MetroVehicleMonitoringRequest.
        return gson.fromJson(json, MetroVehicleMonitoringRequest.class);
    }
}
