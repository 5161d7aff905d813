/*
 * Shows cursor rows of four card types (monitoring_request, schedule, schedule_stops,
 * close_stops_request) as themed cards, each with a popup menu. newView inflates a card and caches
 * its child views in a ViewHolder. bindView reads each row through the activity's dependencies,
 * picks the icon, menu and title size from the row's type string, and wires the menu button. Menu
 * choices either delete the row through an AsyncQueryHandler, or send the card's title to one of
 * two schedule requesters. Those requesters' listeners open a map or schedule fragment, or show an
 * error dialog.
 */
package com.gallatec.transittracker.ui.adapter;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentTransaction;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.model.ScheduleStops;
import com.gallatec.transittracker.model.api.Schedule;
import com.gallatec.transittracker.schedule.ScheduleRequester;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.transittracker.ui.schedule.ScheduleFragment;
import com.gallatec.transittracker.ui.schedule.ScheduleMapFragment;

import androidx.cursoradapter.widget.CursorAdapter;

import java.io.File;

public class TransitCardAdapter extends CursorAdapter
{
    /**
     * Cached child views of one card, stored as the card view's tag by newView so bindView can
     * reuse them on recycled views without looking them up again.
     */
    public static class ViewHolder
    {
        TextView title;
        TextView subtitle;
        ImageView icon;
        ImageButton menuButton;
    }

    private final LayoutInflater inflater;
    private TransitTrackerActivity activity;
    /**
     * Chooses light or dark layouts and drawables, and stays fixed for the adapter's lifetime.
     */
    private boolean lightTheme;
    protected SharedPreferences preferences;
    /**
     * Both requesters take the same kind of request but have different listeners: a result from
     * mapRequester opens a map fragment, one from updateRequester opens a schedule fragment, so
     * the menu item picked decides which screen appears.
     */
    private ScheduleRequester mapRequester, updateRequester;
    /**
     * Runs card deletions off the calling thread; its completion callback refreshes the list.
     */
    private AsyncQueryHandler queryHandler;

    public TransitCardAdapter(TransitTrackerActivity activity, Cursor cursor, boolean lightTheme)
    {
        // Passes false so the adapter does not requery the cursor on its own.
        super(activity, cursor, false);

        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        this.activity = activity;
        this.lightTheme = lightTheme;
        inflater = LayoutInflater.from(activity);
        queryHandler = new AsyncQueryHandler(activity.getContentResolver())
        {
            @Override
            protected void onDeleteComplete(int token, Object cookie, int result)
            {
                // AsyncQueryHandler delivers this callback on the thread that created the handler,
                // after the delete has run.
                notifyDataSetChanged();
            }
        };
        mapRequester = this.activity.getDependencies().createScheduleRequester(activity);
        mapRequester.setScheduleRequestListener(new ScheduleRequester.ScheduleRequestListener()
        {
            @Override
            public void requestCancelled()
            {}

            @Override
            public void requestCompleted(Schedule schedule)
            {
                ScheduleMapFragment fragment = ScheduleMapFragment.newInstance(schedule, activity.getDependencies().isEnabled(), activity.getDependencies().getContentType());
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

                // Replace whatever is in the fragment container view with this fragment, and add the transaction to the back stack
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                transaction.replace(R.id.fragment_container, fragment, "fragment");
                transaction.addToBackStack(null);

                // Commit the transaction
                transaction.commit();
            }

            @Override
            public void requestFailed(String error)
            {
                // The requester's error text is placed inside the route_download_failed message,
                // and the dialog has a single OK button that only dismisses it.
                AlertDialog.Builder builder = new AlertDialog.Builder(TransitCardAdapter.this.activity);

                builder
                        .setMessage(TransitCardAdapter.this.activity.getString(R.string.route_download_failed, error))
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
        updateRequester = this.activity.getDependencies().createScheduleRequester(activity);
        updateRequester.setScheduleRequestListener(new ScheduleRequester.ScheduleRequestListener()
        {
            @Override
            public void requestCancelled()
            {}

            @Override
            public void requestCompleted(Schedule schedule)
            {
                // A null schedule is ignored, so no screen opens.
                if (schedule != null)
                {
                    // Builds a stop list from the schedule's id, number and name plus the
                    // combine_services preference, which defaults to true; the remaining four
                    // fields are left null.
                    ScheduleFragment fragment =
                            ScheduleFragment.newInstance(new ScheduleStops(schedule.getScheduleId(), schedule.getNumber(), schedule.getName(), preferences.getBoolean(
                                    "combine_services", true), null, null, null, null));
                    FragmentTransaction transaction = TransitCardAdapter.this.activity.getSupportFragmentManager().beginTransaction();

                    // Replace whatever is in the fragment container view with this fragment, and add the transaction to the back stack
                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                    transaction.replace(R.id.fragment_container, fragment, "fragment");
                    transaction.addToBackStack(null);

                    // Commit the transaction
                    transaction.commit();
                }
            }

            @Override
            public void requestFailed(String error)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(TransitCardAdapter.this.activity);

                builder
                        .setMessage(TransitCardAdapter.this.activity.getString(R.string.route_download_failed, error))
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        ViewHolder holder = (ViewHolder)view.getTag();
        // The type string selects the icon, menu and title size below; an unmatched type leaves
        // icon and menu at -1 and keeps whatever title size the recycled view already had.
        String cardType = activity.getDependencies().getType(cursor);
        int icon = -1;
        int menu = -1;

        if (cardType.equals("monitoring_request"))
        {
            icon = lightTheme ? R.drawable.track_light : R.drawable.track_dark;
            menu = R.menu.transit_card_track;
            // Text size is set on every bind because card views are recycled across types; for
            // example, a view last bound as schedule_stops at 16sp must go back to 32sp here.
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32.0f);
        }
        else if (cardType.equals("schedule"))
        {
            icon = lightTheme ? R.drawable.schedule_light : R.drawable.schedule_dark;
            menu = R.menu.transit_card_schedule;
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32.0f);
        }
        else if (cardType.equals("schedule_stops"))
        {
            icon = lightTheme ? R.drawable.schedule_light : R.drawable.schedule_dark;
            menu = R.menu.transit_card_schedule_stops;
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        }
        else if (cardType.equals("close_stops_request"))
        {
            icon = lightTheme ? R.drawable.stops_light : R.drawable.stops_dark;
            menu = R.menu.transit_card_stops;
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        }

        // Copied into finals so the click listeners below keep this row's values; the cursor
        // itself moves on to other rows.
        final int menuResource = menu;
        final long id = activity.getDependencies().getId(cursor);
        final String number = activity.getDependencies().getTitle(cursor);
        final String description = activity.getDependencies().getSubtitle(cursor);

        holder.icon.setImageResource(icon);

        // Both branches set visibility because a recycled view may still have the title hidden
        // from an earlier row; a null or empty title hides it.
        if (number != null && number.length() > 0)
        {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(number);
        }
        else
        {
            holder.title.setVisibility(View.GONE);
        }

        if (description != null && description.length() > 0)
        {
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setText(description);
        }
        else
        {
            holder.subtitle.setVisibility(View.GONE);
        }

        // Setting a new listener on each bind replaces the previous row's listener, so the menu
        // acts on the row currently shown.
        holder.menuButton.setOnClickListener(new View.OnClickListener()
        {
            // The context menu for each card
            @Override
            public void onClick(View v)
            {
                PopupMenu menu = new PopupMenu(activity, v);
                menu.getMenuInflater().inflate(menuResource, menu.getMenu());
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        if (item.getItemId() == R.id.delete)
                        {
                            // The cookie is null; when the delete finishes, onDeleteComplete calls
                            // notifyDataSetChanged.
                            activity.getDependencies().deleteById(queryHandler, null, id);

                            // If this is a schedule type, we have to remove the corresponding schedule file
                            if (cardType.equals("schedule"))
                            {
                                // Schedule cards also have a JSON file named after the title, for
                                // example title 42 gives 42.json, kept in external or internal app
                                // storage depending on the sd_card preference.
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TransitCardAdapter.this.mContext);
                                String fileName = String.format("%s.json", number);

                                File scheduleDir = preferences.getBoolean("sd_card", false) ?
                                        TransitCardAdapter.this.mContext.getExternalFilesDir(null) : TransitCardAdapter.this.mContext.getFilesDir();

                                File scheduleFile = new File(scheduleDir, fileName);

                                if (scheduleFile.exists())
                                {
                                    scheduleFile.delete();
                                }
                            }
                        }
                        else if (item.getItemId() == R.id.view_map)
                        {
                            // The card title is what gets requested; the result arrives in the
                            // mapRequester listener set up in the constructor.
                            mapRequester.request(number, true, true);
                        }
                        else if (item.getItemId() == R.id.update)
                        {
                            // Same request with the second flag false; the result goes to the
                            // updateRequester listener, which opens a schedule screen.
                            updateRequester.request(number, false, true);
                        }

                        // Returning false reports the click as not consumed here.
                        return false;
                    }
                });
                menu.show();
            }
        });
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // The layout matches the theme; attachToRoot is false because the list attaches the view
        // itself.
        View view = inflater.inflate(lightTheme ?
                R.layout.transit_card_light :
                R.layout.transit_card_dark, parent, false);
        // Lookups happen once per inflated view, and bindView reads the holder back from the tag.
        ViewHolder holder = new ViewHolder();

        holder.icon = view.findViewById(R.id.card_image);
        holder.title = view.findViewById(R.id.card_title);
        holder.subtitle = view.findViewById(R.id.card_subtitle);
        holder.menuButton = view.findViewById(R.id.menu);
        view.setTag(holder);

        return(view);
    }
}
