/*
 * Runs one asynchronous closest-stops request from a CloseStops query, showing a cancellable
 * progress dialog while it waits. The call field is the flag shared between the request and
 * cancel: cancel clears it, and the response handler ignores any result once the field is null or
 * cancelled. When stops come back, the handler fills in a title if one is missing, notifies the
 * callback, and replaces the main container with a map of those stops, adding it to the back
 * stack. When there are no stops or an error occurs, it shows a toast and reports a cancel.
 */
package com.gallatec.transittracker.ui.closestops;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.api.Api;
import com.gallatec.transittracker.api.NullOnFailureCallback;
import com.gallatec.transittracker.model.api.Stop;
import com.gallatec.transittracker.model.api.StopsResponse;
import com.gallatec.transittracker.nearby.CloseStops;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.transittracker.ui.view.FontProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Asks the backend for the stops closest to a point and opens them on the close-stops map.
 */
public class StopSearchTask {

    /**
     * An optional listener; each path that ends without showing stops, whether a dialog cancel or
     * an empty result, calls requestCancelled.
     */
    public interface Callback {
        void onStopSelected(CloseStops closeStops);
        void requestCancelled();
    }

    private final TransitTrackerActivity activity;
    private Callback callback;
    private FontProgressDialog progressDialog;
    private Call<StopsResponse> call;

    public StopSearchTask(TransitTrackerActivity activity) {
        this.activity = activity;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void execute(final CloseStops closeStops) {
        progressDialog = new FontProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.searching_stops));
        // Cancelling the dialog, for example with back, stops the call before the callback is
        // told, so a response that arrives late is dropped.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel();
                if (callback != null) {
                    callback.requestCancelled();
                }
            }
        });
        progressDialog.show();
        call = Api.findClosestStops(activity, closeStops.getStopCount(), closeStops.getLatitude(), closeStops.getLongitude());
        call.enqueue(new NullOnFailureCallback<StopsResponse>() {
            @Override
            public void onResponse(Call<StopsResponse> c, Response<StopsResponse> response) {
                // a cancelled search reports nothing
                if (call == null || call.isCanceled()) {
                    return;
                }
                // Clearing call before the UI work marks the search as finished, so a later cancel
                // finds no call to cancel.
                call = null;
                progressDialog.dismiss();
                // A null response is handled like an empty one, and the toast falls back to
                // no_results when the body carries no error text.
                StopsResponse stopsResponse = (response != null ? response.body() : null);
                List<Stop> stops = (stopsResponse != null && stopsResponse.isSuccess() ? stopsResponse.getStops() : null);
                if (stops == null || stops.isEmpty()) {
                    String error = (stopsResponse != null ? stopsResponse.getError() : null);
                    Toast.makeText(activity, error != null ? error : activity.getString(R.string.no_results), Toast.LENGTH_SHORT).show();
                    if (callback != null) {
                        callback.requestCancelled();
                    }
                    return;
                }
                // the card title: the searched point
                if (closeStops.getAddress() == null) {
                    // Locale.US keeps the decimal point fixed; for example, 45.5 and -73.56 become
                    // "45.50000, -73.56000".
                    closeStops.setAddress(String.format(Locale.US, "%.5f, %.5f", closeStops.getLatitude(), closeStops.getLongitude()));
                }
                if (callback != null) {
                    callback.onStopSelected(closeStops);
                }
                CloseStopsMapFragment fragment = CloseStopsMapFragment.newInstance(closeStops.getLatitude(), closeStops.getLongitude(), new ArrayList<>(stops));
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                transaction.replace(R.id.fragment_container, fragment, "fragment");
                // Adding the transaction to the back stack lets back return to the previous
                // screen, playing the slide animations in reverse.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
    }

    /** Stops a running search; harmless once it has finished. */
    public void cancel() {
        if (call != null) {
            call.cancel();
            call = null;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
