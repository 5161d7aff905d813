/*
 * Route monitoring request whose data and parceling all live in the base class. It adds only the
 * Parcelable CREATOR, so Android can rebuild it as this exact type.
 */
package com.gallatec.metrotracker.track;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallatec.transittracker.track.RouteMonitoringRequest;

public class MetroRouteMonitoringRequest extends RouteMonitoringRequest {

    public MetroRouteMonitoringRequest(int id, String routeNumber, String routeName) {
        super(id, routeNumber, routeName);
    }

    public MetroRouteMonitoringRequest(Parcel in) {
        super(in);
    }

    /**
     * Android looks up this public static field when unparceling; without it a parcel could not be
     * turned back into this class.
     */
    public static final Parcelable.Creator<MetroRouteMonitoringRequest> CREATOR = new Parcelable.Creator<MetroRouteMonitoringRequest>() {
        @Override
        public MetroRouteMonitoringRequest createFromParcel(Parcel in) {
            return new MetroRouteMonitoringRequest(in);
        }

        @Override
        public MetroRouteMonitoringRequest[] newArray(int size) {
            return new MetroRouteMonitoringRequest[size];
        }
    };
}
