/*
 * Publishes the device's default media route under this app's provider as a single route carrying
 * the ALLSCREEN category. The provider's constructor creates the route map shared with the
 * service, stores the default route in it and builds the descriptor at once, posting it to the
 * provider's handler. Controllers for that route are NullController instances, and any other id
 * falls back to the base provider.
 */
package com.belbefen.apps.chrome.services;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.media.MediaRouteDescriptor;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteProviderDescriptor;
import android.support.v7.media.MediaRouteProviderService;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import java.util.Hashtable;

public class LocalRouteProviderService extends MediaRouteProviderService {

    final String providerName = "Local";
    private static final String REMOTE_PLAYBACK_CATEGORY = "android.media.intent.category.REMOTE_PLAYBACK";
    private static final MediaRouteSelector LOCAL_SELECTOR = new MediaRouteSelector.Builder().addControlCategory(REMOTE_PLAYBACK_CATEGORY).build();
    /**
     * Receives ALLSCREEN in onCreate and becomes the only control filter on the published default
     * route.
     */
    private IntentFilter intentFilter = new IntentFilter();
    /**
     * Created by the LocalRouteProvider constructor, so it is null until a provider exists; holds
     * at most the default route.
     */
    private Hashtable routes;

    @Override
    public void onCreate() {
        super.onCreate();
        intentFilter.addCategory("com.belbefen.cast.category.ALLSCREEN");

    }

    public LocalRouteProviderService() {

    }

    public class LocalRouteProvider extends MediaRouteProvider {


        public LocalRouteProvider(Context context) {

            super(context);
            // A new provider starts with an empty map, dropping whatever an earlier provider
            // stored.
            routes = new Hashtable< >();
            Log.i(providerName, "startscan");
            // Publication happens right in the constructor, before any discovery request reaches
            // this provider.
            buildDescriptor();

        }

        @Override
        public MediaRouteProvider.RouteController onCreateRouteController(String routeId) {
            // The stored default route gets a NullController; unknown ids use the base
            // implementation.
            return routes.get(routeId) == null ? super.onCreateRouteController(routeId) : new NullController(getContext());
        }

        void buildDescriptor() {
            final MediaRouteProviderDescriptor.Builder builder = new MediaRouteProviderDescriptor.Builder();
            MediaRouter.RouteInfo route;
            try {
                Bundle extras = new Bundle();

                // The published descriptor reuses the default route's id and name, which is how
                // onCreateRouteController finds it again.
                route = MediaRouter.getInstance(getContext()).getDefaultRoute();
                routes.put(route.getId(), route);
                // Unlike the Cast routes, this route reports no subtitle support.
                extras.putBoolean("SUBTITLE_AVAILABLE", false);

                MediaRouteDescriptor descriptor = new MediaRouteDescriptor.Builder(route.getId(), route.getName())
                        .addControlFilter(intentFilter)
                        .setPlaybackStream(AudioManager.STREAM_MUSIC)
                        .setIconUri(Uri.parse("android.resource://com.belbefen.apps.chrome/2131230812"))
                        .setDescription(route.getDescription())
                        .setEnabled(true)
                        .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                        .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                        .setVolumeMax(100)
                        .setVolume(100)
                        .setExtras(extras)
                        .build();
                builder.addRoute(descriptor);
            } catch (Exception e) {
                throw new Error("wtf");
            }

            // setDescriptor runs on the provider's handler; the final builder is captured by the
            // Runnable.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    setDescriptor(builder.build());
                    Log.i(providerName, "descriptor set ");
                }
            });

        }
    }

    @Override
    public MediaRouteProvider onCreateMediaRouteProvider() {
        // Each call builds a new provider, which rebuilds the route map and republishes the
        // descriptor.
        return new LocalRouteProvider(this);
    }
}
