/*
 * Small HTTP server that receives status callbacks from a remote device. For /status and
 * /statusPlayback, the query parameters are passed to the RouteStatusListener. For /event, the
 * body is parsed as a property list and logged. Every request is answered "ok" at once, while the
 * dispatch is posted to the main looper. Failures there are reported to Crashlytics and never
 * reach the client.
 */
package com.belbefen.apps.chrome.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import fi.iki.elonen.NanoHTTPD;

public class StatusRouteHandler extends NanoHTTPD {

    private RouteStatusListener statusListener;

    public StatusRouteHandler(int port, RouteStatusListener statusListener) {
        super(port);

        this.statusListener = statusListener;
    }

    @Override
    public Response serve(IHTTPSession session) {
        return handleRequest(session);
    }

    private Response handleRequest(final IHTTPSession session) {

        Handler mainHandler = new Handler(Looper.getMainLooper());

        // Route handling runs on the main thread; the HTTP reply is sent right away
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                try {

                    // Paths are matched exactly here, so a trailing slash or extra path segment is
                    // silently ignored.
                    if (session.getUri().equals("/status")) {
                        statusListener.onStatus(session.getParameters());
                    } else if (session.getUri().equals("/statusPlayback")) {
                        statusListener.onPlaybackStatus(session.getParameters());
                    } else if (session.getUri().equals("/event")) {
                        com.dd.plist.NSDictionary event = (com.dd.plist.NSDictionary) com.dd.plist.PropertyListParser.parse(session.getInputStream());
                        Log.e("dev", event.toXMLPropertyList());
                    }

                } catch (Exception e) {

                    // Parse errors and listener exceptions are only logged, because the client
                    // already received "ok".
                    Crashlytics.logException(e);
                }
            }
        });

        return newFixedLengthResponse("ok");
    }
}
