/*
 * Stores alert definitions in a local SQLite table through a private open helper that creates the
 * schema and adds the direction column when upgrading from version 1. The constructor opens the
 * writable database and compiles one insert and one update statement that save reuses. save picks
 * between them by the alert's id, and findById and findAll fill subclass-supplied createDefinition
 * instances by column position.
 */
package com.gallatec.transittracker.alerts;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Database for storing alert definitions.
 *
 */
public abstract class AlertDatabase {
    /**
     * Opens alerts.sqlite at schema version 2; SQLiteOpenHelper compares this with the version
     * stored in the file to choose onCreate or onUpgrade.
     */
    private static class AlertDatabaseHelper extends SQLiteOpenHelper {
        AlertDatabaseHelper(Context context) {
            super(context, "alerts.sqlite", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // ON CONFLICT REPLACE means a row matching an existing one on stop, route, type,
            // minutes, miles, start, end and every day flag replaces that row instead of failing.
            database.execSQL("CREATE TABLE alerts(_id INTEGER PRIMARY KEY, description TEXT, route_number TEXT, stop_number TEXT, direction TEXT, stop_latitude NUMBER, stop_longitude NUMBER, type INTEGER, stop_count INTEGER, minutes INTEGER, miles NUMBER, start LONG, end LONG, sunday INTEGER, monday INTEGER, tuesday INTEGER, wednesday INTEGER, thursday INTEGER, friday INTEGER, saturday INTEGER, enabled INTEGER, error TEXT, UNIQUE(stop_number, route_number, type, minutes, miles, start, end, sunday, monday, tuesday, wednesday, thursday, friday, saturday) ON CONFLICT REPLACE)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.e("Transit Tracker", "Updating database from version " + oldVersion + " to " + newVersion + ".");
            if (newVersion >= oldVersion) {
                switch (oldVersion) {
                    case 1:
                        // Added direction.
                        try {
                            // A failed ALTER, such as when the column already exists, is only
                            // logged, so the upgrade still completes.
                            db.execSQL("ALTER TABLE alerts ADD COLUMN direction TEXT;");
                        } catch (Exception ex) {
                            Log.e("Transit Tracker", "Error upgrading from " + oldVersion + " to " + newVersion + ": " + ex.getMessage());
                        }
                        break;
                }
            } else {
                onCreate(db);
            }
        }
    }

    private SQLiteDatabase database;
    /**
     * These statements are compiled once and shared by every save, and their bindings persist
     * between calls, so save rebinds every placeholder each time.
     */
    private SQLiteStatement insertStatement;
    private SQLiteStatement updateStatement;

    public AlertDatabase(Context context) {
        AlertDatabaseHelper alertDatabaseHelper = new AlertDatabaseHelper(context);
        database = alertDatabaseHelper.getWritableDatabase();
        // The twenty placeholders follow this column order, and save binds by position, so this
        // list, the update statement and save must change together.
        insertStatement = database.compileStatement("INSERT INTO alerts(description, route_number, stop_number, direction, stop_latitude, stop_longitude, type, minutes, miles, start, end, sunday, monday, tuesday, wednesday, thursday, friday, saturday, enabled, error) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        // Uses the same twenty columns as the insert, plus a twenty-first placeholder for the _id.
        updateStatement = database.compileStatement("UPDATE alerts SET description = ?, route_number = ?, stop_number = ?, direction = ?, stop_latitude = ?, stop_longitude = ?, type = ?, minutes = ?, miles = ?, start = ?, end = ?, sunday = ?, monday = ?, tuesday = ?, wednesday = ?, thursday = ?, friday = ?, saturday = ?, enabled = ?, error = ? WHERE _id = ?");
    }

    /**
     * An id of -1 marks an unsaved alert, which is inserted and given the new rowid. Any other id
     * updates that row, and the id is returned even when no row has it.
     */
    public int save(AlertDefinition alert) {
        SQLiteStatement statement = updateStatement;
        if (alert.getId() == -1)
            statement = insertStatement;
        // bindString rejects null, so name, route number and stop code must be set. Destination
        // and error are bound as NULL when missing.
        statement.bindString(1, alert.getName());
        statement.bindString(2, alert.getRouteNumber());
        statement.bindString(3, alert.getStopCode());
        if (alert.getDestination() != null)
            statement.bindString(4, alert.getDestination());
        else
            statement.bindNull(4);
        statement.bindDouble(5, alert.getLocation().getLatitude());
        statement.bindDouble(6, alert.getLocation().getLongitude());
        // The type is stored as its ordinal and read back by position in AlertType.values(), so
        // reordering the enum changes the meaning of stored rows.
        statement.bindLong(7, alert.getType().ordinal());
        statement.bindLong(8, alert.getLeadMinutes());
        statement.bindDouble(9, alert.getRadius());
        statement.bindLong(10, alert.getStartTime().getTime());
        statement.bindLong(11, alert.getEndTime().getTime());
        // Slots 12 to 18 take days[0] to days[6], matching sunday to saturday. For example,
        // days[1] true binds 1 to slot 13, monday.
        for (int i = 12; i < 19; i++)
            statement.bindLong(i, alert.getDays()[i - 12] ? 1 : 0);
        statement.bindLong(19, alert.isEnabled() ? 1 : 0);
        // A null error is stored as NULL in the error column.
        if (alert.getError() == null) {
            statement.bindNull(20);
        } else {
            statement.bindString(20, alert.getError());
        }
        if (alert.getId() == -1)
            alert.setId((int) statement.executeInsert());
        else {
            statement.bindLong(21, alert.getId());
            statement.execute();
        }
        return alert.getId();
    }

    /**
     * Creates the alert definition for the record retrieved from the database. We
     * can't use this class directly because it is abstract. So we override this and
     * return an instance of the derived class.
     */
    protected abstract AlertDefinition createDefinition();

    /**
     * Returns null when no row has this _id. The indexes passed to set follow this projection's
     * order, and a NULL direction or error comes back as null.
     */
    public AlertDefinition findById(int id) {
        Cursor cursor = database.query("alerts", new String[] {"_id", "description", "route_number", "stop_number", "direction", "stop_latitude", "stop_longitude", "type", "minutes", "miles", "start", "end", "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "enabled", "error"}, "_id=?", new String[] {Integer.toString(id)}, null, null, null);
        AlertDefinition alert = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                alert = createDefinition();
                alert.set(cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        new GeoPoint(cursor.getDouble(5), cursor.getDouble(6)),
                        AlertDefinition.AlertType.values()[cursor.getInt(7)],
                        cursor.getInt(8),
                        cursor.getDouble(9),
                        new Date(cursor.getLong(10)),
                        new Date(cursor.getLong(11)),
                        new boolean[] {cursor.getInt(12) == 1, cursor.getInt(13) == 1, cursor.getInt(14) == 1, cursor.getInt(15) == 1, cursor.getInt(16) == 1, cursor.getInt(17) == 1, cursor.getInt(18) == 1},
                        cursor.getInt(19)==1,
                        cursor.getString(20)
                );
            }
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return alert;
    }

    /**
     * Returns an empty list for an empty table. With no ORDER BY, rows arrive in whatever order
     * SQLite returns them.
     */
    public List<AlertDefinition> findAll() {
        List<AlertDefinition> list = new ArrayList<>();
        Cursor cursor = database.query("alerts", new String[] {"_id", "description", "route_number", "stop_number", "direction", "stop_latitude", "stop_longitude", "type", "minutes", "miles", "start", "end", "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "enabled", "error"}, null, null, null, null, null);
        // moveToFirst is false for an empty result, which skips the loop. Otherwise the loop
        // builds one definition per row using the same indexes as findById.
        if (cursor.moveToFirst()) {
            do {
                AlertDefinition alert = createDefinition();
                alert.set(cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        new GeoPoint(cursor.getDouble(5), cursor.getDouble(6)),
                        AlertDefinition.AlertType.values()[cursor.getInt(7)],
                        cursor.getInt(8),
                        cursor.getDouble(9),
                        new Date(cursor.getLong(10)),
                        new Date(cursor.getLong(11)),
                        new boolean[] {cursor.getInt(12) == 1, cursor.getInt(13) == 1, cursor.getInt(14) == 1, cursor.getInt(15) == 1, cursor.getInt(16) == 1, cursor.getInt(17) == 1, cursor.getInt(18) == 1},
                        cursor.getInt(19)==1,
                        cursor.getString(20)
                );
                list.add(alert);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return list;
    }

    public void deleteById(int id) {
        database.delete("alerts", "_id=?", new String[] {Integer.toString(id)});
    }

    /**
     * The compiled statements and every query depend on this database, so no other method should
     * be called afterwards.
     */
    public void close() {
        database.close();
    }
}
