package com.gallatec.metrotrackerfree;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.gallatec.backendstub.BackendStub;
import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.api.Api;
import com.gallatec.transittracker.model.ModelAdapterFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.gson.GsonBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.ResponseBody;

/** Base of the job tests: the backend stand-in on a free port, and the app started from its launcher. */
public abstract class AppTestSupport {

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the system pick a free port, so runs don't clash over a fixed one; the URL
        // it returns is published under backend.url before any test body starts the app.
        System.setProperty("backend.url", BackendStub.start(0));
    }

    @After
    public void stopBackend() {
        // Runs after every test, including those that already stopped the backend themselves, so
        // the next test starts from a fresh one.
        BackendStub.stop();
    }

    /** MainActivity started from the launcher intent, with extras added by {@code extras} when not null. */
    protected static ActivityController<MainActivity> startApp(Intent extras) {
        // Started from the launcher intent rather than a bare one, so the activity sees the same
        // action and category as a real launch.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (extras != null) {
            launcher.putExtras(extras);
        }
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Runs the main looper (and lets background work go on) until {@code condition} holds, or fails after 10 s. */
    protected static void await(String what, BooleanSupplier condition) {
        // Up to 200 rounds of 50 ms, 10 s in all. The condition is tested before each round, so
        // one that already holds returns without idling. The sleep lets background threads move
        // on, and the idle then runs what they posted to the main thread.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
        // Checked once more after the last idle, so work that finished in the final round still
        // counts.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Answers yes to the database update that the app offers at its start, and waits for the install. */
    protected static void acceptDatabaseUpdate(MainActivity activity) {
        await("update offer", () -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment offer = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The stored version turning 1 is the sign that the download and install have ended.
        await("database", () -> PreferenceManager.getDefaultSharedPreferences(activity).getInt("gtfs_database_version", 0) == 1);
    }

    /** The GTFS database fetched through the app's download call into the app's database path, as its update dialog stores it. */
    protected static void installDatabase() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Version 1 with a progress listener that ignores updates; execute() fetches synchronously
        // on this thread.
        ResponseBody body = Api.downloadDatabase(app, 1, (read, length, done) -> { }).execute().body();
        File dir = new File(app.getApplicationInfo().dataDir + "/databases/");
        dir.mkdirs();
        // REPLACE_EXISTING so a file left by an earlier install does not make the copy fail.
        Files.copy(body.byteStream(), new File(dir, "gtfs.sqlite").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // commit() writes synchronously, so both values are stored before the app next reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("gtfs_database_version", 1)
                .putLong("gtfs_update_check", Long.MAX_VALUE).commit();
    }

    /** A server reply read by the app's reply models (as Api's converter reads it), failing after 5 s should the read not end. */
    protected static <T> T reply(String json, Class<T> type) throws Exception {
        // The parse runs on another thread, so a read that never ends fails with a timeout after 5
        // s instead of hanging the run.
        return CompletableFuture.supplyAsync(() -> new GsonBuilder()
                .registerTypeAdapterFactory(ModelAdapterFactory.createTypeAdapterFactory()).create().fromJson(json, type)).get(5, TimeUnit.SECONDS);
    }

    /** A field of a stand-in: the Maps stand-in draws nothing, so what a user would see or touch is read from it. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the owner's own class, so an inherited field is not
            // found and the test fails.
            Field field = owner.getClass().getDeclaredField(name);
            // Needed for private fields.
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The map of a screen's Maps stand-in. */
    protected static GoogleMap mapOf(Fragment screen) {
        return field(screen.getView().findViewById(R.id.map), "map");
    }

    /** The text of the screen's view with this id. */
    protected static String text(Fragment screen, int id) {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    /** The screen in the main activity's fragment container. */
    protected static Fragment currentScreen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
