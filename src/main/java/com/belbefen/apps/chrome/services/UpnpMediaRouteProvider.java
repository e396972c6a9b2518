/*
 * Publishes UPnP devices found on the network as remote-playback media routes and picks a route
 * controller for each route. A discovery request that asks for an active scan with the custom
 * category binds the UPnP service. On connection, the registry listener is attached, devices
 * already in the registry are replayed through it, and a search starts. The listener stores
 * renderers and manufacturer-matched devices in devices, and media servers in mediaServers, both
 * keyed by UDN string. Each change to devices republishes the full provider descriptor.
 * onCreateRouteController maps a published route id back to its device through the same table, and
 * any other discovery request unbinds through stopScan.
 */
package com.belbefen.apps.chrome.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.media.MediaRouteDescriptor;
import android.support.v7.media.MediaRouteDiscoveryRequest;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteProviderDescriptor;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.belbefen.apps.chrome.R;

import java.util.Collection;
import java.util.Hashtable;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

public class UpnpMediaRouteProvider extends MediaRouteProvider {

    final String logTag = "UpnpRoute";
    private static final String REMOTE_PLAYBACK_CATEGORY = "android.media.intent.category.REMOTE_PLAYBACK";
    private static final MediaRouteSelector remotePlaybackSelector = new MediaRouteSelector.Builder()
            .addControlCategory(REMOTE_PLAYBACK_CATEGORY)
            .build();
    /**
     * Variable-volume routes report this divided by 10 on their 0..10 scale, so 50 gives 5.
     */
    private int defaultVolume = 50;
    /**
     * One control filter is shared by every route descriptor, so each route carries both the
     * custom category and the remote-playback category.
     */
    private IntentFilter intentFilter = new IntentFilter();
    /**
     * Maps the UDN string, which is also the route id, to its RemoteDevice. The table is a raw
     * Hashtable, so reads need a cast.
     */
    private Hashtable devices;
    private Hashtable mediaServers;
    private final UpnpRegistryListener registryListener;
    private AndroidUpnpService upnpService;
    private final ServiceConnection serviceConnection;

    public UpnpMediaRouteProvider(Context context) {
        super(context);
        intentFilter.addCategory("com.belbefen.cast.category.ALLSCREEN");
        intentFilter.addCategory(REMOTE_PLAYBACK_CATEGORY);
        devices = new Hashtable<>();
        mediaServers = new Hashtable<>();
        registryListener = new UpnpRegistryListener();
        // The connection is created once here and reused by every bind and unbind, because
        // unbindService must receive the same object that was bound.
        serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                upnpService = (AndroidUpnpService) service;
                upnpService.getRegistry().addListener(registryListener);
                // Devices registered before the listener was attached would never reach
                // remoteDeviceAdded, so they are replayed. A device that also arrives through the
                // listener is simply put again under the same UDN key.
                for (RemoteDevice device : upnpService.getRegistry().getRemoteDevices()) {
                    registryListener.remoteDeviceAdded(upnpService.getRegistry(), device);
                }
                // Starts a fresh search so devices that have not announced themselves yet are
                // found.
                upnpService.getControlPoint().search();
            }

            public void onServiceDisconnected(ComponentName className) {
                upnpService.getRegistry().removeListener(registryListener);
                upnpService.get().shutdown();
                upnpService = null;
            }
        };
    }

    @Override
    @Nullable
    public MediaRouteProvider.RouteController onCreateRouteController(String routeId) {
        // Route ids are the UDN strings given by buildRouteDescriptor, so a published route finds
        // its device here.
        RemoteDevice routeDevice = (RemoteDevice) devices.get(routeId);
        MediaRouteProvider.RouteController controller;
        // An id with no known device gets the default controller from the superclass, and a device
        // that reports no manufacturer the generic UPnP one.
        if (routeDevice == null) {
            controller = super.onCreateRouteController(routeId);
        } else if (TextUtils.isEmpty(routeDevice.getDetails().getManufacturerDetails().getManufacturer())) {
            controller = new UpnpRouteController(getContext(), routeDevice);
        } else if (routeDevice.getDetails().getManufacturerDetails().getManufacturer().contains("Amazon")) {
            MediaItem item = new MediaItem();
            item.setTitle(routeDevice.getDetails().getFriendlyName());
            item.setContentType(routeDevice.getDetails().getFriendlyName());
            item.setSubtitle(routeDevice.getIdentity().getUdn().getIdentifierString());
            item.setContentId(routeDevice.getDetails().getFriendlyName());
            item.setImageUrl("http://" + routeDevice.getIdentity().getDescriptorURL().getHost());
            item.setPosition(8008);
            controller = new ServerPlaybackCallback(getContext(), item);
        } else if (routeDevice.getDetails().getManufacturerDetails().getManufacturer().contains("Roku")) {
            MediaItem item = new MediaItem();
            item.setTitle(routeDevice.getDetails().getFriendlyName());
            item.setContentType(routeDevice.getDetails().getFriendlyName());
            item.setSubtitle(routeDevice.getIdentity().getUdn().getIdentifierString());
            item.setContentId(routeDevice.getDetails().getFriendlyName());
            item.setImageUrl("http://" + routeDevice.getIdentity().getDescriptorURL().getHost());
            item.setPosition(8060);
            controller = new RokuRouteProvider(getContext(), item);
        } else {
            controller = new UpnpRouteController(getContext(), routeDevice);
        }
        return controller;
    }

    void stopScan() {
        // Unbinds only if a connection was made, since unbinding an unbound connection throws, and
        // forgets it, so a second stop does not unbind again and the next request binds anew.
        if (upnpService != null) {
            getContext().unbindService(serviceConnection);
            upnpService = null;
        }
        Log.i("UpnpRoute", "Stopping scan...");
    }

    @Override
    public void onDiscoveryRequestChanged(@Nullable MediaRouteDiscoveryRequest request) {
        // bindService returns at once. The listener and the first search are set up in
        // onServiceConnected, and a search is only re-issued here when the service is already
        // connected.
        if (hasAllScreenCategory(request)) {
            if (upnpService == null) {
                getContext().bindService(new Intent(getContext(), AndroidUpnpServiceImpl.class), serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                upnpService.getControlPoint().search();
            }
        } else {
            // A null request, a passive scan or a selector without the custom category all stop
            // discovery.
            stopScan();
        }
    }

    /**
     * All three conditions must hold, so a passive scan that does include the category still stops
     * the scan.
     */
    boolean hasAllScreenCategory(MediaRouteDiscoveryRequest discoveryRequest) {
        return discoveryRequest != null && discoveryRequest.isActiveScan() && discoveryRequest.getSelector().hasControlCategory("com.belbefen.cast.category.ALLSCREEN");
    }

    /**
     * Each call rebuilds the descriptor from every entry in devices, so a device removed from the
     * table disappears from the published routes.
     */
    void publishDescriptor() {
        final MediaRouteProviderDescriptor.Builder builder = new MediaRouteProviderDescriptor.Builder();
        for (RemoteDevice mediaDevice : (Collection<RemoteDevice>) devices.values()) {
            builder.addRoute(buildRouteDescriptor(mediaDevice).build());
        }
        // setDescriptor is posted to the provider's handler, so it runs on that handler's thread
        // whichever thread called publishDescriptor.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                setDescriptor(builder.build());
            }
        });
    }

    private MediaRouteDescriptor.Builder buildRouteDescriptor(RemoteDevice device) {
        Bundle extras = new Bundle();
        // The route id is the UDN string, the same key used in devices, and the route name is the
        // device's friendly name.
        MediaRouteDescriptor.Builder descriptorBuilder = new MediaRouteDescriptor.Builder(device.getIdentity().getUdn().toString(), device.getDetails().getFriendlyName())
                .addControlFilter(intentFilter)
                .setPlaybackStream(AudioManager.STREAM_MUSIC)
                .setDescription(device.getDisplayString())
                .setEnabled(true)
                .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE);
        // Manufacturer-matched devices report subtitle support, and generic UPnP renderers (and
        // those that report no manufacturer) do not.
        String manufacturer = device.getDetails().getManufacturerDetails().getManufacturer();
        // Matched manufacturers get a fixed volume shown at 5 out of 10 and their own icon.
        if (manufacturer != null && manufacturer.contains("Amazon")) {
            extras.putBoolean("SUBTITLE_AVAILABLE", true);
            descriptorBuilder.setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED)
                    .setVolumeMax(10).setVolume(5);
            descriptorBuilder
                    .setIconUri(Uri.parse("android.resource://com.belbefen.apps.chrome/" + R.drawable.amazonfire))
                    .setExtras(extras);
        } else if (manufacturer != null && manufacturer.contains("Roku")) {
            extras.putBoolean("SUBTITLE_AVAILABLE", true);
            descriptorBuilder.setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED)
                    .setVolumeMax(10).setVolume(5);
            descriptorBuilder
                    .setIconUri(Uri.parse("android.resource://com.belbefen.apps.chrome/" + R.drawable.roku))
                    .setExtras(extras);
        } else {
            // Other devices get variable volume, starting at defaultVolume / 10, which is 5 with
            // the default of 50.
            extras.putBoolean("SUBTITLE_AVAILABLE", false);
            descriptorBuilder.setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                    .setVolumeMax(10).setVolume(defaultVolume / 10);
            descriptorBuilder
                    .setIconUri(Uri.parse("android.resource://com.belbefen.apps.chrome/" + R.drawable.ic_device))
                    .setExtras(extras);
        }
        return descriptorBuilder;
    }


    /**
     * Turns registry events into changes of the device tables. Discovery start and failure events
     * are ignored.
     */
    class UpnpRegistryListener extends DefaultRegistryListener {
        @Override
        public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
        }

        @Override
        public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
        }

        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            // Namespace and type must match exactly. A matching renderer that also has a matched
            // manufacturer is added twice; the second put replaces the first under the same key,
            // and a second descriptor is published.
            if (device.getType().getNamespace().equals("schemas-upnp-org") && device.getType().getType().equals("MediaRenderer")) {
                Log.v(logTag, "remoteDeviceAdded:" + device.getIdentity().getUdn());
                addRenderer(device);
            }
            // Media servers are kept apart and are not published as routes.
            if (device.getType().getNamespace().equals("schemas-upnp-org") && device.getType().getType().equals("MediaServer")) {
                Log.v(logTag, "remoteDeviceAdded:" + device.getIdentity().getUdn());
                mediaServers.put(device.getIdentity().getUdn().toString(), device);
            }
            // Any exception while reading the manufacturer is logged and not thrown back to the
            // registry.
            try {
                String manufacturer = device.getDetails().getManufacturerDetails().getManufacturer();
                if (!TextUtils.isEmpty(manufacturer) && (manufacturer.contains("Amazon") || manufacturer.contains("Roku")))
                    addRenderer(device);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
            // The device's route is unpublished; a removed media server leaves mediaServers.
            devices.remove(device.getIdentity().getUdn().toString());
            mediaServers.remove(device.getIdentity().getUdn().toString());
            publishDescriptor();
        }

        /**
         * put replaces any entry with the same UDN, so adding a device again updates it rather
         * than duplicating its route.
         */
        void addRenderer(RemoteDevice device) {
            Log.i("UPNPSearch", "Checking route " + device.getDetails().getFriendlyName());
            devices.put(device.getIdentity().getUdn().toString(), device);
            publishDescriptor();
        }


    }
}
