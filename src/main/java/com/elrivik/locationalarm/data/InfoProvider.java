/*
 * Backs all location storage with one SQLite table reached through CONTENT_URI. Every operation
 * passes the caller's selection straight to SQLite and ignores the uri it was given, so only the
 * selection decides which rows are touched. The database is opened lazily on the first read or
 * write, not in onCreate.
 */
package com.elrivik.locationalarm.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the saved locations in the SQLite table "location". Every change notifies
 * CONTENT_URI, which the query cursors watch, so the map's loader re-reads on its own.
 */
public class InfoProvider extends ContentProvider {

    public static final String AUTHORITY = "com.elrivik.locationalarm";
    private static final String TABLE = "location";
    private SQLiteOpenHelper dbHelper;

    public static class LocationEntry {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

        public static Uri buildCurrentUri() {
            return CONTENT_URI;
        }
    }

    @Override
    public boolean onCreate() {
        dbHelper = new SQLiteOpenHelper(getContext(), "location.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Column order matters to callers that read a null projection by index: 1 is
                // loc_name and 4 is is_running, stored as 0 or 1. AUTOINCREMENT keeps the ids of
                // deleted rows from being handed out again.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " loc_name TEXT NOT NULL, loc_lat REAL NOT NULL, loc_long REAL NOT NULL,"
                        + " is_running INTEGER NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE, projection, selection,
                selectionArgs, null, null, sortOrder);
        // Registered on CONTENT_URI rather than on the given uri, so any write notifies every open
        // cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), LocationEntry.CONTENT_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = dbHelper.getWritableDatabase().insert(TABLE, null, values);
        // Notifies only after the write has finished, so observers that query again see the new
        // row.
        notifyChange();
        // The new _id is appended, as in .../location/3, and callers read it back with
        // getLastPathSegment.
        return ContentUris.withAppendedId(LocationEntry.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rows = dbHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        // The notification goes out even when no row matched.
        notifyChange();
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = dbHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        notifyChange();
        return rows;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(LocationEntry.CONTENT_URI, null);
    }
}
