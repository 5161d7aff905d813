/*
 * Opens the app's SQLite database at schema version 3 and owns its two tables, transitcard and
 * message. Creating the database builds both tables. Any version change logs the step, drops both
 * tables and builds them again, so an upgrade discards every stored row.
 */
package com.gallatec.metrotrackerfree.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MetroLiteDatabase extends SQLiteOpenHelper {

    public MetroLiteDatabase(Context context){
        // Version 3 is compared with the stored version. Raising it triggers onUpgrade, which here
        // wipes the data.
        super(context, "metro_lite.db", null, 3);
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE `transitcard` (_id INTEGER PRIMARY KEY AUTOINCREMENT, `type` TEXT, `subtype` TEXT, `title` TEXT, `subtitle` TEXT, `json` TEXT, `date_time` LONG, `last_used` LONG)");
        database.execSQL("CREATE TABLE `message` (_id INTEGER PRIMARY KEY AUTOINCREMENT, `date_time` LONG, `text` TEXT)");
        afterCreate(database);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgradeDatabase(db, oldVersion, newVersion);
    }

    private void afterCreate(SQLiteDatabase database){
    }

    // Drops all tables and creates them again
    private void dropTables(SQLiteDatabase database){
        database.execSQL("DROP TABLE IF EXISTS `transitcard`");
        database.execSQL("DROP TABLE IF EXISTS `message`");
        // Rebuilding goes through onCreate, so creation and upgrade share one schema definition.
        onCreate(database);
    }

    private void upgradeDatabase(SQLiteDatabase database, int oldVersion, int newVersion){
        Log.e("MetroLiteDatabase", "Updating database from version " + oldVersion + " to " +
                newVersion + ".");
        dropTables(database);
    }
}
