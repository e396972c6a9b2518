/*
 * Shows media-browser items in a RecyclerView as either gallery tiles or folder rows, choosing the
 * row kind from the subtitle text returned by MediaUtils.itemSubtitle. getItemViewType classifies
 * each item, onCreateViewHolder inflates the matching layout, and onBindViewHolder repeats the
 * same subtitle checks to fill in titles, icons and the play badge, loading images with Glide.
 * updateItems either appends to the backing list or replaces it. Both view holders forward taps,
 * with the adapter position, to the shared ItemClickListener.
 */
package com.belbefen.apps.chrome.adapter;

import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.edevelopersmartscreen.R;
import com.belbefen.apps.chrome.activities.fragments.MediaGridFragment;
import com.belbefen.apps.chrome.utils.ItemClickListener;
import com.belbefen.apps.chrome.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;

public class MediaItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder; 0 is not one of them.
     */
    public static final int TYPE_GALLERY = 1;
    public static final int TYPE_FOLDER = 2;
    /**
     * In append mode updateItems adds to whatever list object is held here, which may be the list
     * passed to the constructor.
     */
    private List<MediaBrowserCompat.MediaItem> items;
    private ItemClickListener listener;
    private Context context;

    public MediaItemAdapter(Context context, List<MediaBrowserCompat.MediaItem> items, ItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * A positive updateType appends and announces only the new range; zero or a negative value
     * drops the old contents and redraws everything.
     */
    public void updateItems(List<MediaBrowserCompat.MediaItem> newItems, int updateType) {
        if (updateType > 0) {
            items.addAll(newItems);
            // The inserted range starts at the old size. With 10 items and 5 new ones the list
            // grows to 15, and positions 10 to 14 are reported as inserted.
            notifyItemRangeInserted(items.size() - newItems.size(), newItems.size());
        } else {
            // A fresh list is made so the replacement never writes into the previous list object.
            items = new ArrayList<>();
            items.addAll(newItems);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {

        int type = 0;
        String subtitle;

        // The subtitle decides the type: a non-empty subtitle without "audio" gives a gallery
        // tile, while an empty one or one containing "audio" gives a folder row. For example, a
        // subtitle containing "video" gives TYPE_GALLERY.
        if (items.size() > 0) {
            subtitle = MediaUtils.itemSubtitle(items.get(position));

            if (!TextUtils.isEmpty(subtitle) && !subtitle.contains("audio")) { // gallery
                type = TYPE_GALLERY;
            } else if (TextUtils.isEmpty(subtitle)) { // folder, no type
                type = TYPE_FOLDER;
            } else if (subtitle.contains("audio")) { // audio list
                type = TYPE_FOLDER;
            }
        } else {
            // Only reached when the list is empty; the base adapter returns type 0 here.
            type = super.getItemViewType(position);
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;

        // Only the two known type codes get a holder; any other value leaves it null.
        switch (viewType) {
            case TYPE_GALLERY:
                viewHolder = new GalleryViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_gallery_item, null));
                break;
            case TYPE_FOLDER:
                viewHolder = new FolderViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_folder_item, null));
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        MediaDescriptionCompat description = items.get(position).getDescription();
        String subtitle = MediaUtils.itemSubtitle(items.get(position));

        switch (getItemViewType(position)) {
            case TYPE_GALLERY:

                // Visibility is set in both branches because a recycled holder keeps the
                // visibility left by its previous item.
                if (!TextUtils.isEmpty(subtitle) && subtitle.contains("video")) {
                    ((GalleryViewHolder) holder).playIndicator.setVisibility(View.VISIBLE);
                } else {
                    ((GalleryViewHolder) holder).playIndicator.setVisibility(View.GONE);
                }

                // The icon URI is loaded into the thumbnail, and a placeholder matched to the
                // item's description shows while the image loads.
                com.bumptech.glide.Glide
                        .with(context)
                        .load(description.getIconUri())
                        .apply(
                                new com.bumptech.glide.request.RequestOptions()
                                        .placeholder(MediaUtils.iconForDescription(description))
                                        .centerCrop()
                        )
                        .into(((GalleryViewHolder) holder).thumbnail);

                ((GalleryViewHolder) holder).title.setText(description.getTitle());


                break;

            case TYPE_FOLDER:

                // Audio rows get a placeholder based on the description, and plain folders fall
                // back to the generic file-explorer drawable.
                if (!TextUtils.isEmpty(subtitle) && subtitle.contains("audio")) {
                    com.bumptech.glide.Glide
                            .with(context)
                            .load(description.getIconUri())
                            .apply(
                                    new com.bumptech.glide.request.RequestOptions()
                                            .placeholder(MediaUtils.iconForDescription(description))
                                            .centerCrop()
                            )
                            .into(((FolderViewHolder) holder).icon);

                    ((FolderViewHolder) holder).name.setText(description.getTitle());
                } else {
                    ((FolderViewHolder) holder).name.setText(description.getTitle());

                    com.bumptech.glide.Glide
                            .with(context)
                            .load(description.getIconUri())
                            .apply(
                                    new com.bumptech.glide.request.RequestOptions()
                                            .placeholder(R.drawable.ic_file_explorer)
                                            .centerCrop()
                            )
                            .into(((FolderViewHolder) holder).icon);
                }


                break;
        }
    }

    public List<MediaBrowserCompat.MediaItem> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        // Null-safe: reports zero rows when no list is held.
        return items == null ? 0 : items.size();
    }

    public MediaBrowserCompat.MediaItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Because of the parameter type, MediaGridFragment must itself be an ItemClickListener for
     * this assignment to compile.
     */
    public void setListener(MediaGridFragment listener) {
        this.listener = listener;
    }

    /**
     * Row holder for TYPE_FOLDER; a tap anywhere on the row counts as a click.
     */
    private class FolderViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public TextView name;
        ImageView icon;

        FolderViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            icon = (ImageView) itemView.findViewById(R.id.placeHolder);
            name = (TextView) itemView.findViewById(android.support.v4.R.id.title);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be -1 (RecyclerView.NO_POSITION) while the row is being
            // removed, and that value is passed on unchanged.
            if (listener != null) listener.onItemClick(v, getAdapterPosition());
        }
    }

    /**
     * Tile holder for TYPE_GALLERY; playIndicator is shown or hidden on every bind.
     */
    private class GalleryViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public TextView title;
        ImageView thumbnail;
        ImageView playIndicator;

        GalleryViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            thumbnail = (ImageView) itemView.findViewById(R.id.imageView);
            playIndicator = (ImageView) itemView.findViewById(R.id.playIndicator);
            title = (TextView) itemView.findViewById(R.id.textView);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) listener.onItemClick(v, getAdapterPosition());
        }
    }
}
