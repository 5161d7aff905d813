/*
 * Route request that adds a route name to the base type and number. The value constructor fixes
 * the type to Routes.
 */
package com.gallatec.transittracker.track;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public abstract class RouteMonitoringRequest extends MonitoringRequest {

    @Expose
    @SerializedName("name")
    private String routeName;

    public RouteMonitoringRequest(int id, String number, String routeName) {
        super(MonitoringRequestType.Routes, id, number);
        this.routeName = routeName;
    }

    public RouteMonitoringRequest(Parcel source) {
        super(source);
        // The name is read after the base fields. This matches writeToParcel, which appends the
        // name after super has written the type and number.
        this.routeName = source.readString();
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    public String getRouteName() {
        return routeName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(routeName);
    }
}
