/*
 * Keeps per-alert vehicle tracking rows in their own SQLite file, with each row's recent locations
 * held as one encoded string. save inserts a VehicleStatus whose id is -1 and records the new row
 * id on it; otherwise it rewrites only the locations and eligibility. find looks a row up by
 * alert, vehicle and optional direction, and deleteByAlertId removes every row for an alert.
 */
package com.gallatec.transittracker.alerts;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

/**
 * Stores status information for vehicles being tracked.
 *
 */
public class StatusDatabase {
    private static class StatusDatabaseHelper extends SQLiteOpenHelper {

        StatusDatabaseHelper(Context context) {
            super(context, "statuses.sqlite", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL("CREATE TABLE statuses(_id INTEGER PRIMARY KEY, alert_id INTEGER, vehicle_number TEXT, direction TEXT, locations TEXT, eligible INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

        }
    }

    private SQLiteDatabase database;
    private SQLiteStatement insertStatement;
    private SQLiteStatement updateStatement;

    public StatusDatabase(Context context) {
        StatusDatabaseHelper statusDatabaseHelper = new StatusDatabaseHelper(context);
        database = statusDatabaseHelper.getWritableDatabase();
        insertStatement = database.compileStatement("INSERT OR IGNORE INTO statuses(alert_id, vehicle_number, direction, locations, eligible) VALUES(?, ?, ?, ?, ?)");
        // Only locations and eligible change after insert; the alert, vehicle number and direction
        // stay as first written.
        updateStatement = database.compileStatement("UPDATE statuses SET locations = ?, eligible = ? WHERE _id = ?");
    }

    public int save(VehicleStatus vehicleStatus) {
        if (vehicleStatus.getId() == -1) {
            insertStatement.bindLong(1, vehicleStatus.getAlertId());
            insertStatement.bindString(2, vehicleStatus.getVehicleNumber());
            if (vehicleStatus.getDirection() != null)
                insertStatement.bindString(3, vehicleStatus.getDirection());
            else
                insertStatement.bindNull(3);
            insertStatement.bindString(4, vehicleStatus.encodeLocations());
            insertStatement.bindLong(5, vehicleStatus.isEligible() ? 1 : 0);
            // Storing the rowid on the status sends its next save down the update branch.
            vehicleStatus.setId((int) insertStatement.executeInsert());
        } else {
            updateStatement.bindString(1, vehicleStatus.encodeLocations());
            updateStatement.bindLong(2, vehicleStatus.isEligible() ? 1 : 0);
            updateStatement.bindLong(3, vehicleStatus.getId());
            updateStatement.execute();
        }
        return vehicleStatus.getId();
    }

    /**
     * Returns the first matching status, or null when nothing matches or the query throws. A
     * non-null direction also matches rows stored with a NULL or empty direction. A null direction
     * matches any direction and drops that column from the projection.
     */
    public VehicleStatus find(int alertId, String vehicleNumber, String direction) {
        Cursor cursor = null;
        try {
            cursor = database.query("statuses",
                    direction != null ?
                            new String[]{"_id", "alert_id", "vehicle_number", "direction", "locations", "eligible"} :
                            new String[]{"_id", "alert_id", "vehicle_number", "locations", "eligible"},
                    direction != null ? "alert_id=? AND vehicle_number=? AND (direction IS NULL OR direction=? OR direction=?)" :
                            "alert_id=? AND vehicle_number=?",
                    direction != null ? new String[]{Integer.toString(alertId), vehicleNumber, "", direction} :
                            new String[]{Integer.toString(alertId), vehicleNumber},
                    null, null, null);
        } catch (Exception ex) {
            // The cursor stays null after a failure, so the method returns null.
            ex.printStackTrace();
		}
        VehicleStatus status = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                if (direction != null) {
                    // A stored NULL direction becomes an empty string.
                    status = new VehicleStatus(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), !cursor.isNull(3) ? cursor.getString(3) : "", cursor.getString(4), cursor.getInt(5) == 1);
                } else {
                    // Without the direction column, locations are at index 3 and eligible at index
                    // 4, and the status gets an empty direction.
                    status = new VehicleStatus(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), "", cursor.getString(3), cursor.getInt(4) == 1);
                }
            }
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return status;
    }

    public void close() {
        database.close();
    }

    /**
     * Deletes every status row linked to this alert id; an id with no rows deletes nothing.
     */
    public void deleteByAlertId(int alertId) {
        database.delete("statuses", "alert_id=?", new String[] {Integer.toString(alertId)});
    }
}
