/*
 * Adapts a cursor of service messages to rows showing a formatted time and the message text. The
 * adapter starts with no cursor and without auto-requery. Reading each field from the cursor is
 * left to the activity's dependencies object, so the column layout is known there, not here.
 */
package com.gallatec.transittracker.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.ui.TransitTrackerActivity;

import java.text.DateFormat;

/**
 * List adapter for service messages: the date and time of each message and its text.
 */
public class MessageListAdapter extends CursorAdapter
{
    private final LayoutInflater inflater;
    private final TransitTrackerActivity activity;
    private final boolean lightTheme;
    /**
     * A single short date-time format, built with the default locale when the adapter is created,
     * is reused for every row.
     */
    private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    public MessageListAdapter(TransitTrackerActivity activity, boolean lightTheme)
    {
        super(activity, null, false);

        this.activity = activity;
        this.lightTheme = lightTheme;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        ((TextView) view.findViewById(R.id.time)).setText(dateFormat.format(activity.getDependencies().getMessageDate(cursor)));
        ((TextView) view.findViewById(R.id.text)).setText(activity.getDependencies().getMessageText(cursor));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // The theme chosen at construction fixes the row layout for all rows.
        return inflater.inflate(lightTheme ? R.layout.message_light : R.layout.message_dark, parent, false);
    }
}
