package com.belbefen.apps.chrome.utils;

import com.belbefen.apps.chrome.views.PlayerView;

/**
 * This listener is used to specify events callbacks from our player view instances.
 */
public interface PlayerViewListener {

	void onPlayerReady(PlayerView player);

	void onSeek(PlayerView playerView, int progress, boolean isUser);

}
