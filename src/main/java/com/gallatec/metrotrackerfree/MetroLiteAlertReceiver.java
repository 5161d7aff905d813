/*
 * Alert receiver that hands its work to MetroLiteAlertService.
 */
package com.gallatec.metrotrackerfree;

import com.gallatec.transittracker.alerts.AlertReceiver;

public class MetroLiteAlertReceiver extends AlertReceiver {
    @Override
    protected Class getJobServiceClass() {
        return MetroLiteAlertService.class;
    }
}
