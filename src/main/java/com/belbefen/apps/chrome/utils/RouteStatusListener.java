package com.belbefen.apps.chrome.utils;

import java.util.List;
import java.util.Map;

/**
 * Receives the status a receiver posts to StatusRouteHandler: /status (cast state and mime) and
 * /statusPlayback (position, rate, subtitle), with the request's parameters.
 */
public interface RouteStatusListener {
    void onStatus(Map<String, List<String>> parameters);

    void onPlaybackStatus(Map<String, List<String>> parameters);
}
