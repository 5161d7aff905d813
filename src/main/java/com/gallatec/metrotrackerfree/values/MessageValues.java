/*
 * Collects column values for one message row in a ContentValues, keyed by the message table's
 * column names, ready to pass to the provider's insert or update.
 */
package com.gallatec.metrotrackerfree.values;

import android.content.ContentValues;

public class MessageValues {
    private transient ContentValues values;

    public MessageValues() {
        values = new ContentValues();
    }

    public ContentValues getValues() {
        return values;
    }

    public final void setDateTime(long value) {
        values.put("date_time", value);
    }

    public final void setText(String value) {
        values.put("text", value);
    }
}
