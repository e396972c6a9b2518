// Stand-in for the system's MediaStore provider (authority "media", android.provider.MediaStore),
// which holds no data under Robolectric. A small SQLite-backed provider answering the external
// volume's audio/media, audio/playlists, audio/playlists/#/members, file, images/media and
// video/media URIs (and their /# items) with the columns the app's providers query. Runs and tests
// register it with register() and fill it with addFile / addPlaylist from files they make on the
// emulated external storage.
package standin.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {
    private static final String[] TABLES = {"audio", "audio_playlists", "audio_playlists_members", "files", "images", "video"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String[] paths = {"audio/media", "audio/playlists", "audio/playlists/#/members", "file", "images/media", "video/media"};
        for (int i = 0; i < paths.length; i++) {
            MATCHER.addURI(MediaStore.AUTHORITY, "external/" + paths[i], i);
            MATCHER.addURI(MediaStore.AUTHORITY, "external/" + paths[i] + "/#", i + 100);
        }
    }

    private SQLiteOpenHelper helper;

    /** Registers a fresh, empty stand-in under the "media" authority and returns it. */
    public static MediaStoreStandIn register() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                        + " mime_type TEXT, media_type INTEGER, date_added INTEGER, duration INTEGER, description TEXT,"
                        + " bucket_id INTEGER, bucket_display_name TEXT, album TEXT, album_id INTEGER, artist TEXT,"
                        + " artist_id INTEGER, is_music INTEGER)");
                db.execSQL("CREATE TABLE albums (album_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT UNIQUE)");
                db.execSQL("CREATE TABLE artists (artist_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT UNIQUE)");
                db.execSQL("CREATE VIEW images AS SELECT * FROM files WHERE media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                db.execSQL("CREATE VIEW audio AS SELECT * FROM files WHERE media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO);
                db.execSQL("CREATE VIEW video AS SELECT * FROM files WHERE media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
                db.execSQL("CREATE TABLE audio_playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, date_added INTEGER)");
                db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER,"
                        + " playlist_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE VIEW audio_playlists_members AS SELECT m._id AS _id, m.audio_id AS audio_id,"
                        + " m.playlist_id AS playlist_id, m.play_order AS play_order, a.title AS title, a.album AS album,"
                        + " a.album_id AS album_id, a.artist AS artist, a.artist_id AS artist_id, a._data AS _data,"
                        + " a.mime_type AS mime_type, a.duration AS duration, a.is_music AS is_music, a.date_added AS date_added"
                        + " FROM audio_playlists_map m JOIN audio a ON a._id = m.audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Adds a file made under Environment.getExternalStorageDirectory(); the media type comes from
     * the mime type, the bucket from the parent folder, album/artist ids from their names.
     * Returns the row id (the id in every view that holds the file).
     */
    public long addFile(File file, String mimeType, String title, String album, String artist, long durationMs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int mediaType = mimeType.startsWith("image/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : mimeType.startsWith("audio/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
                : mimeType.startsWith("video/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        File parent = file.getAbsoluteFile().getParentFile();
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("title", title);
        values.put("mime_type", mimeType);
        values.put("media_type", mediaType);
        values.put("date_added", System.currentTimeMillis() / 1000);
        values.put("duration", durationMs);
        values.put("bucket_id", parent.getAbsolutePath().toLowerCase().hashCode());
        values.put("bucket_display_name", parent.getName());
        values.put("album", album);
        values.put("album_id", idFor(db, "albums", "album", album));
        values.put("artist", artist);
        values.put("artist_id", idFor(db, "artists", "artist", artist));
        values.put("is_music", mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO ? 1 : 0);
        long id = db.insert("files", null, values);
        return id;
    }

    /** Adds a playlist holding the given audio ids in order; returns the playlist id. */
    public long addPlaylist(String name, List<Long> audioIds) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("date_added", System.currentTimeMillis() / 1000);
        long playlistId = db.insert("audio_playlists", null, values);
        for (int i = 0; i < audioIds.size(); i++) {
            ContentValues member = new ContentValues();
            member.put("audio_id", audioIds.get(i));
            member.put("playlist_id", playlistId);
            member.put("play_order", i);
            db.insert("audio_playlists_map", null, member);
        }
        return playlistId;
    }

    private static Long idFor(SQLiteDatabase db, String table, String column, String name) {
        if (name == null)
            return null;
        ContentValues values = new ContentValues();
        values.put(column, name);
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        Cursor c = db.query(table, new String[]{column + "_id"}, column + "=?", new String[]{name}, null, null, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    /**
     * The selection goes into the WHERE clause inside parentheses and the sort order after
     * ORDER BY as they are, so a selection may close its parenthesis to add a GROUP BY and a sort
     * order may end in "limit n" or "limit offset,n", as the app's providers write them.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match < 0)
            throw new IllegalArgumentException("Unknown URI " + uri);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLES[match % 100]);
        String[] args = selectionArgs;
        String id = null;
        if (match >= 100) {
            builder.appendWhere("_id=?");
            id = uri.getLastPathSegment();
        } else if (match == 2) {
            builder.appendWhere("playlist_id=?");
            id = uri.getPathSegments().get(3);
        }
        if (id != null) {
            args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
            args[0] = id;
            if (selectionArgs != null)
                System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return builder.query(helper.getReadableDatabase(), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only stand-in: use addFile / addPlaylist");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only stand-in");
    }
}
