/*
 * A parcelable alert definition for the free flavour. It names the receiver and job service
 * classes that handle its alerts and builds a per-alert data URI from the inherited id.
 */
package com.gallatec.metrotrackerfree;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.gallatec.transittracker.alerts.AlertDefinition;

public class MetroLiteAlertDefinition extends AlertDefinition {
    public MetroLiteAlertDefinition() {
    }

    /**
     * Reading the fields is left to the parent Parcel constructor; CREATOR uses this when Android
     * unparcels a definition.
     */
    public MetroLiteAlertDefinition(Parcel in) {
        super(in);
    }

    @Override
    protected Class getReceiverClass() {
        return MetroLiteAlertReceiver.class;
    }

    @Override
    protected Class getJobServiceClass() {
        return MetroLiteAlertService.class;
    }

    @Override
    public Uri getDataUri() {
        return Uri.parse(String.format("metro_lite_alert://alert/id/%d", id));
    }

    /**
     * Android's Parcelable mechanism looks up this static CREATOR field to rebuild definitions
     * from a Parcel.
     */
    public static final Parcelable.Creator<MetroLiteAlertDefinition> CREATOR = new Parcelable.Creator<MetroLiteAlertDefinition>() {
        @Override
        public MetroLiteAlertDefinition createFromParcel(Parcel in) {
            return new MetroLiteAlertDefinition(in);
        }

        @Override
        public MetroLiteAlertDefinition[] newArray(int size) {
            return new MetroLiteAlertDefinition[size];
        }
    };
}
