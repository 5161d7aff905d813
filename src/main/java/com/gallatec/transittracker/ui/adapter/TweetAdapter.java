/*
 * Lists feed entries from a cursor, each row showing the entry's text and a short age label such
 * as 15s or 3mo. The adapter starts with no cursor, so it shows no rows until one is set. bindView
 * reads the date and text through the activity's dependencies, and formatAge turns the date into
 * the label.
 */
package com.gallatec.transittracker.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.ui.TransitTrackerActivity;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TweetAdapter extends CursorAdapter
{
    /**
     * Caches a row's two text views as the view tag, so bindView skips the lookups.
     */
    private class TweetViewHolder
    {
        TextView timeView;
        TextView textView;
    }

    private final LayoutInflater inflater;
    private TransitTrackerActivity activity;
    private boolean lightTheme;

    public TweetAdapter(TransitTrackerActivity activity, boolean lightTheme)
    {
        super(activity, null, false);

        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.lightTheme = lightTheme;
    }

    // Given a date, return a formatted string of how old the tweet is ("1y", "1mo", "15s")
    private String formatAge(Date tweetDate)
    {
        // A null date returns null.
        String formattedAge = null;

        if (tweetDate != null)
        {
            Date currentDate = Calendar.getInstance().getTime();
            // Every unit comes from the same millisecond difference and is truncated; a date in
            // the future gives values of zero or less and falls through to "now".
            long ageInSeconds = TimeUnit.MILLISECONDS.toSeconds(currentDate.getTime() - tweetDate.getTime());
            long ageInMinutes = TimeUnit.MILLISECONDS.toMinutes(currentDate.getTime() - tweetDate.getTime());
            long ageInHours = TimeUnit.MILLISECONDS.toHours(currentDate.getTime() - tweetDate.getTime());
            long ageInDays = TimeUnit.MILLISECONDS.toDays(currentDate.getTime() - tweetDate.getTime());
            // Months count as 30 days and start only past 30 days: 45 days gives 1, shown as 1mo,
            // while exactly 30 days stays 30d.
            long ageInMonths = ageInDays > 30 ? ageInDays / 30 : 0;
            // Years need more than 12 months: 360 days gives 12mo, while 400 days gives 13 months
            // and so 1y.
            long ageInYears = ageInMonths > 12 ? ageInMonths / 12 : 0;

            // The largest nonzero unit wins, checked from years down to seconds.
            if (ageInYears > 0)
            {
                formattedAge = String.format("%dy", ageInYears);
            }
            else if (ageInMonths > 0)
            {
                formattedAge = String.format("%dmo", ageInMonths);
            }
            else if (ageInDays > 0)
            {
                formattedAge = String.format("%dd", ageInDays);
            }
            else if (ageInHours > 0)
            {
                formattedAge = String.format("%dh", ageInHours);
            }
            else if (ageInMinutes > 0)
            {
                formattedAge = String.format("%dm", ageInMinutes);
            }
            else if (ageInSeconds > 0)
            {
                formattedAge = String.format("%ds", ageInSeconds);
            }
            else
            {
                formattedAge = "now";
            }
        }

        return(formattedAge);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        TweetViewHolder holder = (TweetViewHolder)view.getTag();
        Date tweetDate = activity.getDependencies().getFeedDate(cursor);

        holder.timeView.setText(formatAge(tweetDate));
        holder.textView.setText(activity.getDependencies().getFeedText(cursor));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        View view = inflater.inflate(lightTheme ?
                R.layout.tweet_light :
                R.layout.tweet_dark, parent, false);
        TweetViewHolder holder = new TweetViewHolder();

        holder.timeView = view.findViewById(R.id.time);
        holder.textView = view.findViewById(R.id.text);
        view.setTag(holder);

        return(view);
    }
}
