// Stand-in for Google Play services' Cast media route provider (the service through which Play
// services shows Cast devices to MediaRouter); declared in the app's manifest as the library's
// own manifest would add it.
package com.google.android.gms.cast;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.media.MediaRouteDescriptor;
import android.support.v7.media.MediaRouteDiscoveryRequest;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteProviderDescriptor;
import android.support.v7.media.MediaRouteProviderService;
import android.util.Log;

import com.belbefen.apps.chrome.utils.LocalAddressResolver;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * While the router asks for Cast categories (CastMediaControlIntent.categoryForCast), browses
 * mDNS on the phone's Wi-Fi address for _googlecast._tcp.local. and publishes a route for each
 * Cast device found, under those categories and remote playback, with the CastDevice in the
 * route's extras. A device that leaves the network loses its route.
 */
public class CastMediaRouteProviderService extends MediaRouteProviderService {

    @Override
    public MediaRouteProvider onCreateMediaRouteProvider() {
        return new CastRouteProvider(this);
    }

    private static final class CastRouteProvider extends MediaRouteProvider implements ServiceListener {
        private static final String SERVICE_TYPE = "_googlecast._tcp.local.";
        // mDNS runs off the main thread, one step at a time.
        private final ExecutorService mdns = Executors.newSingleThreadExecutor();
        // Found devices by service name; read and written on the main thread.
        private final Map<String, CastDevice> devices = new TreeMap<>();
        private final List<String> categories = new ArrayList<>();
        private JmDNS jmdns;

        CastRouteProvider(Context context) {
            super(context);
        }

        @Override
        public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
            boolean scanning = !categories.isEmpty();
            categories.clear();
            if (request != null) {
                for (String category : request.getSelector().getControlCategories()) {
                    if (category.startsWith(CastMediaControlIntent.CATEGORY_CAST + "/")) {
                        categories.add(category);
                    }
                }
            }
            if (!scanning && !categories.isEmpty()) {
                final String host = LocalAddressResolver.getIpAddress(getContext());
                mdns.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            jmdns = JmDNS.create(InetAddress.getByName(host), host);
                            jmdns.addServiceListener(SERVICE_TYPE, CastRouteProvider.this);
                        } catch (IOException e) {
                            Log.w("CastRouteProvider", "No mDNS on " + host, e);
                        }
                    }
                });
            } else if (scanning && categories.isEmpty()) {
                devices.clear();
                mdns.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (jmdns != null) {
                                jmdns.close();
                            }
                        } catch (IOException e) {
                            Log.w("CastRouteProvider", "Closing mDNS", e);
                        }
                        jmdns = null;
                    }
                });
            }
            publish();
        }

        private void publish() {
            MediaRouteProviderDescriptor.Builder builder = new MediaRouteProviderDescriptor.Builder();
            IntentFilter filter = new IntentFilter();
            for (String category : categories) {
                filter.addCategory(category);
            }
            filter.addCategory("android.media.intent.category.REMOTE_PLAYBACK");
            for (Map.Entry<String, CastDevice> device : devices.entrySet()) {
                Bundle extras = new Bundle();
                device.getValue().putInBundle(extras);
                builder.addRoute(new MediaRouteDescriptor.Builder(device.getKey(), device.getValue().getFriendlyName())
                        .addControlFilter(filter)
                        .setPlaybackType(1)
                        .setVolumeHandling(1)
                        .setExtras(extras)
                        .build());
            }
            setDescriptor(builder.build());
        }

        @Override
        public void serviceAdded(ServiceEvent event) {
            event.getDNS().requestServiceInfo(event.getType(), event.getName());
        }

        @Override
        public void serviceRemoved(final ServiceEvent event) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (devices.remove(event.getName()) != null) {
                        publish();
                    }
                }
            });
        }

        /**
         * A Cast device's TXT record gives its friendly name as fn.
         */
        @Override
        public void serviceResolved(final ServiceEvent event) {
            ServiceInfo info = event.getInfo();
            Inet4Address[] addresses = info.getInet4Addresses();
            String name = info.getPropertyString("fn");
            // jmdns may also report the service before its TXT record has come.
            if (addresses.length == 0 || name == null) {
                return;
            }
            final CastDevice device = new CastDevice(name, addresses[0]);
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!categories.isEmpty()) {
                        devices.put(event.getName(), device);
                        publish();
                    }
                }
            });
        }
    }
}
