/*
 * Keeps a SQLite table of media paths with their metadata and last-access time, and serves it
 * through a content provider that has one collection URI. onCreate only builds the open helper,
 * which creates or upgrades the database file on the first getReadableDatabase or
 * getWritableDatabase call from query, insert, delete or update. Each call maps its URI through
 * the shared static matcher, so only the bare collection URI is accepted. Writes then notify
 * observers of the changed URI, and query registers its cursor for those notifications.
 * HistoryColumns supplies the column names, MIME type, default ordering and the columns insert
 * insists on.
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
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

public class HistoryProvider extends ContentProvider {


	public static final String AUTHORITY = "com.belbefen.apps.chrome.providers.history";
	private static final int CODE_HISTORY = 1;
	public static final String PATH = "history";

	/**
	 * Collection URI. Insert appends the new row id to it, as in .../history/7.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + PATH);

	/**
	 * Filled once by the static block. Any URI not registered there, including one ending in a row
	 * id, yields NO_MATCH and is rejected.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);

	private SQLiteOpenHelper dbHelper;
	
	static {
		URI_MATCHER.addURI(AUTHORITY, PATH, CODE_HISTORY);
	}

	@Override
	public boolean onCreate() {
		dbHelper = new HistoryDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		Cursor cursor;

		switch (URI_MATCHER.match(uri)) {

		case CODE_HISTORY:
			queryBuilder.setTables(HistoryDatabaseHelper.TABLE_NAME);    
			// A null or empty sort order falls back to newest last-access first. lastAccess is
			// TEXT, so the ordering is textual: in descending order "9" sorts above "10".
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = HistoryColumns.DEFAULT_SORT_ORDER;
			}

			cursor = queryBuilder.query(dbHelper.getReadableDatabase(),
					projection, selection, selectionArgs, null, null, sortOrder, null);
			// Registering the notification URI lets the cursor observe the notifyChange calls made
			// by insert, delete and update.
			if (cursor != null) {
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
		case CODE_HISTORY:
			return HistoryColumns.CONTENT_TYPE;

		default:
			throw new IllegalArgumentException("Unknown URL");
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		if (URI_MATCHER.match(uri) != CODE_HISTORY) {
			throw new IllegalArgumentException("Cannot insert into URL: " + uri);
		}

		// A null values argument becomes an empty set, so the required-column check below rejects
		// it with "Missing column: mediaPath".
		ContentValues vals = (values != null) ? new ContentValues(values)
				: new ContentValues();

		// All three data columns must be present, though any of them may hold null. The first
		// absent one, in list order, is reported.
		for (String key : HistoryColumns.getRequiredColumns()) {
			if (!vals.containsKey(key)) {

				throw new IllegalArgumentException("Missing column: " + key);
			}

		}
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		// mediaPath is UNIQUE with REPLACE, so inserting a path that is already stored deletes the
		// old row and inserts a new one with a fresh AUTOINCREMENT id. The null-column hack
		// argument only matters for empty values, which the check above already excludes.
		long rowId = db.insertWithOnConflict(HistoryDatabaseHelper.TABLE_NAME,
				HistoryColumns.MEDIA_PATH, vals,  SQLiteDatabase.CONFLICT_REPLACE);
		// insertWithOnConflict reports failure as -1 instead of throwing, so it is turned into an
		// SQLException here.
		if (rowId < 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}
		Uri newUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
		// Observers are notified on the new row's URI, which is a child of CONTENT_URI.
		getContext().getContentResolver().notifyChange(newUri, null);
		return newUri;

	}

	/**
	 * Reads the DATA column of the first row for a content URI and returns true only if that path
	 * exists on disk. The cursor is closed on both return paths.
	 */
	private boolean mediaFileExists(String contentUri) {
		// Check if file exists
		ContentResolver resolver = getContext().getContentResolver();
		String[] filePathColumn = { MediaStore.MediaColumns.DATA };
		// Get the cursor
		Cursor filePathCursor = resolver.query(Uri.parse(contentUri), filePathColumn, null,
				null, null);
		if (filePathCursor != null && filePathCursor.moveToFirst()) {
			String filePath = filePathCursor.getString(0);
			if (new File(filePath).exists()) {
				filePathCursor.close();
				return true;
			}
		}
		if (filePathCursor != null) {
			filePathCursor.close();
		}
		return false;
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		switch (URI_MATCHER.match(uri)) {

		case CODE_HISTORY:
			// A null selection deletes every row. The count is returned, and observers are told
			// even when it is zero.
			int rowCount = db.delete(HistoryDatabaseHelper.TABLE_NAME, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			return rowCount;
			
		default:
			throw new IllegalArgumentException("Cannot delete from URL: " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
					  String[] selectionArgs) {
		int match = URI_MATCHER.match(uri);   
		SQLiteDatabase db = dbHelper.getWritableDatabase();    
		int rowCount;    
		switch (match) {    
			case CODE_HISTORY:     
				// Selection and arguments pass straight through, so a null selection updates every
				// row. Notification follows whatever the row count.
				rowCount = db.update(HistoryDatabaseHelper.TABLE_NAME,       
						values, selection, selectionArgs);      
				break;     
			default:      
				throw new UnsupportedOperationException("Cannot update URL: " + uri);   
		}    
		getContext().getContentResolver().notifyChange(uri, null);    
		return rowCount;
	}

	/**
	 * Owns history.db and its schema. Version 2 means an existing version 1 file goes through
	 * onUpgrade on first open.
	 */
	private class HistoryDatabaseHelper extends SQLiteOpenHelper {
		private static final String TABLE_NAME = "history";
		private static final String DATABASE_NAME = "history.db";
		private static final int DATABASE_VERSION = 2;

		HistoryDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
					+ HistoryColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ HistoryColumns.MEDIA_PATH + " TEXT UNIQUE ON CONFLICT REPLACE,"
					+ HistoryColumns.MEDIA_METADATA + " TEXT,"
					+ HistoryColumns.LAST_ACCESS + " TEXT"
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Upgrading discards all stored history: the table is dropped and recreated empty with
			// the current schema.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}


	}

	public static final class HistoryColumns implements BaseColumns {

		public static final java.lang.String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.chrome.history";
		public static final java.lang.String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.chrome.history";

		private HistoryColumns() {

		}

		public static final String DEFAULT_SORT_ORDER = HistoryColumns.LAST_ACCESS + " desc";

		public static final java.lang.String MEDIA_PATH = "mediaPath";
		public static final java.lang.String MEDIA_METADATA = "mediaMetadata";
		public static final java.lang.String LAST_ACCESS = "lastAccess";

		/**
		 * Returns a new list on each call, in the order insert checks the keys. _ID is absent
		 * because SQLite assigns it.
		 */
		public static ArrayList<String> getRequiredColumns() {
			ArrayList<String> tmpList = new ArrayList<>();
			tmpList.add(MEDIA_PATH);
			tmpList.add(MEDIA_METADATA);
			tmpList.add(LAST_ACCESS);
			return tmpList;
		}
	}
}
