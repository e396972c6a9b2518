package com.belbefen.apps.chrome.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import b.a.a.a_2;

public class StatusRouteHandler extends a_2 {

    private PlaybackStatusListener statusListener;

    public StatusRouteHandler(int port, PlaybackStatusListener statusListener) {
        super(port);

        this.statusListener = statusListener;
    }

    @Override
    public n a(l session) {
        return handleRequest(session);
    }

    private n handleRequest(final l session) {

        Handler mainHandler = new Handler(Looper.getMainLooper());

        // Route handling runs on the main thread; the HTTP reply is sent right away
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                try {

                    if (session.i().equals("/status")) {
                        statusListener.onStatus(session.g());
                    } else if (session.i().equals("/statusPlayback")) {
                        statusListener.onPlaybackStatus(session.g());
                    } else if (session.i().equals("/event")) {
                        com.b.a.h event = (com.b.a.h) com.b.a.n.b(session.d());
                        Log.e("dev", event.j());
                    }

                } catch (Exception e) {

                    Crashlytics.logException(e);
                }
            }
        });

        return d("ok");
    }
}
