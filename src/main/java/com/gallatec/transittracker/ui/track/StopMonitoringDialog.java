/*
 * Confirmation dialog for tracking one stop. newInstance keeps the stop number in the fragment
 * arguments, and onCreateDialog reads it back to build a yes/no dialog. On yes, the host
 * activity's dependencies build a stop request and a new controller runs it; a null request means
 * stop tracking is not available, and only a toast is shown.
 */
package com.gallatec.transittracker.ui.track;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.track.MonitoringRequest;
import com.gallatec.transittracker.track.MonitoringRequestType;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.transittracker.util.CardContract;

/**
 * Asks whether to track a stop, then starts tracking it when the agency supports stop requests.
 */
public class StopMonitoringDialog extends DialogFragment {

    public static StopMonitoringDialog newInstance(String stopNumber) {
        StopMonitoringDialog dialog = new StopMonitoringDialog();
        Bundle args = new Bundle();
        args.putString("stop", stopNumber);
        // Arguments survive the fragment being recreated, which a plain field would not.
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String stopNumber = getArguments().getString("stop");
        return new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.track_stop_item, stopNumber) + "?")
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog must be shown from a TransitTrackerActivity, or this cast
                        // fails.
                        CardContract dependencies = ((TransitTrackerActivity) getActivity()).getDependencies();
                        MonitoringRequest request = dependencies.createMonitor().createStopRequest(-1, stopNumber, 0, null);
                        if (request == null) {
                            Toast.makeText(getActivity(), R.string.stop_tracking_not_available, Toast.LENGTH_SHORT).show();
                        } else {
                            // The activity is the controller's context, which it needs for the
                            // progress dialog and the map transaction.
                            dependencies.createMonitoringController(getActivity()).start(MonitoringRequestType.Stops, request, true);
                        }
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create();
    }
}
