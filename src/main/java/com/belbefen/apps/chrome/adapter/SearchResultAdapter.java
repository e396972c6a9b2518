/*
 * Lists search results held as MediaMetadata objects, showing each title and a one-line summary
 * built from three of its fields. Taps are forwarded, with the row position, to the shared
 * ItemClickListener.
 */
package com.belbefen.apps.chrome.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.edevelopersmartscreen.R;
import com.belbefen.apps.chrome.model.MediaMetadata;
import com.belbefen.apps.chrome.utils.ItemClickListener;

import java.util.ArrayList;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.SearchResultViewHolder> {

    private Context context;
    private ArrayList<MediaMetadata> items;
    private ItemClickListener listener;

    public SearchResultAdapter(Context context, ArrayList<MediaMetadata> items, ItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public SearchResultViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_ossearch_result, null);
        return new SearchResultViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SearchResultViewHolder viewHolder, int position) {

        MediaMetadata item = items.get(position);
        // The title must be non-null; trim removes surrounding whitespace before it is displayed.
        viewHolder.name.setText(item.title.trim());

        // Builds "image, Rating: path, Downloads: mime"; for example, fields A, B and C give "A,
        // Rating: B, Downloads: C". image must be non-null, while a null path or mime appears as
        // "null".
        StringBuffer info = new StringBuffer(item.image)
                .append(", Rating: ")
                .append(item.path)
                .append(", Downloads: ")
                .append(item.mime);

        viewHolder.info.setText(info.toString());
    }

    @Override
    public int getItemCount() {
        // The list passed to the constructor must be non-null.
        return items.size();
    }

    public class SearchResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView name;
        public TextView info;

        public SearchResultViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            name = (TextView) view.findViewById(R.id.subtitleName);
            info = (TextView) view.findViewById(R.id.subtitleInfo);
        }

        @Override
        public void onClick(View v) {
            // The position can be -1 if the row is being removed when it is tapped.
            if (listener != null) listener.onItemClick(v, getAdapterPosition());
        }
    }
}
