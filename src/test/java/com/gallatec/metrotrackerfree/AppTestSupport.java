package com.gallatec.metrotrackerfree;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.gallatec.backendstub.BackendStub;
import com.gallatec.metrotracker.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Base of the job tests: the backend stand-in on a free port, and the app started from its launcher. */
public abstract class AppTestSupport {

    @Before
    public void startBackend() throws Exception {
        System.setProperty("backend.url", BackendStub.start(0));
    }

    @After
    public void stopBackend() {
        BackendStub.stop();
    }

    /** MainActivity started from the launcher intent, with extras added by {@code extras} when not null. */
    protected static ActivityController<MainActivity> startApp(Intent extras) {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (extras != null) {
            launcher.putExtras(extras);
        }
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Runs the main looper (and lets background work go on) until {@code condition} holds, or fails after 10 s. */
    protected static void await(String what, BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** The screen in the main activity's fragment container. */
    protected static Fragment currentScreen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
