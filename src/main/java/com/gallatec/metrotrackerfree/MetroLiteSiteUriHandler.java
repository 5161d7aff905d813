/*
 * Opens vehicle tracking from a URI for the free flavour, using a Metro tracking controller whose
 * host contract is a MetroLiteConfig.
 */
package com.gallatec.metrotrackerfree;

import androidx.fragment.app.FragmentActivity;

import com.gallatec.metrotracker.ui.track.MetroSiteUriHandler;
import com.gallatec.metrotracker.ui.track.MetroTrackBase;
import com.gallatec.transittracker.util.CardContract;
import com.gallatec.transittracker.ui.track.MonitoringController;

public class MetroLiteSiteUriHandler extends MetroSiteUriHandler {
    /**
     * getHost builds a new MetroLiteConfig on every call, whereas
     * MetroLiteConfig.createMonitoringController returns its own enclosing instance.
     */
    @Override
    protected MonitoringController createController(FragmentActivity activity) {
        return new MetroTrackBase(activity) {
            @Override
            protected CardContract getHost() {
                return new MetroLiteConfig();
            }
        };
    }

}
