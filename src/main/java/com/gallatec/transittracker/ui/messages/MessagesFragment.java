/*
 * Lists service messages in a cursor-backed list and requests new ones from a service. When the
 * activity is created, it themes the list and starts a loader, id 0, built by the repository,
 * whose cursors the adapter swaps in and out. It then starts the repository's messages service
 * with the repository's message channels, so a request goes out each time the activity is created.
 */
package com.gallatec.transittracker.ui.messages;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.ui.TrackerListFragment;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.transittracker.ui.adapter.MessageListAdapter;

/**
 * A fragment for service messages.
 * 
 */
public class MessagesFragment extends TrackerListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private MessageListAdapter adapter;

    /**
     * Both the service class and the channel list come from the repository; the channels are sent
     * under a fully qualified extra key.
     */
    private void requestMessages() {
        Intent intent = new Intent(getActivity(), getRepository().getMessagesServiceClass());
        intent.putExtra("com.gallatec.transittracker.messages.GetMessagesService.EXTRA_MESSAGE_CHANNELS", getRepository().getMessageChannels());
        getActivity().startService(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The repository supplies the loader, so the query behind the list is defined there.
        return getRepository().queryMessages(getActivity());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // When the loader's data is released, the adapter drops its cursor so the list stops
        // reading it.
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Resources res = getActivity().getResources();
        // A missing theme reads as light; any other value selects the dark background and the dark
        // adapter style.
        boolean darkTheme = !PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("theme", "light").equals("light");
        getListView().setBackgroundColor(res.getColor(darkTheme ? R.color.dark_gray : R.color.gray));
        adapter = new MessageListAdapter((TransitTrackerActivity) getActivity(), !darkTheme);
        setListAdapter(adapter);
        // The loader starts before the service request, and both run each time the activity is
        // created.
        getLoaderManager().initLoader(0, null, this);
        requestMessages();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated against the container without attaching it, so the container's layout
        // parameters apply to the root.
        return inflater.inflate(R.layout.messages_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
