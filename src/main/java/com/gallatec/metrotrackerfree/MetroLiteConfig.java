/*
 * Completes MetroAgencyConfig for the free flavour with content provider URIs, column maps, the
 * message service and the alert store. Feed and Twitter hooks all return null, and isEnabled
 * returns false. The inserter, schedule requester and monitoring controller are anonymous
 * subclasses whose contract getter returns this enclosing instance, so their reads and writes use
 * this config's URIs and columns.
 */
package com.gallatec.metrotrackerfree;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.gallatec.metrotracker.ui.track.MetroTrackBase;
import com.gallatec.metrotracker.utilities.MetroAgencyConfig;
import com.gallatec.metrotracker.utilities.MetroDefaultRouteSetup;
import com.gallatec.metrotrackerfree.provider.MetroLiteProvider;
import com.gallatec.metrotrackerfree.values.MessageValues;
import com.gallatec.transittracker.alerts.AlertDatabase;
import com.gallatec.transittracker.alerts.AlertDefinition;
import com.gallatec.transittracker.util.CardContract;
import com.gallatec.transittracker.util.DefaultCardsInserter;
import com.gallatec.transittracker.schedule.ScheduleRequester;
import com.gallatec.transittracker.ui.FragmentFactory;
import com.gallatec.transittracker.ui.track.MonitoringController;

import java.util.Date;
import java.util.HashMap;

import metro.shared.core.schedule.MetroScheduleRequester;
import metro.shared.core.ui.MetroFragmentFactory;

public class MetroLiteConfig extends MetroAgencyConfig
{

    /**
     * The anonymous factory changes only createIntent, which opens MetroPreferencesActivity.
     */
    @Override
    public FragmentFactory createFragmentFactory() {
        return new MetroFragmentFactory() {
            @Override
            public Intent createIntent(Context context) {
                return new Intent(context, MetroPreferencesActivity.class);
            }
        };
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    /**
     * Returns null, like getFeedUri and createFeedColumns, so this config has no feed storage.
     */
    @Override
    public ContentValues buildFeedValues(Date updated, String url) {
        return null;
    }

    /**
     * The date is stored as epoch milliseconds from Date.getTime(); a null dateTime throws
     * NullPointerException.
     */
    @Override
    public ContentValues buildMessageValues(Date dateTime, String text) {
        MessageValues values = new MessageValues();
        values.setDateTime(dateTime.getTime());
        values.setText(text);
        return values.getValues();
    }

    @Override
    public String[] getMessageChannels() {
        // Message channels this flavour asks for.
        return new String[] {"Metro", "MetroFree"};
    }

    @Override
    public String[] getTwitterFilterValues() {
        return null;
    }

    /**
     * Cards and messages live under separate MetroLiteProvider URIs.
     */
    @Override
    public Uri getCardsUri() {
        return MetroLiteProvider.transitCardUri;
    }

    /**
     * Maps each card column key to its table column name; a new map is built on every call, so
     * callers may change it.
     */
    @Override
    public HashMap<CardColumn, String> createCardColumns() {
        HashMap<CardColumn, String> projection = new HashMap<CardColumn, String>();
        projection.put(CardColumn.ID, "_id");
        projection.put(CardColumn.TYPE, "type");
        projection.put(CardColumn.SUBTYPE, "subtype");
        projection.put(CardColumn.TITLE, "title");
        projection.put(CardColumn.SUBTITLE, "subtitle");
        projection.put(CardColumn.JSON, "json");
        projection.put(CardColumn.DATE_TIME, "date_time");
        projection.put(CardColumn.LAST_USED, "last_used");
        return projection;
    }

    @Override
    public Uri getMessagesUri() {
        return MetroLiteProvider.messageUri;
    }

    @Override
    protected HashMap<MessageColumn, String> createMessageColumns() {
        // Message table columns; "text" holds the message body from buildMessageValues.
        HashMap<MessageColumn, String> projection = new HashMap<MessageColumn, String>();
        projection.put(MessageColumn.ID, "_id");
        projection.put(MessageColumn.DATE_TIME, "date_time");
        projection.put(MessageColumn.TEXT, "text");
        return projection;
    }

    @Override
    public Uri getFeedUri() {
        return null;
    }

    @Override
    protected HashMap<FeedColumn, String> createFeedColumns() {
        return null;
    }

    /**
     * Services started for messages use MetroLiteGetMessagesService; there is no Twitter service,
     * so getTweetsServiceClass returns null.
     */
    @Override
    public Class<?> getMessagesServiceClass() {
        return MetroLiteGetMessagesService.class;
    }

    @Override
    public Class<?> getTweetsServiceClass() {
        return null;
    }

    /**
     * Returns a new MetroLiteAlertManager on each call, so each caller gets its own store object.
     */
    @Override
    public AlertDatabase createAlerts(Context context) {
        return new MetroLiteAlertManager(context);
    }

    @Override
    public AlertDefinition getDefinition() {
        return new MetroLiteAlertDefinition();
    }

    /**
     * MetroLiteConfig.this returns the enclosing config object, not a new one, so default cards
     * are saved through this config.
     */
    @Override
    public DefaultCardsInserter createInserter(Context context) {
        return new MetroDefaultRouteSetup(context) {
            @Override
            protected CardContract getCardContract() {
                return MetroLiteConfig.this;
            }
        };
    }

    @Override
    public ScheduleRequester createScheduleRequester(Context context) {
        return new MetroScheduleRequester(context) {
            @Override
            protected CardContract getTransitTrackerHelper() {
                return MetroLiteConfig.this;
            }
        };
    }

    /**
     * As with the inserter, getHost returns this same config instance.
     */
    @Override
    public MonitoringController createMonitoringController(FragmentActivity activity) {
        return new MetroTrackBase(activity) {
            @Override
            protected CardContract getHost() {
                return MetroLiteConfig.this;
            }
        };
    }

    @Override
    public String[] getTwitterScreenNames() {
        return null;
    }
}
