package com.gallatec.transittracker.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.gallatec.transittracker.model.api.Schedule;
import com.gallatec.transittracker.model.api.Service;
import com.gallatec.transittracker.model.api.Stop;
import com.gallatec.transittracker.model.api.Vehicle;
import com.gallatec.transittracker.ui.*;
import com.gallatec.transittracker.ui.Route;
import com.gallatec.transittracker.ui.track.RouteVariant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

@SuppressLint("DefaultLocale")
public abstract class GtfsDatabase extends SQLiteOpenHelper {
    /**
     * These caches are static, so all instances share them for the life of the process. They are
     * plain HashMaps with no locking, so they should only be used from one thread.
     */
    protected static HashMap<String,List<List<LatLng>>> shapes = new HashMap<>();
    protected static HashMap<String,List<LatLng>> polylines = new HashMap<>();
    protected static HashMap<String,List<Stop>> stopsCache = new HashMap<>();
    protected static HashMap<String,String> routeNames = new HashMap<>();
    protected static HashMap<String,String> routeIds = new HashMap<>();

    protected SQLiteDatabase db;

    private String databaseDir;
    private String dbFileName;
    private String dbPath;

    /**
     * The helper is named name+version+".sqlite", for example "gtfs3.sqlite" for name "gtfs" and
     * version 3. Queries, however, run against db, which is opened separately from gtfs.sqlite in
     * the app's databases directory.
     */
    public GtfsDatabase(Context context, String name, int version) throws IOException {
        super(context, String.format("%s%d.sqlite", name, version), null, version);

        // set up the database
        databaseDir = context.getApplicationInfo().dataDir + "/databases/";
        dbFileName = "gtfs.sqlite";
        dbPath = String.format("%s%s", databaseDir, dbFileName);

        // Opens the file right away, so every query method can use db without a null check.
        openDatabase();
    }

    /**
     * Reads one variable-length value starting at index: each character minus 63 gives 5 data
     * bits, and a chunk of 0x20 or more means another chunk follows. Returns the signed value and
     * the index just past its last character.
     */
    private DecodedValue decodeValue(String polyline, int index) {
        int result = 0;
        int shift = 0;
        int b;
        do {
            // No bounds check is done, so the string must end on a chunk below 0x20. A string cut
            // off mid-value throws StringIndexOutOfBoundsException.
            b = polyline.charAt(index++) - 63;
            // Chunks are least significant first, each one shifted 5 bits further left than the
            // one before.
            result |= (b & 0x1f) << shift;
            shift += 5;
        } while (b >= 0x20);

        int decoded;
        // The lowest bit holds the sign. For example, result 4 gives 2, while result 3 gives ~1,
        // which is -2.
        if ((result & 0x1) > 0) {
            decoded = ~(result >> 1);
        } else {
            decoded = (result >> 1);
        }

        // return index and value
        return new DecodedValue(decoded, index);
    }

    public static List<List<LatLng>> getCachedShapes(Schedule schedule, Service service) {
        // The key parts are joined with no separator. It must be built exactly as in queryShapes,
        // or cached entries are never found.
        String key = String.format("%s%s%s%s", schedule.getNumber(), service.getDays().toString(), service.getName(), service.getDirection());

        // Returns null both when the key is missing and when null was stored for it.
        if (shapes.containsKey(key))
           return shapes.get(key);

        return null;
    }

    /**
     * fetchRouteId stores null for routes with no id. This method returns null for those routes as
     * well as for routes never looked up, so callers cannot tell the two apart.
     */
    public static String getCachedRouteId(Vehicle vehicle) {
        if (routeIds.containsKey(vehicle.getRoute()))
            return routeIds.get(vehicle.getRoute());

        return null;
    }

    public static List<LatLng> getCachedPolyline(Vehicle vehicle) {
        String key = vehicleCacheKey(vehicle);

        if (polylines.containsKey(key))
            return polylines.get(key);

        return null;
    }

    public static List<Stop> getCachedStops(Vehicle vehicle) {
        String key = vehicleCacheKey(vehicle);

        if (stopsCache.containsKey(key))
            return stopsCache.get(key);

        return null;
    }

    /**
     * The key includes today's day name, so an entry cached on one day is not found on another
     * day, even when the same vehicle asks again.
     */
    public static String vehicleCacheKey(Vehicle vehicle) {
        return String.format("%s%s%s%s", vehicle.getRoute(), currentDayName(), vehicle.getDirection(), vehicle.getTrip());
    }

    /**
     * Returns the lowercase day name, which is also the name of a 0/1 column in routes. The query
     * methods put it straight into their WHERE clauses.
     */
    private static String currentDayName() {
        String dayName = null;
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        switch (day) {
            case Calendar.SUNDAY:
                dayName = "sunday";
                break;

            case Calendar.MONDAY:
                dayName = "monday";
                break;

            case Calendar.TUESDAY:
                dayName = "tuesday";
                break;

            case Calendar.WEDNESDAY:
                dayName = "wednesday";
                break;

            case Calendar.THURSDAY:
                dayName = "thursday";
                break;

            case Calendar.FRIDAY:
                dayName = "friday";
                break;

            case Calendar.SATURDAY:
                dayName = "saturday";
                break;
        }

        return dayName;
    }

    public static String getCachedRouteName(String route) {
        if (routeNames.containsKey(route))
            return routeNames.get(route);

        return null;
    }

    /**
     * Opens read-only. If SQLite reports "readonly database", the file is opened read-write once
     * and closed, then reopened read-only. Any other failure, or one with no message, is rethrown
     * to the caller.
     */
    private void openDatabase() throws SQLException {
        try {
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            String message = e.getMessage();
            if (message == null)
                throw e;
            message = message.toLowerCase();

            if (message.contains("readonly database")) {
                // open it writable once, then reopen it read-only
                db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
                db.close();

                db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
            } else {
                throw e;
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    protected abstract Route createRoute(String route, String name);

    /**
     * Older database files may lack routes.id, so the schema is checked before that column is
     * selected. When it is missing, null is returned and cached.
     */
    public String fetchRouteId(Vehicle vehicle) {
        // should we have an id?
        boolean hasId = false;

        // check whether the routes table has an id column
        Cursor cursor = db.rawQuery("PRAGMA table_info('routes')", null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (cursor.getString(cursor.getColumnIndex("name")).equals("id")) {
                    hasId = true;
                    break;
                }
            } while (cursor.moveToNext());

            cursor.close();
        }

        String routeId = null;

        if (hasId) {
            // run the query to get the id of the vehicle's route
            Cursor routeIdCursor =  db.query(true, "routes", new String[] { "id" }, "route=?", new String[]{ vehicle.getRoute() }, null,null,null, null);

            if (routeIdCursor.moveToFirst())
                routeId = routeIdCursor.getString(routeIdCursor.getColumnIndex("id"));

            routeIdCursor.close();
        }

        // store route -> id in cache
        routeIds.put(vehicle.getRoute(), routeId);  // stores null if none found

        return routeId;
    }

    /**
     * Returns decoded shapes for every routes row matching this service's days and direction. If
     * no row matches the direction, it falls back to matching days only. Returns null when nothing
     * matches, and only a non-empty result is cached.
     */
    public List<List<LatLng>> queryShapes(Schedule schedule, Service service) {
        List<List<LatLng>> routeShapes = new ArrayList<>();

        String key = String.format("%s%s%s%s", schedule.getNumber(), service.getDays().toString(), service.getName(), service.getDirection());

        // the name may hold several directions separated by /
        String[] directions = service.getName().split("/");

        // The order must match the placeholders: route number, the seven day flags from Sunday to
        // Saturday, then inbound_outbound. The directions are appended after these.
        String[] dayArgs = new String[]{ schedule.getNumber(), service.getDays().isSunday() ? "1" : "0", service.getDays().isMonday() ? "1" : "0",
                service.getDays().isTuesday() ? "1" : "0", service.getDays().isWednesday()? "1" : "0",
                service.getDays().isThursday() ? "1" : "0", service.getDays().isFriday() ? "1" : "0",
                service.getDays().isSaturday() ? "1" : "0", Integer.toString(service.getDirection())
        };

        // the directions are bound after the day filters
        String[] selectionArgs = Arrays.copyOf(dayArgs, dayArgs.length + directions.length);
        System.arraycopy(directions, 0, selectionArgs, dayArgs.length, directions.length);

        // run the query to get the polylines for current service
        Cursor routesCursor = db.query("routes", new String[]{ "polyline" }, "UPPER(route)=UPPER(?) AND sunday=? AND monday=? AND tuesday=? AND wednesday=? AND thursday=? AND friday=? AND saturday=? AND inbound_outbound=? AND direction in (" + TextUtils.join(", ", Collections.nCopies(directions.length, "?")) + ")",
                selectionArgs, null,null,null);

        // This second query drops the direction filter, so shapes for every direction on those
        // days can be returned.
        if (routesCursor == null || !routesCursor.moveToFirst()) {
            if (routesCursor != null)
                routesCursor.close();
            routesCursor = db.query("routes", new String[]{"polyline"}, "UPPER(route)=UPPER(?) AND sunday=? AND monday=? AND tuesday=? AND wednesday=? AND thursday=? AND friday=? AND saturday=?",
                    new String[]{schedule.getNumber(), service.getDays().isSunday() ? "1" : "0", service.getDays().isMonday() ? "1" : "0",
                            service.getDays().isTuesday() ? "1" : "0", service.getDays().isWednesday()? "1" : "0",
                            service.getDays().isThursday() ? "1" : "0", service.getDays().isFriday() ? "1" : "0",
                            service.getDays().isSaturday() ? "1" : "0"
                    }, null,null,null);
        }

        if (routesCursor.moveToFirst()) {
            do {
                // decode the polyline!
                List<LatLng> routeShape = decodePolyline(routesCursor.getString(0));

                // add it
                routeShapes.add(routeShape);
            } while (routesCursor.moveToNext());

            // add it to our cache
            if (routeShapes.size() > 0)
                shapes.put(key, routeShapes);
        }

        routesCursor.close();

        if (routeShapes.size() <= 0)
            routeShapes = null;   // returns null if none found

        return routeShapes;
    }

    // lists routes, optionally only those serving the given stop number
    public List<Route> queryRoutes(String stopNumber, boolean liveOnly) {
        List<Route> routes = new ArrayList<>();

        String stopId = null;
        if (stopNumber != null && stopNumber.length() > 0) {
            // get the stop selected as filter
            Cursor stopCursor = db.rawQuery("select id, number from stops", null);

            // did we get the id of the stop for this number?
            if (stopCursor.moveToFirst()) {
                do {
                    // let's keep the id around, if it is our stop
                    if (stopCursor.getString(1).equals(stopNumber)) {
                        stopId = stopCursor.getString(0);
                        break;
                    }
                } while (stopCursor.moveToNext());
            }

            // either way we must close the cursor
            stopCursor.close();

            // fetch all results, we will be looping and checking each row's string anyway
            Cursor routesCursor = db.rawQuery("select route, name, stops from routes" + ( (!liveOnly) ? "" : " where realtime=?"), (!liveOnly) ? null : new String[]{ "1" });

            // did we find any route?
            if (routesCursor.moveToFirst()) {
                do {
                    // if the route serves the stop, let's store the route
                    if (stopId != null && ("|" + routesCursor.getString(2) + "|").contains("|" + stopId + "|")) {
                        Route route = createRoute(routesCursor.getString(0), routesCursor.getString(1));

                        if (!routes.contains(route))
                            routes.add(route);
                    }
                } while (routesCursor.moveToNext());
            }

            routesCursor.close();
        } else {
            // run the query to get just distinct routes and names
            Cursor routesCursor = db.rawQuery("select distinct route, name from routes" + ( (!liveOnly) ? "" : " where realtime=?"), (!liveOnly) ? null : new String[]{ "1" });

            // did we get results?
            if (routesCursor.moveToFirst()) {
                do {
                    // create the route from the cursor
                    Route route = createRoute(routesCursor.getString(0), routesCursor.getString(1));

                    // add to our list
                    routes.add(route);
                } while (routesCursor.moveToNext());
            }

            // close the cursor
            routesCursor.close();
        }

        return routes;
    }

    /**
     * Tries three lookups in turn, falling back whenever the previous one finds nothing: by trip
     * on today's schedule, then by direction, then by route alone for today. Returns null when
     * even the last lookup finds nothing.
     */
    public List<LatLng> queryPolyline(Vehicle vehicle) {
        List<LatLng> polyline = null;

        String route = vehicle.getRoute();
        String direction = vehicle.getDirection();
        String trip = Integer.toString(vehicle.getTrip());
        String day = currentDayName();

        String key = vehicleCacheKey(vehicle);

        // run the query to get the polyline for trip
        Cursor polyCursor = null;
        if (trip != null && trip.length() > 0) {
            // Trips are stored delimited by pipes, so matching "|trip|" prevents one trip number
            // matching inside a longer one.
            polyCursor = db.query("routes", new String[]{"polyline"}, "UPPER(route)=UPPER(?) AND " + day + "=? AND trips LIKE '%|" + trip + "|%'",
                    new String[]{route, Integer.toString(1)}, null, null, null);
        }

        // if our first effort doesn't work, try using direction
        if ((polyCursor == null || !polyCursor.moveToFirst()) && (direction != null && direction.length() > 0)) {
            if (polyCursor != null)
                polyCursor.close();
            // A direction of "0" or "1" is treated as the inbound/outbound flag. Any other value
            // is matched as a substring of the direction name, ignoring case.
            if (direction.equals("0") || direction.equals("1")) {   // inbound/outbound flag
                polyCursor = db.query("routes", new String[]{"polyline"}, "UPPER(route)=UPPER(?) AND " + day + "=? AND inbound_outbound=?",
                        new String[]{route, Integer.toString(1), direction}, null, null, null);
            } else {
                polyCursor = db.query("routes", new String[]{"polyline"}, "UPPER(route)=UPPER(?) AND " + day + "=? AND UPPER(direction) LIKE ?",
                        new String[]{route, Integer.toString(1), "%" + direction.toUpperCase() + "%"}, null, null, null);
            }
        }

        // still did we find anything?
        if (polyCursor == null || !polyCursor.moveToFirst()) {
            if (polyCursor != null)
                polyCursor.close();
            polyCursor = db.query("routes", new String[]{"polyline"}, "UPPER(route)=UPPER(?) AND " + day + "=?",
                    new String[]{route, Integer.toString(1)}, null, null, null);
        }

        if (polyCursor.moveToFirst()) {
            // decode the polyline!
            polyline = decodePolyline(polyCursor.getString(0));

            // add it to our cache if valid
            if (polyline.size() > 0)
                polylines.put(key, polyline);
        }

        polyCursor.close();

        return polyline;
    }

    /**
     * Uses the same three-step fallback as queryPolyline, but returns the ordered stops of the
     * matched row instead of its shape.
     */
    public List<Stop> queryStops(Vehicle vehicle) {
        List<Stop> stops = null;

        String route = vehicle.getRoute();
        String direction = vehicle.getDirection();
        String trip = Integer.toString(vehicle.getTrip());
        String day = currentDayName();

        String key = vehicleCacheKey(vehicle);

        // run the query to get the stops for trip
        Cursor stopsCursor = null;
        if (trip != null && trip.length() > 0) {
            stopsCursor = db.query("routes", new String[]{"stops"}, "UPPER(route)=UPPER(?) AND " + day + "=? AND trips LIKE '%|" + trip + "|%'",
                    new String[]{route, Integer.toString(1)}, null, null, null);
        }

        // if our first effort doesn't work, try using direction
        if ((stopsCursor == null || !stopsCursor.moveToFirst()) && (direction != null && direction.length() > 0)) {
            if (stopsCursor != null)
                stopsCursor.close();
            if (direction.equals("0") || direction.equals("1")) {   // inbound/outbound flag
                stopsCursor = db.query("routes", new String[]{"stops"}, "UPPER(route)=UPPER(?) AND " + day + "=? AND inbound_outbound=?",
                        new String[]{route, Integer.toString(1), direction}, null, null, null);
            } else {
                stopsCursor = db.query("routes", new String[]{"stops"}, "UPPER(route)=UPPER(?) AND " + day + "=? AND UPPER(direction) LIKE ?",
                        new String[]{route, Integer.toString(1), "%" + direction.toUpperCase() + "%"}, null, null, null);
            }
        }

        // still did we find anything?
        if (stopsCursor == null || !stopsCursor.moveToFirst()) {
            if (stopsCursor != null)
                stopsCursor.close();
            stopsCursor = db.query("routes", new String[]{"stops"}, "UPPER(route)=UPPER(?) AND " + day + "=?",
                    new String[]{route, Integer.toString(1)}, null, null, null);
        }

        if (stopsCursor.moveToFirst()) {
            // get stop info for these stops
            stops = queryStopsByIds(stopsCursor.getString(0));

            // add it to our cache if valid
            if (stops.size() > 0)
                stopsCache.put(key, stops);
        }

        stopsCursor.close();

        return stops;
    }

    // decodes an encoded polyline string into a list of points
    protected List<LatLng> decodePolyline(String polyline) {
        List<LatLng> coordinatePairs = new ArrayList<>();

        int index = 0;
        double latitude = 0;
        double longitude = 0;

        while (index < polyline.length()) {
            DecodedValue latResult = decodeValue(polyline, index);
            index = latResult.getNextIndex();

            latitude += latResult.getValue();

            // Latitude and longitude always come in pairs, so a string holding an odd number of
            // values throws here.
            DecodedValue lngResult = decodeValue(polyline, index);
            index = lngResult.getNextIndex();

            longitude += lngResult.getValue();

            // The sums are in units of 1e-5 degrees. Multiplying by 10 and dividing by 1e6 is the
            // same as dividing by 1e5, so a sum of 3850000 gives 38.5.
            LatLng point = new LatLng((latitude * 10) / 1e6, (longitude * 10) / 1e6);
            coordinatePairs.add(point);
        }

        return coordinatePairs;
    }

    @Override
    public synchronized void close() {
        if (db != null) {
            db.close();
        }

        super.close();
    }

    // looks up the name of a route and caches it
    public String queryRouteName(String route) {
        String routeName = null;

        Cursor routeCursor = db.query("routes", new String[]{ "name" }, "UPPER(route)=UPPER(?)", new String[]{ route }, null,null,null);
        if (routeCursor.moveToFirst()) {
            // read the route name
            routeName = routeCursor.getString(0);

            // store route in cache
            routeNames.put(route, routeName);
        }

        // close cursor
        routeCursor.close();

        return routeName;
    }

    /**
     * With a route, stops from all of its rows are returned, each tagged with that row's direction
     * and de-duplicated by equals. Without a route, every stop is returned with an empty
     * direction.
     */
    public List<com.gallatec.transittracker.ui.Stop> queryDirectedStops(String intentRoute) {
        List<com.gallatec.transittracker.ui.Stop> directedStops = new ArrayList<>();

        if (intentRoute != null && intentRoute.length() > 0) {
            // run the query to get a list of stops for this route
            Cursor routesCursor = db.query("routes", new String[]{"stops", "direction"}, "UPPER(route)=UPPER(?)",
                    new String[]{intentRoute}, null, null, null);

            // did we get results?
            if (routesCursor.moveToFirst()) {
                do {
                    // look up the stops listed for this route
                    List<Stop> routeStops = queryStopsByIds(routesCursor.getString(0));

                    // get direction for these stops
                    String routeDirection = routesCursor.getString(1);

                    // add the stops from the cursor
                    for (Stop stop : routeStops) {
                        // create the directed stop
                        com.gallatec.transittracker.ui.Stop directedStop = new com.gallatec.transittracker.ui.Stop(stop.getStopId(), stop.getNumber(), stop.getName(), routeDirection,
                                stop.getLatitude(), stop.getLongitude());

                        // add it
                        if (!directedStops.contains(directedStop))
                            directedStops.add(directedStop);
                    }
                } while (routesCursor.moveToNext());
            }

            // close the cursor
            routesCursor.close();
        } else {
            // run the query to get a list of all stops
            Cursor stopsCursor = db.rawQuery("select distinct id, number, name, latitude, longitude from stops", null);

            // did we get any?
            if (stopsCursor.moveToFirst()) {
                do {
                    // create a new stop
                    com.gallatec.transittracker.ui.Stop directedStop = new com.gallatec.transittracker.ui.Stop(stopsCursor.getString(0), stopsCursor.getString(1),
                            stopsCursor.getString(2), "", stopsCursor.getDouble(3),
                            stopsCursor.getDouble(4));

                    // add to list
                    directedStops.add(directedStop);
                } while (stopsCursor.moveToNext());
            }

            // done
            stopsCursor.close();
        }

        return directedStops;
    }

    public Stop queryStop(String stopNumber) {
        Stop stop = null;

        // find the right stop for this number
        Cursor stopCursor = db.query("stops", new String[] { "id", "number", "name", "latitude", "longitude" }, "number=?",
                new String[] { stopNumber }, null, null, null);

        // did we get it?
        if (stopCursor.moveToFirst()) {
            stop = new Stop(stopCursor.getString(0), stopCursor.getString(1),
                    stopCursor.getString(2), stopCursor.getDouble(3),
                    stopCursor.getDouble(4));
        }

        stopCursor.close();

        return stop;
    }

    /**
     * Returns today's variants of each route that serves the stop, sorted by direction, then code,
     * then name. The result is empty when no stop has that number.
     */
    public List<RouteVariant> queryRoutesForStop(String stopNumber) {
        // list to hold the variants
        List<RouteVariant> variants = new ArrayList<>();

        // find the right stop for this number
        Cursor stopCursor = db.query("stops", new String[]{ "id" }, "number=?",
                new String[]{ stopNumber }, null, null, null);

        // did we get it?
        if (stopCursor.moveToFirst()) {
            // get the stop id
            String stopId = stopCursor.getString(0);

            // should we have an id?
            boolean hasId = false;

            // check whether the routes table has an id column
            Cursor cursor = db.rawQuery("PRAGMA table_info('routes')", null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    if (cursor.getString(cursor.getColumnIndex("name")).equals("id")) {
                        hasId = true;
                        break;
                    }
                } while (cursor.moveToNext());

                cursor.close();
            }

            // need day filter
            String dayName = currentDayName();

            // get routes for this stop, during current day
            Cursor variantCursor = db.query(true, "routes",
                    (hasId) ? new String[]{ "id", "route", "name", "direction", "polyline", "stops" } : new String[]{ "route", "name", "direction", "polyline", "stops" },
                    dayName + "=? AND instr('|' || stops || '|', ?) > 0", new String[]{Integer.toString(1), "|" + stopId + "|"}, null, null, null, null);

            // bring in the variants
            if (variantCursor.moveToFirst()) {
                do {
                    // create variant
                    RouteVariant variant = new RouteVariant((hasId) ? variantCursor.getString(variantCursor.getColumnIndex("id")) : null,
                                    variantCursor.getString(variantCursor.getColumnIndex("route")),
                                    variantCursor.getString(variantCursor.getColumnIndex("name")),
                                    variantCursor.getString(variantCursor.getColumnIndex("direction")),
                                    dayName,
                                    decodePolyline(variantCursor.getString(variantCursor.getColumnIndex("polyline"))),
                                    queryStopsByIds(variantCursor.getString(variantCursor.getColumnIndex("stops"))));

                    // bring it in
                    variants.add(variant);
                } while (variantCursor.moveToNext());
            }

            variantCursor.close();
        }

        // done with stop cursor
        stopCursor.close();

        // sort the routes
        Collections.sort(variants, new Comparator<RouteVariant>() {
            @Override
            public int compare(RouteVariant v1, RouteVariant v2) {
                // Comparing on getDirection throws if any variant has a null direction.
                int result = v1.getDirection().compareTo(v2.getDirection());
                if (result == 0)
                    result = v1.getCode().compareTo(v2.getCode());

                // sort by name as last possibility
                if (result == 0)
                    result = v1.getName().compareTo(v2.getName());

                return result;
            }
        });

        // done
        return variants;
    }

    /**
     * Takes a pipe-separated id list and returns the stops in that same order. An id with no
     * matching stop row adds a null entry. If no ids match at all, the list is empty.
     */
    protected List<Stop> queryStopsByIds(String stopIds) {
        // split string into array
        String[] splitStops = stopIds.split("\\|");

        // map the stops by id
        HashMap<String,Stop> stopMap = new HashMap<>();
        List<Stop> allStops = new ArrayList<>();

        // run a query to get all the stops
        Cursor stopsCursor = db.query("stops", new String[] { "id", "number", "name", "latitude", "longitude" }, String.format("id IN (\"%s\")", stopIds.replace("|", "\",\"")), null,null,null,null);

        // did we get them?
        if (stopsCursor.moveToFirst()) {
            // read in stops as map
            do {
                // create the stop
                Stop stop = new Stop(stopsCursor.getString(0), stopsCursor.getString(1),
                    stopsCursor.getString(2), stopsCursor.getDouble(3),
                    stopsCursor.getDouble(4));

                // add to map
                stopMap.put(stopsCursor.getString(0), stop);
            } while (stopsCursor.moveToNext());

            // copy out stops into list in the right order
            for (int idx = 0; idx < splitStops.length; ++idx) {
                allStops.add(stopMap.get(splitStops[idx]));
            }
        }

        // done with stops cursor
        stopsCursor.close();

        // return what we found
        return allStops;

    }

    public class DecodedValue {
        private int nextIndex;
        private int value;

        public DecodedValue(int value, int nextIndex) {
            this.value = value;
            this.nextIndex = nextIndex;
        }

        public int getNextIndex() {
            return nextIndex;
        }

        public int getValue() {
            return value;
        }
    }
}
