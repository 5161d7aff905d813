/*
 * Declares the factory the UI uses to build its screens, so each implementation decides which
 * concrete fragment classes back stop search, alert editing, tracking and vehicle detail. Tracking
 * fragments can be built fresh, from a saved Bundle, or from lists of monitoring requests and
 * responses.
 */
package com.gallatec.transittracker.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.gallatec.transittracker.alerts.AlertDefinition;
import com.gallatec.transittracker.track.MonitoringRequest;
import com.gallatec.transittracker.track.MonitoringResponse;
import com.gallatec.transittracker.ui.alertedit.EditAlertFragment;
import com.gallatec.transittracker.ui.track.AbstractTrackFragment;
import com.gallatec.transittracker.ui.track.TrackMapFragment;
import com.gallatec.transittracker.ui.VehicleFragment;

import java.util.ArrayList;

public interface FragmentFactory {

    Intent createIntent(Context context);

    StopSearchFragment createStopSearchFragment(String routeNumber);

    EditAlertFragment createAlertFragment(AlertDefinition alertDefinition);

    AbstractTrackFragment createTrackingFragment();

    TrackMapFragment createTrackingFragmentFromBundle(Bundle state);

    TrackMapFragment createTrackingFragmentFromRequests(ArrayList<MonitoringRequest> requests, ArrayList<MonitoringResponse> responses);

    VehicleFragment createDetailFragment(String label);

}
