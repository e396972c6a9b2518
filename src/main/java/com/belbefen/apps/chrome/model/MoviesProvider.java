/*
 * Stores movie records in a SQLite table whose imdbnumber column is unique. A content provider
 * serves the table through both the collection URI and a single-row URI ending in a numeric id.
 * The static matcher maps each URI to one of two codes, and query, delete and update branch on
 * that code to add an _id condition for the single-row form. Insert accepts only the collection
 * form, and getType names both forms. onCreate only builds the open helper; the database is
 * created on the first read or write, and every change is announced through notifyChange so that
 * cursors returned by query can refresh.
 */
package com.belbefen.apps.chrome.model;

import android.content.ContentProvider;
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

public class MoviesProvider extends ContentProvider {

	private static final String TAG = "ssqueal.ChatProvider";

	public static final String AUTHORITY = "com.belbefen.apps.chrome.providers.movies";
	public static final String PATH = "movies";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + PATH);

	private static final int CODE_MOVIES = 1;
	private static final int CODE_MOVIE_ID = 2;

	private static final UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);
	private SQLiteOpenHelper dbHelper;

	static {
		URI_MATCHER.addURI(AUTHORITY, PATH, CODE_MOVIES);
		// The # wildcard matches only a digit segment, so movies/42 gives CODE_MOVIE_ID while
		// movies/abc matches nothing.
		URI_MATCHER.addURI(AUTHORITY, PATH + "/#", CODE_MOVIE_ID);
	}

	@Override
	public boolean onCreate() {
		dbHelper = new MoviesDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		// Any non-empty extras query parameter, as in movies?extras=1, switches the query to GROUP
		// BY setid, giving one row per set. Its value is not otherwise read.
		String fields = uri.getQueryParameter("extras");
		switch (URI_MATCHER.match(uri)) {
		case CODE_MOVIE_ID:
			queryBuilder.setTables(MoviesDatabaseHelper.TABLE_NAME);
			// If the query ends in a specific record number, we're
			// being asked for a specific record
			queryBuilder.appendWhere(MoviesColumns._ID + "=");
			// The path segments of movies/42 are [movies, 42], so index 1 is the id.
			// SQLiteQueryBuilder ANDs this appended condition with the caller's selection.
			queryBuilder.appendWhere(uri.getPathSegments().get(1));
			break;

		case CODE_MOVIES:
			queryBuilder.setTables(MoviesDatabaseHelper.TABLE_NAME); 
			break;   
			default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}

		// The default sort is case-insensitive by title. SQLite column names are case-insensitive,
		// so TITLE refers to the title column.
		if (TextUtils.isEmpty(sortOrder)) { 
			sortOrder = MoviesColumns.DEFAULT_SORT_ORDER;
		}

		Cursor cursor = queryBuilder.query(dbHelper.getReadableDatabase(),
				projection, selection, selectionArgs, TextUtils.isEmpty(fields) ? null
						: MoviesColumns.SET_ID, null, sortOrder, null);
		if (cursor != null) {
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		String type = "";
		switch (URI_MATCHER.match(uri)) {
		case CODE_MOVIES:
			type =  (MoviesColumns.CONTENT_TYPE);
			break;

		case CODE_MOVIE_ID:
			type = (MoviesColumns.CONTENT_ITEM_TYPE);

			break;
		default:
			throw new IllegalArgumentException("Unknown URL");
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		// Only the collection URI accepts inserts; posting to movies/42 throws.
		if (URI_MATCHER.match(uri) != CODE_MOVIES) {
			throw new IllegalArgumentException("Cannot insert into URL: " + uri);
		}

		ContentValues vals = (values != null) ? new ContentValues(values)
				: new ContentValues();

		// Every column except _id and offline must be present in the values, even if it is set to
		// null.
		for (String key : MoviesColumns.getRequiredColumns()) {
			if (!vals.containsKey(key)) {

				throw new IllegalArgumentException("Missing column: " + key);
			}
		}
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		// imdbnumber is UNIQUE with REPLACE, so inserting a number that is already stored removes
		// the old row and inserts a new one under a new _id. Any column left out, such as offline,
		// starts as null rather than keeping its old value.
		long rowId = db.insertWithOnConflict(MoviesDatabaseHelper.TABLE_NAME,
				MoviesColumns.IMDB_NUMBER, vals, SQLiteDatabase.CONFLICT_REPLACE);
		// A return of -1 signals failure and is converted to an SQLException.
		if (rowId < 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}
		Uri newUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
		getContext().getContentResolver().notifyChange(newUri, null);
		return newUri;

	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int rowCount;
		switch (URI_MATCHER.match(uri)) {
		case CODE_MOVIES:
			rowCount = db.delete(MoviesDatabaseHelper.TABLE_NAME, selection, selectionArgs);
			break;
		case CODE_MOVIE_ID:
			String movieId = uri.getPathSegments().get(1);
			// For movies/42 with the selection "playcount > 0", the where clause becomes _id=42
			// AND (playcount > 0). The parentheses keep an OR in the caller's selection from
			// escaping the id condition.
			rowCount = db.delete(MoviesDatabaseHelper.TABLE_NAME,
					TextUtils.isEmpty(selection) ? MoviesColumns._ID + "=" + movieId
							: MoviesColumns._ID + "=" + movieId    
							+ " AND (" + selection + ")",       
							selectionArgs);       
			break;    
			default:     
			throw new IllegalArgumentException("Cannot delete from URL: " + uri);
		}
		// Observers are notified on the URI as given, even for a delete that removed no rows.
		getContext().getContentResolver().notifyChange(uri, null);    
		return rowCount;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
					  String[] selectionArgs) {
		int match = URI_MATCHER.match(uri);   
		SQLiteDatabase db = dbHelper.getWritableDatabase();    
		int rowCount;    
		switch (match) {    
			case CODE_MOVIES:     
				rowCount = db.update(MoviesDatabaseHelper.TABLE_NAME,       
						values, selection, selectionArgs);      
				break;     
			case CODE_MOVIE_ID:      
				// The single-row update ignores the caller's selection and arguments. The id text
				// is parsed as a long, so a digit run beyond the long range throws
				// NumberFormatException even though the matcher accepted it.
				String movieId = (uri.getPathSegments().get(1));      
				rowCount = db.update(MoviesDatabaseHelper.TABLE_NAME,        
						values, MoviesColumns._ID + "=" + Long.parseLong(movieId), null);         
				break;   
			default:      
				throw new UnsupportedOperationException("Cannot update URL: " + uri);   
		}    
		getContext().getContentResolver().notifyChange(uri, null);    
		return rowCount;
	}

	/**
	 * Creates movies.db. Apart from the AUTOINCREMENT _id, every column is TEXT, so values such as
	 * year or rating compare as text.
	 */
	class MoviesDatabaseHelper extends SQLiteOpenHelper {
		private static final String TABLE_NAME = "movies";
		private static final String DATABASE_NAME = "movies.db";
		private static final int DATABASE_VERSION = 1;

		public MoviesDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
					+ MoviesColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ MoviesColumns.DATE_ADDED + " TEXT,"
					+ MoviesColumns.IMDB_NUMBER + " TEXT UNIQUE ON CONFLICT REPLACE,"
					+ MoviesColumns.TITLE + " TEXT,"
					+ MoviesColumns.YEAR + " TEXT,"
					+ MoviesColumns.RATING + " TEXT,"
					+ MoviesColumns.RUNTIME + " TEXT,"
					+ MoviesColumns.PLAY_COUNT + " TEXT , "
					+ MoviesColumns.RESUME + " TEXT,"
					+ MoviesColumns.OFFLINE + " TEXT,"
					+ MoviesColumns.GENRE + " TEXT,"
					+ MoviesColumns.SET_NAME + " TEXT,"
					+ MoviesColumns.SET_ID + " TEXT,"
					+ MoviesColumns.RAW_JSON + " TEXT"
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}

	/**
	 * Column names, MIME types and the default order shared by the provider and its callers.
	 */
	public static final class MoviesColumns implements BaseColumns {

		public static final java.lang.String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kodi.movies";
		public static final java.lang.String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.kodi.movies";

		private MoviesColumns() {

		}

		public static final String DEFAULT_SORT_ORDER = "TITLE COLLATE NOCASE";
		public static final java.lang.String IMDB_NUMBER = "imdbnumber";
		public static final java.lang.String DATE_ADDED = "dateadded";
		public static final java.lang.String TITLE = "title";
		public static final java.lang.String YEAR = "year";
		public static final java.lang.String RATING = "rating";
		public static final java.lang.String RUNTIME = "runtime";
		public static final java.lang.String PLAY_COUNT = "playcount";
		public static final java.lang.String RESUME = "resume";
		public static final java.lang.String OFFLINE = "offline";
		public static final java.lang.String GENRE = "genre";
		public static final java.lang.String SET_NAME = "setname";
		public static final java.lang.String SET_ID = "setid";
		public static final java.lang.String RAW_JSON = "raw_json";

		/**
		 * Builds a fresh list on each call, in the order insert checks the keys, so this order
		 * decides which missing key is reported first.
		 */
		public static ArrayList<String> getRequiredColumns() {
			ArrayList<String> tmpList = new ArrayList<>();
			tmpList.add(IMDB_NUMBER);
			tmpList.add(DATE_ADDED);
			tmpList.add(TITLE);
			tmpList.add(YEAR);
			tmpList.add(RATING);
			tmpList.add(RUNTIME);
			tmpList.add(PLAY_COUNT);
			tmpList.add(RESUME);
			tmpList.add(GENRE);
			tmpList.add(SET_NAME);
			tmpList.add(SET_ID);
			tmpList.add(RAW_JSON);
			return tmpList;
		}
	}

}
