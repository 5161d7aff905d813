/*
 * Runs one tracking lookup at a time behind a cancelable progress dialog. start splits a
 * comma-separated route request into one request per route, enqueues one Api call per request, and
 * stores each reply in the slot of its request; once every slot is filled, finish reports to the
 * listener and may push the tracking map. The generation counter and the calls list are shared by
 * start, the callbacks and cancelAll: every new start or cancel bumps the generation, so replies
 * of an earlier run are dropped even if their call was not cancelled in time.
 */
package com.gallatec.transittracker.ui.track;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.api.Api;
import com.gallatec.transittracker.api.NullOnFailureCallback;
import com.gallatec.transittracker.model.api.TrackResponse;
import com.gallatec.transittracker.model.api.Vehicle;
import com.gallatec.transittracker.track.MonitoringRequest;
import com.gallatec.transittracker.track.MonitoringRequestType;
import com.gallatec.transittracker.track.MonitoringResponse;
import com.gallatec.transittracker.ui.view.FontProgressDialog;
import com.gallatec.transittracker.util.CardContract;

import java.util.ArrayList;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Runs a tracking request through Api (one call per route of a multi-route request) behind a
 * progress dialog, then hands the results to the listener and, unless the listener handles them,
 * shows the tracking map.
 */
public abstract class MonitoringController {

    /**
     * requestCancelled comes when the user cancels the dialog, onMonitoringFinished once every
     * reply is in, and isHandled is asked right after it, where true keeps the controller from
     * showing the map itself.
     */
    public interface MonitoringListener {
        void requestCancelled();

        /**
         * request is the one passed to start, nextRequests the per-route list, and responseSet
         * holds one response per entry of nextRequests in the same order; complete is true when
         * any of them has a vehicle.
         */
        void onMonitoringFinished(MonitoringRequest request, ArrayList<MonitoringRequest> nextRequests,
                                  ArrayList<MonitoringResponse> responseSet, boolean complete);

        boolean isHandled();
    }

    private final Context context;
    private MonitoringListener listener;
    /**
     * Calls of the current run, kept so cancelAll can cancel those still pending; emptied when the
     * run finishes or is cancelled.
     */
    private final ArrayList<Call<TrackResponse>> calls = new ArrayList<>();
    private FontProgressDialog progressDialog;
    // bumped by cancelAll, so replies of an earlier start are ignored
    private int generation;

    public MonitoringController(Context context) {
        this.context = context;
    }

    /**
     * The host supplies the monitor that builds per-route requests and the fragment factory that
     * builds the map screen.
     */
    protected abstract CardContract getHost();

    public void setListener(MonitoringListener listener) {
        this.listener = listener;
    }

    // every caller passes true for the last argument
    public void start(MonitoringRequestType type, final MonitoringRequest request, boolean b) {
        // Stops any run still going and bumps the generation before this run reads it, so this
        // run's callbacks accept only their own replies.
        cancelAll();
        final int thisRun = generation;
        final ArrayList<MonitoringRequest> requests = new ArrayList<>();
        // Only route requests are split: "10, 20,,30" becomes three requests 10, 20 and 30, blank
        // parts being skipped; any other request is sent as it is.
        if (request.getRequestType() == MonitoringRequestType.Routes && request.getNumber().contains(",")) {
            for (String part : request.getNumber().split(",")) {
                if (part.trim().length() > 0) {
                    requests.add(getHost().createMonitor().createRouteRequest(-1, part.trim(), null));
                }
            }
        } else {
            requests.add(request);
        }
        // One slot per request, filled by index, so results keep the order of the requests
        // whatever order the replies arrive in.
        final MonitoringResponse[] responses = new MonitoringResponse[requests.size()];

        progressDialog = new FontProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.loading_vehicles));
        // Cancelling the dialog stops the run first, so late replies are ignored, and only then
        // tells the listener.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelAll();
                if (listener != null) {
                    listener.requestCancelled();
                }
            }
        });
        progressDialog.show();

        for (int i = 0; i < requests.size(); i++) {
            final int index = i;
            MonitoringRequest r = requests.get(i);
            Call<TrackResponse> call = Api.trackVehicle(context, r.getRequestType().getApiType(), r.getNumber());
            calls.add(call);
            call.enqueue(new NullOnFailureCallback<TrackResponse>() {
                @Override
                public void onResponse(Call<TrackResponse> call, Response<TrackResponse> response) {
                    // A reply from a run that was cancelled or replaced after this call was sent.
                    if (thisRun != generation) {
                        return;
                    }
                    // a failed call counts as an empty response
                    MonitoringResponse monitoringResponse = new MonitoringResponse();
                    TrackResponse trackResponse = response != null ? response.body() : null;
                    // Only a successful body with a vehicle list adds vehicles; anything else
                    // leaves this slot empty but filled, so the run can still finish.
                    if (trackResponse != null && trackResponse.isSuccess() && trackResponse.getVehicles() != null) {
                        for (Vehicle v : trackResponse.getVehicles()) {
                            monitoringResponse.add(v);
                        }
                    }
                    responses[index] = monitoringResponse;
                    // Finishes only when no slot is null: with two routes, the first reply returns
                    // here and the second one calls finish.
                    for (MonitoringResponse each : responses) {
                        if (each == null) {
                            return;
                        }
                    }
                    finish(request, requests, new ArrayList<>(Arrays.asList(responses)));
                }
            });
        }
    }

    private void finish(MonitoringRequest request, ArrayList<MonitoringRequest> requests, ArrayList<MonitoringResponse> responses) {
        calls.clear();
        dismissProgress();
        boolean complete = false;
        // Complete when at least one response has a vehicle: routes 10 and 20 with 0 and 3
        // vehicles give true.
        for (MonitoringResponse response : responses) {
            complete |= response.getCount() > 0;
        }
        if (!complete) {
            Toast.makeText(context, R.string.no_results, Toast.LENGTH_SHORT).show();
        }
        if (listener != null) {
            listener.onMonitoringFinished(request, requests, responses, complete);
        }
        // The map opens only with results and when no listener claims them; on this path the
        // context must be a FragmentActivity for the cast.
        if (complete && (listener == null || !listener.isHandled())) {
            FragmentTransaction transaction = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            transaction.replace(R.id.fragment_container,
                    getHost().createFragmentFactory().createTrackingFragmentFromRequests(requests, responses), "fragment");
            // On the back stack, so Back returns to the screen that started the run.
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    public void cancelAll() {
        // Bumped before cancelling, so any callback already queued sees a newer generation and
        // returns.
        generation++;
        for (Call<TrackResponse> call : calls) {
            call.cancel();
        }
        calls.clear();
        dismissProgress();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Set to null so a second call does nothing and a dismissed dialog is never reused.
            progressDialog = null;
        }
    }
}
