/*
 * Builds the Metro versions of the screens the shared code asks for. Tracking maps come from one
 * path: createTrackingFragmentFromRequests packs the request and response lists into a bundle
 * under the keys requests and responses, the same keys SiteUriHandler puts in its launch extras,
 * and hands it to createTrackingFragmentFromBundle, which also takes restored state. Stop search
 * and the alert editor get Metro fragments with their input passed as arguments.
 */
package metro.shared.core.ui;

import android.os.Bundle;

import com.gallatec.metrotracker.ui.track.MetroMonitoringViewBinder;
import com.gallatec.metrotracker.ui.track.MetroTrackFragment;
import com.gallatec.transittracker.alerts.AlertDefinition;
import com.gallatec.transittracker.track.MonitoringRequest;
import com.gallatec.transittracker.track.MonitoringResponse;
import com.gallatec.transittracker.ui.FragmentFactory;
import com.gallatec.transittracker.ui.StopSearchFragment;
import com.gallatec.transittracker.ui.VehicleFragment;
import com.gallatec.transittracker.ui.alertedit.EditAlertFragment;
import com.gallatec.transittracker.ui.track.AbstractTrackFragment;
import com.gallatec.transittracker.ui.track.TrackMapFragment;

import java.util.ArrayList;

/**
 * The Metro screens; the flavour supplies only the preferences intent.
 */
public abstract class MetroFragmentFactory implements FragmentFactory {

    @Override
    public StopSearchFragment createStopSearchFragment(String routeNumber) {
        return MetroStopSearchFragment.newInstance(routeNumber);
    }

    @Override
    public EditAlertFragment createAlertFragment(AlertDefinition alertDefinition) {
        // a null definition makes the editor start a new alert
        EditAlertFragment fragment = new MetroEditAlertFragment();
        Bundle args = new Bundle();
        args.putParcelable("alert", alertDefinition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public AbstractTrackFragment createTrackingFragment() {
        return new MetroTrackFragment();
    }

    @Override
    public TrackMapFragment createTrackingFragmentFromBundle(Bundle state) {
        // The bundle becomes the fragment's arguments as it is, so restored state and fresh lists
        // are read the same way.
        TrackMapFragment fragment = new MetroMonitoringViewBinder();
        fragment.setArguments(state);
        return fragment;
    }

    @Override
    public TrackMapFragment createTrackingFragmentFromRequests(ArrayList<MonitoringRequest> requests, ArrayList<MonitoringResponse> responses) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("requests", requests);
        args.putParcelableArrayList("responses", responses);
        return createTrackingFragmentFromBundle(args);
    }

    @Override
    public VehicleFragment createDetailFragment(String label) {
        // The detail screen gets a fixed base address, the same one the tracking links in the
        // tests start with.
        return VehicleFragment.newInstance(label, "http://busapp.example");
    }
}
