/*
 * Shows a list of recent tweets for one of the screen names the repository supplies. With more
 * than one name, a spinner selects the name, and the index is remembered in the preferences. A
 * selection, a pull-to-refresh and the first setup each start the repository's tweets service with
 * the current screen name and filter value. The list itself is fed by a loader whose cursor comes
 * from the repository's recent-feed query. A TweetsUpdatedEvent received on the event bus stops
 * the refresh indicator.
 */
package com.gallatec.transittracker.ui.twitter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.twitter.GetTweetsService;
import com.gallatec.transittracker.ui.TrackerListFragment;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.transittracker.ui.adapter.TweetAdapter;

import androidx.loader.content.Loader;

public class TwitterFragment extends TrackerListFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {
    private TweetAdapter tweetAdapter;
    /**
     * Set together with filterValue from the same index into the repository's parallel arrays, and
     * sent to the service as an extra.
     */
    private String screenName;
    private String filterValue;
    private SwipeRefreshLayout refreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.twitter_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup the resources
        Resources resources = getActivity().getResources();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final boolean lightTheme = preferences.getString("theme", "light").equals("light");

        // Set up the list adapter
        getListView().setBackgroundColor(resources.getColor(lightTheme ? R.color.gray : R.color.dark_gray));
        // The adapter starts empty; onLoadFinished gives it a cursor.
        tweetAdapter = new TweetAdapter((TransitTrackerActivity) getActivity(), lightTheme);
        setListAdapter(tweetAdapter);
        // manage the screen names in a spinner if there are more than one, otherwise hide the spinner
        final String[] screenNames = getRepository().getTwitterScreenNames();
        // Filter values are indexed in parallel with the screen names, so position N in one array
        // matches position N in the other.
        final String[] filterValues = getRepository().getTwitterFilterValues();
        Spinner screenNameSpinner = getView().findViewById(R.id.screen_name_spinner);
        // With a single name, the spinner is hidden and index 0 is used. That branch needs at
        // least one screen name.
        if (screenNames.length > 1) {
            ArrayAdapter<String> screenNameAdapter = new ArrayAdapter<String>(getActivity(), lightTheme ? R.layout.spinner_text_light : R.layout.spinner_text_dark, screenNames);
            // The light dropdown layout is also used on SDK versions below GINGERBREAD_MR1, even
            // when the dark theme is set.
            screenNameAdapter.setDropDownViewResource(lightTheme || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1 ? R.layout.spinner_dropdown_item_light : R.layout.spinner_dropdown_item_dark);
            screenNameSpinner.setAdapter(screenNameAdapter);
            screenNameSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
                    // update the screen name
                    screenName = screenNames[position];
                    filterValue = filterValues[position];
                    // remember the selected screen name
                    SharedPreferences.Editor preferencesEditor = preferences.edit();
                    // The index is stored with a synchronous commit; setSelection reads it back on
                    // the next setup, with 0 as the default.
                    preferencesEditor.putInt("screen_name_index", position);
                    preferencesEditor.commit();

                    // Every selection starts a fresh service request for that name.
                    loadTweets();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // do nothing
                }
            });
            // set the spinner to have the current screen name position selected
            screenNameSpinner.setSelection(preferences.getInt("screen_name_index", 0));
        } else {
            screenNameSpinner.setVisibility(View.GONE);
            // No listener is set in this branch, so the only requests come from the initial load
            // and pull-to-refresh.
            screenName = screenNames[0];
            filterValue = filterValues[0];
        }
        // Set up the pull-to-refresh layout
        refreshLayout = getView().findViewById(R.id.swipe_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh repeats the request for the name currently selected.
                loadTweets();
            }
        });
        // Set the refresh indicator colors
        refreshLayout.setColorSchemeResources(R.color.color_primary);
        // Prepare the loader
        getLoaderManager().initLoader(0, null, this);
        // show new content
        loadTweets();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registration holds only between onResume and onPause, so update events posted while
        // paused are not received here.
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    /**
     * Initiate the service request to get the latest tweets
     */
    private void loadTweets() {
        // The repository chooses which service class handles the request, and the screen name and
        // filter value are passed as extras.
        Intent i = new Intent(getActivity(), getRepository().getTweetsServiceClass());
        i.putExtra("com.gallatec.transittracker.twitter.TwitterService.EXTRA_TWITTER_SCREEN_NAME", screenName);
        i.putExtra("com.gallatec.transittracker.twitter.TwitterService.EXTRA_TWITTER_FILTER_VALUE", filterValue);
        getActivity().startService(i);
        // Nothing in this fragment turns the activity's progress indicator back off.
        getActivity().setProgressBarIndeterminateVisibility(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Delivered on the main thread. The activity check skips updating the view once the fragment
     * is detached.
     */
    public void onEventMainThread(GetTweetsService.TweetsUpdatedEvent tweetsUpdatedEvent) {
        // the tweets have been fetched: stop the refresh indicator
        if (getActivity() != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * loader to load tweet cursor data asynchronously
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Used for loader id 0; the repository builds the loader for its recent-feed query.
        return getRepository().queryFeedRecent(getActivity());
    }

    /**
     * there is new cursor data: load it into the adapter
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter switches to the new cursor as soon as the loader has one.
        tweetAdapter.changeCursor(data);
    }

    /**
     * the cursor has been reset: clean up references to old data
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clearing the cursor stops the adapter from reading data the loader is about to release.
        tweetAdapter.changeCursor(null);
    }
}
