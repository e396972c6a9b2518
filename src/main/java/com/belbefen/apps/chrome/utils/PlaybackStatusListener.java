package com.belbefen.apps.chrome.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.belbefen.apps.chrome.playback.CastPlayback;
import com.belbefen.apps.chrome.playback.Playback;
import com.belbefen.apps.chrome.playback.QueueManager;

/**
 * The playback manager: turns the media session's commands into queue moves and player calls,
 * and the player's reports into the session's playback state.
 */
public class PlaybackStatusListener implements Playback.PlaybackCallback {
    private static final int SKIP_MS = 10000;

    private final Callback callback;
    private final QueueManager queueManager;
    private final CastPlayback playback;
    private final MediaSessionCallback sessionCallback = new MediaSessionCallback();
    private MediaSessionCompat session;
    private int repeatMode = PlaybackStateCompat.REPEAT_MODE_NONE;
    /**
     * Whether the player reported playing since the last play request, so that a stale "finished"
     * status from the item before does not skip the new one.
     */
    private boolean played;

    public PlaybackStatusListener(Context context, Callback callback, QueueManager queueManager, CastPlayback playback) {
        this.callback = callback;
        this.queueManager = queueManager;
        this.playback = playback;
        playback.setCallback(this);
    }

    public Playback getPlayback() {
        return playback;
    }

    public MediaSessionCompat.Callback getCallback() {
        return sessionCallback;
    }

    /**
     * The session whose shuffle and repeat modes this manager sets.
     */
    public void setSession(MediaSessionCompat session) {
        this.session = session;
    }

    /**
     * Publishes the playback state, with the message as an error when it is not null.
     */
    public void showError(String error) {
        long position = playback.getCurrentPosition();
        int state = playback.getPlayerState();
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder().setActions(getAvailableActions());
        if (error != null) {
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, error);
            state = PlaybackStateCompat.STATE_ERROR;
        }
        builder.setState(state, position, state == PlaybackStateCompat.STATE_PLAYING ? 1.0f : 0f, SystemClock.elapsedRealtime());
        MediaSessionCompat.QueueItem current = queueManager.getCurrentItem();
        if (current != null) {
            builder.setActiveQueueItemId(current.getQueueId());
        }
        callback.onPlaybackStateUpdated(builder.build());
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED) {
            callback.onNotificationRequired();
        }
    }

    public void refresh() {
        showError(null);
    }

    public void pause() {
        playback.pause();
        callback.onPlaybackStop();
    }

    /**
     * Stops the player and publishes the stopped state, with the message as an error when it is
     * not null. The stop the player then reports does not move on to the next item.
     */
    public void release(String error) {
        played = false;
        playback.stop(true);
        playback.setPlayerState(PlaybackStateCompat.STATE_STOPPED);
        callback.onPlaybackStop();
        showError(error);
    }

    /**
     * Plays the queue's current item.
     */
    private void play() {
        MediaSessionCompat.QueueItem current = queueManager.getCurrentItem();
        if (current != null) {
            played = false;
            callback.onPlaybackStart();
            if (playback.isRemote()) {
                playback.setPlayerState(PlaybackStateCompat.STATE_BUFFERING);
            }
            refresh();
            playback.playQueueItem(current);
        }
    }

    private void skip(int amount) {
        if (queueManager.skipQueuePosition(amount, true)) {
            queueManager.updateMetadata();
            play();
        }
    }

    /**
     * Images have no timeline, so they offer no play, pause or seeking.
     */
    private long getAvailableActions() {
        long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM | PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE
                | PlaybackStateCompat.ACTION_SET_REPEAT_MODE;
        MediaSessionCompat.QueueItem current = queueManager.getCurrentItem();
        CharSequence type = current == null ? null : current.getDescription().getSubtitle();
        if (type == null || !type.toString().contains("image")) {
            actions |= PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                    | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND;
        }
        return actions;
    }

    @Override
    public void onError(String error) {
        showError(error);
    }

    @Override
    public void onMetadataChanged(String mediaId) {
        queueManager.setCurrentQueueItem(mediaId);
        queueManager.updateMetadata();
    }

    @Override
    public void onPlaybackStatusChanged(int state) {
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            played = true;
        }
        refresh();
    }

    /**
     * An item that played to its end is followed by the next one as the repeat mode says.
     */
    @Override
    public void onPlaybackStopped(boolean finished) {
        if (finished && played) {
            if (repeatMode == PlaybackStateCompat.REPEAT_MODE_ONE) {
                play();
                return;
            }
            if (queueManager.skipQueuePosition(1, repeatMode == PlaybackStateCompat.REPEAT_MODE_ALL)) {
                queueManager.updateMetadata();
                play();
                return;
            }
        }
        callback.onPlaybackStop();
        refresh();
    }

    private class MediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            queueManager.setQueueFromMediaId(mediaId);
            play();
        }

        /**
         * Resumes the paused item, otherwise plays the current one again.
         */
        @Override
        public void onPlay() {
            MediaSessionCompat.QueueItem current = queueManager.getCurrentItem();
            if (current != null && playback.getPlayerState() == PlaybackStateCompat.STATE_PAUSED
                    && current.getDescription().getMediaId().equals(playback.getCurrentMediaId())) {
                callback.onPlaybackStart();
                playback.resume();
            } else {
                play();
            }
        }

        @Override
        public void onPause() {
            pause();
        }

        @Override
        public void onStop() {
            release(null);
        }

        @Override
        public void onSkipToNext() {
            skip(1);
        }

        @Override
        public void onSkipToPrevious() {
            skip(-1);
        }

        @Override
        public void onSkipToQueueItem(long queueId) {
            if (queueManager.setCurrentQueueItem(queueId)) {
                queueManager.updateMetadata();
                play();
            }
        }

        @Override
        public void onSeekTo(long position) {
            playback.seekTo((int) position);
        }

        @Override
        public void onFastForward() {
            playback.seekTo(playback.getCurrentPosition() + SKIP_MS);
        }

        @Override
        public void onRewind() {
            playback.seekTo(Math.max(0, playback.getCurrentPosition() - SKIP_MS));
        }

        @Override
        public void onSetShuffleMode(int shuffleMode) {
            session.setShuffleMode(shuffleMode);
            queueManager.setShuffled(shuffleMode != PlaybackStateCompat.SHUFFLE_MODE_NONE);
        }

        @Override
        public void onSetRepeatMode(int mode) {
            repeatMode = mode;
            session.setRepeatMode(mode);
        }

        /**
         * index -1 plays the item now; -2 adds it to the end of the queue (it plays at once when
         * nothing is queued).
         */
        @Override
        public void onAddQueueItem(MediaDescriptionCompat description, int index) {
            if (queueManager.addItem(description.getMediaId(), index == -1)) {
                play();
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            if ("android.media.intent.action.GET_STATUS".equals(action)) {
                playback.requestStatus();
            }
        }
    }

    public interface Callback {
        void onPlaybackStart();

        void onPlaybackStop();

        void onNotificationRequired();

        void onPlaybackStateUpdated(PlaybackStateCompat newState);
    }
}
