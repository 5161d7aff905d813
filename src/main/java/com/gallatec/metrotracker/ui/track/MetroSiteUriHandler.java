package com.gallatec.metrotracker.ui.track;

import android.net.Uri;

import com.gallatec.metrotracker.track.MetroMonitoringRequestFactory;
import com.gallatec.transittracker.track.MonitoringRequestFactory;
import com.gallatec.transittracker.ui.track.SiteUriHandler;

public abstract class MetroSiteUriHandler extends SiteUriHandler {
    @Override
    protected boolean isTrackUri(Uri uri) {
        // Treats a URI as a track link when its first path segment is "v".
        return !uri.getPathSegments().isEmpty() && uri.getPathSegments().get(0).equals("v");
    }

    @Override
    protected MonitoringRequestFactory createRequestFactory() {
        return new MetroMonitoringRequestFactory();
    }
}
