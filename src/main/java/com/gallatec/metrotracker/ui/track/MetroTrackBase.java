/*
 * Abstract Metro controller that passes its Context to the shared monitoring controller and adds
 * nothing else.
 */
package com.gallatec.metrotracker.ui.track;

import android.content.Context;

import com.gallatec.transittracker.ui.track.MonitoringController;

public abstract class MetroTrackBase extends MonitoringController {

    public MetroTrackBase(Context context) {
        super(context);
    }
}
