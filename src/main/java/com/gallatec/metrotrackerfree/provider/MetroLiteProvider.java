/*
 * Exposes the two database tables through a content provider. A static UriMatcher maps four URI
 * shapes to codes: 0 for all transit cards, 1 for one card by numeric id, 2 for all messages and 3
 * for one message. Every operation switches on that code to pick the table, and for the item codes
 * it restricts the operation to the id in the last path segment. Writes run inside a database
 * transaction and then send change notifications on the URI, which reach cursors that query
 * registered with setNotificationUri.
 */
package com.gallatec.metrotrackerfree.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.gallatec.metrotrackerfree.database.MetroLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class MetroLiteProvider extends ContentProvider {
    /**
     * This authority must equal the one in the matcher entries below, or no URI built from these
     * constants will match.
     */
    public static final Uri baseUri = Uri.parse("content://com.gallatec.metrotracker.provider.metro_lite");
    /**
     * The table name, backticks included, is the path segment, so callers must build URIs from
     * these constants rather than from the bare table name.
     */
    public static final Uri transitCardUri = Uri.withAppendedPath(baseUri, "`transitcard`");
    public static final Uri messageUri = Uri.withAppendedPath(baseUri, "`message`");
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private MetroLiteDatabase database;

    static {
        uriMatcher.addURI("com.gallatec.metrotracker.provider.metro_lite", "`transitcard`", 0);
        // The # pattern matches only numeric segments, which is what lets the item cases treat
        // getLastPathSegment as a row id.
        uriMatcher.addURI("com.gallatec.metrotracker.provider.metro_lite", "`transitcard`/#", 1);
        uriMatcher.addURI("com.gallatec.metrotracker.provider.metro_lite", "`message`", 2);
        uriMatcher.addURI("com.gallatec.metrotracker.provider.metro_lite", "`message`/#", 3);
    }

    @Override
    public final int delete(Uri uri, String whereClause, String[] whereArgs) {
        int deletedRows = 0;
        SQLiteDatabase database = this.database.getWritableDatabase();
        List<Uri> urisToNotify = new ArrayList<>();
        try {
            database.beginTransaction();
            switch (uriMatcher.match(uri)) {
                case 0:
                    deletedRows = database.delete("`transitcard`", whereClause, whereArgs);
                    break;
                case 1:
                    // For an item URI the caller's where clause and arguments are ignored, and
                    // only the id from the path selects the row.
                    deletedRows = database.delete("`transitcard`", "_id=?", new String[]{
                            uri.getLastPathSegment()});
                    break;
                case 2:
                    deletedRows = database.delete("`message`", whereClause, whereArgs);
                    break;
                case 3:
                    deletedRows = database.delete("`message`", "_id=?", new String[]{
                            uri.getLastPathSegment()});
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported URI:" + uri);
            }
        } finally {
            database.setTransactionSuccessful();
            database.endTransaction();
        }

        // Observers are notified only when something was removed, so deleting a missing id stays
        // silent.
        if (deletedRows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            for (Uri notifyUri : urisToNotify) {
                getContext().getContentResolver().notifyChange(notifyUri, null);
            }
        }
        return deletedRows;
    }

    @Override
    public final String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 0:
                return "vnd.android.cursor.dir/vnd.metro_lite.transitcard";
            case 1:
                return "vnd.android.cursor.item/vnd.metro_lite.transitcard";
            case 2:
                return "vnd.android.cursor.dir/vnd.metro_lite.message";
            case 3:
                return "vnd.android.cursor.item/vnd.metro_lite.message";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        Uri result = null;
        SQLiteDatabase database = this.database.getWritableDatabase();
        boolean replaceOrThrow = false;
        // This key is a flag, not a column. It chooses replace over plain insert, and it is
        // removed from the caller's ContentValues before the values reach the table.
        if (values.containsKey("__sql_insert_or_replace__")) {
            replaceOrThrow = values.getAsBoolean("__sql_insert_or_replace__");
            values.remove("__sql_insert_or_replace__");
        }
        try {
            database.beginTransaction();
            long rowId;
            Uri contentUri;
            ContentResolver contentResolver;
            switch (uriMatcher.match(uri)) {
                // An item URI inserts into the same table as the directory URI, the id in the URI
                // is not used, and SQLite assigns the new row id.
                case 0:
                case 1:
                    if (replaceOrThrow) {
                        rowId = database.replaceOrThrow("`transitcard`", null, values);
                    } else {
                        rowId = database.insertOrThrow("`transitcard`", null, values);
                    }
                    // The returned URI is built from the new row id; for example, row 12 gives
                    // transitCardUri with /12 appended.
                    contentUri = ContentUris.withAppendedId(transitCardUri, rowId);
                    contentResolver = getContext().getContentResolver();
                    break;
                case 2:
                case 3:
                    if (replaceOrThrow) {
                        rowId = database.replaceOrThrow("`message`", null, values);
                    } else {
                        rowId = database.insertOrThrow("`message`", null, values);
                    }
                    contentUri = ContentUris.withAppendedId(messageUri, rowId);
                    contentResolver = getContext().getContentResolver();
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported URI:" + uri);
            }
            contentResolver.notifyChange(contentUri, null);
            result = contentUri;
        } catch (Exception ex) {
            Log.e("MetroLiteProvider", ex.getMessage(), ex);
        } finally {
            database.setTransactionSuccessful();
            database.endTransaction();
        }

        return result;
    }

    @Override
    public final boolean onCreate() {
        // This only constructs the helper. SQLiteOpenHelper opens or creates the file lazily on
        // the first getReadableDatabase or getWritableDatabase call.
        this.database = new MetroLiteDatabase(getContext());
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String whereClause,
            String[] whereArgs, String orderBy) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        SQLiteDatabase database = this.database.getReadableDatabase();
        String table = null;
        switch (uriMatcher.match(uri)) {
            case 0:
                table = "`transitcard`";
                break;
            case 1:
                table = "`transitcard`";
                // The id is concatenated into SQL directly, and the # match limits it to digits.
                // The builder ANDs this restriction with any where clause the caller passes.
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case 2:
                table = "`message`";
                break;
            case 3:
                table = "`message`";
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI:" + uri);
        }
        queryBuilder.setTables(table);
        Cursor result = queryBuilder.query(database, projection, whereClause, whereArgs, null,
                null, orderBy);
        // Registers the cursor for the request URI, so later notifyChange calls on that URI let
        // observers reload.
        result.setNotificationUri(getContext().getContentResolver(), uri);
        return result;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String whereClause, String[] whereArgs) {
        int updatedRows = 0;
        SQLiteDatabase database = this.database.getWritableDatabase();
        List<Uri> urisToNotify = new ArrayList<>();
        try {
            database.beginTransaction();
            long rowId = 0;
            switch (uriMatcher.match(uri)) {
                case 0:
                    updatedRows = database.update("`transitcard`", values, whereClause, whereArgs);
                    break;
                case 1:
                    // parseId reads the trailing numeric segment, and the id is ANDed with any
                    // caller clause. For example, id 5 with "type=?" gives "_id=5 AND (type=?)",
                    // and whereArgs still bind to the caller's placeholders.
                    rowId = ContentUris.parseId(uri);
                    whereClause = "_id=" + rowId + (TextUtils.isEmpty(whereClause) ? "" : " AND (" +
                            whereClause + ")");
                    updatedRows = database.update("`transitcard`", values, whereClause, whereArgs);
                    break;
                case 2:
                    updatedRows = database.update("`message`", values, whereClause, whereArgs);
                    break;
                case 3:
                    rowId = ContentUris.parseId(uri);
                    whereClause = "_id=" + rowId + (TextUtils.isEmpty(whereClause) ? "" : " AND (" +
                            whereClause + ")");
                    updatedRows = database.update("`message`", values, whereClause, whereArgs);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported URI:" + uri);
            }
        } finally {
            database.setTransactionSuccessful();
            database.endTransaction();
        }

        // As with delete, an update that changes no rows sends no notification.
        if (updatedRows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            for (Uri notifyUri : urisToNotify) {
                getContext().getContentResolver().notifyChange(notifyUri, null);
            }
        }
        return updatedRows;
    }
}
