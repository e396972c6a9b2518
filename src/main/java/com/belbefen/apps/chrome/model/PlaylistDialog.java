/*
 * Dialog that lets the user add one media object to a playlist. The constructor starts a loader,
 * and the loaded cursor of playlists is merged behind a synthetic "create playlist" row and shown
 * in a recycler list. Tapping a playlist row writes the media into the playlist-media provider.
 * Tapping the first row opens a second dialog that asks for a name, creates the playlist through
 * PlaylistProvider unless the name already exists, and then adds the media to it. Either choice
 * closes this dialog.
 */
package com.belbefen.apps.chrome.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.edevelopersmartscreen.R;
import com.belbefen.apps.chrome.activities.AbstractBaseActivity;
import com.belbefen.apps.chrome.adapter.PlaylistCursorAdapter;
import com.belbefen.apps.chrome.utils.ItemClickListener;
import com.belbefen.apps.chrome.utils.MediaCursorLoaders;
import com.belbefen.apps.chrome.utils.MediaObject;
import com.belbefen.apps.chrome.utils.PlayerConstants;
import com.belbefen.apps.chrome.utils.SuperRecyclerView;

public class PlaylistDialog extends AlertDialog implements LoaderManager.LoaderCallbacks, ItemClickListener {

    private final PlaylistCursorAdapter adapter;
    private SuperRecyclerView recyclerView;
    private MediaObject media;

    /**
     * The context must be an AbstractBaseActivity, because its support loader manager is used. The
     * loader id is the ordinal of the dialog's browse category, and this dialog receives the
     * callbacks.
     */
    public PlaylistDialog(Context context, MediaObject mediaObject) {
        super(context, R.style.DialogTheme);
        media = mediaObject;
        adapter = new PlaylistCursorAdapter(context, null, this);
        adapter.setHighlight(true);
        ((AbstractBaseActivity)context).getSupportLoaderManager().initLoader(PlayerConstants.BrowseCategory.ALLSCREEN_PLAY_LIST_DIALOG.ordinal(), null, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setTitle(R.string.playlist_all_screen_add);
        View mContentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_playlist, null);
        recyclerView = (SuperRecyclerView)mContentView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter was created in the constructor, so rows loaded before onCreate are already
        // in it.
        recyclerView.setAdapter(adapter);
        setContentView(mContentView);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        return MediaCursorLoaders.createLoader(getContext());
    }

    public void populateAdapter(Loader<Cursor> mCursorLoader, Cursor data) {
        // Builds a one-row cursor with the loaded cursor's column names, holding id -1 and the
        // create-playlist label, and places it before the loaded rows. Position 0 is therefore the
        // create action and playlist n sits at position n, e.g. the first loaded playlist is at
        // position 1.
        MatrixCursor matrixCursor = new MatrixCursor(data.getColumnNames());
        String[] row = {"-1", getContext().getString(R.string.create_playlist)};
        matrixCursor.addRow(row);
        MergeCursor merge = new MergeCursor(new Cursor[]{matrixCursor,data});
        adapter.swapCursor(merge);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        populateAdapter(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        adapter.changeCursor(null);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Position 0 is the synthetic create row. Any later position is read from the merged
        // cursor, whose first column holds the playlist id. This dialog is cancelled in both
        // cases, after the create dialog has been shown.
        if (position > 0) {
            Cursor cursor = adapter.getCursor();
            cursor.moveToPosition(position);
            addMediaToPlaylist(cursor.getString(0));
        } else showCreatePlaylistDialog();
        cancel();

    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    private void showCreatePlaylistDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle(R.string.create_playlist);
        View mContentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_edittext, null);
        final EditText editText = (EditText)mContentView.findViewById(R.id.input);
        alertDialogBuilder.setView(mContentView);

        alertDialogBuilder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        createPlaylist(editText.getText().toString());
                        dialog.dismiss();
                    }
                });
        alertDialogBuilder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
        // getButton returns null until the dialog is shown, so the OK button can only be disabled
        // after show(). It starts disabled because the field starts empty.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // OK is enabled whenever the text is non-empty, so whitespace alone still counts
                // as a name.
                if (TextUtils.isEmpty(s.toString())) { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); }
                else dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        });
    }

    private void createPlaylist(String title) {
        ContentResolver contentResolver = getContext().getContentResolver();

        // Zero means no match; AUTOINCREMENT ids start at 1, so a found playlist always gives a
        // non-zero id.
        long playlist_id = 0;
/*check if playlist exists*/
        Cursor cur = contentResolver.query(PlaylistProvider.CONTENT_URI, new String[] {"*"},
                null, null, null);
        if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
            do {
                // Titles are compared ignoring case, so "Rock" matches an existing "rock" and
                // stops the scan.
                if (cur.getString(cur.getColumnIndex("mediaTitle")).equalsIgnoreCase(title)) {playlist_id = cur.getLong(cur.getColumnIndex("_id"));
                    break; }
            } while (cur.moveToNext());
        }
        if (cur != null) cur.close();

        // A duplicate name only shows a toast; the media is not added to the existing playlist.
        if (playlist_id != 0) Toast.makeText(getContext(), R.string.playlist_exist, Toast.LENGTH_SHORT).show();
        else {
            ContentValues values = new ContentValues();
            values.put("mediaTitle", title);
            values.put("dateAdded", System.currentTimeMillis());
            // The provider appends the new row id to its collection URI, and parseId reads that
            // last segment back, e.g. 7, as the playlist id for the media row.
            Uri newUri = contentResolver.insert(PlaylistProvider.CONTENT_URI, values);
            addMediaToPlaylist(String.valueOf(ContentUris.parseId(newUri)));
        }
    }

    /**
     * Inserts one row linking the media to the given playlist id. The media's stream URL is stored
     * in the image column, and dateAdded records the current time in milliseconds.
     */
    private void addMediaToPlaylist(String playlistId) {
        ContentValues values = new ContentValues();
        values.put("mediaTitle", media.getTitle());
        values.put("mediaPath", media.getPath());
        values.put("mediaImage", media.getStreamUrl());
        values.put("mediaMime", media.getMimeType());
        values.put("durationMillis", media.getDurationMillis());
        values.put("dateAdded", System.currentTimeMillis());
        values.put("playListId", playlistId);
        getContext().getContentResolver().insert(PlaylistMediaProvider.CONTENT_URI, values);
        Toast.makeText(getContext(), R.string.playlist_all_screen_added, Toast.LENGTH_SHORT).show();
    }

}
