/*
 * Republishes Cast devices found by the app's MediaRouter as routes of this app's own provider,
 * each carrying the custom ALLSCREEN category and the remote playback category. When a client's
 * active discovery asks for ALLSCREEN, the provider registers a router callback that actively
 * scans for Cast routes. Each accepted route on the local network is stored by id, and the whole
 * provider descriptor is rebuilt from the stored routes. A volume command sent to the service as a
 * start command rebuilds the descriptor with that volume. Controllers for stored ids are
 * ChromecastController instances wrapping the underlying route.
 */
package com.belbefen.apps.chrome.services;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.media.MediaRouteDescriptor;
import android.support.v7.media.MediaRouteDiscoveryRequest;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteProviderDescriptor;
import android.support.v7.media.MediaRouteProviderService;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.Hashtable;

public class ChromecastRouteProviderService extends MediaRouteProviderService {
    final String providerName = "Chromecast";
    public static final String APP_ID = "YOUR_CAST_APP_ID";
    /**
     * Control category derived from APP_ID; together with remote playback it forms the selector
     * that incoming routes must match in addRoute.
     */
    private static final String CAST_CATEGORY = CastMediaControlIntent.categoryForCast(APP_ID);
    private static final MediaRouteSelector CAST_SELECTOR = new MediaRouteSelector.Builder()
            .addControlCategory(CAST_CATEGORY)
            .addControlCategory("android.media.intent.category.REMOTE_PLAYBACK")
            .build();
    /**
     * Created in the CastRouteProvider constructor, so it stays null until
     * onCreateMediaRouteProvider has run; stopScan checks for that.
     */
    private MediaRouter.Callback routerCallback;
    private MediaRouter router;
    /**
     * Set only by onCreateMediaRouteProvider, so a volume command that arrives earlier is ignored.
     */
    private CastRouteProvider provider;
    /**
     * Filled with its two categories in onCreate and attached to every published route descriptor
     * as its control filter, so clients asking for ALLSCREEN or remote playback see these routes.
     */
    private IntentFilter intentFilter = new IntentFilter();

    @Override
    public void onCreate() {
        super.onCreate();
        router = MediaRouter.getInstance(getApplicationContext());
        intentFilter.addCategory("com.belbefen.cast.category.ALLSCREEN");

        intentFilter.addCategory("android.media.intent.category.REMOTE_PLAYBACK");

    }

    @Override
    public void onDestroy() {
        // Removing the router callback ends the active scan started by onDiscoveryRequestChanged.
        stopScan();
    }

    void stopScan() {
        if (routerCallback != null) {
            router.removeCallback(routerCallback);
        }
        Log.i(providerName, "Stopping scan...");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A volume command needs both a non-null intent and the exact action string; other start
        // intents go straight to the superclass.
        if (intent != null && TextUtils.equals(intent.getAction(), "ACTION_CHANGE_VOLUME")) {
            // A missing extra defaults to 5. For example, DEFAULT_DATA 7 republishes every stored
            // route at volume 7 of a maximum of 10; all routes get the same value.
            if (provider != null)
                provider.updateDescriptor(intent.getIntExtra("DEFAULT_DATA", 5));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public MediaRouteProvider onCreateMediaRouteProvider() {
        // Kept so onStartCommand can push volume changes into the published descriptor.
        provider = new CastRouteProvider(this);
        return provider;
    }

    private class CastRouteProvider extends MediaRouteProvider {
        /**
         * Keyed by the underlying router's route id, which is also the id each published
         * descriptor uses, so onCreateRouteController can map a requested id back to its route.
         */
        Hashtable<String, MediaRouter.RouteInfo> routes = new Hashtable<>();


        public CastRouteProvider(Context context) {
            super(context);
            // Assigned to the service's field rather than kept here, so stopScan in the service
            // can remove it from the router.
            routerCallback = new CastRouteCallback();
        }

        @Override
        @Nullable
        public MediaRouteProvider.RouteController onCreateRouteController(String routeId) {
            MediaRouter.RouteInfo transportRoute = routes.get(routeId);
            // An id that was never stored, or has been removed, falls back to the base
            // implementation.
            if (transportRoute == null) {
                return super.onCreateRouteController(routeId);
            } else {
                return new ChromecastController(getContext(), transportRoute);
            }
        }

        @Override
        public void onDiscoveryRequestChanged(@Nullable MediaRouteDiscoveryRequest discoveryRequest) {
            // Only a non-null active-scan request that includes ALLSCREEN starts the Cast scan;
            // any other request changes nothing here.
            if (hasAllScreenRequest(discoveryRequest)) {
                router.addCallback(CAST_SELECTOR, routerCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
            }
        }

        boolean hasAllScreenRequest(MediaRouteDiscoveryRequest request) {
            return request != null && request.isActiveScan() && request.getSelector().hasControlCategory("com.belbefen.cast.category.ALLSCREEN");
        }
        /**
         * Builds a fresh descriptor from the current map each time, so a route removed from the
         * map drops out of the published list, and an empty map publishes a descriptor with no
         * routes.
         */
        void updateDescriptor(int volume) {
            final MediaRouteProviderDescriptor.Builder builder = new MediaRouteProviderDescriptor.Builder();

            for (MediaRouter.RouteInfo route : routes.values()) {
                Bundle extras = new Bundle();
                // Each republished route advertises subtitle support through its extras.
                extras.putBoolean("SUBTITLE_AVAILABLE", true);
                MediaRouteDescriptor descriptor = new MediaRouteDescriptor.Builder(route.getId(), route.getName())
                        .addControlFilter(intentFilter)
                        .setPlaybackStream(AudioManager.STREAM_MUSIC)
                        .setIconUri(Uri.parse("android.resource://com.belbefen.apps.chrome/2131230910"))
                        .setDescription(route.getDescription())
                        .setEnabled(true)
                        .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                        .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                        .setVolumeMax(10)
                        .setVolume(volume)
                        .setExtras(extras)
                        .build();
                builder.addRoute(descriptor);
            }
            // The descriptor is set on the provider's handler thread; the builder is final so the
            // posted Runnable can capture it.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    setDescriptor(builder.build());
                }
            });
        }

        class CastRouteCallback extends MediaRouter.Callback {

            void addRoute(MediaRouter router, MediaRouter.RouteInfo route) {
                // A route is accepted only if it matches the Cast selector and its extras hold a
                // CastDevice that reports being on the local network; anything else is skipped
                // without a republish.
                CastDevice castDevice = CastDevice.getFromBundle(route.getExtras());
                if (!route.matchesSelector(CAST_SELECTOR) || (castDevice == null || !castDevice.isOnLocalNetwork())) {
                    return;
                }

                // A second add with the same id replaces the stored route.
                routes.put(route.getId(), route);
                // The newly added route's volume becomes the volume published for every stored
                // route.
                updateDescriptor(route.getVolume());
            }

            @Override
            public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
                addRoute(router, route);
            }

            @Override
            public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
                // Changes to routes already stored are not republished; only a route not yet known
                // gets the same acceptance check as a newly added one.
                if (!routes.containsKey(route.getId())) {
                    addRoute(router, route);
                }
            }

            @Override
            public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
                // A mirrored route that goes away is unpublished too.
                super.onRouteRemoved(router, route);
                // The descriptor is rebuilt only when the id was actually stored, so removals of
                // unrelated routes cost nothing.
                if (routes.remove(route.getId()) != null) {
                    updateDescriptor(route.getVolume());
                }
            }
        }
    }
}
