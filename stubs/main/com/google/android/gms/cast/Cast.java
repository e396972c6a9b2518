// Stand-in for Google Play services' com.google.android.gms.cast.Cast.
package com.google.android.gms.cast;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

/**
 * The Cast API: a GoogleApiClient built with Cast.API talks to one Cast device (CastClient keeps
 * that device's state), and Cast.CastApi makes the calls on it.
 */
public final class Cast {

    public static final Api<CastOptions> API = new Api<>("Cast.API", new Api.ClientBuilder<CastOptions>() {
        @Override
        public Api.Client build(Context context, CastOptions options) {
            return new CastClient(options.castDevice);
        }
    });

    public static final CastApi CastApi = new CastApiImpl();

    private Cast() {
    }

    /**
     * Each call needs a connected client.
     */
    public interface CastApi {
        PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId);

        PendingResult<Status> stopApplication(GoogleApiClient client);

        PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message);

        /**
         * Messages the receiver sends on the namespace go to callbacks (null removes them).
         */
        void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException;

        double getVolume(GoogleApiClient client);

        void setVolume(GoogleApiClient client, double volume) throws IOException;
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface ApplicationConnectionResult extends Result {
    }

    /**
     * Device events; the stand-in reports none.
     */
    public static class Listener {
    }

    public static final class CastOptions {
        private final CastDevice castDevice;

        private CastOptions(CastDevice castDevice) {
            this.castDevice = castDevice;
        }

        public static final class Builder {
            private final CastDevice castDevice;

            public Builder(CastDevice castDevice, Listener castListener) {
                // The listener is dropped here, so no device events ever reach it, unlike the Cast
                // SDK, which reports events such as the application stopping or the volume
                // changing.
                this.castDevice = castDevice;
            }

            public CastOptions build() {
                return new CastOptions(castDevice);
            }
        }
    }

    private static final class CastApiImpl implements CastApi {

        private static CastClient device(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            return client.getClient(API);
        }

        @Override
        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId) {
            // In this stub every launch succeeds at once with status 0, whatever the application
            // id, whereas the Cast SDK completes the result later and can fail it.
            return device(client).launchApplication(applicationId);
        }

        @Override
        public PendingResult<Status> stopApplication(GoogleApiClient client) {
            return device(client).stopApplication();
        }

        @Override
        public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
            return device(client).sendMessage(namespace, message);
        }

        @Override
        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) {
            device(client).setMessageReceivedCallbacks(namespace, callbacks);
        }

        @Override
        public double getVolume(GoogleApiClient client) {
            return device(client).getVolume();
        }

        @Override
        public void setVolume(GoogleApiClient client, double volume) {
            device(client).setVolume(volume);
        }
    }
}
