/*
 * Adds media-session wiring on top of the base activity. onCreate connects a MediaBrowserCompat to
 * MusicService, and once it connects, the session token becomes a MediaControllerCompat attached
 * to the activity. Controller callbacks, onStart and the connection step all use
 * shouldShowControls to decide whether to show or hide the playback controls fragment, which
 * onStart finds by id. onDestroy unregisters the controller callback and disconnects the browser.
 */
package com.belbefen.apps.chrome.activities;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.edevelopersmartscreen.R;
import com.belbefen.apps.chrome.activities.fragments.PlaybackControlsFragment;
import com.belbefen.apps.chrome.providers.MediaBrowserHolder;
import com.belbefen.apps.chrome.services.MusicService;

/**
 * Activity that connects to the music service and shows or hides the playback controls
 * according to the current playback state.
 */
public abstract class BaseActivity extends AbstractBaseActivity implements MediaBrowserHolder {

    private PlaybackControlsFragment playbackControls;
    private MediaBrowserCompat mediaBrowser;

    /**
     * connect() is asynchronous. Until onConnected runs there is no controller, so
     * shouldShowControls returns false and onStart hides the controls.
     */
    private final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            setupMediaController(mediaBrowser.getSessionToken());
        }
    };
    /**
     * Both state and metadata changes re-run the check, because showing needs both of them
     * present.
     */
    private final MediaControllerCompat.Callback controllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
                    if (shouldShowControls()) {
                        showPlaybackControls();
                    } else {
                        hidePlaybackControls();
                    }
                }

                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    if (shouldShowControls()) {
                        showPlaybackControls();
                    } else {
                        hidePlaybackControls();
                    }
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentExtras();
        // Connect a media browser just to get the media session token.
        mediaBrowser =
                new MediaBrowserCompat(
                        this, new ComponentName(this, MusicService.class), connectionCallback, null);
        mediaBrowser.connect();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Looked up on each start, after the subclass has set its layout; show and hide act on
        // this reference.
        playbackControls =
                (PlaybackControlsFragment)
                        getSupportFragmentManager().findFragmentById(R.id.fragment_playback_controls);
        if (shouldShowControls()) {
            showPlaybackControls();
        } else {
            hidePlaybackControls();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A controller only exists if the browser connected, so the callback is unregistered only
        // then; the browser is disconnected either way.
        if (MediaControllerCompat.getMediaController(this) != null) {
            MediaControllerCompat.getMediaController(this).unregisterCallback(controllerCallback);
        }
        mediaBrowser.disconnect();
    }

    /**
     * Empty hook, called after the controller is attached, the controls are updated and the
     * fragment is synced.
     */
    protected void onMediaControllerConnected() {
    }

    @Override
    public MediaBrowserCompat getMediaBrowser() {
        return mediaBrowser;
    }

    private void setupMediaController(MediaSessionCompat.Token token) {
        try {
            MediaControllerCompat mediaController = new MediaControllerCompat(this, token);
            // Attaches the controller to the activity before the visibility check, because
            // shouldShowControls reads it through getMediaController(this).
            MediaControllerCompat.setMediaController(this, mediaController);
            mediaController.registerCallback(controllerCallback);
            if (shouldShowControls()) {
                showPlaybackControls();
            } else {
                hidePlaybackControls();
            }
            if (playbackControls != null) {
                playbackControls.syncWithController();
            }
            onMediaControllerConnected();
        } catch (RemoteException e) {
            // If the controller cannot be built, the controls stay hidden and the hook is not
            // called.
            hidePlaybackControls();
        }

    }

    /**
     * True only when a controller, its metadata and its playback state all exist and the state is
     * not ERROR, NONE or STOPPED. Example: PAUSED with metadata gives true, STOPPED gives false,
     * and PLAYING without metadata gives false.
     */
    protected boolean shouldShowControls() {

        boolean shouldShowControls = false;

        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);

        if (mediaController != null
                && mediaController.getMetadata() != null
                && mediaController.getPlaybackState() != null) {
            switch (mediaController.getPlaybackState().getState()) {
                case PlaybackStateCompat.STATE_ERROR:
                case PlaybackStateCompat.STATE_NONE:
                case PlaybackStateCompat.STATE_STOPPED:
                    break;
                default:
                    shouldShowControls = true;
            }
        }

        return shouldShowControls;
    }

    protected void showPlaybackControls() {
        // The isFinishing guard skips commits during teardown. commitAllowingStateLoss lets
        // callbacks that fire after onSaveInstanceState still apply, though the change can be lost
        // on restore.
        if (getSupportFragmentManager() == null || isFinishing()) {
            return;
        }
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                        R.anim.slide_in_from_bottom,
                        R.anim.slide_out_to_bottom,
                        R.anim.slide_in_from_bottom,
                        R.anim.slide_out_to_bottom)
                .show(playbackControls)
                .commitAllowingStateLoss();
    }

    protected void hidePlaybackControls() {
        if (isFinishing()) {
            return;
        }
        getSupportFragmentManager()
                .beginTransaction()
                .hide(playbackControls)
                .commitAllowingStateLoss();
    }


}
