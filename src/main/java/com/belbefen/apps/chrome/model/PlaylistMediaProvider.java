/*
 * Keeps playlist media entries in a SQLite table, each with a path, title, image, MIME type,
 * duration, date added and playlist id. A content provider serves the table through a single
 * collection URI. onCreate builds the open helper, and the database is created on the first read
 * or write. query, insert, delete and update each check the URI against the static matcher and
 * reject anything but the collection URI. The writes then call notifyChange so that cursors
 * returned by query, which register for that URI, are refreshed. MediaColumns supplies the column
 * names, MIME type, default ordering and the columns insert requires.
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

public class PlaylistMediaProvider extends ContentProvider {


	private static final String TAG = "ssqueal.ChatProvider";


	public static final String AUTHORITY = "com.belbefen.apps.chrome.providers.media";
	public static final String PATH = "media";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + PATH);

	private static final int CODE_MEDIA = 1;

	private static final UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);
	private SQLiteOpenHelper dbHelper;

	static {
		// Only the bare media path is registered, so an item URI such as media/3 is rejected by
		// every method.
		URI_MATCHER.addURI(AUTHORITY, PATH, CODE_MEDIA);
	}

	@Override
	public boolean onCreate() {
		dbHelper = new MediaDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		switch (URI_MATCHER.match(uri)) {

		case CODE_MEDIA:
			queryBuilder.setTables(MediaDatabaseHelper.TABLE_NAME); 
			// Without a sort order, rows come oldest first by dateAdded. The column is TEXT, so
			// values compare as text: "10" sorts before "9".
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = MediaColumns.DEFAULT_SORT_ORDER;
			}

			Cursor cursor = queryBuilder.query(dbHelper.getReadableDatabase(),
					projection, selection, selectionArgs, null, null, sortOrder, null);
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
		case CODE_MEDIA:
			return MediaColumns.CONTENT_TYPE;

		default:
			throw new IllegalArgumentException("Unknown URL");
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		if (URI_MATCHER.match(uri) != CODE_MEDIA) {
			throw new IllegalArgumentException("Cannot insert into URL: " + uri);
		}

		// A null values argument becomes an empty set, so the check below reports mediaTitle as
		// missing.
		ContentValues vals = (values != null) ? new ContentValues(values)
				: new ContentValues();

		// All seven data columns must be present, though each may hold null.
		for (String key : MediaColumns.getRequiredColumns()) {
			if (!vals.containsKey(key)) {

				throw new IllegalArgumentException("Missing column: " + key);
			}

		}
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		// mediaTitle, not the path, is UNIQUE with REPLACE. Adding a second item with the same
		// title, even for another path or playlist, deletes the first row and inserts the new one
		// under a new _id.
		long rowId = db.insertWithOnConflict(MediaDatabaseHelper.TABLE_NAME,
				MediaColumns.MEDIA_TITLE, vals,  SQLiteDatabase.CONFLICT_REPLACE);
		// Failure is returned as -1 and converted to an SQLException.
		if (rowId < 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}
		Uri newUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
		getContext().getContentResolver().notifyChange(newUri, null);
		return newUri;

	}

	/**
	 * Resolves a content URI to its DATA file path and reports whether that file exists. The
	 * cursor is closed on both return paths.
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

		case CODE_MEDIA:
			// A null selection clears the whole table. Observers are notified even when no row
			// matched.
			int rowCount = db.delete(MediaDatabaseHelper.TABLE_NAME, selection, selectionArgs);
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
			case CODE_MEDIA:     
				// The selection passes through unchanged, so a null selection updates all rows.
				// Notification follows whatever the count.
				rowCount = db.update(MediaDatabaseHelper.TABLE_NAME,       
						values, selection, selectionArgs);      
				break;     
			default:      
				throw new UnsupportedOperationException("Cannot update URL: " + uri);   
		}    
		getContext().getContentResolver().notifyChange(uri, null);    
		return rowCount;
	}

	/**
	 * Owns media.db at version 1 with AUTOINCREMENT ids. All data columns are TEXT, durations
	 * included, so they compare as text.
	 */
	class MediaDatabaseHelper extends SQLiteOpenHelper {
		private static final String TABLE_NAME = "media";
		private static final String DATABASE_NAME = "media.db";
		private static final int DATABASE_VERSION = 1;

		public MediaDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
					+ MediaColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ MediaColumns.MEDIA_PATH + " TEXT,"
					+ MediaColumns.MEDIA_TITLE + " TEXT UNIQUE ON CONFLICT REPLACE,"
					+ MediaColumns.MEDIA_IMAGE + " TEXT,"
					+ MediaColumns.MEDIA_MIME + " TEXT,"
					+ MediaColumns.DURATION_MILLIS + " TEXT,"
					+ MediaColumns.DATE_ADDED + " TEXT,"
					+ MediaColumns.PLAYLIST_ID + " TEXT"
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

	}

	public static final class MediaColumns implements BaseColumns {

		public static final java.lang.String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.chrome.media";
		public static final java.lang.String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.chrome.media";

		private MediaColumns() {

		}

		public static final String DEFAULT_SORT_ORDER = MediaColumns.DATE_ADDED + " asc";

		public static final java.lang.String MEDIA_TITLE = "mediaTitle";
		public static final java.lang.String MEDIA_PATH = "mediaPath";
		public static final java.lang.String MEDIA_IMAGE = "mediaImage";
		public static final java.lang.String MEDIA_MIME = "mediaMime";
		public static final java.lang.String DURATION_MILLIS = "durationMillis";
		public static final java.lang.String DATE_ADDED = "dateAdded";
		public static final java.lang.String PLAYLIST_ID = "playListId";

		/**
		 * Builds a new list on each call. Its order decides which missing key insert reports
		 * first.
		 */
		public static ArrayList<String> getRequiredColumns() {
			ArrayList<String> tmpList = new ArrayList<>();
			tmpList.add(MEDIA_TITLE);
			tmpList.add(MEDIA_PATH);
			tmpList.add(MEDIA_IMAGE);
			tmpList.add(MEDIA_MIME);
			tmpList.add(DURATION_MILLIS);
			tmpList.add(DATE_ADDED);
			tmpList.add(PLAYLIST_ID);
			return tmpList;
		}
	}

}
