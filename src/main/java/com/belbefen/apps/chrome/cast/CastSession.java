/*
 * Cast framework Session that CastSessionProvider creates for each session id; it keeps the
 * process's MediaRouter and exposes a remote media client and a cast device to callers.
 */
package com.belbefen.apps.chrome.cast;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class CastSession extends Session {

    private RemoteMediaClient remoteMediaClient;
    private MediaRouter mediaRouter;

    public CastSession(Context context, String category, String sessionId) {
        super(context, category, sessionId);
        // MediaRouter.getInstance returns the single router for the process, so every session
        // shares it.
        mediaRouter = MediaRouter.getInstance(context);
    }

    @Override
    protected void start(Bundle extras) {

    }

    @Override
    protected void resume(Bundle extras) {

    }

    @Override
    protected void end(boolean endedInError) {

    }

    /**
     * One object serves as both the connected/suspended callbacks and the failure listener of a
     * GoogleApiClient.
     */
    private class ClientConnectionListener implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnected(@Nullable Bundle bundle) {
        }

        @Override
        public void onConnectionSuspended(int cause) {
        }

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        }
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    public CastDevice getCastDevice() {
        return null;
    }
}
