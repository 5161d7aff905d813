/*
 * Refreshes a stored tweet feed. It obtains an app access token, fetches a user's timeline, and
 * replaces the feed rows in a content provider with one batch that first clears the table and then
 * inserts the kept tweets. Subclasses supply the clear operation, the provider authority and the
 * table contract. A TweetsUpdatedEvent is posted on the default EventBus at the end of every run,
 * even when the token request fails, so listeners are always told the run ended.
 */
package com.gallatec.transittracker.twitter;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.gallatec.transittracker.util.CardContract;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public abstract class GetTweetsService extends IntentService {

    /**
     * Empty marker event: subscribers react to its type alone.
     */
    public class TweetsUpdatedEvent {

    }

    public GetTweetsService() {
        super("GetTweetsService");
    }

    protected abstract ContentProviderOperation createClearOperation();

    protected abstract String getAuthority();

    protected abstract CardContract getTweetTable();

    @Override
    protected void onHandleIntent(Intent intent) {

        String accessToken = TwitterWorker.fetchAccessToken(TwitterClientFactory.get());

        if (accessToken != null) {
            TwitterSession.setAccessToken(accessToken);
            // The screen name and an optional filter come from intent extras. A missing filter
            // keeps every tweet; otherwise only tweets whose text contains the filter are kept.
            String screenName = intent.getStringExtra("com.gallatec.transittracker.twitter.TwitterService.EXTRA_TWITTER_SCREEN_NAME");
            String filter = intent.getStringExtra("com.gallatec.transittracker.twitter.TwitterService.EXTRA_TWITTER_FILTER_VALUE");
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // The clear operation goes first, so the batch deletes the old rows before inserting
            // the new ones.
            operations.add(createClearOperation());
            List<TwitterWorker.Tweet> tweets = TwitterWorker.fetchTweets(TwitterSession.get(), screenName);
            for (TwitterWorker.Tweet tweet : tweets) {
                if (filter == null || tweet.getText().contains(filter)) {
                    operations.add(ContentProviderOperation.newInsert(getTweetTable().getFeedUri()).withValues(getTweetTable().buildFeedValues(tweet.getCreatedAt(), tweet.getText())).build());
                }
                // The list starts with the clear operation, so stopping once the size exceeds 20
                // leaves 1 clear plus at most 20 inserts.
                if (operations.size() > 20) {
                    break; // There's a max of only 20 feed entries.
                }
            }
            try {
                // When only the clear operation is present (no tweets kept), the batch is skipped,
                // so an empty or failed fetch leaves the old rows in place.
                if (operations.size() > 1)
                    getContentResolver().applyBatch(getAuthority(), operations);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }

        EventBus.getDefault().post(new TweetsUpdatedEvent());
    }
}
