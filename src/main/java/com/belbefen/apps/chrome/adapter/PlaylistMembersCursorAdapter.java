/*
 * Binds device playlists from a cursor, showing each title with a fixed playlist image and a song
 * count. The count comes from querying the MediaStore members table for that playlist during each
 * bind, and that cursor is closed afterwards. showImage is on by default and is read when a holder
 * is built. Taps go to the shared ItemClickListener.
 */
package com.belbefen.apps.chrome.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.edevelopersmartscreen.R;
import com.belbefen.apps.chrome.utils.ItemClickListener;

public class PlaylistMembersCursorAdapter extends CursorRecyclerAdapter<PlaylistMembersCursorAdapter.PlaylistMembersViewHolder> {

    private Context context;
    private ItemClickListener listener;
    /**
     * Defaults to true, so thumbnails show unless this is turned off before holders are created.
     */
    private boolean showImage = true;

    public PlaylistMembersCursorAdapter(Context context, Cursor c, ItemClickListener listener) {
        super(c);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public PlaylistMembersViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_audio_item, null);
        return new PlaylistMembersViewHolder(view);
    }

    public void setShowImage(boolean showImage) {
        this.showImage = showImage;
    }

    @Override
    public void bindViewHolder(PlaylistMembersViewHolder viewHolder, Cursor cursor, int position) {
        // Columns for the member query; only its row count is used.
        String projection[] = new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, BaseColumns._ID};

        try {


            com.bumptech.glide.Glide.with(context).load(R.drawable.playlist).apply(new com.bumptech.glide.request.RequestOptions().centerCrop())
                    .into(viewHolder.thumbnail);
            // Column 1 of the outer cursor is the title, and column 0, read as a long, is the
            // playlist id.
            viewHolder.title.setText(cursor.getString(1));

            // Members are queried under the "external" volume URI for that id; for example, id 12
            // asks for the members of playlist 12 on external storage.
            Cursor c = context.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", cursor.getLong(0)), projection, null, null, null);
            if (c != null && c.getCount() > 0) {
                // Shows the member count followed by the songs string; an empty or null result
                // shows no_songs instead.
                viewHolder.itemCount.setText(c.getCount() + context.getString(R.string.songs));
            } else {
                viewHolder.itemCount.setText(R.string.no_songs);
            }
            if (c != null) c.close();
        } catch (Exception e) {
            // Errors are logged with an empty tag and swallowed, so one bad row does not stop
            // binding.
            Log.e("", e.toString());
        }
    }

    public class PlaylistMembersViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView title;
        public TextView description;
        public TextView itemCount;
        public ImageView moreButton;
        public ImageView thumbnail;

        public PlaylistMembersViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.placeHolder);
            description = (TextView) view.findViewById(R.id.musicDescription);
            title = (TextView) view.findViewById(R.id.musicTitle);
            itemCount = (TextView) view.findViewById(R.id.totalItems);
            moreButton = (ImageView) view.findViewById(R.id.moreAction);


            // Read at creation time; setShowImage affects only holders built afterwards.
            if (showImage) thumbnail.setVisibility(View.VISIBLE);
            else thumbnail.setVisibility(View.GONE);

            moreButton.setVisibility(View.GONE);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.moreAction:

                    break;


            }
            // All taps are forwarded; the moreAction case does nothing, and that button is hidden
            // anyway.
            if (listener != null) listener.onItemClick(v, getAdapterPosition());
        }
    }
}
