package com.belbefen.apps.chrome.activities.fragments;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v7.app.MediaRouteChooserDialogFragment;
import android.support.v7.app.MediaRouteDialogFactory;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.edevelopersmartscreen.R;
import com.belbefen.apps.chrome.adapter.MediaItemAdapter;
import com.belbefen.apps.chrome.utils.ItemClickListener;
import com.belbefen.apps.chrome.utils.SpacingItemDecoration;
import com.belbefen.apps.chrome.utils.SuperRecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the children of getMediaId(), loaded through the media browser in pages and extended
 * when the list is scrolled to its end.
 */
public abstract class MediaGridFragment extends BaseMediaFragment implements ItemClickListener {
    protected SuperRecyclerView recyclerView;
    protected MediaItemAdapter adapter;
    protected Handler handler = new Handler();
    ArrayList<WeakReference<ContentObserver>> observers = new ArrayList<>();
    private int page;
    /**
     * Starts at 90 and is overwritten with the size of the last non-empty page. A page of, say, 37
     * items leaves it at 37, and onLoadMore then stops asking for more. refresh starts at 90 again.
     */
    private int pageSize = 90;
    private String currentMediaId;

    @Override
    int getLayoutId() {
        return R.layout.fragment_grid;
    }

    @Override
    void initViews() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The grid has 3 columns. A gallery tile takes one cell, and every other type spans
                // the whole row.
                int result = 3;
                switch (adapter.getItemViewType(position)) {
                    case MediaItemAdapter.TYPE_GALLERY:
                        result = 1;
                        break;
                }
                return result;
            }
        });
        SuperRecyclerView recyclerView = getRecyclerView();
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new SpacingItemDecoration(4));
        // A view made again (Back) takes the adapter empty, as the first did, so that it shows the
        // empty text when nothing comes.
        getAdapter().updateItems(new ArrayList<MediaBrowserCompat.MediaItem>(), 0);
        recyclerView.setAdapter(getAdapter());
        getAdapter().setListener(this);
        recyclerView.setOnMoreListener(new SuperRecyclerView.OnMoreListener() {
            @Override
            public void onLoadMore() {
                // only a full last page means more items may follow
                if (pageSize == 90) {
                    // Advanced before subscribe because subscribe copies the current page into
                    // the subscribe options.
                    page++;
                    subscribe(getMediaId());
                }
            }
        });
        // Runs last so the adapter and its listener are in place before the first results arrive.
        refresh(false);
    }

    public MediaItemAdapter getAdapter() {
        if (adapter == null) {
            adapter = new MediaItemAdapter(getActivity(), null, this);
        }
        return adapter;
    }

    public SuperRecyclerView getRecyclerView() {
        return (SuperRecyclerView) findView(R.id.recyclerView);
    }

    protected abstract String getMediaId();

    protected String getSelection() {
        return null;
    }

    protected String[] getSelectionArgs() {
        return null;
    }

    protected String getSortOrder() {
        return null;
    }

    protected String[] getProjection() {
        return null;
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    /**
     * Does nothing until the browser is connected. It resubscribes only while visible, and only
     * when forced or when the media id differs from the one last subscribed. The list is emptied
     * first, so that rows held from before neither ask for the next page before page 0 is answered
     * nor keep the list from paging again.
     */
    protected void refresh(boolean force) {
        if (getMediaBrowser() == null || !getMediaBrowser().getMediaBrowser().isConnected())
            return;
        String title = getArguments().getString("TITLE");
        getActivity().setTitle(title);
        if (getUserVisibleHint() && (force || !TextUtils.equals(currentMediaId, getMediaId()))) {
            currentMediaId = getMediaId();
            page = 0;
            pageSize = 90;
            getAdapter().updateItems(new ArrayList<MediaBrowserCompat.MediaItem>(), 0);
            subscribe(currentMediaId);
        }
    }

    public void subscribe(final String mediaId) {
        // The page and page size are written into the arguments bundle, which then serves as the
        // subscribe options.
        Bundle options = getArguments();
        options.putInt(MediaBrowserCompat.EXTRA_PAGE, page);
        options.putInt(MediaBrowserCompat.EXTRA_PAGE_SIZE, pageSize);
        getMediaBrowser().getMediaBrowser().subscribe(mediaId, options, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(@NonNull String parentId, List<MediaBrowserCompat.MediaItem> children, @NonNull Bundle options) {
                // An empty result shows the centered empty text. It leaves pageSize as it was; an
                // empty page 0 (a search without hits) empties the list.
                if (children.size() == 0) {
                    getRecyclerView().enableCenteredEmptyText();
                    adapter.updateItems(children, page);
                } else if (getActivity() != null) {
                    pageSize = children.size();
                    adapter.updateItems(children, page);
                }
            }
        });
        // One observer, on the media id parsed as a URI. A change reloads the list from page 0.
        if (observers.size() > 0)
            return;
        ContentObserver contentObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                if (getMediaBrowser() != null)
                    refresh(true);
            }
        };
        getActivity().getContentResolver().registerContentObserver(Uri.parse(mediaId), false, contentObserver);
        // Only a weak reference is kept. onDestroy unregisters the observers that are still
        // reachable.
        observers.add(new WeakReference<ContentObserver>(contentObserver));
    }

    @Override
    public void onDestroy() {
        // Observers are unregistered before super.onDestroy(), while getActivity() is still used
        // for the resolver.
        for (WeakReference<ContentObserver> reference : observers) {
            ContentObserver contentObserver = reference.get();
            if (contentObserver != null) {
                getActivity().getContentResolver().unregisterContentObserver(contentObserver);
            }
        }
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            refresh(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh(false);
        // The analytics event is logged only when the media id parses to a URI with an empty path.
        // Any exception goes to Crashlytics instead of ending onResume.
        try {
            Uri uri = Uri.parse(getMediaId());
            if (TextUtils.isEmpty(uri.getPath())) {
                Bundle bundle = new Bundle();
                bundle.putString("Content", getMediaId());
                getMediaBrowser().getAnalytics().logEvent("Content", bundle);

            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the subscription for the current media id, but only while connected and when the
        // id is non-null; onResume subscribes again.
        final MediaBrowserCompat mediaBrowser = getMediaBrowser().getMediaBrowser();
        if (mediaBrowser != null && mediaBrowser.isConnected() && getMediaId() != null) {
            mediaBrowser.unsubscribe(getMediaId());
            currentMediaId = null;
        }

    }


    /**
     * The chooser lists only routes that support this control category. The string passed to
     * show() is the dialog's fragment tag.
     */
    public void showRouteChooser() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        MediaRouteChooserDialogFragment mediaRouteChooserDialogFragment =
                MediaRouteDialogFactory.getDefault().onCreateChooserDialogFragment();
        mediaRouteChooserDialogFragment.setRouteSelector(new MediaRouteSelector.Builder()
                .addControlCategory("com.belbefen.cast.category.ALLSCREEN")
                .build());
        mediaRouteChooserDialogFragment.show(fm, "android.support.v7.mediarouter:MediaRouteChooserDialogFragment");
    }
}
