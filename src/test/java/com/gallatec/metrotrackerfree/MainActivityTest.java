/*
 * Checks that the first start of MainActivity leaves exactly two cards for route 28, a monitoring
 * request and a schedule, and that a second start after the first is destroyed adds none. The
 * stored rows are read through the content provider, so the provider's table is checked as well as
 * the list on screen.
 */
package com.gallatec.metrotrackerfree;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.widget.ListView;

import com.gallatec.metrotrackerfree.provider.MetroLiteProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

    /**
     * The adapter is tested for null first because the list can exist before its adapter is set.
     * Waiting for an exact count means a list that has grown past the expected number never ends
     * the wait.
     */
    private static void awaitCards(MainActivity activity, int count) {
        ListView list = activity.findViewById(android.R.id.list);
        await(count + " cards", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
    }

    @Test
    public void firstStartShowsTheTwoDefaultCardsOnce() {
        ActivityController<MainActivity> first = startApp(null);
        awaitCards(first.get(), 2);
        // Sorting by type puts "monitoring_request" before "schedule", so the monitoring card is
        // expected in the first row.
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

        ActivityController<MainActivity> second = startApp(null);
        awaitCards(second.get(), 2);
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MetroLiteProvider.transitCardUri, null, null, null, null)) {
            assertEquals(2, cursor.getCount());
        }
    }
}
