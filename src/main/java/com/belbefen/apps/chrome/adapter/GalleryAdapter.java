/*
 * Shows a list of Media items in a RecyclerView, with one ItemHolder per row inflated from the
 * gallery item layout. onCreateViewHolder and onBindViewHolder hand off to createHolder and
 * bindHolder, which take and return the concrete ItemHolder type.
 */
package com.belbefen.apps.chrome.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.edevelopersmartscreen.R;
import com.belbefen.apps.chrome.instagram.Media;

import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<Media> items;

    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView playerView;

        public ItemHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            playerView = (ImageView) itemView.findViewById(R.id.playerView);
        }

        @Override
        public void onClick(View v) {
        }
    }

    public GalleryAdapter(Context context, ArrayList<Media> items) {
        this.context = context;
        this.items = items;

    }

    @Override
    public int getItemCount() {
        // items must be non-null, and the list is held by reference, not copied.
        return items.size();
    }

    public ItemHolder createHolder(ViewGroup parent, int viewType) {
        // Because the parent is null, the layout parameters declared on the XML root are not
        // applied.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_gallery_item, null);
        ItemHolder holder = new ItemHolder(view);
        return holder;
    }

    public void bindHolder(ItemHolder holder, int position) {

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns an ItemHolder.
        bindHolder((ItemHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
