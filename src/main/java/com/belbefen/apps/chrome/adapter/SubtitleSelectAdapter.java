/*
 * Lists subtitle files by name, each with a radio button, and forwards taps to the shared
 * ItemClickListener. The selection is stored as one less than the row position, so row N is
 * checked when selectedPosition is N-1.
 */
package com.belbefen.apps.chrome.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.edevelopersmartscreen.R;
import com.belbefen.apps.chrome.utils.ItemClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SubtitleSelectAdapter extends RecyclerView.Adapter<SubtitleSelectAdapter.SubtitleViewHolder> {

    private Context context;
    private List<File> files;
    private ItemClickListener listener;
    /**
     * Stored offset by minus one: 0 checks row 1, and -1 checks row 0.
     */
    private long selectedPosition = 0;

    public SubtitleSelectAdapter(Context context, long selected, List<File> files, ItemClickListener listener) {
        this.context = context;
        this.files = files;
        this.listener = listener;
        selectedPosition = selected;
    }

    @Override
    public SubtitleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_subtitle_select, null);
        return new SubtitleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SubtitleViewHolder holder, int position) {
        holder.name.setText(files.get(position).getName());
        // With a stored selection of 2, row 3 is checked and all other rows are cleared.
        holder.radio.setChecked(position == selectedPosition + 1);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public class SubtitleViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public TextView name;
        public RadioButton radio;

        public SubtitleViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.textView);
            radio = (RadioButton) view.findViewById(R.id.radioButton);

            // The radio button and the row share this listener, so tapping either one selects the
            // row.
            radio.setOnClickListener(this);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Tapping row 3 stores 2. The selection changes only when a listener is set, and
                // rows show it once they are rebound.
                selectedPosition = getAdapterPosition() - 1;
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
