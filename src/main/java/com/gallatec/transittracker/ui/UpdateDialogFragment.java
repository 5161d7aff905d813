/*
 * Asks whether to download a newer route and stop database. On yes, it downloads with a horizontal
 * progress dialog, writes the file beside gtfs.sqlite and swaps it in, then stores the new version
 * and sets the next update check 72 hours ahead. On no, unless the check was manual, the chosen
 * reminder interval sets that next-check time. The manual flag and target version come from the
 * arguments set by newInstance. The dialog is not cancelable, so back does not dismiss it.
 */
package com.gallatec.transittracker.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.api.Api;
import com.gallatec.transittracker.api.NullOnFailureCallback;
import com.gallatec.transittracker.ui.view.FontProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class UpdateDialogFragment extends DialogFragment {

    /**
     * Created in the positive-button handler and shared with the progress listener and the
     * response callback; null until yes is pressed.
     */
    private FontProgressDialog progressDialog;

    public static UpdateDialogFragment newInstance(boolean manualCheck, int version) {
        UpdateDialogFragment dialogFragment = new UpdateDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("manual_check", manualCheck);
        args.putInt("version", version);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Copies the body stream into the file 4096 bytes at a time and returns false on any read,
     * write or close error. A partial file is left in place, but the caller then skips the rename.
     */
    private boolean writeBodyToFile(File gtfsDatabase, ResponseBody body) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[4096];
            inputStream = body.byteStream();
            outputStream = new FileOutputStream(gtfsDatabase);

            while (true) {
                int read = inputStream.read(buffer);
                // read returns -1 only at end of stream; a zero-length read just loops again.
                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                // a failed close also counts as a failed write
                return false;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Resources resources = getResources();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final boolean light = prefs.getString("theme", "light").equals("light");
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.gtfs_database_updater_dialog, null);
        Spinner spinner = view.findViewById(R.id.reminder_spinner);
        // Spinner items come from reminder_options; reminder_values is read separately, and the
        // selected position indexes it, so both arrays must share one order.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), light ?
                R.layout.spinner_text_light :  R.layout.spinner_text_dark, resources.getStringArray(R.array.reminder_options));
        // Dark dropdown rows are used only for the dark theme on Gingerbread MR1 and later; every
        // other case gets light rows.
        adapter.setDropDownViewResource((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 && !light) ?
                R.layout.spinner_dropdown_item_dark : R.layout.spinner_dropdown_item_light);
        spinner.setAdapter(adapter);
        final String[] reminderValues = resources.getStringArray(R.array.reminder_values);

        boolean manualCheck = getArguments().getBoolean("manual_check");
        if (manualCheck) {
            // A manual check hides the reminder choice, and the no-button then stores nothing.
            view.findViewById(R.id.reminder_layout).setVisibility(View.GONE);
        }

        // The database sits in the app's data directory under databases/gtfs.sqlite.
        final File databaseDirectory = new File(getActivity().getApplicationInfo().dataDir + "/databases/");
        final File databaseFile = new File(databaseDirectory, "gtfs.sqlite");


        return new AlertDialog.Builder(getActivity()).setTitle("Update available").setView(view).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final int version = getArguments().getInt("version");

                progressDialog = new FontProgressDialog(getActivity());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage("downloading route and stop database...");
                progressDialog.show();

                Api.downloadDatabase(getActivity(), version, new Api.ProgressListener() {
                    @Override
                    public void update(long bytesRead, long contentLength, boolean done) {
                        // Progress is the percentage read: 512 of 2048 bytes gives 25, and the int
                        // cast truncates toward zero.
                        progressDialog.setProgress((int) (bytesRead / (double) contentLength * 100));
                    }
                }).enqueue(new NullOnFailureCallback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response != null && response.isSuccessful()) {
                            // If the progress dialog has already been dismissed, the response is
                            // dropped without writing the file or touching preferences.
                            if (progressDialog == null || !progressDialog.isShowing()) {
                                return;
                            }
                            try {
                                progressDialog.dismiss();
                                // The download is written beside the database and replaces it only
                                // once written in full, so a failed write keeps the previous
                                // database and stores nothing, and the next check offers it again.
                                File download = new File(databaseDirectory, "gtfs.sqlite.download");
                                if (!writeBodyToFile(download, response.body())) {
                                    return;
                                }
                                databaseFile.delete();
                                if (!download.renameTo(databaseFile)) {
                                    return;
                                }
                                SharedPreferences.Editor editor = prefs.edit();
                                // The version is recorded only after the new file has been renamed
                                // into place.
                                editor.putInt("gtfs_database_version", version);
                                Calendar now = Calendar.getInstance();
                                // A successful update pushes the next check 72 hours from now,
                                // stored as epoch milliseconds.
                                now.add(Calendar.HOUR, 72);
                                editor.putLong("gtfs_update_check", now.getTime().getTime());
                                // commit writes synchronously, and its boolean result is ignored.
                                editor.commit();
                            } catch (Exception e) {
                                // Other exceptions, such as from dismiss or the preference writes,
                                // are printed and swallowed.
                                e.printStackTrace();
                            }
                        }
                    }
                });

            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean manualCheck = getArguments().getBoolean("manual_check");
                if (!manualCheck) {
                    int selected = spinner.getSelectedItemPosition();
                    // The selected position indexes reminder_values, whose entries must parse as
                    // integers or this throws NumberFormatException.
                    int days = Integer.parseInt(reminderValues[selected]);
                    Calendar now = Calendar.getInstance();
                    if (days > 0) {
                        // Each unit of the value is a day: a value of 3 adds 72 hours.
                        now.add(Calendar.HOUR, days * 24);
                    } else {
                        // a non-positive choice postpones the next check practically forever
                        now.add(Calendar.YEAR, 100);
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("gtfs_update_check", now.getTime().getTime());
                    editor.commit();
                }
            }
        }).setCancelable(false).setInverseBackgroundForced(true).create();
    }

}
