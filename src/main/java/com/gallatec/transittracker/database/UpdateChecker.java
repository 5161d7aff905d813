/*
 * Asks a remote service whether a newer route/stop database exists and tells the user what it
 * found. checkForUpdates reads the stored database version and the next-check time from the
 * default shared preferences. It queries only when the check is manual or that time has passed,
 * and only when a network is available. If an update exists, an update dialog is shown; if not,
 * the next automatic check is pushed 24 hours ahead and a manual check also gets an up-to-date
 * alert.
 */
package com.gallatec.transittracker.database;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.api.Api;
import com.gallatec.transittracker.api.NullOnFailureCallback;
import com.gallatec.transittracker.util.NetworkUtil;
import com.gallatec.transittracker.model.api.UpdateAvailableResponse;
import com.gallatec.transittracker.ui.UpdateDialogFragment;

import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Response;

public abstract class UpdateChecker {
    private FragmentActivity context;

    public UpdateChecker(FragmentActivity context) {
        this.context = context;
    }

    public void checkForUpdates(boolean manual) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Falls back to 0 when no version has been stored yet, and that value is what the update
        // query is given.
        int version = prefs.getInt("gtfs_database_version", 0);

        // only check if it's been 24 hours (or never), or it was a manual request
        long nextCheck = prefs.getLong("gtfs_update_check", 0);

        // do not check if there's no internet!
        if ((manual || System.currentTimeMillis() >= nextCheck) && NetworkUtil.isNetworkAvailable(context)) {
            // query for presence of update
            Api.checkDatabaseUpdate(context, version).enqueue(new NullOnFailureCallback<UpdateAvailableResponse>() {
                @Override
                public void onResponse(Call<UpdateAvailableResponse> call, Response<UpdateAvailableResponse> response) {
                    // get the response obj
                    UpdateAvailableResponse updateAvailable = (response != null) ? response.body() : null;

                    // A null body or an unsuccessful reply leaves the preferences untouched, so
                    // the next call checks again.
                    if (updateAvailable != null && updateAvailable.isSuccess()) {
                        if (updateAvailable.isUpdateAvailable()) {
                            // inform user about update, if we can
                            try {
                                UpdateDialogFragment dialog = UpdateDialogFragment.newInstance(manual, updateAvailable.getVersion());
                                dialog.show(context.getSupportFragmentManager(), "dialog");
                            } catch (Exception e) {
                                // ignore failures to show the dialog
                            }
                        } else {
                            // store it was checked
                            SharedPreferences.Editor editor = prefs.edit();
                            // The next-check time is only stored when no update is offered; while
                            // an update is pending, every automatic call queries again.
                            Calendar later = Calendar.getInstance();
                            later.add(Calendar.HOUR, 24);
                            // Stored as epoch milliseconds, e.g. a check at noon holds off
                            // automatic checks until noon the next day.
                            editor.putLong("gtfs_update_check", later.getTime().getTime());
                            editor.commit();

                            // The callback runs after the request completes, so the activity may
                            // already be finishing or destroyed by then.
                            if (manual && !context.isFinishing() && !context.isDestroyed()) {
                                new AlertDialog.Builder(context)
                                        .setMessage("Your route/stops database is up to date.")
                                        .setPositiveButton(R.string.ok, null)
                                        .show();
                            }
                        }
                    }
                }
            });
        }
    }
}
