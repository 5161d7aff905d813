/*
 * Gives each concrete subclass one place to store and read cards through a content provider: the
 * subclass supplies the provider URIs and the maps from abstract column enums to real column
 * names, and the shared methods build selections, projections and sort orders from those maps. A
 * card row holds a type string, an optional subtype, a title, a subtitle, a JSON or file-path
 * payload and two timestamps. Each save method first queries for a matching row, then updates it
 * with fresh timestamps or inserts a new one, so repeated saves keep one card. The remaining
 * abstract factories hand out subclass-specific collaborators such as keyboards, monitors,
 * databases and fragment factories.
 */
package com.gallatec.transittracker.util;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.alerts.AlertDatabase;
import com.gallatec.transittracker.alerts.AlertDefinition;
import com.gallatec.transittracker.database.GtfsDatabase;
import com.gallatec.transittracker.geo.Bounds;
import com.gallatec.transittracker.model.ScheduleStops;
import com.gallatec.transittracker.model.api.Days;
import com.gallatec.transittracker.model.api.Schedule;
import com.gallatec.transittracker.model.api.Stop;
import com.gallatec.transittracker.nearby.CloseStops;
import com.gallatec.transittracker.schedule.ScheduleRequester;
import com.gallatec.transittracker.track.MonitoringRequest;
import com.gallatec.transittracker.track.MonitoringRequestFactory;
import com.gallatec.transittracker.track.RouteMonitoringRequest;
import com.gallatec.transittracker.track.StopMonitoringRequest;
import com.gallatec.transittracker.ui.FragmentFactory;
import com.gallatec.transittracker.ui.Route;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.transittracker.ui.alertoptions.HomeFragment;
import com.gallatec.transittracker.ui.input.KeyboardListener;
import com.gallatec.transittracker.ui.input.TransitKeyboardView;
import com.gallatec.transittracker.ui.track.MonitoringController;
import com.gallatec.transittrackerfree.ui.AdTransitTrackerActivity;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Maps abstract card, feed and message columns to a provider's real column names, and holds the
 * shared query and save logic for cards.
 */
public abstract class CardContract {
  
  /**
   * Abstract names for the card table's columns; createCardColumns maps each to the provider's
   * real column name, and the sorted loader projects all eight.
   */
  public enum CardColumn {
    ID,
    TYPE,
    SUBTYPE,
    TITLE,
    SUBTITLE,
    JSON,
    DATE_TIME,
    LAST_USED
  }

  /**
   * Columns of the feed table, read through getFeedDate and getFeedText and ordered by DATE_TIME
   * in queryFeedRecent.
   */
  public enum  FeedColumn {
    ID,
    DATE_TIME,
    TEXT
  }

  public enum MessageColumn {
    ID,
    DATE_TIME,
    TEXT
  }

  public abstract Uri getCardsUri();

  public abstract Uri getFeedUri();

  protected abstract HashMap<FeedColumn, String> createFeedColumns();

  protected abstract HashMap<MessageColumn, String> createMessageColumns();

  public abstract HashMap<CardColumn, String> createCardColumns();

  public abstract String[] getTwitterScreenNames();

  public abstract String[] getTwitterFilterValues();

  public abstract String[] getMessageChannels();
  
  /**
   * Filled once in the constructor and never replaced; every selection, projection and getter
   * below looks names up here, so a key the subclass leaves unmapped yields a null column name.
   */
  private final HashMap<CardColumn, String> cardColumns;

  private final HashMap<FeedColumn, String> feedColumns;

  private final HashMap<MessageColumn, String> messageColumns;

  /**
   * The create methods run from this constructor, before any subclass field initializers, so their
   * implementations must build the maps without depending on subclass instance fields.
   */
  protected CardContract() {
    cardColumns = createCardColumns();
    feedColumns = createFeedColumns();
    messageColumns = createMessageColumns();
  }

  /**
   * Reads the mapped ID column of the cursor's current row; the cursor must be positioned on a row
   * and include that column, as the null projections used in this class return all columns.
   */
  public long getId(Cursor cursor) {
    return cursor.getLong(cursor.getColumnIndex(cardColumns.get(CardColumn.ID)));
  }

  public String getType(Cursor cursor) {
    return cursor.getString(cursor.getColumnIndex(cardColumns.get(CardColumn.TYPE)));
  }
  
  public String getSubtype(Cursor cursor) {
    return cursor.getString(cursor.getColumnIndex(cardColumns.get(CardColumn.SUBTYPE)));
  }
  
  public String getTitle(Cursor cursor) {
    return cursor.getString(cursor.getColumnIndex(cardColumns.get(CardColumn.TITLE)));
  }

  public String getSubtitle(Cursor cursor) {
    return cursor.getString(cursor.getColumnIndex(cardColumns.get(CardColumn.SUBTITLE)));
  }
  public String getJson(Cursor cursor) {
    return  cursor.getString(cursor.getColumnIndex(cardColumns.get(CardColumn.JSON)));
  }

  /**
   * The stored long is taken as milliseconds since the epoch, the unit java.util.Date expects.
   */
  public Date getMessageDate(Cursor cursor) {
    return new Date(cursor.getLong(cursor.getColumnIndex(messageColumns.get(MessageColumn.DATE_TIME))));
  }

  public String getMessageText(Cursor cursor) {
    return  cursor.getString(cursor.getColumnIndex(messageColumns.get(MessageColumn.TEXT)));
  }

  public Date getFeedDate(Cursor cursor) {
    return new Date(cursor.getLong(cursor.getColumnIndex(feedColumns.get(FeedColumn.DATE_TIME))));
  }

  public String getFeedText(Cursor cursor) {
    return  cursor.getString(cursor.getColumnIndex(feedColumns.get(FeedColumn.TEXT)));
  }

  public abstract ContentValues buildFeedValues(Date date, String text);

  public abstract ContentValues buildMessageValues(Date date, String text);

  public abstract Route createRoute(String number, String name);
  
  public abstract KeyboardListener createKeyboardInput(Activity activity, TransitKeyboardView keyboard);

  public abstract KeyboardListener createKeyboardInputOptional(Activity activity, TransitKeyboardView keyboard, boolean allowDistance);

  public abstract MonitoringRequestFactory createMonitor();

  public abstract AlertDatabase createAlerts(Context context);

  public abstract GtfsDatabase createBackend(Context context) throws IOException;

  public abstract AlertDefinition getDefinition();

  /**
   * Selects the card whose mapped ID equals id, passed as a bound argument; the caller owns and
   * must close the returned cursor, which ContentResolver may return as null.
   */
  public Cursor queryById(Context context, long id) {
    return context.getContentResolver().query(
      getCardsUri(),
      null,
      cardColumns.get(CardColumn.ID) + "=?",
      new String[] { Long.toString(id) },
      null);
  }

  /**
   * Returns every card in provider order; DefaultCardsInserter uses it only to test whether any
   * card exists.
   */
  public Cursor queryAll(Context context) {
    
    return context.getContentResolver().query(
      getCardsUri(),
      null,
      null,
      null,
      null);
  }
  
  /**
   * Builds a background loader over all card columns plus a computed NUM_TITLE, the title cast to
   * an integer, and picks the ORDER BY clause from sortOrder.
   */
  public Loader<Cursor> createSortedLoader(Context context, HomeFragment.SortOrder sortOrder) {

    String sortColumn;
    
    switch(sortOrder) {
      // Sorting on NUM_TITLE orders numeric titles by value: titles 2, 9 and 10 come out as 2, 9,
      // 10 instead of the text order 10, 2, 9.
      case Title:
        sortColumn = "NUM_TITLE";
        break;
      case LastAdded:
        sortColumn = cardColumns.get(CardColumn.DATE_TIME)  + " DESC";
        break;
      case LastUsed :
        sortColumn = cardColumns.get(CardColumn.LAST_USED)  + " DESC";
        break;
      // Groups by type descending, then subtype ascending, then NUM_TITLE, so for example
      // schedule_stops cards precede schedule cards, which precede monitoring_request cards.
      case Type:
        sortColumn = cardColumns.get(CardColumn.TYPE) + " DESC, " + cardColumns.get(CardColumn.SUBTYPE) + ", NUM_TITLE";
        break;
      // Leaving sortColumn null lets the provider apply its own default ordering.
      default:
        sortColumn = null;
        break;
    }

    // The selection is null, so every card is loaded; only the projection and sort order are
    // chosen here, and NUM_TITLE exists only in this projection.
    return new CursorLoader(
        context,
      getCardsUri(),
      new String[] {
        cardColumns.get(CardColumn.ID),
        cardColumns.get(CardColumn.TYPE),
        cardColumns.get(CardColumn.SUBTYPE),
        cardColumns.get(CardColumn.TITLE),
        cardColumns.get(CardColumn.SUBTITLE),
        cardColumns.get(CardColumn.JSON),
        cardColumns.get(CardColumn.DATE_TIME),
        cardColumns.get(CardColumn.LAST_USED),
        "CAST(" + cardColumns.get(CardColumn.TITLE) + " AS INT) AS NUM_TITLE"
      },
      null,
      null,
      sortColumn);
  }

  public int getDarkTheme() {
    return R.style.TransitTrackerThemeDark;
  }
  
  public int getLightTheme() {
    return R.style.TransitTrackerThemeLight;
  }
  
  public abstract FragmentFactory createFragmentFactory();
  
  public abstract Class<?> getTweetsServiceClass();

  public abstract DefaultCardsInserter createInserter(Context context);

  /**
   * Reads from getMessagesUri(), sorted by the message DATE_TIME column, newest first.
   */
  public Loader<Cursor> queryMessages(Context context) {
    return new CursorLoader(context,
      getMessagesUri(),
      null,
      null,
      null,
      messageColumns.get(MessageColumn.DATE_TIME)  + " DESC");
  }

  //  sorts latest first
  public Loader<Cursor> queryFeedRecent(Context context) {
    return new CursorLoader(context,
      getFeedUri(),
      null,
      null,
      null,
      feedColumns.get(FeedColumn.DATE_TIME)  + " DESC");
  }

  public abstract String getContentType();
  
  public abstract Class<?> getMessagesServiceClass();

  public abstract Uri getMessagesUri();

  public abstract MonitoringController createMonitoringController(FragmentActivity activity);

  public abstract ScheduleRequester createScheduleRequester(Context context);

  /**
   * Default text recorded as the tracking description when a schedule is saved; subclasses may
   * override it.
   */
  public String describeSchedule(Schedule schedule) {
    return schedule.getScheduleId();
  }

  public abstract LatLng getLocation();

  public abstract Bounds createBounds();

  public abstract String getAgency();

  /**
   * Queues an asynchronous delete of the card with this id; token 0 and the cookie are handed back
   * to the handler's onDeleteComplete.
   */
  public void deleteById(AsyncQueryHandler handler, Object cookie, long id) {
    handler.startDelete(
      0,
      cookie,
      getCardsUri(),
      cardColumns.get(CardColumn.ID) + "=?",
      new String[] { Long.toString(id) });
  }

  /**
   * Saves a nearby-stops search as a close_stops_request card keyed by its JSON: an identical
   * search updates the existing row, anything else adds a new one.
   */
  public void saveCloseStops(Context context, CloseStops closeStops) {

    //  check for the request
    Cursor cursor = null;
    // Stays -1 when the query finds nothing, which selects the insert branch below.
    long id = -1;

    // Only Expose-annotated fields are serialized, so two searches with the same five values give
    // the same string and match each other.
    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    String json = gson.toJson(closeStops);

    ContentValues values = new ContentValues();
    values.put(cardColumns.get(CardColumn.TYPE), "close_stops_request");
    values.put(cardColumns.get(CardColumn.TITLE), closeStops.getAddress());
    // For stopCount 5 and route filter 12 the subtitle reads "5 stops | route filter: 12"; with a
    // null filter it is just "5 stops".
    values.put(cardColumns.get(CardColumn.SUBTITLE), closeStops.getStopCount() + " stops" + (closeStops.getRouteFilter() != null ? " | route filter: " + closeStops.getRouteFilter() : ""));
    values.put(cardColumns.get(CardColumn.DATE_TIME), Calendar.getInstance().getTimeInMillis());
    values.put(cardColumns.get(CardColumn.LAST_USED), Calendar.getInstance().getTimeInMillis());
    values.put(cardColumns.get(CardColumn.JSON), json);

    try {
      cursor = context.getContentResolver().query(
        getCardsUri(),
        null,
        cardColumns.get(CardColumn.TYPE) + "=? AND " + cardColumns.get(CardColumn.JSON) + "=?",
        new String[]{
          "close_stops_request",  //  type
          json  //  json
        },
        null);
      // Only the first match is used, and its id drives the update below.
      if (cursor != null && cursor.moveToFirst()) {
        id = getId(cursor);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    ContentResolver r = context.getContentResolver();
    // The update keeps the row id but overwrites title, subtitle, JSON and both timestamps, which
    // moves the card to the top of the LastAdded and LastUsed orders.
    if (id != -1) {
      r.update(
        getCardsUri(),
        values,
        cardColumns.get(CardColumn.ID) + "=?",
        new String[] { Long.toString(id) });
    } else {
      r.insert(getCardsUri(),
        values);
    }
  }

  public abstract String[] getBackendFiles();

  /**
   * Saves a route schedule as a schedule card titled with the route number; the JSON column holds
   * the schedule file's absolute path, or an empty string when origin is null, and updateFilePath
   * rewrites that path when the file moves.
   */
  public void saveSchedule(Context context, Schedule schedule, File origin) {

    ContentValues values = new ContentValues();
    values.put(cardColumns.get(CardColumn.TYPE), "schedule");
    values.put(cardColumns.get(CardColumn.TITLE), schedule.getNumber());
    values.put(cardColumns.get(CardColumn.SUBTITLE), schedule.getName());
    values.put(cardColumns.get(CardColumn.DATE_TIME), Calendar.getInstance().getTimeInMillis());
    values.put(cardColumns.get(CardColumn.LAST_USED), Calendar.getInstance().getTimeInMillis());
    values.put(cardColumns.get(CardColumn.JSON), origin != null ? origin.getAbsolutePath() : "");

    //  add tracking data
    if (context instanceof AdTransitTrackerActivity) {
      ((TransitTrackerActivity) context).onTrackingStarted(getContentType(), describeSchedule(schedule), null);
    }

    //  check for the request
    Cursor cursor = null;
    boolean found = false;

    try {
      // Matches on type and route number only, so saving a schedule for a route that already has a
      // card replaces that card's name, file path and timestamps.
      cursor = context.getContentResolver().query(
        getCardsUri(),
        null,
        cardColumns.get(CardColumn.TYPE) + "=? AND " + cardColumns.get(CardColumn.TITLE) + "=?",
        new String[]{
          "schedule",  //  type
          schedule.getNumber()  //  route number
        },
        null);
      if (cursor != null && cursor.moveToFirst()) {
        found = true;
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    ContentResolver r = context.getContentResolver();
    // The update repeats the type-and-title selection instead of using an id, so every row
    // matching that pair is overwritten.
    if (found) {
      r.update(
        getCardsUri(),
        values,
        cardColumns.get(CardColumn.TYPE) + "=? AND " + cardColumns.get(CardColumn.TITLE) + "=?",
        new String[]{
          "schedule",  //  type
          schedule.getNumber()  //  route number
        });
    } else {
      r.insert(getCardsUri(),
        values);
    }
  }

  /**
   * Saves a live monitoring request as a monitoring_request card, keyed like saveCloseStops by its
   * Expose-filtered JSON, with the request type kept in SUBTYPE.
   */
  public void saveMonitoringRequest(Context context, MonitoringRequest request) {
    //  check for the request
    Cursor cursor = null;
    long id = -1;

    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    String json = gson.toJson(request);

    ContentValues values = new ContentValues();
    values.put(cardColumns.get(CardColumn.TYPE), "monitoring_request");
    // Stores the enum ordinal, so stored subtypes depend on the declaration order of the request
    // type enum; reordering it changes what existing rows mean.
    values.put(cardColumns.get(CardColumn.SUBTYPE), request.getRequestType().ordinal());
    values.put(cardColumns.get(CardColumn.TITLE), request.getNumber());
    String subtitle = "";

    // Routes and Stops requests are cast to their concrete classes to get a name; Vehicles gets
    // fixed text, and any other type keeps an empty subtitle.
    switch (request.getRequestType()) {
      case Routes:
        subtitle = ((RouteMonitoringRequest) request).getRouteName();
        break;
      case Vehicles:
        subtitle = "vehicle number";
        break;
      case Stops:
        subtitle = ((StopMonitoringRequest) request).getStopName();
        break;
    }
    values.put(cardColumns.get(CardColumn.SUBTITLE), subtitle);
    values.put(cardColumns.get(CardColumn.DATE_TIME), Calendar.getInstance().getTimeInMillis());
    values.put(cardColumns.get(CardColumn.LAST_USED), Calendar.getInstance().getTimeInMillis());
    values.put(cardColumns.get(CardColumn.JSON), json);

    try {
      // Identical JSON means the same request, whose row is then updated by id; any difference in
      // an exposed field creates a separate card.
      cursor = context.getContentResolver().query(
        getCardsUri(),
        null,
        cardColumns.get(CardColumn.TYPE) + "=? AND " + cardColumns.get(CardColumn.JSON) + "=?",
        new String[] {
          "monitoring_request",  //  type
          json  //  json
        },
        null);
      if (cursor != null && cursor.moveToFirst()) {
        id = getId(cursor);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    ContentResolver r = context.getContentResolver();
    if (id != -1) {
      r.update(
        getCardsUri(),
        values,
        cardColumns.get(CardColumn.ID) + "=?",
        new String[] { Long.toString(id) });
    } else {
      r.insert(getCardsUri(),
        values);
    }
  }

  /**
   * Repoints every card whose JSON column equals the old file's absolute path to the new path;
   * schedule cards store their file path there, so this keeps them linked after the file moves,
   * and rows with other JSON are untouched.
   */
  public void updateFilePath(Context context, File originFile, File destinationFile) {

    ContentValues values = new ContentValues();
    values.put(cardColumns.get(CardColumn.JSON), destinationFile.getAbsolutePath());

    ContentResolver r = context.getContentResolver();
    r.update(getCardsUri(), values,
      cardColumns.get(CardColumn.JSON) + "=?",
      new String[] { originFile.getAbsolutePath() });
  }

  /**
   * Saves a route's trip between two stops as a schedule_stops card whose JSON, built by Gson
   * without the Expose filter, comes from the route, service, day and stop values passed in.
   */
  public void saveScheduleStops(Context context, String routeId, String routeNumber, String routeName, boolean servicesCombined, String serviceName, Days days, Stop originStop, Stop destinationStop) {
    Gson gson = new GsonBuilder().create();

    // For route 12 named Downtown the title is "12 - Downtown"; the subtitle puts the origin stop
    // name, "to" plus the destination name, and the days description on three lines.
    String cardTitle = String.format("%s - %s", routeNumber, routeName);
    String cardSubtitle = String.format("%s\nto %s\n%s", originStop.getName(),destinationStop.getName(), days.getDescription(context));

    ContentValues values = new ContentValues();
    values.put(cardColumns.get(CardColumn.TYPE), "schedule_stops");
    values.put(cardColumns.get(CardColumn.TITLE), cardTitle);
    values.put(cardColumns.get(CardColumn.SUBTITLE), cardSubtitle);
    values.put(cardColumns.get(CardColumn.DATE_TIME), Calendar.getInstance().getTimeInMillis());
    values.put(cardColumns.get(CardColumn.LAST_USED), Calendar.getInstance().getTimeInMillis());
    String json = gson.toJson(new ScheduleStops(routeId, routeNumber, routeName, servicesCombined, serviceName, days.toString(), originStop.getStopId(), destinationStop.getStopId()));
    values.put(cardColumns.get(CardColumn.JSON), json);

    //  add tracking data
    if (context instanceof AdTransitTrackerActivity) {
      TransitTrackerActivity activity = (TransitTrackerActivity) context;
      // Tracking is reported once per stop, origin first and then destination, both under the same
      // route id.
      activity.onTrackingStarted(getContentType(), routeId, originStop.getStopId());
      activity.onTrackingStarted(getContentType(), routeId, destinationStop.getStopId());
    }

    //  check for the request
    Cursor cursor = null;
    boolean found = false;

    try {
      // Matches on type, title and subtitle, not on the JSON, so two saves that differ only in
      // service name or servicesCombined share one card, and the later save's JSON wins.
      cursor = context.getContentResolver().query(
        getCardsUri(),
        null,
        cardColumns.get(CardColumn.TYPE) + "=? AND " + cardColumns.get(CardColumn.TITLE) + "=? AND " + cardColumns.get(CardColumn.SUBTITLE) + "=?",
        new String[] { "schedule_stops", cardTitle,  cardSubtitle},
        null);
      if (cursor != null && cursor.moveToFirst()) {
        found = true;
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    ContentResolver r = context.getContentResolver();
    Uri uri = getCardsUri();
    if (found) {
      r.update(
        uri,
        values,
        cardColumns.get(CardColumn.TYPE) + "=? AND " + cardColumns.get(CardColumn.TITLE) + "=? AND " + cardColumns.get(CardColumn.SUBTITLE) + "=?",
        new String[] { "schedule_stops", cardTitle,  cardSubtitle});
    } else {
      r.insert(uri,
        values);
    }
  }


  /**
   * Implemented by each subclass; nothing in this class reads it.
   */
  public abstract boolean isEnabled();
}
