/*
 * Shows the preferences from R.xml.preferences and listens for their changes between onCreate and
 * onDestroy. When the sd_card setting flips, every .json file is copied from the old files
 * directory to the new one, the original is deleted, and the card contract is given the new path.
 * Back is turned into an EventBus event instead of finishing the activity.
 */
package com.gallatec.transittracker.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.util.CardContract;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The settings screen, shown inside PreferencesFragment. Moves the stored schedules when their
 * storage place changes.
 */
public abstract class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static class BackPressedEvent {
    }

    protected abstract CardContract createFileMover();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // Paired with the unregister in onDestroy.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // the hosting fragment takes itself off the back stack
        EventBus.getDefault().post(new BackPressedEvent());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if ("sd_card".equals(key)) {
            boolean external = preferences.getBoolean("sd_card", false);
            // Turned on, the files go from the internal files dir to the external one; turned off,
            // they go the other way.
            moveSchedules(external ? getFilesDir() : getExternalFilesDir(null), external ? getExternalFilesDir(null) : getFilesDir());
        }
    }

    private void moveSchedules(File from, File to) {
        // getExternalFilesDir returns null when external storage is not available, and listFiles
        // returns null when the folder cannot be listed; in either case nothing moves.
        File[] files = from != null && to != null ? from.listFiles() : null;
        if (files == null) {
            return;
        }
        CardContract cardContract = createFileMover();
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".json")) {
                // A file of the same name in the target folder is overwritten.
                File destination = new File(to, file.getName());
                try {
                    // The source is deleted and its card repointed only after a full copy. An
                    // IOException leaves both in place for that file, and the loop goes on with
                    // the next one.
                    copy(file, destination);
                    file.delete();
                    cardContract.updateFilePath(this, file, destination);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void copy(File source, File destination) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            // Copies in 8 KB chunks until read returns -1. Try-with-resources closes both streams,
            // also on failure.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
