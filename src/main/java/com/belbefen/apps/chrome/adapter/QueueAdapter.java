/*
 * Lists the media session's play queue, highlights the entry at selectedIndex, and plays an entry
 * through the activity's MediaControllerCompat when it is tapped. Each row shows a title,
 * description text and a cover loaded with Glide. The more button opens a popup menu whose
 * playlist action opens PlaylistDialog for that entry. setQueue and setSelectedIndex both redraw
 * the whole list.
 */
package com.belbefen.apps.chrome.adapter;

import android.app.Activity;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.edevelopersmartscreen.R;
import com.belbefen.apps.chrome.utils.MediaUtils;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.util.List;

public class QueueAdapter extends RecyclerView.Adapter<QueueAdapter.QueueViewHolder> {

    private Activity activity;
    private List<MediaSessionCompat.QueueItem> queue;
    /**
     * Defaults to 0, so the first row is highlighted until setSelectedIndex is called; a value
     * outside the queue highlights nothing.
     */
    private int selectedIndex;

    public QueueAdapter(Activity activity, List<MediaSessionCompat.QueueItem> queue) {
        this.activity = activity;
        this.queue = queue;
    }

    public void setQueue(List<MediaSessionCompat.QueueItem> queue) {
        this.queue = queue;
        // Replaces the reference without copying; the list must stay non-null because getItemCount
        // reads its size.
        notifyDataSetChanged();
    }

    @Override
    public QueueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new QueueViewHolder(LayoutInflater.from(activity).inflate(R.layout.layout_play_list_item, null));
    }

    @Override
    public void onBindViewHolder(QueueViewHolder holder, int position) {
        final MediaSessionCompat.QueueItem item = queue.get(position);

        holder.title.setText(item.getDescription().getTitle());
        holder.subtitle.setText(item.getDescription().getDescription());

        // While the image loads, the cover shows a placeholder matched to the item's description.
        com.bumptech.glide.Glide
                .with(activity)
                .load(item.getDescription().getIconUri())
                .apply(
                        new com.bumptech.glide.request.RequestOptions()
                                .centerCrop()
                                .placeholder(MediaUtils.iconForDescription(item.getDescription()))
                )
                .into(holder.cover);

        // The equalizer is hidden on every bind.
        holder.equalizer.setVisibility(View.GONE);

        // Both colors are set so a recycled row does not keep the highlight from an earlier
        // position.
        if (position == selectedIndex) {
            holder.root.setBackgroundColor(activity.getResources().getColor(R.color.accent));
        } else {
            holder.root.setBackgroundColor(activity.getResources().getColor(R.color.tint));
        }
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        // A full refresh redraws both the old and the new highlighted rows.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return queue.size();
    }

    public class QueueViewHolder extends RecyclerView.ViewHolder implements PopupMenu.OnMenuItemClickListener, View.OnClickListener {

        public TextView title;
        public TextView subtitle;
        public ImageView cover;
        public ImageView playIndicator;
        public EqualizerView equalizer;
        public ImageView moreButton;
        public RelativeLayout root;

        public QueueViewHolder(View view) {
            super(view);
            root = (RelativeLayout) view.findViewById(R.id.rootLayout);
            cover = (ImageView) view.findViewById(R.id.imageView);
            title = (TextView) view.findViewById(android.support.v4.R.id.title);
            subtitle = (TextView) view.findViewById(R.id.additionalInfo);
            moreButton = (ImageView) view.findViewById(R.id.moreAction);
            equalizer = (EqualizerView) view.findViewById(R.id.equalizerView);

            // One listener serves both the row and the more button, and onClick tells them apart
            // by view id.
            view.setOnClickListener(this);
            moreButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.moreAction:
                    PopupMenu popupMenu = new PopupMenu(activity, v);
                    Menu menu = popupMenu.getMenu();
                    popupMenu.getMenuInflater().inflate(R.menu.menu_playlist_item, menu);
                    popupMenu.setOnMenuItemClickListener(this);
                    popupMenu.show();
                    break;
                default:
                    // Guards against a null queue, a position of -1 while the row is being
                    // removed, and a position past the end after the queue has shrunk.
                    if (queue != null && queue.size() > getAdapterPosition() && getAdapterPosition() >= 0) {
                        // Plays by media id through the controller attached to the activity,
                        // passing no extras.
                        MediaControllerCompat.getMediaController(activity).getTransportControls().playFromMediaId(queue.get(getAdapterPosition()).getDescription().getMediaId(), null);
                    } else {
                        // Shown when the tapped row no longer maps to a queue entry.
                        Toast.makeText(activity.getApplicationContext(), activity.getText(R.string.error_no_metadata), Toast.LENGTH_SHORT).show();
                    }
                    break;

            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Only the playlist action is handled; returning false leaves any other item to
            // default handling.
            if (item.getItemId() != R.id.playlist) return false;
            // The queue item's description is wrapped in a MediaItem with no flags so it can be
            // handed to PlaylistDialog as a MediaObject.
            new com.belbefen.apps.chrome.model.PlaylistDialog(activity, new com.belbefen.apps.chrome.utils.MediaObject(new android.support.v4.media.MediaBrowserCompat.MediaItem(queue.get(getAdapterPosition()).getDescription(), 0))).show();
            return true;
        }

    }
}
