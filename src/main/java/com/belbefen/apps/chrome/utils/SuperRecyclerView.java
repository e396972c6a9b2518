/*
 * Extends RecyclerView so that an empty adapter is replaced by a one-row placeholder showing a
 * message or a progress bar, and a scroll listener asks for more items near the end of the list.
 * setAdapter and swapAdapter attach non-empty adapters directly. An empty one is stored and
 * watched by dataObserver, which switches to it on onChanged once it has items and back to the
 * placeholder when it empties. setLayoutManager only stores the manager, and refreshLayoutManager
 * applies it or a default LinearLayoutManager to match the shown adapter. The load-more listener
 * is attached only through setOnMoreListener or resetScrollListener.
 */
package com.belbefen.apps.chrome.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.edevelopersmartscreen.R;

public class SuperRecyclerView extends RecyclerView {
    /**
     * Registered only on the last adapter that was empty when set (observedAdapter). It swaps
     * between that adapter and emptyAdapter as the data changes.
     */
    @android.support.annotation.NonNull
    private final AdapterDataObserver dataObserver = new AdapterDataObserver() {
        // Range notifications only call super, so only a full notifyDataSetChanged swaps adapters.
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
        }

        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
        }

        public void onChanged() {
            super.onChanged();
            if (SuperRecyclerView.this.originalAdapter.getItemCount() == 0) {
                SuperRecyclerView.this.setAdapter(SuperRecyclerView.this.emptyAdapter);
                return;
            }
            // Centering is turned off once the real list has items, so a later empty state starts
            // uncentered unless it is set again.
            SuperRecyclerView.this.centerEmptyText = false;
            SuperRecyclerView.this.setAdapter(SuperRecyclerView.this.originalAdapter);
        }
    };
    private String emptyText;
    private LinearLayoutManager defaultLayoutManager;
    private LinearLayoutManager linearLayoutManager;
    private int loadMoreThreshold;
    private OnScrollListener scrollListener;
    /**
     * The last adapter that was empty when set. acceptEmptyAdapter assigns it and setEmptyState
     * calls it, so it must be set before setEmptyState.
     */
    private Adapter originalAdapter;
    private Adapter observedAdapter;
    private EmptyAdapter emptyAdapter;
    /**
     * True while waiting for the item count to grow after a load request; it starts true so the
     * first scroll with items arms loading.
     */
    private boolean canLoadMore;
    /**
     * Item count when loading was last armed; no further onLoadMore fires until the count grows
     * past it.
     */
    private int previousLastIndex;
    private RecyclerView.LayoutManager layoutManager;
    private int emptyTextColor;
    private boolean centerEmptyText;
    private boolean showProgress;
    private OnMoreListener moreListener;

    public interface OnMoreListener {
        void onLoadMore();
    }

    /**
     * Always reports one item, the placeholder, sized to fill the list.
     */
    class EmptyAdapter extends Adapter {
        public class EmptyViewHolder extends ViewHolder {
            public TextView messageText;
            public ProgressBar progressBar;

            public EmptyViewHolder(View view) {
                super(view);
                this.messageText = (TextView) view.findViewById(R.id.textView);
                this.progressBar = (ProgressBar) view.findViewById(R.id.progress);
            }
        }

        public EmptyAdapter() {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateEmptyView(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            bindEmptyView((EmptyViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return 1;
        }

        public EmptyViewHolder inflateEmptyView(ViewGroup parent, int viewType) {
            View inflatedLayout = LayoutInflater.from(SuperRecyclerView.this.getContext()).inflate(R.layout.layout_empty_view, parent, false);
            // The row takes the parent's current width and height so the placeholder fills the
            // list.
            inflatedLayout.setLayoutParams(new RelativeLayout.LayoutParams(parent.getWidth(), parent.getHeight()));
            return new EmptyViewHolder(inflatedLayout);
        }

        public void bindEmptyView(EmptyViewHolder holder, int position) {
            holder.messageText.setTextColor(SuperRecyclerView.this.emptyTextColor);
            // With progress on, the message is hidden even when emptyText is set.
            if (TextUtils.isEmpty(SuperRecyclerView.this.emptyText) || SuperRecyclerView.this.showProgress) {
                holder.messageText.setVisibility(View.GONE);
            } else {
                holder.messageText.setText(SuperRecyclerView.this.emptyText);
                holder.messageText.setVisibility(View.VISIBLE);
            }
            if (SuperRecyclerView.this.showProgress) {
                holder.progressBar.setVisibility(View.VISIBLE);
            } else {
                holder.progressBar.setVisibility(View.GONE);
            }
            // Centered mode overrides the two steps above: text shown, progress hidden.
            if (SuperRecyclerView.this.centerEmptyText) {
                holder.messageText.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                holder.messageText.setText(SuperRecyclerView.this.emptyText);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.messageText.getLayoutParams();
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                holder.messageText.setLayoutParams(layoutParams);
            }
        }
    }

    public SuperRecyclerView(Context context) {
        this(context, null, 0);
    }

    public SuperRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuperRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.canLoadMore = true;
        // onLoadMore fires when the end of the list comes within 9 rows of the visible window.
        this.loadMoreThreshold = 9;
        this.emptyTextColor = Color.WHITE;
        initAttributes(context, attrs, defStyle);
    }

    void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, com.belbefen.apps.chrome.R.styleable.SuperRecyclerView, defStyle, 0);
        this.emptyText = attributes.getString(com.belbefen.apps.chrome.R.styleable.SuperRecyclerView_emptyText);
        // The progress flag is on by default.
        this.showProgress = attributes.getBoolean(com.belbefen.apps.chrome.R.styleable.SuperRecyclerView_showProgress, true);
        attributes.recycle();
        this.defaultLayoutManager = new LinearLayoutManager(getContext());
        this.emptyAdapter = new EmptyAdapter();
        // Installs the placeholder straight away, which also applies defaultLayoutManager through
        // refreshLayoutManager.
        setAdapter(this.emptyAdapter);
        this.scrollListener = new OnScrollListener() {
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Uses the stored LinearLayoutManager, so setLayoutManager must have been called
                // before any scrolling once the listener is attached.
                int firstVisibleItem = SuperRecyclerView.this.linearLayoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = SuperRecyclerView.this.linearLayoutManager.getItemCount();
                // A shrunken list lowers the mark, and an empty one allows arming again from
                // scratch.
                if (totalItemCount < SuperRecyclerView.this.previousLastIndex) {
                    SuperRecyclerView.this.previousLastIndex = totalItemCount;
                    if (totalItemCount == 0) {
                        SuperRecyclerView.this.canLoadMore = true;
                    }
                }
                if (SuperRecyclerView.this.canLoadMore && totalItemCount > SuperRecyclerView.this.previousLastIndex) {
                    SuperRecyclerView.this.canLoadMore = false;
                    SuperRecyclerView.this.previousLastIndex = totalItemCount;
                }
                // Example: with 40 items, 10 visible and the first visible at 22, 40 - 10 = 30 <=
                // 22 + 9 = 31, so onLoadMore fires and loading waits for more items.
                if (!SuperRecyclerView.this.canLoadMore && totalItemCount - visibleItemCount <= firstVisibleItem + SuperRecyclerView.this.loadMoreThreshold) {
                    if (SuperRecyclerView.this.moreListener != null) {
                        SuperRecyclerView.this.moreListener.onLoadMore();
                    }
                    SuperRecyclerView.this.canLoadMore = true;
                }
            }
        };
    }

    public void setOnMoreListener(OnMoreListener onMoreListener) {
        this.moreListener = onMoreListener;
        // Adds the scroll listener each time it is called.
        resetScrollListener();
    }

    @Override
    public void setAdapter(@android.support.annotation.Nullable Adapter adapter) {
        // Adapters with items, or where hasStableIds() is true, are attached directly, as is null.
        // Empty ones only get the observer and are kept as originalAdapter, while the empty view
        // stays up.
        if (adapter instanceof EmptyAdapter) {
            super.setAdapter(adapter);
        } else if (!acceptEmptyAdapter(adapter) || adapter.hasStableIds()) {
            super.setAdapter(adapter);
        } else {
            // The placeholder stays attached; dataObserver shows this adapter once it reports
            // items.
            observe(adapter);
        }
        // Runs after every adapter change so that the list and the placeholder each get their own
        // layout manager.
        refreshLayoutManager();
    }

    @Override
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        if (adapter instanceof EmptyAdapter) {
            super.swapAdapter(adapter, removeAndRecycleExistingViews);
        } else if (!acceptEmptyAdapter(adapter) || adapter.hasStableIds()) {
            super.swapAdapter(adapter, removeAndRecycleExistingViews);
        } else {
            observe(adapter);
        }
        refreshLayoutManager();
    }

    @Override
    public void setLayoutManager(RecyclerView.LayoutManager layout) {
        this.layoutManager = layout;
        // Any layout that is not a LinearLayoutManager throws ClassCastException here; the manager
        // takes effect only on the next setAdapter or swapAdapter.
        this.linearLayoutManager = (LinearLayoutManager) layout;
    }

    private void applyLayoutManager(RecyclerView.LayoutManager layout) {
        super.setLayoutManager(layout);
    }

    private void refreshLayoutManager() {
        // Only the placeholder uses defaultLayoutManager; a null stored manager is applied as it
        // is.
        if (getAdapter() instanceof EmptyAdapter) {
            applyLayoutManager(this.defaultLayoutManager);
        } else {
            applyLayoutManager(this.layoutManager);
        }
    }

    /** The observer leaves the adapter it watched before and watches this one. */
    private void observe(Adapter adapter) {
        if (this.observedAdapter != null) {
            // Unregistering first keeps the single observer from reacting to an earlier adapter.
            this.observedAdapter.unregisterAdapterDataObserver(this.dataObserver);
        }
        this.observedAdapter = adapter;
        adapter.registerAdapterDataObserver(this.dataObserver);
    }

    private boolean acceptEmptyAdapter(Adapter adapter) {
        if (adapter == null) {
            return false;
        }
        if (adapter.getItemCount() < 1) {
            this.originalAdapter = adapter;
            return true;
        }
        return false;
    }

    public void refresh() {
        // Only stops any ongoing scroll; the adapter is not notified.
        stopScroll();
    }

    public void resetScrollListener() {
        addOnScrollListener(this.scrollListener);
    }

    public void enableCenteredEmptyText() {
        // Takes effect at the next bind of the placeholder.
        this.centerEmptyText = true;
    }

    public void setEmptyText(String emptyText) {
        this.emptyText = emptyText;
    }

    public void setEmptyState(String text, boolean isCenter) {
        this.emptyText = text;
        this.centerEmptyText = isCenter;
        // When originalAdapter is the observed one, this reaches dataObserver: if it is still
        // empty the placeholder is set again with the new text, and if it now has items, centering
        // is cleared.
        this.originalAdapter.notifyDataSetChanged();
    }

    public void setEmptyStateStyled(String text, boolean isCenter, int textColor) {
        // Unlike setEmptyState, this does not call notifyDataSetChanged() on originalAdapter.
        this.emptyText = text;
        this.centerEmptyText = isCenter;
        // The new values appear only when the placeholder is next bound.
        this.emptyTextColor = textColor;
    }
}
