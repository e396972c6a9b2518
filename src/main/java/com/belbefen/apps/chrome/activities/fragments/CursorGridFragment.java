/*
 * Loads rows from a content URI on a background task, turns each row into a MediaItem and hands
 * the list to a MediaItemAdapter shown in a three-column grid. A row whose media URI is itself a
 * content URI becomes a browsable item. Any other row becomes a playable item. Each load also
 * registers a ContentObserver on the same URI, which reruns the load when the data changes, and
 * onDestroy unregisters the observers still referenced. loadCursor calls getActivity() without a
 * null check, so it must be called while the fragment is attached.
 */
package com.belbefen.apps.chrome.activities.fragments;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.belbefen.apps.chrome.adapter.MediaItemAdapter;
import com.belbefen.apps.chrome.providers.AllScreenProvider;
import com.belbefen.apps.chrome.utils.SpacingItemDecoration;
import com.belbefen.apps.chrome.utils.SuperRecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class CursorGridFragment extends BaseMediaFragment {
    protected Handler handler = new Handler();
    /**
     * Weak references to every observer registered by loadCursor; nothing is ever removed, and
     * onDestroy walks the list to unregister those not yet collected.
     */
    ArrayList<WeakReference<ContentObserver>> observers = new ArrayList<>();

    public abstract SuperRecyclerView getRecyclerView();

    protected abstract RecyclerView.Adapter getAdapter();

    /**
     * Each call starts one background query and registers one more observer. That observer repeats
     * the same query with the same arguments on every change, in place of itself.
     */
    public void loadCursor(final MediaItemAdapter adapter, final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        new AsyncTask<Object, Integer, ArrayList<MediaItem>>() {
            protected ArrayList<MediaItem> loadItems(Object... params) {
                Cursor cursor = null;
                try {
                    ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();
                    // The query runs on the AsyncTask's worker thread, and the observer passes
                    // these same captured arguments back on every reload.
                    cursor = getMediaBrowser().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                Bundle extras = new Bundle();
                                // For MediaStore external URIs the extras keys come from
                                // AllScreenProvider.DEFAULT_PROJECTION by column position, not
                                // from the cursor's column names, so the projection must list its
                                // columns in that array's order. A cursor with more columns than
                                // the array throws, and the catch below drops the whole load.
                                if (uri.toString().startsWith("content://media/external")) {
                                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                                        extras.putString(
                                                AllScreenProvider.DEFAULT_PROJECTION[i],
                                                cursor.getString(i));
                                    }
                                } else {
                                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                                        extras.putString(cursor.getColumnName(i), cursor.getString(i));
                                    }
                                }
                                // Title, media URI and media id are read back from the extras
                                // under the MediaMetadataCompat key names, so only columns stored
                                // under exactly those keys fill them in.
                                MediaDescriptionCompat descriptionCompat = new MediaDescriptionCompat.Builder()
                                        .setExtras(extras)
                                        .setTitle(extras.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE))
                                        .setMediaUri(Uri.parse(extras.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)))
                                        .setMediaId(extras.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                                        .build();
                                if (descriptionCompat.getMediaUri().toString().startsWith("content://")) {
                                    MediaItem item = new MediaItem(descriptionCompat, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                                    mediaItems.add(item);
                                } else {
                                    MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(descriptionCompat, MediaItem.FLAG_PLAYABLE);
                                    mediaItems.add(item);
                                }

                            } while (cursor.moveToNext());
                            // Returned only when the cursor had at least one row.
                            return mediaItems;
                        }
                    }
                } catch (Exception ex) {
                    // An exception in any row abandons the whole load: the partial list is
                    // discarded and the method falls through to return null.
                    Crashlytics.logException(ex);
                } finally {
                    // Runs on every path, including the early return above.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // Reached for a null cursor, a cursor with no rows, or a caught exception;
                // onItemsLoaded then leaves the adapter and the empty text untouched.
                return null;
            }

            @Override
            protected ArrayList<MediaItem> doInBackground(Object... params) {
                return loadItems(params);
            }

            @Override
            protected void onPostExecute(ArrayList<MediaItem> mediaItems) {
                onItemsLoaded(mediaItems);
            }

            protected void onItemsLoaded(ArrayList<MediaItem> mediaItems) {
                if (mediaItems != null) {
                    if (mediaItems.size() == 0) {
                        getRecyclerView().enableCenteredEmptyText();

                    } else if (getActivity() != null) {
                        adapter.updateItems(mediaItems, 0);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }.execute();
        // Bound to handler, so onChange is delivered on the looper of the thread that constructed
        // this fragment.
        ContentObserver contentObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                if (getActivity() != null) {
                    // The reload registers its own observer, so this one steps aside.
                    getActivity().getContentResolver().unregisterContentObserver(this);
                    loadCursor(adapter, uri, projection, selection, selectionArgs, sortOrder);
                }
            }
        };
        // notifyForDescendants is false, so only changes notified for exactly this URI, not for
        // URIs below it, trigger a reload.
        getActivity().getContentResolver().registerContentObserver(uri, false, contentObserver);
        observers.add(new WeakReference<ContentObserver>(contentObserver));
        Log.e("hello", "loadcursor");

    }

    @Override
    public void onDestroy() {
        for (WeakReference<ContentObserver> reference : observers) {
            ContentObserver contentObserver = reference.get();
            if (contentObserver != null) {
                getActivity().getContentResolver().unregisterContentObserver(contentObserver);
            }
        }
        super.onDestroy();
    }

    @Override
    void initViews() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Three columns: view type 1 takes one cell and every other type spans the full
                // row, so three type-1 items share a row while any other item sits on a row of its
                // own.
                int result = 3;
                switch (getAdapter().getItemViewType(position)) {
                    case 1:
                        result = 1;
                        break;
                }
                return result;
            }
        });
        SuperRecyclerView recyclerView = getRecyclerView();
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new SpacingItemDecoration(4));
        recyclerView.setAdapter(getAdapter());
    }
}
