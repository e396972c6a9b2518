// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The entry point to the Play services APIs it was built with. connect() is asynchronous: the
 * client becomes connected on the main looper and then calls onConnected on each callback.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(@Nullable Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult result);
    }

    private final Context context;
    private final Map<Api<?>, Api.Client> clients;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Context context, Map<Api<?>, Api.Client> clients, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.clients = clients;
        this.callbacks = callbacks;
    }

    public void connect() {
        if (connecting || connected) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A disconnect() before this runs cancels the attempt.
                if (!connecting) {
                    return;
                }
                connecting = false;
                connected = true;
                for (Api.Client client : clients.values()) {
                    client.connect();
                }
                for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
                    callback.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        if (connected) {
            connected = false;
            for (Api.Client client : clients.values()) {
                client.disconnect();
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The client of an API this GoogleApiClient was built with, for that API's own calls.
     */
    @SuppressWarnings("unchecked")
    public <C extends Api.Client> C getClient(Api<?> api) {
        Api.Client client = clients.get(api);
        if (client == null) {
            throw new IllegalArgumentException("GoogleApiClient was not built with " + api);
        }
        return (C) client;
    }

    public static final class Builder {
        private final Context context;
        private final Map<Api<?>, Api.Client> clients = new HashMap<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private FragmentActivity autoManageActivity;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        public <O> Builder addApi(@NonNull Api<O> api, @NonNull O options) {
            clients.put(api, api.buildClient(context, options));
            return this;
        }

        public Builder addConnectionCallbacks(@NonNull ConnectionCallbacks callbacks) {
            this.callbacks.add(callbacks);
            return this;
        }

        /**
         * The built client connects at once and disconnects when the activity is destroyed. The
         * stand-in APIs never fail to connect, so the listener is never called.
         */
        public Builder enableAutoManage(@NonNull FragmentActivity activity, @Nullable OnConnectionFailedListener listener) {
            autoManageActivity = activity;
            return this;
        }

        /**
         * If no API was added, this stub still builds a client with an empty map. The Play
         * services builder refuses to build without at least one addApi call.
         */
        public GoogleApiClient build() {
            final GoogleApiClient client = new GoogleApiClient(context, clients, callbacks);
            final FragmentActivity activity = autoManageActivity;
            if (activity != null) {
                activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityDestroyed(Activity destroyed) {
                        if (destroyed == activity) {
                            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                            client.disconnect();
                        }
                    }

                    @Override
                    public void onActivityCreated(Activity a, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityStarted(Activity a) {
                    }

                    @Override
                    public void onActivityResumed(Activity a) {
                    }

                    @Override
                    public void onActivityPaused(Activity a) {
                    }

                    @Override
                    public void onActivityStopped(Activity a) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity a, Bundle outState) {
                    }
                });
                // Play services' auto-managed client connects in the activity's onStart and
                // disconnects in onStop. This one connects only here, at build time, and stays
                // connected through stops and restarts until the activity is destroyed.
                client.connect();
            }
            return client;
        }
    }
}
