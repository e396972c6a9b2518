package com.belbefen.apps.chrome.playback;

import android.support.v4.media.session.MediaSessionCompat;

/**
 * A player that the playback manager drives. Positions are in milliseconds and states are
 * PlaybackStateCompat states.
 */
public interface Playback {

    /**
     * Asks the player to report its status through the callback.
     */
    void requestStatus();

    void stop(boolean notifyListeners);

    void setPlayerState(int state);

    int getPlayerState();

    int getPosition();

    int getCurrentPosition();

    void setPosition(int position);

    void updatePosition();

    void playQueueItem(MediaSessionCompat.QueueItem queueItem);

    void pause();

    void resume();

    void seekTo(int position);

    void setMediaId(String mediaId);

    String getCurrentMediaId();

    void setCallback(PlaybackCallback callback);

    /**
     * True when a receiver other than this phone plays.
     */
    boolean isRemote();

    boolean isPlaying();

    interface PlaybackCallback {
        void onError(String error);

        /**
         * The player now plays another media id than the one it was given.
         */
        void onMetadataChanged(String mediaId);

        void onPlaybackStatusChanged(int state);

        /**
         * finished is true when the item played to its end, false when playback was stopped.
         */
        void onPlaybackStopped(boolean finished);
    }
}
