/*
 * Supplies media browser children and single items from two sources: content provider URIs queried
 * page by page, and single local paths or web URLs read with MediaMetadataRetriever. Each load
 * runs in an AsyncTask. The result is detached first and sent from onPostExecute on the main
 * thread. Rows fetched from providers are kept in pageCache as one ordered list per parent URI,
 * and later pages, lookups, queue building and metadata updates read that list through getPages.
 * Metadata built for a single path is held in pendingMetadata until insertItem places it into a
 * parent's cached list under a fresh media ID.
 */
package com.belbefen.apps.chrome.providers;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Patterns;

import com.crashlytics.android.Crashlytics;
import com.belbefen.apps.chrome.utils.MediaUtils;
import com.belbefen.apps.chrome.utils.SubtitleConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class MediaBrowseProvider {

    /**
     * Used for the content resolver and passed to the album art and subtitle helpers.
     */
    private Context context;
    /**
     * Holds metadata from the last loadFileChildren, loadItem or setPendingMetadata call;
     * insertItem consumes it and resets it to null, so each value is inserted at most once.
     */
    private MediaMetadataCompat pendingMetadata;
    /**
     * Maps a parent URI string to every item fetched for it so far, in page order, so item i of
     * page p sits at index p * pageSize + i.
     */
    private HashMap<String, List<MediaMetadataCompat>> pageCache = new HashMap<>();

    public MediaBrowseProvider(Context context) {
        this.context = context;
    }

    /**
     * Lets loadPage tell its caller that the fetch, and any cache update, has finished; onDone
     * runs on the main thread.
     */
    public interface Callback {
        void onDone();
    }

    /**
     * Delivers one page of a provider URI's children. The page is served from pageCache when the
     * requested slice is already there; otherwise it is queried with paging parameters and
     * appended to the cache.
     */
    public void loadChildren(final String parentId, final MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, final Bundle extras) {
        new AsyncTask<Void, Void, List<MediaBrowserCompat.MediaItem>>() {
            @Override
            protected void onPreExecute() {
                // Detaching lets the result be sent later from onPostExecute instead of before the
                // caller returns.
                result.detach();
            }

            @Override
            protected List<MediaBrowserCompat.MediaItem> doInBackground(Void... params) {
                return queryChildren(params);
            }

            protected List<MediaBrowserCompat.MediaItem> queryChildren(Void... params) {
                List<MediaBrowserCompat.MediaItem> retval = new ArrayList<>();

                // Starts as a copy of the cached list when a later page is requested, so fetched
                // rows are appended after the items already held.
                List<MediaMetadataCompat> newPages = new ArrayList<>();

                // A null extras bundle fails on the first getInt and lands in the catch, which
                // yields an empty list; a missing page or size reads as 0.
                try {
                    //Requested page index
                    final int currentPage = extras.getInt(MediaBrowserCompat.EXTRA_PAGE);
                    //Requested page size: the cache is sliced by it and it is passed on to the provider query
                    final int requestedPageSize = extras.getInt(MediaBrowserCompat.EXTRA_PAGE_SIZE);

                    // Page 0 always goes to the provider, refreshing the cache for this parent.
                    if (currentPage > 0 && pageCache.containsKey(parentId)) {
                        newPages = new ArrayList<>(pageCache.get(parentId));

                        //Try to see if we have this item in the cache, if that's not the case, we requests more via the provider
                        final int max = requestedPageSize * currentPage;
                        //The cache holds items for this page, so serve them from it
                        if (newPages.size() > max) {

                            // Example: page size 20, page 2 and 50 cached items give max 40, so
                            // items 40 to 49 are returned as a short last page.
                            final int curMax = Math.min(max + requestedPageSize, newPages.size());
                            for (int i = max; i < curMax; i++) {
                                retval.add(toMediaItem(newPages.get(i)));
                            }

                            return retval;
                        }
                    }

                    //Construct a new query URI, with the following parameters
                    Uri query = Uri.parse(parentId).buildUpon()
                            .appendQueryParameter(MediaBrowserCompat.EXTRA_PAGE_SIZE, String.valueOf(requestedPageSize))
                            .appendQueryParameter(MediaBrowserCompat.EXTRA_PAGE, String.valueOf(currentPage))
                            .build();

                    // Projection, selection, arguments and sort order come from the extras under
                    // these keys; an absent key reads as null, which asks for all columns and rows
                    // in the provider's default order.
                    Cursor curCursor = context.getContentResolver().query(query,
                            extras.getStringArray("PROJECTION"),
                            extras.getString("SELECTION"),
                            extras.getStringArray("SELECTION_ARGS"),
                            extras.getString("SORT_ORDER"));


                    // moveToFirst is false on an empty cursor, so an empty page adds no items.
                    if (curCursor != null && curCursor.moveToFirst()) {
                        do {
                            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                            for (int i = 0; i < curCursor.getColumnCount(); ++i) {
                                // The duration column is read as a long because
                                // MediaMetadataCompat keeps duration under a long key; every other
                                // column, whatever its type, is stored as a string under its
                                // column name.
                                if (curCursor.getColumnName(i).equals(MediaMetadataCompat.METADATA_KEY_DURATION)) {
                                    builder.putLong(curCursor.getColumnName(i), curCursor.getLong(i));
                                } else {
                                    builder.putString(curCursor.getColumnName(i), curCursor.getString(i));
                                }
                            }

                            final MediaMetadataCompat mediaItem = builder.build();
                            // Example of the cache rule below: page 2 of size 20 after 40 cached
                            // items gives 60 - 20 = 40 = 20 * 2, so the list is stored; with
                            // nothing cached for page 2 the difference is 0 and nothing is stored.
                            newPages.add(mediaItem);
                            // Each row goes both into the list that may be cached and, as a
                            // browsable or playable item, into the page returned.
                            retval.add(toMediaItem(mediaItem));
                        } while (curCursor.moveToNext());
                    }

                    if (curCursor != null) {
                        curCursor.close();
                    }

                    //Cached only where the fetched page follows the cached ones, so each item keeps its position
                    if (newPages.size() - retval.size() == requestedPageSize * currentPage)
                        pageCache.put(parentId, new ArrayList<>(newPages));
                } catch (Exception ex) {
                    // Any failure is logged, and whatever rows were read before it are still
                    // returned.
                    Crashlytics.logException(ex);
                }

                return retval;
            }

            protected void onPostExecute(final List<MediaBrowserCompat.MediaItem> data) {
                // Runs on the main thread and always sends a list, which is empty when the query
                // failed.
                deliver(data);
            }

            protected void deliver(List<MediaBrowserCompat.MediaItem> data) {
                result.sendResult(data);
            }
        }.execute();


    }

    /**
     * Fetches a page into pageCache without returning items, so later loadChildren or getPages
     * callers can use it; the callback fires even when the query fails.
     */
    public void loadPage(final int page, final int pageSize, final String parentId, final Callback callback) {
        new AsyncTask<Void, Void, Void>() {


            protected Void queryPage(Void... params) {
                // Only its size is used, to count the rows fetched for the cache rule below.
                List<MediaBrowserCompat.MediaItem> retval = new ArrayList<>();

                List<MediaMetadataCompat> newPages = new ArrayList<>();

                try {

                    // Unlike loadChildren, this never serves from the cache; every page is
                    // queried.
                    if (page > 0 && pageCache.containsKey(parentId)) {
                        newPages = new ArrayList<>(pageCache.get(parentId));
                    }

                    //Construct a new query URI, with the following parameters
                    Uri query = Uri.parse(parentId).buildUpon()
                            .appendQueryParameter(MediaBrowserCompat.EXTRA_PAGE_SIZE, String.valueOf(pageSize))
                            .appendQueryParameter(MediaBrowserCompat.EXTRA_PAGE, String.valueOf(page))
                            .build();

                    // No projection, selection or sort order is passed, so the provider returns
                    // all its columns in its default order.
                    Cursor curCursor = context.getContentResolver().query(query, null, null, null, null);

                    if (curCursor != null && curCursor.moveToFirst()) {
                        do {
                            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                            for (int i = 0; i < curCursor.getColumnCount(); ++i) {
                                if (curCursor.getColumnName(i).equals(MediaMetadataCompat.METADATA_KEY_DURATION)) {
                                    builder.putLong(curCursor.getColumnName(i), curCursor.getLong(i));
                                } else {
                                    builder.putString(curCursor.getColumnName(i), curCursor.getString(i));
                                }
                            }

                            final MediaMetadataCompat mediaItem = builder.build();
                            newPages.add(mediaItem);
                            retval.add(toMediaItem(mediaItem));
                        } while (curCursor.moveToNext());
                    }

                    if (curCursor != null) {
                        curCursor.close();
                    }

                    // Same rule as loadChildren: the list is stored only when the cached items
                    // before this page number exactly page * pageSize, so a successful page 0
                    // always replaces the cache.
                    if (newPages.size() - retval.size() == pageSize * page)
                        pageCache.put(parentId, new ArrayList<>(newPages));
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }

                return null;
            }

            @Override
            protected Void doInBackground(Void... params) {
                return queryPage(params);
            }

            @Override
            protected void onPostExecute(Void results) {
                finish(results);
            }

            protected void finish(Void results) {
                // Called on the main thread after doInBackground, whether or not the fetch
                // succeeded.
                callback.onDone();
            }
        }.execute();

    }


    /**
     * A media URI with the content scheme points at another provider listing, so it becomes a
     * browsable node. Anything else becomes playable, including a missing URI, which
     * String.valueOf turns into "null".
     */
    private MediaBrowserCompat.MediaItem toMediaItem(MediaMetadataCompat metadata) {
        if (String.valueOf(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)).startsWith("content://")) {
            return new MediaBrowserCompat.MediaItem(metadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
        }

        return new MediaBrowserCompat.MediaItem(metadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Builds a one-item list describing a single file path or web URL, with optional subtitles
     * from extras, and leaves that metadata in pendingMetadata for insertItem.
     */
    public void loadFileChildren(final String path, final MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, final Bundle extras) {
        new AsyncTask<Void, Void, List<MediaBrowserCompat.MediaItem>>() {

            @Override
            protected void onPreExecute() {
                result.detach();
            }

            protected List<MediaBrowserCompat.MediaItem> scanFile(Void... params) {

                List<MediaBrowserCompat.MediaItem> retval = new ArrayList<>();

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

                // Art stays null for web URLs and whenever reading fails.
                String artUri = null;

                try {
                    String mimeType = "";

                    // Web URLs are read with an empty header map and take their MIME type from the
                    // stream. Local paths take it from the path and also get art: album art for
                    // audio, otherwise a file URI of the path itself.
                    if (Patterns.WEB_URL.matcher(path).matches()) {
                        retriever.setDataSource(path, new HashMap<String, String>());
                        mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                    } else {
                        retriever.setDataSource(path);
                        mimeType = MediaUtils.guessMimeType(path);
                        if (mimeType.contains("audio")) {
                            artUri = MediaUtils.albumArtUriForPath(context, path);
                        } else {
                            artUri = Uri.fromFile(new File(path)).toString();
                        }
                    }

                    builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, path);
                    builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, path);
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, mimeType);
                    // Images get no duration. A duration that is missing or not a number makes
                    // parseLong throw, which sends control to the fallback below.
                    if (!TextUtils.isEmpty(mimeType) && !mimeType.contains("image")) {
                        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                    }

                    final String fileName = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    // The embedded title wins; otherwise the last path segment is shown, e.g.
                    // song.mp3 for /sdcard/Music/song.mp3.
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, !TextUtils.isEmpty(fileName) ? fileName : new File(path).getName());
                    builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, artUri);
                } catch (Exception ex) {
                    Crashlytics.log(path);
                    Crashlytics.logException(ex);

                    // The fallback writes into the same builder, so keys set before the failure
                    // stay; it adds no art and no duration of its own.
                    final String mimeType = MediaUtils.guessMimeType(path);

                    builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, path);
                    builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, path);
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, mimeType);
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, new File(path).getName());
                }
                
                try {
                	// "subs" may hold an array, of which only the first element is used, or a
                	// single value; its text is converted to VTT and stored under the compilation
                	// key. A failure here, including a null extras bundle, only drops the
                	// subtitles.
                	Object subValue = extras.get("subs");
                	if (subValue instanceof Object[]) {
                    	builder.putString(MediaMetadataCompat.METADATA_KEY_COMPILATION, SubtitleConverter.convertUriToVtt(context, ((Object[])subValue)[0].toString()));
    	            } else if (subValue != null) {
    	            	builder.putString(MediaMetadataCompat.METADATA_KEY_COMPILATION, SubtitleConverter.convertUriToVtt(context, subValue.toString()));
    	            }
                } catch (Exception ex) {
                	ex.printStackTrace();
                }

                // Stored so a following insertItem can add this file to a cached list.
                pendingMetadata = builder.build();

                // Released after all reads, on both the success and the fallback path.
                MediaUtils.release(retriever);

                //Let's convert this into a MediaItem
                retval.add(new MediaBrowserCompat.MediaItem(pendingMetadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

                return retval;
            }

            @Override
            protected List<MediaBrowserCompat.MediaItem> doInBackground(Void... params) {
                return scanFile(params);
            }

            @Override
            protected void onPostExecute(List<MediaBrowserCompat.MediaItem> data) {
                deliver(data);
            }

            protected void deliver(List<MediaBrowserCompat.MediaItem> data) {
                result.sendResult(data);
            }
        }.execute();
    }


    /**
     * Builds a single playable item for one path or URL as loadFileChildren does, but without
     * subtitles, and also leaves its metadata in pendingMetadata.
     */
    public void loadItem(final String path, @NonNull final MediaBrowserServiceCompat.Result<MediaBrowserCompat.MediaItem> result) {
        new AsyncTask<Void, Void, MediaBrowserCompat.MediaItem>() {

            // Detaches so sendResult can be called later from onPostExecute.
            protected void onPreExecute() {
                result.detach();
            }

            @Override
            protected MediaBrowserCompat.MediaItem doInBackground(Void... params) {
                return buildItem(params);
            }

            @Override
            protected void onPostExecute(MediaBrowserCompat.MediaItem item) {
                deliver(item);
            }

            protected void deliver(MediaBrowserCompat.MediaItem item) {
                result.sendResult(item);
            }

            protected MediaBrowserCompat.MediaItem buildItem(Void... params) {
                MediaBrowserCompat.MediaItem retval = null;

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                String artUri = null;

                try {

                    String mimeType = "";

                    if (Patterns.WEB_URL.matcher(path).matches()) {
                        retriever.setDataSource(path, new HashMap<String, String>());
                        mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                    } else {
                        retriever.setDataSource(path);
                        mimeType = MediaUtils.guessMimeType(path);
                        if (mimeType.contains("audio")) {
                            artUri = MediaUtils.albumArtUriForPath(context, path);
                        } else {
                            artUri = Uri.fromFile(new File(path)).toString();
                        }
                    }

                    MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                    builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, path);
                    builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, path);
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, mimeType);
                    if (!TextUtils.isEmpty(mimeType) && !mimeType.contains("image")) {
                        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                    }

                    final String fileName = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, !TextUtils.isEmpty(fileName) ? fileName : new File(path).getName());
                    builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, artUri);

                    pendingMetadata = builder.build();
                } catch (Exception ex) {
                    Crashlytics.log(path);
                    Crashlytics.logException(ex);

                    final String mimeType = MediaUtils.guessMimeType(path);

                    // Unlike the fallback in loadFileChildren, this starts a fresh builder, so
                    // nothing set before the failure survives.
                    MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                    builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, path);
                    builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, path);
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, mimeType);
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, new File(path).getName());
                    pendingMetadata = builder.build();
                }

                // Runs after either branch, so the retriever is released whether reading succeeded
                // or failed.
                MediaUtils.release(retriever);

                //Let's convert this into a MediaItem
                retval = new MediaBrowserCompat.MediaItem(pendingMetadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);

                // Never null here, since both branches set pendingMetadata.
                return retval;
            }
        }.execute();
    }


    /**
     * Looks an item up in the list getPages returns for its own ID and returns null, logging the
     * ID, when it is not cached there.
     */
    public MediaMetadataCompat findMetadata(final String mediaId) {
        MediaMetadataCompat retval = null;

        List<MediaMetadataCompat> pages = getPages(mediaId);
        int index = MediaQueues.indexOfMediaId(pages, mediaId);

        if (index >= 0) {
            retval = pages.get(index);
        } else {
            Crashlytics.log(mediaId);
        }

        return retval;
    }

    /**
     * Returns null for an empty or null parent ID; otherwise returns a shuffled copy from
     * getPages, so the cached order is not changed.
     */
    public List<MediaMetadataCompat> getShuffled(final String parentId) {
        List<MediaMetadataCompat> retval = null;
        if (!TextUtils.isEmpty(parentId)) {
            retval = getPages(parentId);
            Collections.shuffle(retval);
        }
        return retval;
    }

    /**
     * Adds pendingMetadata at the given position under a new random child ID and returns that ID,
     * or returns null when nothing is pending.
     */
    public String insertItem(final String mediaId, final int position) {
        String retval = null;

        if (pendingMetadata != null) {
            // Position 0 starts a new list, so previously cached siblings are dropped and the new
            // item becomes the only one; any other position must lie between 0 and the list size
            // or add throws.
            List<MediaMetadataCompat> existingItems = (position == 0 ? new ArrayList<MediaMetadataCompat>() : getPages(mediaId));

            // The new ID is MediaUtils.stripLastSegment(mediaId) with a random UUID appended as a
            // path segment, and it replaces the media ID in the stored metadata.
            retval = Uri.parse(MediaUtils.stripLastSegment(mediaId)).buildUpon().appendPath(UUID.randomUUID().toString()).toString();
            pendingMetadata = new MediaMetadataCompat.Builder(pendingMetadata).putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, retval).build();
            existingItems.add(position, pendingMetadata);
            // Stored under the stripped form of the new ID, the key getPages will look up for it.
            pageCache.put(MediaUtils.stripLastSegment(retval), existingItems);

            // Cleared so the same metadata cannot be inserted twice.
            pendingMetadata = null;
        }

        return retval;
    }

    public void setPendingMetadata(final MediaMetadataCompat metadata) {
        pendingMetadata = metadata;
    }


    /**
     * Replaces the cached entry whose media ID matches the metadata's own. An unknown ID is
     * logged, and an empty or uncached list leaves the cache unchanged.
     */
    public void updateMetadata(final MediaMetadataCompat metadata) {
        final String mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        List<MediaMetadataCompat> existingItems = getPages(mediaId);
        if (existingItems != null && existingItems.size() > 0) {
            int itemIndex = MediaQueues.indexOfMediaId(existingItems, mediaId);
            if (itemIndex >= 0) {
                existingItems.set(itemIndex, metadata);
                // getPages handed back a copy, so the change only takes effect once the list is
                // written back.
                pageCache.put(MediaUtils.stripLastSegment(mediaId), existingItems);
            } else {
                Crashlytics.log(mediaId);
            }
        }
    }

    /**
     * The cache key is the given ID with MediaUtils.stripLastSegment applied. The returned list is
     * a copy, so callers can shuffle or edit it without touching the cache, and an uncached key
     * gives an empty list.
     */
    public List<MediaMetadataCompat> getPages(final String parentId) {
        final String parentUri = MediaUtils.stripLastSegment(parentId);
        return pageCache.containsKey(parentUri) ? new ArrayList<>(pageCache.get(parentUri)) : new ArrayList<MediaMetadataCompat>();
    }
}
