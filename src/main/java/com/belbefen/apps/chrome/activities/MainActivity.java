/*
 * Resolves a media id from the launching intent, loads that item through the media browser, and
 * offers a route chooser limited to the ALLSCREEN control category. The id is either the whole
 * data string when it is a web URL, or the file path that MediaUtils.pathOf returns for the data
 * URI. The loaded item waits in pendingItem until routeCallback reports a selection; for a
 * non-default route it is played through the media controller, and the activity then finishes
 * either way. routeCallback is registered with active scanning in onCreate and removed in
 * onDestroy.
 */
package com.belbefen.apps.chrome.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.Patterns;

import com.edevelopersmartscreen.R;
import com.belbefen.apps.chrome.utils.MediaUtils;
import com.belbefen.apps.chrome.views.ChooserDialogFragment;

public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";
    private MediaRouteSelector routeSelector;
    private final MediaRouter.Callback routeCallback =
            new MediaRouter.Callback() {
                @Override
                public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                    // Playback starts only when route.isDefault() is false. pendingItem is dereferenced
                    // here. The activity closes after any route selection.
                    if (!route.isDefault()) {
                        MediaControllerCompat.getMediaController(MainActivity.this).getTransportControls().playFromMediaId(pendingItem.getMediaId(), null);
                    }
                    finish();
                }
            };
    private MediaRouter mediaRouter;
    private MediaBrowserCompat.MediaItem pendingItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();

        // Uses the application context, so the router singleton does not hold on to this activity.
        mediaRouter = MediaRouter.getInstance(getApplicationContext());

        MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
        builder.addControlCategory("com.belbefen.cast.category.ALLSCREEN");
        routeSelector = builder.build();
        // Active scanning finds devices while the chooser is open. The callback stays registered
        // until onDestroy.
        mediaRouter.addCallback(routeSelector, routeCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
    }

    @Override
    protected void onDestroy() {
        mediaRouter.removeCallback(routeCallback);
        super.onDestroy();
    }

    public void showChooserDialog(MediaBrowserCompat.MediaItem item) {

        FragmentManager fm = getSupportFragmentManager();
        ChooserDialogFragment df = new ChooserDialogFragment();
        // The dialog gets its own selector built with the same category as routeSelector, so it
        // lists the same devices the callback watches.
        df.setRouteSelector(new MediaRouteSelector.Builder().addControlCategory("com.belbefen.cast.category.ALLSCREEN").build());
        // This is the same tag string that MediaBrowserActivity looks up to tell whether a chooser
        // is already open.
        df.show(fm, "android.support.v7.mediarouter:MediaRouteChooserDialogFragment");
        // Runs the pending transaction now, so the dialog fragment is added before this method
        // returns.
        fm.executePendingTransactions();
    }

    @Override
    protected void initContent() {
    }

    /**
     * The item is looked up through the media browser, so this waits for its connection.
     */
    @Override
    protected void onMediaControllerConnected() {
        handleIntent();
    }

    private void handleIntent() {
        Intent intent = getIntent();

        String mediaId = null;
        // A data string that matches WEB_URL is used whole as the media id. Any other data URI is
        // turned into a file path.
        if (TextUtils.isEmpty(intent.getDataString()) == false && Patterns.WEB_URL.matcher(intent.getDataString()).matches()) {
            mediaId = intent.getDataString();
        } else if (intent.getData() != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                mediaId = MediaUtils.pathOf(this, uri);
            }
        }

        // With no id, nothing is loaded and no chooser appears.
        if (TextUtils.isEmpty(mediaId) == false) {
            MediaBrowserCompat.ItemCallback callback = new MediaBrowserCompat.ItemCallback() {
                @Override
                public void onItemLoaded(MediaBrowserCompat.MediaItem item) {
                    pendingItem = item;
                    showChooserDialog(item);
                }
            };
            // getItem answers asynchronously. The chooser opens only from onItemLoaded, after
            // pendingItem is set.
            getMediaBrowser().getItem(mediaId, callback);
        }
    }
}
