/*
 * Binds playlist rows from a cursor into RecyclerView items, each showing the title, a fixed
 * placeholder image and the number of entries in the playlist. The count comes from a separate
 * query to PlaylistMediaProvider, made during each bind and closed right after. The highlight and
 * showImage flags are read when a holder is built, so they must be set before holders are created.
 * Taps go to the shared ItemClickListener.
 */
package com.belbefen.apps.chrome.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.edevelopersmartscreen.R;
import com.belbefen.apps.chrome.model.PlaylistMediaProvider;
import com.belbefen.apps.chrome.utils.ItemClickListener;

public class PlaylistCursorAdapter extends CursorRecyclerAdapter<PlaylistCursorAdapter.PlaylistViewHolder> {

    private Context context;
    /**
     * Read only in the holder constructor, where true makes the title white and gives the
     * thumbnail a circle background.
     */
    private boolean highlight;
    private boolean showImage;
    private ItemClickListener listener;

    public PlaylistCursorAdapter(Context context, Cursor c, ItemClickListener listener) {
        super(c);
        this.context = context;
        this.listener = listener;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    public void setShowImage(boolean showImage) {
        this.showImage = showImage;
    }

    @Override
    public PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_audio_item, null);
        return new PlaylistViewHolder(view);
    }

    @Override
    public void bindViewHolder(PlaylistViewHolder viewHolder, Cursor cursor, int position) {
        try {
            // Every row gets the same placeholder drawable rather than an image for its playlist.
            com.bumptech.glide.Glide.with(context).load(R.drawable.placeholder).apply(new com.bumptech.glide.request.RequestOptions().centerCrop())
                    .into(viewHolder.thumbnail);
            // Column 1 holds the title, and column 0 holds the playlist id, which is read as a
            // string.
            viewHolder.title.setText(cursor.getString(1));

            // Rows whose id is "-1" skip the count query and leave the count text as it was.
            if (!cursor.getString(0).equals("-1")) {

                // For example, id 7 gives the selection "playListId=7"; three matching rows show 3
                // followed by the items string.
                String where = "playListId=" + cursor.getString(0);
                Cursor c = context.getContentResolver().query(PlaylistMediaProvider.CONTENT_URI, null, where, null, null);
                if (c != null && c.getCount() > 0) {
                    viewHolder.itemCount.setText(c.getCount() + context.getString(R.string.items));
                } else {
                    viewHolder.itemCount.setText(R.string.no_items);
                }
                // The cursor is closed whether or not it had rows, so no cursor stays open after a
                // bind.
                if (c != null) c.close();
            }


        } catch (
                Exception e
                )

        {
            // Any failure is logged with an empty tag and swallowed, which can leave the row only
            // partly bound.
            Log.e("", e.toString());
        }

    }

    public class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView title;
        public TextView description;
        public TextView itemCount;
        public ImageView moreButton;
        public ImageView thumbnail;

        public PlaylistViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.placeHolder);
            description = (TextView) view.findViewById(R.id.musicDescription);
            title = (TextView) view.findViewById(R.id.musicTitle);
            itemCount = (TextView) view.findViewById(R.id.totalItems);
            moreButton = (ImageView) view.findViewById(R.id.moreAction);


            // Uses the adapter's flags as they are at creation time; later setter calls affect
            // only holders created afterwards.
            if (showImage) thumbnail.setVisibility(View.VISIBLE);
            else thumbnail.setVisibility(View.GONE);


            if (highlight) {
                title.setTextColor(Color.WHITE);
                thumbnail.setBackgroundResource(R.drawable.circle_background);
            }

            // The more button stays hidden and has no listener, so clicks arrive only from the row
            // itself.
            moreButton.setVisibility(View.GONE);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.moreAction:

                    break;


            }
            // Every tap, whatever its view id, is forwarded with the adapter position.
            if (listener != null) listener.onItemClick(v, getAdapterPosition());
        }
    }
}
