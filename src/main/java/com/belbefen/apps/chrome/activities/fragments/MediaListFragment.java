/*
 * Lists media items from a source set by the fragment arguments and filters them as the user types
 * in a search field. A click on an item either starts playback or opens a nested listing through
 * the host activity. Search text is written into the arguments as "SELECTION_ARGS" and the list is
 * reloaded through refresh, so the inherited query picks up the new filter.
 */
package com.belbefen.apps.chrome.activities.fragments;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.edevelopersmartscreen.R;

/**
 * Each getter reads the argument of its name: "URI" for getMediaId, "PROJECTION", "SELECTION" and
 * "SORT_ORDER". Arguments must be set before any of them is called.
 */
public class MediaListFragment extends MediaGridFragment implements SearchView.OnQueryTextListener {
    private String defaultSortOrder;
    protected String selection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Caches the selection once at creation; later changes to the "SELECTION" argument are not
        // seen through this field.
        selection = getSelection();
    }

    @Override
    public void onItemClick(View view, int position) {
        MediaBrowserCompat.MediaItem mediaItem = adapter.getItem(position);
        if (mediaItem.isPlayable()) {
            // With the default route nothing is being cast, so the host plays the item itself.
            // Otherwise playback goes through the media session by media id, after the "FIRST_RUN"
            // flag is stored as false.
            if (MediaRouter.getInstance(getContext())
                                 .getSelectedRoute()
                                 .isDefault()) {
                getMediaBrowser().onPlayWithoutRoute(mediaItem);
            } else {
                preferences.edit()
                           .putBoolean("FIRST_RUN", false)
                           .apply();
                MediaControllerCompat.getMediaController(getActivity())
                                     .getTransportControls()
                                     .playFromMediaId(
                                             mediaItem.getDescription()
                                                      .getMediaId(), null);
            }
        } else if (mediaItem.isBrowsable()) {
            // A missing or empty title is passed on as "NA", so the opened listing always gets a
            // non-empty title.
            String title = TextUtils.isEmpty(mediaItem.getDescription().getTitle()) ? "NA" :
                    mediaItem
                    .getDescription().getTitle().toString();
            getMediaBrowser().openProvider(title,
                                           mediaItem.getDescription()
                                                    .getMediaId(),
                                           "media");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        SearchView searchView = new SearchView(getActivity());
        searchView.setOnQueryTextListener(this);
        // The search field collapses into the menu item and is shown in the action bar only when
        // there is room.
        menu.add(Menu.NONE, R.id.search, Menu.NONE, R.string.search).setActionView(searchView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }

    @Override
    protected String getMediaId() {
        return getArguments().getString("URI");
    }

    @Override
    protected String[] getProjection() {
        return getArguments().getStringArray("PROJECTION");
    }

    @Override
    protected String getSelection() {
        return getArguments().getString("SELECTION");
    }

    @Override
    protected String getSortOrder() {
        // An empty or missing "SORT_ORDER" argument falls back to defaultSortOrder.
        return TextUtils.isEmpty(getArguments().getString("SORT_ORDER")) ? defaultSortOrder :
                getArguments().getString("SORT_ORDER");
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happens as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Clearing the text stores null, so the next refresh runs without selection arguments.
        if (TextUtils.isEmpty(newText)) {
            getArguments().putStringArray("SELECTION_ARGS", null);
        } else {
            getArguments().putStringArray("SELECTION_ARGS", new String[] {newText});
        }
        refresh(true);
        return true;
    }
}
