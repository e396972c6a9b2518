/*
 * Discovers AirPlay receivers on the local network through multicast DNS and publishes each one as
 * a remote-playback media route. The provider starts a background JmDNS scan only for active
 * discovery requests that carry the ALLSCREEN category. The listener asks JmDNS to resolve each
 * service it finds, stores resolved events in routes keyed by service key, and republishes the
 * full route list. The outer service holds jmdns, the multicast lock, the scan task and routes,
 * and stopDiscovery tears these down in the background.
 */
package com.belbefen.apps.chrome.services;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.media.MediaRouteProviderService;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.belbefen.apps.chrome.utils.LocalAddressResolver;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;

/**
 * A MediaRouteProviderService that publishes MediaRouteProvider for all known local devices
 * using the multicast DNS protocol.
 */
public class AirplayRouteProviderService extends MediaRouteProviderService {
    final String providerName = "Airplay";

    private static final String REMOTE_PLAYBACK_CATEGORY =
            "android.media.intent.category.REMOTE_PLAYBACK";
    private static final android.support.v7.media.MediaRouteSelector REMOTE_PLAYBACK_SELECTOR =
            new android.support.v7.media.MediaRouteSelector.Builder().addControlCategory(REMOTE_PLAYBACK_CATEGORY).build();
    private static final String AIRPLAY_SERVICE_TYPE = "_airplay._tcp.local.";
    /**
     * Maps service key to ServiceEvent. It is written from JmDNS callback threads, and Hashtable's
     * synchronized methods keep single puts and gets consistent.
     */
    private Hashtable routes;
    private javax.jmdns.JmDNS jmdns;
    private WifiManager.MulticastLock multicastLock;
    private IntentFilter intentFilter;
    private AsyncTask<Void, Void, Void> scanTask;
    private AirplayRouteProvider.AirplayServiceListener listener;

    @Override
    public void onCreate() {
        super.onCreate();
        // This filter is attached to every route descriptor, so routes match selectors asking for
        // either the ALLSCREEN or the remote-playback category.
        intentFilter = new IntentFilter();
        intentFilter.addCategory("com.belbefen.cast.category.ALLSCREEN");
        intentFilter.addCategory(REMOTE_PLAYBACK_CATEGORY);
    }

    @Override
    public void onDestroy() {
        stopDiscovery();
    }

    @Override
    public android.support.v7.media.MediaRouteProvider onCreateMediaRouteProvider() {
        return new AirplayRouteProvider(this);
    }

    /**
     * The teardown goes on AsyncTask's default serial executor. When startScan queues it ahead of
     * a new scan, it finishes before that scan's body runs.
     */
    public void stopDiscovery(){
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                if (jmdns != null) {
                    if (listener != null) {
                        // The listener is removed before closing so callbacks stop reaching it.
                        jmdns.removeServiceListener(AIRPLAY_SERVICE_TYPE, listener);
                        listener = null;
                    }
                    jmdns.unregisterAllServices();
                    try {
                        jmdns.close();
                    } catch (IOException e) {
                        Crashlytics.logException(e);
                    }
                    jmdns = null;
                }
                // The lock is held from before JmDNS is created, so it goes even when that failed.
                if (multicastLock != null) {
                    Log.i(providerName, "Releasing Mutlicast Lock...");
                    multicastLock.release();
                    multicastLock = null;
                }
                return null;
            }

        }.execute();
        Log.e("cleanup", "AirplayRouteProviderService onDestroy");

    }
    public class AirplayRouteProvider extends android.support.v7.media.MediaRouteProvider {


        /**
         * Each provider resets the outer routes table and creates a fresh listener.
         */
        private AirplayRouteProvider(Context context) {
            super(context);
            routes = new Hashtable<>();
            listener = new AirplayServiceListener();
        }

        @Override
        @Nullable
        public android.support.v7.media.MediaRouteProvider.RouteController onCreateRouteController(String routeId) {
            // Route ids are service keys, the same keys routes uses, so the id maps directly to
            // the stored event.
            javax.jmdns.ServiceEvent info = (javax.jmdns.ServiceEvent) routes.get(routeId);

            if (info == null) {
                return super.onCreateRouteController(routeId);
            }

            MediaItem item = buildRouteInfo(info);


            // Receivers whose TXT text contains "All Screen" get a ServerPlaybackCallback; all
            // others get an AirplayRouteController.
            if(!TextUtils.isEmpty(item.getContentType()) && item.getContentType().contains("All Screen"))
                return new ServerPlaybackCallback(getContext(),item);
            else
                return new AirplayRouteController(getContext(), info,item);
        }

        @Override
        public void onDiscoveryRequestChanged(android.support.v7.media.MediaRouteDiscoveryRequest request) {
            // Passive requests, or requests without ALLSCREEN, leave any running scan untouched.
            if (isAllScreenRequest(request)) {
                startScan();
            }
        }

        boolean isAllScreenRequest(android.support.v7.media.MediaRouteDiscoveryRequest request) {
            return request != null
                    && request.isActiveScan()
                    && request.getSelector().hasControlCategory("com.belbefen.cast.category.ALLSCREEN");
        }

        private void startScan() {

            // Only one scan task exists at a time. If it finished while jmdns is still null,
            // creation failed, so it is discarded, teardown is queued and a fresh scan starts.
            if (scanTask == null) {
                scanTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        String host="";
                        try {
                            WifiManager wifi = (WifiManager) getApplicationContext()
                                    .getSystemService(android.content.Context.WIFI_SERVICE);

                            // The lock is reference-counted, so every acquire needs a matching
                            // release, and stopDiscovery performs it.
                            multicastLock = wifi.createMulticastLock(getClass().getName());
                            multicastLock.setReferenceCounted(true);
                            multicastLock.acquire();

                            host = LocalAddressResolver.getIpAddress(getContext());
                            InetAddress addr = InetAddress.getByName(host);
                            jmdns = javax.jmdns.JmDNS.create(addr, host);
                            jmdns.addServiceListener(AIRPLAY_SERVICE_TYPE, listener);
                            Log.i(providerName, "create");
                        } catch (Exception ex) {
                            // The host is logged only when it was resolved, so it sits next to the
                            // exception.
                            if(!TextUtils.isEmpty(host))
                                Crashlytics.log(host);
                            Crashlytics.logException(ex);
                        }

                        return null;
                    }

                };
                scanTask.execute();
                Log.i(providerName, "Scanning...");
            } else if (scanTask.getStatus() == AsyncTask.Status.FINISHED && jmdns == null) {
                scanTask.cancel(true);
                scanTask = null;
                // The failed scan's multicast lock is released before the new scan takes one.
                stopDiscovery();
                startScan();
            }
        }

        private MediaItem buildRouteInfo(javax.jmdns.ServiceEvent serviceInfo) {
            Log.i(providerName, "Checking route " + serviceInfo.getName());
            MediaItem mediaItem = new MediaItem();
            mediaItem.setTitle(serviceInfo.getInfo().getName());
            mediaItem.setContentType(serviceInfo.getInfo().getNiceTextString());
            mediaItem.setSubtitle(serviceInfo.getInfo().getKey());
            mediaItem.setContentId(serviceInfo.getInfo().getQualifiedName());
            if(serviceInfo.getInfo().getInet4Addresses().length > 0)
                mediaItem.setImageUrl("http://" + serviceInfo.getInfo().getInet4Addresses()[0].getHostAddress() + ":" +serviceInfo.getInfo().getPort());
            Crashlytics.log(serviceInfo.getName());
            return mediaItem;
        }

        /**
         * The whole descriptor is rebuilt from routes, so removed services drop out. setDescriptor
         * is posted to the provider's handler because this runs on JmDNS threads.
         */
        void publishDescriptor() {
            final android.support.v7.media.MediaRouteProviderDescriptor.Builder builder =
                    new android.support.v7.media.MediaRouteProviderDescriptor.Builder();

            for (Object v : routes.values()) {
                javax.jmdns.ServiceEvent info = (javax.jmdns.ServiceEvent) v;
                builder.addRoute(buildRouteDescriptor(info).build());
            }
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    setDescriptor(builder.build());
                }
            });
        }

        /**
         * Adds one route to the last published descriptor, and does nothing until one has been
         * published.
         */
        void updateDescriptor(android.support.v7.media.MediaRouteDescriptor.Builder route) {
            if (getDescriptor() != null) {
                final android.support.v7.media.MediaRouteProviderDescriptor.Builder builder =
                        new android.support.v7.media.MediaRouteProviderDescriptor.Builder(getDescriptor());
                builder.addRoute(route.build());
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        setDescriptor(builder.build());
                    }
                });
            }
        }

        android.support.v7.media.MediaRouteDescriptor.Builder buildRouteDescriptor(javax.jmdns.ServiceEvent info) {
            Bundle extras = new Bundle();
            // The route id is the service key, which matches the lookup in
            // onCreateRouteController.
            android.support.v7.media.MediaRouteDescriptor.Builder builder = new android.support.v7.media.MediaRouteDescriptor.Builder(info.getInfo().getKey(),info.getInfo().getName())
                    .addControlFilter(intentFilter)
                    .setPlaybackStream(AudioManager.STREAM_MUSIC)
                    .setDescription(info.getInfo().getQualifiedName())
                    .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED)
                    .setEnabled(true)
                    .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE);

            // TXT text containing "All Screen" decides both the SUBTITLE_AVAILABLE extra and the
            // icon resource.
            if(!TextUtils.isEmpty(info.getInfo().getNiceTextString()) && info.getInfo().getNiceTextString().contains("All Screen")) {
                extras.putBoolean("SUBTITLE_AVAILABLE", true);
                builder.setIconUri(Uri.parse("android.resource://com.belbefen.apps.chrome/2131230912")).setExtras(extras);
            }else {
                extras.putBoolean("SUBTITLE_AVAILABLE", false);
                builder.setIconUri(Uri.parse("android.resource://com.belbefen.apps.chrome/2131230905")).setExtras(extras);
            }

            return builder;
        }
        class AirplayServiceListener implements javax.jmdns.ServiceListener {
            @Override
            public void serviceAdded(javax.jmdns.ServiceEvent event) {
                Log.i(providerName, "Discovered...");
                // Only resolution is requested here. The route appears in serviceResolved once
                // address and TXT data arrive.
                jmdns.requestServiceInfo(event.getType(), event.getName());
            }

            @Override
            public void serviceRemoved(javax.jmdns.ServiceEvent event) {
                // The descriptor is republished only when the key was actually known.
                if(routes.containsKey(event.getInfo().getKey())){
                    routes.remove(event.getInfo().getKey());
                    publishDescriptor();
                }
            }

            @Override
            public void serviceResolved(javax.jmdns.ServiceEvent event) {
                // jmdns may also report the service before its TXT record has come.
                if (!event.getInfo().getPropertyNames().hasMoreElements()) {
                    return;
                }
                // put replaces an earlier event with the same key, so a service that resolves
                // again is updated rather than duplicated.
                routes.put(event.getInfo().getKey(), event);
                publishDescriptor();
            }
        }
    }
}
