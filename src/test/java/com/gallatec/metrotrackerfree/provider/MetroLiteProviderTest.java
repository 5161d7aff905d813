package com.gallatec.metrotrackerfree.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MetroLiteProviderTest {

    private final ContentResolver resolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    private static ContentValues card(String type, String title) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("title", title);
        values.put("json", "{}");
        values.put("date_time", 1L);
        values.put("last_used", 1L);
        return values;
    }

    private int count(Uri uri, String where, String... args) {
        try (Cursor cursor = resolver.query(uri, null, where, args, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void storesUpdatesReturnsAndDeletesCards() {
        Uri first = resolver.insert(MetroLiteProvider.transitCardUri, card("schedule", "28"));
        Uri second = resolver.insert(MetroLiteProvider.transitCardUri, card("monitoring_request", "28"));
        assertNotNull(first);
        assertEquals(2, count(MetroLiteProvider.transitCardUri, null));

        // CardContract updates by type and title on the table URI
        ContentValues changed = new ContentValues();
        changed.put("subtitle", "Metro Local Line");
        assertEquals(1, resolver.update(MetroLiteProvider.transitCardUri, changed,
                "type=? AND title=?", new String[] {"schedule", "28"}));
        try (Cursor cursor = resolver.query(first, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Metro Local Line", cursor.getString(cursor.getColumnIndex("subtitle")));
        }

        // a row URI narrows an update to its id, whatever the selection matches
        changed.put("subtitle", "changed");
        assertEquals(1, resolver.update(second, changed, "title=?", new String[] {"28"}));
        assertEquals(1, count(MetroLiteProvider.transitCardUri, "subtitle=?", "changed"));

        assertEquals(1, resolver.delete(first, null, null));
        assertEquals(1, count(MetroLiteProvider.transitCardUri, null));
    }

    @Test
    public void replacesMessagesInOneBatch() throws Exception {
        ContentValues old = new ContentValues();
        old.put("date_time", 1L);
        old.put("text", "old");
        resolver.insert(MetroLiteProvider.messageUri, old);

        // what GetMessagesService applies: clear, then insert the fresh ones
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newDelete(MetroLiteProvider.messageUri).build());
        for (String text : new String[] {"detour", "elevator out"}) {
            ContentValues values = new ContentValues();
            values.put("date_time", 2L);
            values.put("text", text);
            batch.add(ContentProviderOperation.newInsert(MetroLiteProvider.messageUri)
                    .withValues(values).build());
        }
        resolver.applyBatch("com.gallatec.metrotracker.provider.metro_lite", batch);

        assertEquals(0, count(MetroLiteProvider.messageUri, "text=?", "old"));
        assertEquals(2, count(MetroLiteProvider.messageUri, null));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAnUnknownUri() {
        resolver.delete(Uri.withAppendedPath(MetroLiteProvider.baseUri, "feed"), null, null);
    }
}
