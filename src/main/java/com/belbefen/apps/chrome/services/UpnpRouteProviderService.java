/*
 * Publishes UPnP media renderers on the local network as remote-playback media routes, and keeps a
 * table of UPnP media servers for other components. An active discovery request with the ALLSCREEN
 * category binds the cling Android UPnP service. Once it connects, a registry listener receives
 * each known and later discovered remote device. It wraps renderers, and devices whose
 * manufacturer names Amazon or Roku, in UpnpDeviceRoute objects that enter the shared routes map
 * keyed by UDN. Each change to that map rebuilds the provider descriptor through
 * updateDescriptors, and the controller for a selected route is chosen by the device's
 * manufacturer.
 */
package com.belbefen.apps.chrome.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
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

import com.crashlytics.android.Crashlytics;
import com.belbefen.apps.chrome.R;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.UpnpRequest;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

/**
 * Hosts the route provider. Most fields below are filled in by the provider's constructor, not by
 * onCreate, so they stay null until the media router asks for the provider.
 */
public class UpnpRouteProviderService extends MediaRouteProviderService {

    /**
     * Set only while bound to the UPnP service; null before the first active ALLSCREEN discovery
     * request and after a disconnect. onDiscoveryRequestChanged and stopScan test it to decide
     * whether to bind, search or unbind.
     */
    public AndroidUpnpService upnpService;
    private ServiceConnection serviceConnection;
    private UpnpMediaRouteProvider.UpnpRegistryListener registryListener;
    private UpnpBinder binder = new UpnpBinder();
    final String logTag = "UpnpRoute";
    private UpnpMediaRouteProvider routeProvider;
    /**
     * MediaServer devices keyed by UDN string; each add or remove that changes it sends a change
     * notification on the upnp content URI so readers can query again.
     */
    public Hashtable mediaServers;
    /**
     * UDN string to UpnpDeviceRoute. A concurrent map lets updateDescriptors iterate while
     * registry callbacks add or remove entries, without a ConcurrentModificationException.
     */
    private ConcurrentHashMap routes;
    private static final String REMOTE_PLAYBACK_CATEGORY = "android.media.intent.category.REMOTE_PLAYBACK";
    private static final MediaRouteSelector REMOTE_PLAYBACK_SELECTOR = (new MediaRouteSelector.Builder()).addControlCategory("android.media.intent.category.REMOTE_PLAYBACK").build();
    private IntentFilter routeFilter;

    public UpnpRouteProviderService() {
    }

    public void onCreate() {
        super.onCreate();
        // The provider constructor builds the same filter again. Both carry the custom ALLSCREEN
        // category plus REMOTE_PLAYBACK, so a client selecting either category matches every
        // published route.
        this.routeFilter = new IntentFilter();
        this.routeFilter.addCategory("com.belbefen.cast.category.ALLSCREEN");
        this.routeFilter.addCategory("android.media.intent.category.REMOTE_PLAYBACK");
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start intent with action ACTION_CHANGE_VOLUME republishes all descriptors with the
        // given volume. Without a DEFAULT_DATA extra the volume is 5, the middle of the 0 to 10
        // range used by updateDescriptors. The intent is ignored until the provider exists.
        if (intent != null && TextUtils.equals(intent.getAction(), "ACTION_CHANGE_VOLUME") && this.routeProvider != null) {
            int volume = intent.getIntExtra("DEFAULT_DATA", 5);
            this.routeProvider.updateDescriptors(volume);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public IBinder onBind(Intent intent) {
        // Only the "routes" action gets the local UpnpBinder, which hands in-process callers this
        // service object; any other action gets the media-route provider binder from the
        // superclass.
        return TextUtils.equals("routes", intent.getAction())?this.binder:super.onBind(intent);
    }

    public void onDestroy() {
        // Releases the UPnP service binding before the service goes away.
        this.stopScan();
    }

    void stopScan() {
        // upnpService becomes non-null only in onServiceConnected, so the unbind happens only for
        // a connection that was established.
        if (this.upnpService != null) {
            this.getApplicationContext().unbindService(this.serviceConnection);
        }

        Log.i("UpnpRoute", "Stopping scan...");
    }

    @Override
    public MediaRouteProvider onCreateMediaRouteProvider() {
        // Keeping the reference lets onStartCommand reach updateDescriptors; until this runs,
        // volume intents are ignored.
        this.routeProvider = new UpnpMediaRouteProvider(this);
        return this.routeProvider;
    }

    /**
     * Local binder returned for the "routes" action; getService gives callers this service, so
     * they can read public fields such as mediaServers and upnpService.
     */
    public class UpnpBinder extends Binder {
        public UpnpBinder() {
        }

        public UpnpRouteProviderService getService() {
            return UpnpRouteProviderService.this;
        }
    }

    /**
     * Owns discovery. Its constructor prepares the shared collections, the registry listener and
     * the service connection, and its discovery callback binds the UPnP service on demand.
     */
    private class UpnpMediaRouteProvider extends MediaRouteProvider {
        public UpnpMediaRouteProvider(Context context) {
            super(context);
            UpnpRouteProviderService.this.routeFilter = new IntentFilter();
            UpnpRouteProviderService.this.routeFilter.addCategory("com.belbefen.cast.category.ALLSCREEN");
            UpnpRouteProviderService.this.routeFilter.addCategory("android.media.intent.category.REMOTE_PLAYBACK");
            UpnpRouteProviderService.this.routes = new ConcurrentHashMap();
            UpnpRouteProviderService.this.mediaServers = new Hashtable();
            UpnpRouteProviderService.this.registryListener = new UpnpRegistryListener();
            // On connect, the listener is added first. Every device already in the registry is
            // then replayed through remoteDeviceAdded, so devices known to the UPnP stack before
            // binding still become routes. search() then sends a fresh discovery, and new devices
            // arrive through the listener.
            UpnpRouteProviderService.this.serviceConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    UpnpRouteProviderService.this.upnpService = (AndroidUpnpService) service;
                    UpnpRouteProviderService.this.upnpService.getRegistry().addListener(UpnpRouteProviderService.this.registryListener);
                    Iterator deviceIterator = UpnpRouteProviderService.this.upnpService.getRegistry().getRemoteDevices().iterator();

                    while (deviceIterator.hasNext()) {
                        RemoteDevice device = (RemoteDevice) deviceIterator.next();
                        UpnpRouteProviderService.this.registryListener.remoteDeviceAdded(UpnpRouteProviderService.this.upnpService.getRegistry(), device);
                    }

                    UpnpRouteProviderService.this.upnpService.getControlPoint().search();
                }

                // Detaches the listener and shuts the UPnP stack down. Clearing upnpService makes
                // the next ALLSCREEN discovery request bind again.
                public void onServiceDisconnected(ComponentName className) {
                    UpnpRouteProviderService.this.upnpService.getRegistry().removeListener(UpnpRouteProviderService.this.registryListener);
                    UpnpRouteProviderService.this.upnpService.get().shutdown();
                    UpnpRouteProviderService.this.upnpService = null;
                }
            };

        }

        @Nullable
        public MediaRouteProvider.RouteController onCreateRouteController(String routeId) {
            // Routes are keyed by the UDN string, which is also the descriptor id set in
            // updateDescriptors, so a selected route id finds its device. An unknown id falls back
            // to the superclass default.
            UpnpDeviceRoute deviceRoute = (UpnpDeviceRoute) UpnpRouteProviderService.this.routes.get(routeId);
            return deviceRoute == null?super.onCreateRouteController(routeId):deviceRoute.createRouteController();
        }

        public void onDiscoveryRequestChanged(@Nullable MediaRouteDiscoveryRequest discoveryRequest) {
            // Only active scans whose selector asks for the ALLSCREEN category start work; passive
            // requests and other categories leave the current state as it is.
            if (this.isAllScreenRequest(discoveryRequest)) {
                // The first qualifying request binds the UPnP service with BIND_AUTO_CREATE; later
                // ones only repeat the search on the existing control point.
                if (UpnpRouteProviderService.this.upnpService == null) {
                    Intent serviceIntent = new Intent(this.getContext(), AndroidUpnpServiceImpl.class);
                    UpnpRouteProviderService.this.getApplicationContext().bindService(serviceIntent, UpnpRouteProviderService.this.serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    UpnpRouteProviderService.this.upnpService.getControlPoint().search();
                }
            }

        }

        boolean isAllScreenRequest(MediaRouteDiscoveryRequest request) {
            return request != null && request.isActiveScan() && request.getSelector().hasControlCategory("com.belbefen.cast.category.ALLSCREEN");
        }

        /**
         * Rebuilds the whole provider descriptor from the routes map on each call, so adds,
         * removals and volume changes all go through here. guessedVolume only reaches generic
         * renderers that expose SetVolume; Amazon and Roku routes get fixed volume 5 of 10.
         */
        void updateDescriptors(int guessedVolume) {
            final MediaRouteProviderDescriptor.Builder providerBuilder = new MediaRouteProviderDescriptor.Builder();
            Iterator iterator = UpnpRouteProviderService.this.routes.values().iterator();
            while (iterator.hasNext()) {
                // Each route is built inside its own try, so a device whose details throw is
                // logged to Crashlytics and left out while the others are still published.
                try {
                    UpnpDeviceRoute route = (UpnpDeviceRoute) iterator.next();
                    RemoteDevice device = route.device;
                    Bundle bundle = new Bundle();
                    // The UDN string is the route id, matching the routes key, and the friendly
                    // name is the name shown to the user.
                    MediaRouteDescriptor.Builder routeBuilder = (new MediaRouteDescriptor.Builder(device.getIdentity().getUdn().toString(), device.getDetails().getFriendlyName())).addControlFilter(UpnpRouteProviderService.this.routeFilter).setPlaybackStream(AudioManager.STREAM_MUSIC).setDescription(device.getDisplayString()).setEnabled(true).setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE);

                    // A device that reports no manufacturer is a generic renderer.
                    String manufacturer = device.getDetails().getManufacturerDetails().getManufacturer();
                    // Manufacturer matching is a case-sensitive substring test, so "Amazon.com,
                    // Inc." matches but "amazon" does not; Amazon is checked before Roku.
                    if(manufacturer != null && manufacturer.contains("Amazon")){
                        bundle.putBoolean("SUBTITLE_AVAILABLE", true);
                        routeBuilder.setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED).setVolumeMax(10).setVolume(5);
                        routeBuilder.setIconUri(Uri.parse("android.resource://com.belbefen.apps.chrome/" + R.drawable.ic_amazon_fire_tv)).setExtras(bundle);
                    }
                    else if (manufacturer != null && manufacturer.contains("Roku")) {
                        bundle.putBoolean("SUBTITLE_AVAILABLE", true);
                        routeBuilder.setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED).setVolumeMax(10).setVolume(5);
                        routeBuilder.setIconUri(Uri.parse("android.resource://com.belbefen.apps.chrome/" + R.drawable.ic_roku)).setExtras(bundle);
                    } else {
                        bundle.putBoolean("SUBTITLE_AVAILABLE", false);
                        // Volume is variable only when the device offers a RenderingControl
                        // service with a SetVolume action. For example, an ACTION_CHANGE_VOLUME
                        // intent with DEFAULT_DATA 7 republishes such a route at volume 7 of 10,
                        // while a route without that action stays fixed with no volume values set.
                        RemoteService controlService = device.findService(new UDAServiceType("RenderingControl"));
                        if (controlService != null && controlService.getAction("SetVolume") != null) {
                            routeBuilder.setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE).setVolumeMax(10).setVolume(guessedVolume);
                        } else {
                            routeBuilder.setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED);
                        }

                        routeBuilder.setIconUri(Uri.parse("android.resource://com.belbefen.apps.chrome/" + R.drawable.ic_media_route_off_holo_dark)).setExtras(bundle);
                    }

                    providerBuilder.addRoute(routeBuilder.build());
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }

            // setDescriptor is posted to the provider's handler, so the descriptor is applied on
            // that handler's thread even when this runs on a registry callback thread. The builder
            // is final so the posted task can use the finished list.
            this.getHandler().post(new Runnable() {
                public void run() {
                    setDescriptor(providerBuilder.build());
                }
            });
        }

        /**
         * Pairs a RemoteDevice with a MediaItem that describes it; for Amazon and Roku the item
         * also carries the application URL read from the device description.
         */
        private class UpnpDeviceRoute extends MediaItem {
            private RemoteDevice device;
            private final MediaItem deviceItem;

            /**
             * The controller follows the manufacturer. Empty or missing goes to
             * UpnpRouteController with the raw device, Amazon to ServerPlaybackCallback and Roku
             * to RokuRouteProvider with the prepared deviceItem, and anything else to
             * UpnpRouteController. The isEmpty test comes first, so the contains calls never see
             * null.
             */
            MediaRouteProvider.RouteController createRouteController() {
                return TextUtils.isEmpty(this.device.getDetails().getManufacturerDetails().getManufacturer()) ?
                        new UpnpRouteController(UpnpRouteProviderService.this.getBaseContext(), this.device) : this.device.getDetails().getManufacturerDetails().getManufacturer().contains("Amazon")?
                        new ServerPlaybackCallback(UpnpRouteProviderService.this.getBaseContext(), this.deviceItem) :
                        this.device.getDetails().getManufacturerDetails().getManufacturer().contains("Roku") ?
                                new RokuRouteProvider(UpnpRouteProviderService.this.getBaseContext(), this.deviceItem) :
                                new UpnpRouteController(UpnpRouteProviderService.this.getBaseContext(), this.device);
            }

            UpnpDeviceRoute(RemoteDevice device) {
                this.device = device;
                // Title, content type and content id all hold the friendly name, and the subtitle
                // holds the UDN's identifier string.
                this.deviceItem = new MediaItem();
                this.deviceItem.setTitle(this.device.getDetails().getFriendlyName());
                this.deviceItem.setContentType(this.device.getDetails().getFriendlyName());
                this.deviceItem.setSubtitle(this.device.getIdentity().getUdn().getIdentifierString());
                this.deviceItem.setContentId(this.device.getDetails().getFriendlyName());

                String manufacturer = this.device.getDetails().getManufacturerDetails().getManufacturer();
                // A MediaRenderer from Amazon or Roku reaches here twice, once from each check in
                // remoteDeviceAdded. The second object replaces the first in routes because both
                // use the same UDN key.
                if(manufacturer != null && (manufacturer.contains("Amazon") || manufacturer.contains("Roku"))){
                    Log.e("devlog","message1");
                    // Fetch the device description to read its DIAL application URL
                    try {
                        // The description is fetched synchronously with the headers the
                        // configuration gives for descriptor retrieval, so this constructor waits
                        // on the network on whichever thread delivered remoteDeviceAdded.
                        StreamRequestMessage requestMessage = new StreamRequestMessage(UpnpRequest.Method.GET, this.device.getIdentity().getDescriptorURL());
                        final UpnpHeaders headers = upnpService.get().getConfiguration().getDescriptorRetrievalHeaders(this.device.getIdentity());
                        if (headers != null) {
                            requestMessage.getHeaders().putAll(headers);
                        }

                        StreamResponseMessage responseMessage = upnpService.get().getRouter().send(requestMessage);
                        // Without a response the device is never put into routes, so it gets no
                        // route unless it is added again.
                        if(responseMessage != null){
                            String applicationUrl = responseMessage.getHeaders().getFirstHeader("Application-url");
                            if(this.device.getDetails().getManufacturerDetails().getManufacturer().contains("Amazon")){
                                if(TextUtils.isEmpty(applicationUrl)) {

                                    this.deviceItem.setImageUrl("http://" + this.device.getIdentity().getDescriptorURL().getHost() + ":8008" + "/apps/");
                                }
                                else{
                                    this.deviceItem.setImageUrl(applicationUrl);
                                }
                                // Port 8008 is stored in the item's position field; the Roku
                                // branch leaves that field unset.
                                this.deviceItem.setPosition(8008);
                                routes.put(device.getIdentity().getUdn().toString(), this);
                                // Publishing uses volume 5 here, so variable-volume routes go back
                                // to 5 whenever a device is added.
                                updateDescriptors(5);
                            }
                            else{
                                if(TextUtils.isEmpty(applicationUrl)) {
                                    this.deviceItem.setImageUrl("http://" + this.device.getIdentity().getDescriptorURL().getHost() + ":8060" + "/dial");
                                }
                                else{
                                    this.deviceItem.setImageUrl(applicationUrl);
                                }
                                routes.put(device.getIdentity().getUdn().toString(), this);
                                updateDescriptors(5);
                            }
                        }

                    } catch (Exception e) {
                        // Any failure in the fetch is logged with the device's friendly name, and
                        // the device gets no route.
                        Log.e("devlog","message"+e.getMessage());
                        Crashlytics.log(this.device.getDetails().getFriendlyName());
                        Crashlytics.logException(e);
                    }

                }
                else {
                    // Generic renderers need no fetch and are published at once.
                    routes.put(device.getIdentity().getUdn().toString(), this);
                    updateDescriptors(5);
                }
            }
        }

        class UpnpRegistryListener extends DefaultRegistryListener {
            UpnpRegistryListener() {
            }

            public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
            }

            public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
            }

            public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
                // Renderers and servers are told apart by device type namespace and name only,
                // ignoring version, so MediaRenderer version 1 and version 2 both match.
                if (device.getType().getNamespace().equals("schemas-upnp-org") && device.getType().getType().equals("MediaRenderer")) {
                    Log.v("UpnpRoute", "remoteDeviceAdded1:" + device.getIdentity().getUdn());
                    this.addDevice(device);
                }

                if(device.getType().getNamespace().equals("schemas-upnp-org") && device.getType().getType().equals("MediaServer")) {
                    Log.v("UpnpRoute", "remoteDeviceAdded:" + device.getIdentity().getUdn());
                    mediaServers.put(device.getIdentity().getUdn().toString(), device);
                    getApplicationContext().getContentResolver().notifyChange(Uri.parse("content://com.belbefen.apps.chrome.providers.upnp"), null);
                }

                // Amazon or Roku devices get a route whatever their device type. A failure while
                // reading manufacturer details is logged instead of escaping the listener.
                try {
                    String manufacturer = device.getDetails().getManufacturerDetails().getManufacturer();

                    if(!TextUtils.isEmpty(manufacturer) && (manufacturer.contains("Amazon") || manufacturer.contains("Roku"))){
                        registry.getConfiguration().getDescriptorRetrievalHeaders(device.getIdentity());
                        this.addDevice(device);
                    }
                }
                catch (Exception ex){
                    Crashlytics.logException(ex);
                }
            }

            /**
             * Removal uses the same UDN string keys as insertion, so a device that is in neither
             * map causes no republish and no notification.
             */
            public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
                // The route goes with the device; a removed media server leaves the "servers" list.
                if (routes.remove(device.getIdentity().getUdn().toString()) != null) updateDescriptors(5);
                if (mediaServers.remove(device.getIdentity().getUdn().toString()) != null) {
                    getApplicationContext().getContentResolver().notifyChange(Uri.parse("content://com.belbefen.apps.chrome.providers.upnp"), null);
                }
            }

            /**
             * Building the route does all the work, including the network fetch for Amazon and
             * Roku devices; the object is kept only if it stores itself in routes.
             */
            void addDevice(RemoteDevice device) {
                Log.i("UpnpRoute", "Checking route " + device.getDetails().getFriendlyName());
                // The route registers itself in routes once it is usable
                new UpnpDeviceRoute(device);
            }
        }
    }
}
