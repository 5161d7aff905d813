/*
 * Base for route, stop and vehicle monitoring requests, holding the request type and the number,
 * which Gson exposes under snake-case keys. Subclasses write their own fields after these two in
 * writeToParcel. They read them back in the same order after calling the Parcel constructor.
 */
package com.gallatec.transittracker.track;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public abstract class MonitoringRequest implements Parcelable {

    @Expose @SerializedName("request_type") private MonitoringRequestType requestType;
    @Expose @SerializedName("number") protected String number;

    public MonitoringRequest(Parcel source) {
        // The type travels as its enum ordinal, so the writer and the reader must agree on the
        // order of the MonitoringRequestType constants.
        requestType = MonitoringRequestType.values()[source.readInt()];
        number = source.readString();
    }

    public MonitoringRequest(MonitoringRequestType requestType, int id, String number) {
        this.requestType = requestType;
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public MonitoringRequestType getRequestType() {
        return requestType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(requestType.ordinal());
        dest.writeString(number);
    }
}
