/*
 * Mini player bar that mirrors the host activity's media session and sends the user's taps back to
 * it. onStart pushes the controller's current metadata and playback state into the views and
 * registers mediaCallback, and onStop unregisters it, so updates arrive only while the fragment is
 * started. The playback state picks the play or pause icon and which buttons are visible from the
 * actions the session allows. Metadata sets the title and loads art only when its icon URI
 * changes. Button taps go to the controller's transport controls, and a tap anywhere else on the
 * bar opens the full-screen player.
 */
package com.belbefen.apps.chrome.activities.fragments;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.edevelopersmartscreen.R;
import com.belbefen.apps.chrome.activities.FullScreenPlayerActivity;
import com.belbefen.apps.chrome.utils.Logger;
import com.belbefen.apps.chrome.utils.MediaUtils;

public class PlaybackControlsFragment extends BaseMediaFragment {
    private static final String TAG = Logger.tagFor(PlaybackControlsFragment.class);
    private ImageView albumArt;
    private TextView titleView;
    private ImageView fastForwardButton;
    private ImageView rewindButton;
    private ImageView playPauseButton;
    private ImageView previousButton;
    private ImageView nextButton;
    /**
     * Last loaded art URI, kept to skip reloading the same image on every metadata update.
     */
    private String artUri;
    private final MediaControllerCompat.Callback mediaCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
                    updatePlaybackState(state);
                }

                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    // Null metadata is ignored, so the bar keeps the last title and art.
                    if (metadata != null) {
                        updateMetadata(metadata);
                    }
                }
            };
    private final View.OnClickListener controlsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MediaControllerCompat controller = MediaControllerCompat
                    .getMediaController(getActivity());
            PlaybackStateCompat stateObject = controller.getPlaybackState();
            // A session with no playback state yet is handled as STATE_NONE, so the first tap on
            // play/pause starts playback.
            final int state = stateObject == null ? PlaybackStateCompat.STATE_NONE : stateObject
                    .getState();
            switch (view.getId()) {
                case R.id.playPause:
                    // Paused, none or stopped play; playing, buffering or connecting pause. Any
                    // other state, such as error, does nothing.
                    if (state == PlaybackStateCompat.STATE_PAUSED || state == PlaybackStateCompat
                            .STATE_NONE || state == PlaybackStateCompat.STATE_STOPPED) {
                        controller.getTransportControls().play();
                    } else if (state == PlaybackStateCompat.STATE_PLAYING || state ==
                            PlaybackStateCompat.STATE_BUFFERING || state == PlaybackStateCompat
                            .STATE_CONNECTING) {
                        controller.getTransportControls().pause();
                    }
                    break;
                case R.id.previous:
                    MediaControllerCompat.getMediaController(getActivity())
                                         .getTransportControls()
                                         .skipToPrevious();
                    break;
                case R.id.next:
                    MediaControllerCompat.getMediaController(getActivity())
                                         .getTransportControls()
                                         .skipToNext();
                    break;
                case R.id.fastForward:
                    MediaControllerCompat.getMediaController(getActivity())
                                         .getTransportControls()
                                         .fastForward();
                    break;
                case R.id.rewind:
                    MediaControllerCompat.getMediaController(getActivity())
                                         .getTransportControls()
                                         .rewind();
                    break;
            }
        }
    };

    @Override
    int getLayoutId() {
        return R.layout.fragment_playback_controls;
    }

    @Override
    void initViews() {
        titleView = (TextView) findView(R.id.mediaTitle);
        albumArt = (ImageView) findView(R.id.currentMedia);
        fastForwardButton = (ImageView) findView(R.id.fastForward);
        rewindButton = (ImageView) findView(R.id.rewind);
        playPauseButton = (ImageView) findView(R.id.playPause);
        previousButton = (ImageView) findView(R.id.previous);
        nextButton = (ImageView) findView(R.id.next);
        //set click listeners
        fastForwardButton.setOnClickListener(controlsClickListener);
        rewindButton.setOnClickListener(controlsClickListener);
        playPauseButton.setOnClickListener(controlsClickListener);
        previousButton.setOnClickListener(controlsClickListener);
        nextButton.setOnClickListener(controlsClickListener);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent fullScreenPlayerIntent = new Intent(getActivity(), FullScreenPlayerActivity
                        .class);
                // SINGLE_TOP reuses a full-screen player already on top of the stack instead of
                // stacking a second one.
                fullScreenPlayerIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                MediaMetadataCompat metadata = MediaControllerCompat.getMediaController(getActivity()).getMetadata();
                // The extra is added only when metadata exists, so the player can open without a
                // current description.
                if (metadata != null) fullScreenPlayerIntent.putExtra(FullScreenPlayerActivity.CURRENT_MEDIA_DESCRIPTION, metadata.getDescription());
                startActivity(fullScreenPlayerIntent);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a connected controller nothing is synced here; syncWithController must be called
        // once one exists.
        if (MediaControllerCompat.getMediaController(getActivity()) != null) {
            syncWithController();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        // Unregistering here pairs with the register in syncWithController, so callbacks stop
        // while the fragment is not started.
        if (controller != null) {
            controller.unregisterCallback(mediaCallback);
        }
    }

    public void syncWithController() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        if (controller != null) {
            // Sync existing MediaSession state to the UI.
            updateMetadata(controller.getMetadata());
            updatePlaybackState(controller.getPlaybackState());
            controller.registerCallback(mediaCallback);
        }
    }

    private void updatePlaybackState(PlaybackStateCompat state) {
        Logger.debug(TAG, "onPlaybackStateChanged ", state);
        // Returns early when the fragment is detached, so views are not touched without an
        // activity.
        if (getActivity() == null) {
            Logger.warn(TAG, "onPlaybackStateChanged called when getActivity null," +
                    "this should not happen if the callback was properly unregistered. Ignoring.");
            return;
        }
        if (state == null) {
            return;
        }
        // Only paused and playing change the icon; error shows its message as a toast, and other
        // states keep the current icon.
        switch (state.getState()) {
            case PlaybackStateCompat.STATE_PAUSED:
                playPauseButton.setImageResource(R.drawable.play);
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                playPauseButton.setImageResource(R.drawable.pause);
                break;
            case PlaybackStateCompat.STATE_ERROR:
                Toast.makeText(getActivity(), state.getErrorMessage(), Toast.LENGTH_LONG).show();
                break;
        }
        // Each button appears only if its action bit is set; for example, actions of
        // ACTION_PLAY_PAUSE | ACTION_SKIP_TO_NEXT show play/pause and next and hide previous.
        playPauseButton.setVisibility((state.getActions() & PlaybackStateCompat.ACTION_PLAY_PAUSE)
                == 0 ? View.GONE : View.VISIBLE);
        nextButton.setVisibility((state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                == 0 ? View.GONE : View.VISIBLE);
        previousButton.setVisibility((state.getActions() &
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) == 0 ? View.GONE : View.VISIBLE);
        // Fast forward and rewind are hidden whatever actions the session allows.
        fastForwardButton.setVisibility(View.GONE);
        rewindButton.setVisibility(View.GONE);
    }

    private void updateMetadata(MediaMetadataCompat metadata) {
        Logger.debug(TAG, "onMetadataChanged ", metadata);
        if (getActivity() == null) {
            Logger.warn(TAG, "onMetadataChanged called when getActivity null," +
                    "this should not happen if the callback was properly unregistered. Ignoring.");
            return;
        }
        if (metadata == null) {
            return;
        }
        titleView.setText(metadata.getDescription().getTitle());
        String iconUrl = null;
        if (metadata.getDescription().getIconUri() != null) {
            iconUrl = metadata.getDescription().getIconUri()
                              .toString();
        }
        // TextUtils.equals treats two nulls as equal, so metadata without an icon loads nothing
        // after an icon-less item, but does load a placeholder after an item that had art.
        if (!TextUtils.equals(iconUrl, artUri)) {
            artUri = iconUrl;
            // Glide shows the metadata's placeholder icon while loading and leaves it there when
            // the URI is null.
            com.bumptech.glide.Glide.with(getActivity())
                    .load(artUri)
                    .apply(new com.bumptech.glide.request.RequestOptions().placeholder(MediaUtils.placeholderIconFor(metadata)))
                    .into(albumArt);
        }
    }
}
