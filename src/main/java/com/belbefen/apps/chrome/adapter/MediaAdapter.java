/*
 * Lists TrackInfo entries in a RecyclerView using two kinds of row: a gallery thumbnail row and a
 * folder-style row with an icon and a title. getItemViewType picks the kind for each entry, and
 * onCreateViewHolder inflates the matching layout and holder. onBindViewHolder then fills the
 * holder using the MIME type guessed from the entry's file path. Both holders report clicks with
 * the adapter position to the shared ItemClickListener.
 */
package com.belbefen.apps.chrome.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.edevelopersmartscreen.R;
import com.belbefen.apps.chrome.model.TrackInfo;
import com.belbefen.apps.chrome.utils.ItemClickListener;
import com.belbefen.apps.chrome.utils.MediaUtils;

import java.util.ArrayList;

public class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int VIEW_TYPE_ITEM = 1;
    public static final int VIEW_TYPE_FOLDER = 2;

    public class FolderItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView title;
        public ImageView icon;

        public FolderItemHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            icon = (ImageView) itemView.findViewById(R.id.placeHolder);
            title = (TextView) itemView.findViewById(android.support.v4.R.id.title);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while an update is pending,
            // so the listener may receive -1.
            if (listener != null) {
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    public class GalleryItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView thumbnail;
        public ImageView playIndicator;

        public GalleryItemHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            thumbnail = (ImageView) itemView.findViewById(R.id.imageView);
            playIndicator = (ImageView) itemView.findViewById(R.id.playIndicator);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    /**
     * May be null, in which case clicks on either kind of row are ignored.
     */
    private ItemClickListener listener;
    private ArrayList<TrackInfo> items;
    private Context context;

    public MediaAdapter(Context context, ArrayList<TrackInfo> items, ItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // items must be non-null and is held by reference, so changes the caller makes to the list
        // appear after a notify call.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Entries that are playable, local, or whose image contains "subtitle" become folder rows,
        // and all others become thumbnails. For example, playable false, local false and image
        // "cover.jpg" give VIEW_TYPE_ITEM. image must be non-null when both flags are false,
        // because contains is called on it.
        return items.size() > 0 ? (items.get(position).playable || items.get(position).local || items.get(position).image.contains("subtitle") ? VIEW_TYPE_FOLDER : VIEW_TYPE_ITEM) : super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // An unknown view type leaves holder null, but for existing positions getItemViewType only
        // yields the two constants.
        switch (viewType) {
            case VIEW_TYPE_ITEM:
                // Because the parent is null, the layout parameters declared on the XML root are
                // not applied.
                View itemView = LayoutInflater.from(context).inflate(R.layout.layout_gallery_item, null);
                holder = new GalleryItemHolder(itemView);
                break;
            case VIEW_TYPE_FOLDER:
                View directoryView = LayoutInflater.from(context).inflate(R.layout.layout_folder_item, null);
                holder = new FolderItemHolder(directoryView);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The MIME type is computed for every row before the switch. Thumbnail rows call contains
        // on it without a null check, so guessMimeType must return non-null for their paths.
        String mimeType = MediaUtils.guessMimeType(items.get(position).file.getPath());
        switch (getItemViewType(position)) {
            case VIEW_TYPE_ITEM:
                if (mimeType.contains("video")) {
                    ((GalleryItemHolder) holder).playIndicator.setVisibility(View.VISIBLE);
                } else {
                    ((GalleryItemHolder) holder).playIndicator.setVisibility(View.GONE);
                }
                // Glide loads the file itself, center-cropped, showing ic_no_preview until the
                // image is ready.
                com.bumptech.glide.Glide.with(context).load(items.get(position).file).apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.ic_no_preview).centerCrop()).into(((GalleryItemHolder) holder).thumbnail);
                break;
            case VIEW_TYPE_FOLDER:
                // Folder rows are tried in order: an audio MIME type first, then an image string
                // containing "subtitle", then anything else, which shows the stored title with the
                // file explorer icon.
                if (!TextUtils.isEmpty(mimeType) && mimeType.contains("audio")) {
                    com.bumptech.glide.Glide.with(context).load("").apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.music).centerCrop()).into(((FolderItemHolder) holder).icon);
                    ((FolderItemHolder) holder).title.setText(MediaUtils.readTitle(context, items.get(position).file.getPath()));
                } else if (!TextUtils.isEmpty(items.get(position).image) && items.get(position).image.contains("subtitle")) {
                    com.bumptech.glide.Glide.with(context).load("").apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.ic_subtitle).centerCrop()).into(((FolderItemHolder) holder).icon);
                    ((FolderItemHolder) holder).title.setText(MediaUtils.readTitle(context, items.get(position).file.getPath()));
                } else {
                    ((FolderItemHolder) holder).title.setText(items.get(position).title);
                    com.bumptech.glide.Glide.with(context).load(R.drawable.ic_file_explorer).apply(new com.bumptech.glide.request.RequestOptions().centerCrop()).into(((FolderItemHolder) holder).icon);
                }
                break;
        }
    }
}
