package com.gallatec.metrotrackerfree;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.gallatec.backendstub.BackendStub;
import com.gallatec.metrotrackerfree.provider.MetroLiteProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void startBackend() throws Exception {
        System.setProperty("backend.url", BackendStub.start(0));
    }

    @After
    public void stopBackend() {
        BackendStub.stop();
    }

    private static ActivityController<MainActivity> start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Runs the main looper until the home list shows {@code count} cards, or fails after 10 s. */
    private static void awaitCards(MainActivity activity, int count) throws InterruptedException {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() != count); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(count, list.getAdapter().getCount());
    }

    private static int storedCards() {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MetroLiteProvider.transitCardUri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void firstStartShowsTheTwoDefaultCardsOnce() throws Exception {
        ActivityController<MainActivity> first = start();
        awaitCards(first.get(), 2);
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MetroLiteProvider.transitCardUri, null, "title=?", new String[] {"28"}, "type")) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("monitoring_request", cursor.getString(cursor.getColumnIndex("type")));
            cursor.moveToNext();
            assertEquals("schedule", cursor.getString(cursor.getColumnIndex("type")));
            assertEquals("Metro Local Line", cursor.getString(cursor.getColumnIndex("subtitle")));
        }
        first.pause().stop().destroy();

        awaitCards(start().get(), 2);
        assertEquals(2, storedCards());
    }
}
