/*
 * Monitoring state for Metro tracking. It wraps one request, can be restored from a Parcel through
 * CREATOR, and hands the base state a Metro request factory. Requests made through that factory
 * are Metro route or vehicle types, or null for stops.
 */
package com.gallatec.metrotracker.ui.track;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallatec.metrotracker.track.MetroMonitoringRequestFactory;
import com.gallatec.transittracker.track.MonitoringRequest;
import com.gallatec.transittracker.track.MonitoringRequestFactory;
import com.gallatec.transittracker.ui.track.MonitoringState;

public class MetroMonitoringState extends MonitoringState {

    public MetroMonitoringState(MonitoringRequest monitoringRequest) {
        super(monitoringRequest);
    }

    public MetroMonitoringState(Parcel in) {
        super(in);
    }

    /**
     * Lets a parcelled state come back as a MetroMonitoringState rather than as the base type.
     */
    public static final Parcelable.Creator<MetroMonitoringState> CREATOR = new Parcelable.Creator<MetroMonitoringState>() {
        @Override
        public MetroMonitoringState createFromParcel(Parcel in) {
            return new MetroMonitoringState(in);
        }

        @Override
        public MetroMonitoringState[] newArray(int size) {
            return new MetroMonitoringState[size];
        }
    };

    @Override
    protected MonitoringRequestFactory createRequestFactory() {
        return new MetroMonitoringRequestFactory();
    }
}
