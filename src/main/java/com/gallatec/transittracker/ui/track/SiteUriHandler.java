/*
 * Turns a tracking link into a tracking session in the main activity. A missing or non-tracking
 * URI just opens the app; a tracking URI becomes a vehicle request from its last path segment, run
 * through a controller whose listener claims the result. When vehicles are found, the requests and
 * responses go to the main activity in a bundle, and this activity finishes in every case, cancel
 * included.
 */
package com.gallatec.transittracker.ui.track;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.gallatec.transittracker.track.MonitoringRequest;
import com.gallatec.transittracker.track.MonitoringRequestFactory;
import com.gallatec.transittracker.track.MonitoringRequestType;
import com.gallatec.transittracker.track.MonitoringResponse;
import com.gallatec.transittracker.ui.TransitTrackerActivity;

import java.util.ArrayList;

/**
 * Opens a tracking link (<base>/v/<vehicle number>): tracks the vehicle behind a progress dialog,
 * then opens the app on the tracking map.
 */
public abstract class SiteUriHandler extends FragmentActivity {

    protected abstract boolean isTrackUri(Uri uri);

    protected abstract MonitoringRequestFactory createRequestFactory();

    protected abstract MonitoringController createController(FragmentActivity activity);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        // A link that is not a tracking link still opens the app instead of leaving an empty
        // screen.
        if (uri == null || !isTrackUri(uri)) {
            startActivity(createLaunchIntent());
            finish();
            return;
        }
        // A path ending in /v/5321 gives vehicle number 5321.
        MonitoringRequest request = createRequestFactory().createVehicleRequest(-1, uri.getLastPathSegment());
        MonitoringController controller = createController(this);
        controller.setListener(new MonitoringController.MonitoringListener() {
            @Override
            public void requestCancelled() {
                finish();
            }

            @Override
            public void onMonitoringFinished(MonitoringRequest request, ArrayList<MonitoringRequest> nextRequests,
                                             ArrayList<MonitoringResponse> responseSet, boolean complete) {
                if (complete) {
                    Bundle args = new Bundle();
                    args.putParcelableArrayList("requests", nextRequests);
                    args.putParcelableArrayList("responses", responseSet);
                    Intent intent = createLaunchIntent();
                    intent.putExtra(TransitTrackerActivity.EXTRA_INTENT_TYPE, "track");
                    intent.putExtra(TransitTrackerActivity.EXTRA_ARGS, args);
                    startActivity(intent);
                }
                // Finishes on an empty result too; the controller has already shown its no-results
                // toast.
                finish();
            }

            @Override
            public boolean isHandled() {
                // Always true, so the controller never puts the map into this activity; the main
                // activity shows it from the extras instead.
                return true;
            }
        });
        controller.start(MonitoringRequestType.Vehicles, request, true);
    }

    private Intent createLaunchIntent() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // the main activity reads the extras in onCreate
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }
}
