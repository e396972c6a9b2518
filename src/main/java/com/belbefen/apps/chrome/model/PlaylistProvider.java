/*
 * Content provider that exposes one SQLite table of playlists under a single collection URI. Each
 * operation matches the URI first and rejects anything else, opens the database through the helper
 * created in onCreate, and notifies observers after a write. Queries register their cursor for
 * those notifications, so loaders reload on change. Inserts must carry a title and a date-added
 * value. The nested contract holds the column names and default sort, and the helper creates the
 * table on first open.
 */
package com.belbefen.apps.chrome.model;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.ArrayList;

public class PlaylistProvider extends ContentProvider {

    public static final String AUTHORITY = "com.belbefen.apps.chrome.providers.playlist";
    public static final String PATH_PLAYLIST = "playlist";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH_PLAYLIST);
    private static final int PLAYLIST_CODE = 1;
    /**
     * Only the bare playlist path is registered, so URIs with an appended row id get NO_MATCH and
     * are rejected by every operation.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, PATH_PLAYLIST, PLAYLIST_CODE);
    }

    private SQLiteOpenHelper databaseHelper;

    @Override
    public boolean onCreate() {
        databaseHelper = new PlaylistProvider.DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db;
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        switch (URI_MATCHER.match(uri)) {
            case PLAYLIST_CODE:
                builder.setTables(PATH_PLAYLIST);
                // Callers that pass no sort order get rows by dateAdded ascending.
                String sort =  PlaylistContract.SORT_ORDER_DEFAULT;
                if (!TextUtils.isEmpty(sortOrder)) {
                    sort = sortOrder;
                }
                String groupBy = null;
                db = databaseHelper.getReadableDatabase();
                Cursor cursor = builder.query(db, projection, selection, selectionArgs, groupBy, null, sort, null);
                if (cursor != null) {
                    // Ties the cursor to the queried URI, so a later notifyChange on it makes
                    // loaders reload.
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
                return cursor;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case PLAYLIST_CODE:
                return PlaylistContract.CONTENT_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL");
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db;
        if (URI_MATCHER.match(uri) != PLAYLIST_CODE) {
            throw new IllegalArgumentException("Cannot insert into URL: " + uri);
        }
        // Works on a copy so the caller's values are not changed. Null values become an empty set,
        // which then fails the required-column check.
        ContentValues newValues = (values != null) ? new ContentValues(values) : new ContentValues();
        for (String col : PlaylistContract.getRequiredColumns()) {
            if (!newValues.containsKey(col)) {
                throw new IllegalArgumentException("Missing column: " + col);
            }
        }
        db = databaseHelper.getWritableDatabase();
        // The title column is the null-column hack for an empty insert; on a constraint conflict
        // the old row is replaced rather than the insert failing.
        long rowId = db.insertWithOnConflict(PATH_PLAYLIST, PlaylistContract.COLUMN_TITLE, newValues, SQLiteDatabase.CONFLICT_REPLACE);
        if (rowId < 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        // Notifies on the new row's URI, e.g. id 7 appended to the collection URI.
        Uri newUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(newUri, null);
        return newUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        switch (URI_MATCHER.match(uri)) {
            case PLAYLIST_CODE:
                // Deletes every row matching the selection; a null selection removes all
                // playlists.
                count = db.delete(PATH_PLAYLIST, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                return count;
            default:
                throw new IllegalArgumentException("Cannot delete from URL: " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int count;
        int uriType = URI_MATCHER.match(uri);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        switch (uriType) {
            case PLAYLIST_CODE:
                // Unknown URIs here throw UnsupportedOperationException, unlike the
                // IllegalArgumentException of the other operations.
                count = db.update(PATH_PLAYLIST, values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                return count;
            default:
                throw new UnsupportedOperationException("Cannot update URL: " + uri);
        }
    }

    public static final class PlaylistContract implements BaseColumns {
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.chrome.playlist";
        public static final String COLUMN_TITLE = "mediaTitle";
        public static final String COLUMN_DATE_ADDED = "dateAdded";
        public static final String SORT_ORDER_DEFAULT = COLUMN_DATE_ADDED + " asc";

        private PlaylistContract() {
        }

        /**
         * Builds a new list on each call, so callers may modify it freely.
         */
        public static ArrayList<String> getRequiredColumns() {
            ArrayList<String> tmpList = new ArrayList<>();
            tmpList.add(COLUMN_TITLE);
            tmpList.add(COLUMN_DATE_ADDED);
            return tmpList;
        }
    }

    /**
     * Opens playlist.db at schema version 1 and creates the table the first time the database is
     * opened. The dateAdded column holds the millisecond timestamp that inserts write.
     */
    class DatabaseHelper extends SQLiteOpenHelper {

        private static final int DATABASE_VERSION = 1;
        private static final String DATABASE_NAME = "playlist.db";

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + PATH_PLAYLIST + " (" +
                    PlaylistContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    PlaylistContract.COLUMN_TITLE + " TEXT," +
                    PlaylistContract.COLUMN_DATE_ADDED + " TEXT);");
        }

        /**
         * Runs only when DATABASE_VERSION exceeds the stored version, and it makes no changes.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }

}
