/*
 * Started service that discovers UPnP media servers on the network and publishes them as a list. A
 * start intent with an action binds to the UPnP service; once connected, it registers
 * DeviceRegistryListener, starts a search and stops itself ten seconds later. Each MediaServer
 * device found becomes a metadata Bundle, the full list is saved as JSON in the "upnp"
 * preferences, and observers of the provider URI are notified.
 */
package com.belbefen.apps.chrome.activities.providers;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.belbefen.apps.chrome.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

public class UpnpMediaService extends AllScreenMediaService {
    /**
     * Accumulates every server seen while this service lives; each addition rewrites the whole
     * saved list from it, so a device reported twice appears twice.
     */
    private List<Bundle> mediaBundles = new ArrayList();
    private AndroidUpnpService upnpService;
    private DeviceRegistryListener registryListener;

    public UpnpMediaService() {
        super(Uri.parse("content://com.belbefen.apps.chrome.providers.upnp"));
    }

    public void onCreate() {
        super.onCreate();
        // Created here, before any bind, because onServiceConnected adds it to the registry.
        this.registryListener = new UpnpMediaService.DeviceRegistryListener();
    }

    public void onDestroy() {
        super.onDestroy();
        // Unbinds only after a connection was made, since upnpService stays null until
        // onServiceConnected runs.
        if (this.connection != null && this.upnpService != null) {
            this.unbindService(this.connection);
        }

    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = START_STICKY;
        // Only a start intent with a non-empty action triggers discovery, and that path returns
        // START_STICKY; a null or action-less intent gets the base Service result.
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            // Binding also creates the UPnP service.
            this.bindService(new Intent(this, AndroidUpnpServiceImpl.class), this.connection, BIND_AUTO_CREATE);
        } else {
            result = super.onStartCommand(intent, flags, startId);
        }

        return result;
    }

    ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            UpnpMediaService.this.upnpService = (AndroidUpnpService) service;
            UpnpMediaService.this.upnpService.getRegistry().addListener(UpnpMediaService.this.registryListener);
            UpnpMediaService.this.upnpService.getControlPoint().search();
            // stop the service once the search has had time to find devices
            (new Handler()).postDelayed(new Runnable() {
                public void run() {
                    UpnpMediaService.this.stopSelf();
                }
            }, 10000L);
        }

        public void onServiceDisconnected(ComponentName className) {
            // Undoes the listener registration and shuts the UPnP stack down; resetting
            // upnpService to null keeps onDestroy from unbinding again.
            UpnpMediaService.this.upnpService.getRegistry().removeListener(UpnpMediaService.this.registryListener);
            UpnpMediaService.this.upnpService.get().shutdown();
            UpnpMediaService.this.upnpService = null;
        }
    };

    class DeviceRegistryListener extends DefaultRegistryListener {
        private String uriBase = "content://com.belbefen.apps.chrome.providers.upnp/";

        DeviceRegistryListener() {
        }

        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            // Matches the standard device type urn:schemas-upnp-org:device:MediaServer, so
            // renderers, routers and other devices are ignored.
            if (device.getType().getNamespace().equals("schemas-upnp-org") && device.getType().getType().equals("MediaServer")) {
                this.addMediaServer(device);
            }

        }

        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
            if (device.getType().getNamespace().equals("schemas-upnp-org") && device.getType().getType().equals("MediaServer")) {
            }

        }

        /**
         * Devices without a ContentDirectory service are skipped; the art is the first icon, if any.
         * Each bundle's MEDIA_URI is the server's entry in the upnp provider (its control URL).
         */
        void addMediaServer(RemoteDevice device) {
            Bundle b = new Bundle();
            RemoteService directory = device.findService(new UDAServiceType("ContentDirectory"));
            if (directory == null) return;
            String iconUri = device.hasIcons() ? device.normalizeURI(device.getIcons()[0].getUri()).toString() : null;
            b.putString("android.media.metadata.TITLE", device.getDetails().getFriendlyName());
            // Uri.encode escapes slashes too, so a control URI such as "/ctl/ContentDir" becomes a
            // single path segment, ".../upnp/%2Fctl%2FContentDir"; MEDIA_ID keeps the raw form.
            b.putString("android.media.metadata.MEDIA_URI", this.uriBase + Uri.encode(directory.getControlURI().toString()));
            b.putString("android.media.metadata.MEDIA_ID", directory.getControlURI().toString());
            b.putString("android.media.metadata.ART_URI", iconUri);
            UpnpMediaService.this.mediaBundles.add(b);
            // apply writes in the background, and the key holds the whole accumulated list, not
            // just this device.
            UpnpMediaService.this.getSharedPreferences("upnp", MODE_PRIVATE).edit().putString("DEFAULT_DATA", MediaUtils.bundlesToJson(UpnpMediaService.this.mediaBundles).toString()).apply();
            // Tells observers of the provider's root URI, set in the constructor, to reload.
            UpnpMediaService.this.getContentResolver().notifyChange(UpnpMediaService.this.getContentUri(), null);
        }


    }
}
