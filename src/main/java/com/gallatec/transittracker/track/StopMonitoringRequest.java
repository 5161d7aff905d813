/*
 * Stop request that adds minutes-out and a route filter. Its number may hold a stop number and a
 * display name joined by a pipe, which getNumber and getStopName split apart.
 */
package com.gallatec.transittracker.track;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public abstract class StopMonitoringRequest extends MonitoringRequest {

    @Expose @SerializedName("minutes_out") protected int minutesOut;
    @Expose @SerializedName("route_filter") protected String routeFilter;

    @Override
    public String getNumber() {
        // For "1234|Main St" this returns "1234". Without a pipe, the whole string is returned.
        String number = this.number;
        int pipeIndex = number.indexOf("|");
        if (pipeIndex != -1) {
            number = this.number.substring(0, pipeIndex);
        }
        return number;
    }

    public String getStopName() {
        int pipeIndex = this.number.indexOf("|");
        // Falls back to a fixed label when the number has no name part. For example, "1234|Main
        // St" gives "Main St".
        String stopName = "stop number";
        if (pipeIndex != -1) {
            stopName = this.number.substring(pipeIndex + 1);
        }
        return stopName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(minutesOut);
        dest.writeString(routeFilter);
    }

    protected StopMonitoringRequest() {
        super(null);
    }
}
