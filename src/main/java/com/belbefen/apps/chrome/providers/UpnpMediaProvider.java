/*
 * Presents UPnP ContentDirectory servers as lists of MediaMetadataCompat addressed by content URIs
 * under baseUri. A query with an empty path is the root: the first one binds
 * UpnpRouteProviderService, and its connection callback fills rootItems through collectDevices and
 * addDevice, then tells baseUri observers to reload; later root queries rebuild from the held
 * service. addDevice keys each server in devicesById by its normalized control URL, which becomes
 * the first path segment of every URI beneath it. Any other path goes to browseContainer, which
 * finds the server by that segment, sends a synchronous Browse for one page of direct children,
 * and maps the DIDL reply to metadata.
 */
package com.belbefen.apps.chrome.providers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.belbefen.apps.chrome.services.UpnpRouteProviderService;
import com.belbefen.apps.chrome.utils.MediaUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.control.IncomingActionResponseMessage;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.protocol.sync.SendingAction;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

public class UpnpMediaProvider extends AllScreenProvider {

    /**
     * Non-null from the first root query on; loadMetadata uses it to start the bind only once, and
     * collectDevices passes it to unbindService.
     */
    private ServiceConnection serviceConnection;
    /**
     * Set in onServiceConnected; once non-null, root queries rebuild at once instead of binding.
     */
    private UpnpRouteProviderService routeService;
    /**
     * Copied from the route service in collectDevices; browseContainer sends Browse actions
     * through its control point, so a child query needs an earlier root load that reached the
     * service.
     */
    private AndroidUpnpService upnpService;

    /**
     * Authority root of every URI built here, the media URI given to container entries, and the
     * URI whose observers are notified after binding.
     */
    private String baseUri = "content://com.belbefen.apps.chrome.providers.upnp";
    /**
     * Replaced, not cleared, on each collectDevices call; addDevice appends to whichever list is
     * current.
     */
    private ArrayList<MediaMetadataCompat> rootItems = new ArrayList<>();
    /**
     * Maps decoded control URL to device; nothing here removes entries, so servers from earlier
     * rebuilds stay reachable by URI.
     */
    private Hashtable<String, RemoteDevice> devicesById = new Hashtable<>();

    /**
     * Rebuilds the root list from the route service's current servers; only devices in the
     * schemas-upnp-org namespace are added. The bind is only needed to reach the service once.
     */
    private void collectDevices() {
        // A fresh list, so a server gone from the service's table drops out of the root while
        // devicesById still holds it.
        rootItems = new ArrayList<>();
        // The raw table is cast to Collection<RemoteDevice> below; null entries are skipped.
        Hashtable found = routeService.mediaServers;
        upnpService = routeService.upnpService;
        if (found != null) {
            for (RemoteDevice device : (Collection<RemoteDevice>) found.values()) {
                if (device == null || !device.getType().getNamespace().equals("schemas-upnp-org")) continue;
                addDevice(device);
            }
        }

        // Every call unbinds, also when an earlier call already did; Android reports that with
        // IllegalArgumentException, which is dropped so later root queries still return the list.
        try {
            getContext().unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {

        }
    }

    @Override
    protected List<MediaMetadataCompat> loadMetadata(Context context, Uri uri) {
        // Once the route service is known, the root level is rebuilt from its servers at each
        // query; until then one bind is started (a query while it is pending starts no other) and
        // null is returned, and observers of the base URI are told to reload once it is bound.
        if (TextUtils.isEmpty(uri.getPath())) {
            if (routeService != null) {
                collectDevices();
                return rootItems;
            }
            if (serviceConnection != null) return null;

            // Runs on the main thread once bound: stores the service, builds the root list and
            // notifies baseUri, so a client that got null queries again and reaches the
            // routeService branch.
            serviceConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    UpnpRouteProviderService.UpnpBinder binder = (UpnpRouteProviderService.UpnpBinder) service;
                    routeService = binder.getService();
                    collectDevices();
                    getContext().getContentResolver().notifyChange(Uri.parse(baseUri), null);
                }

                public void onServiceDisconnected(ComponentName className) {
                }
            };
            Intent serviceIntent = new Intent(getContext(), UpnpRouteProviderService.class);
            serviceIntent.setAction("routes");
            // BIND_AUTO_CREATE starts the service if it is not running, so the first root query
            // can create it.
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            return  browseContainer(uri);
        }
        // Reached only after starting the bind, so the first root query answers null.
        return null;
    }

    private List<MediaMetadataCompat> browseContainer(Uri uri) {
        String baseUri = uri.toString().replace(uri.getEncodedPath(),
                "");
        // Cuts at '?', so the URI must carry a query; without one indexOf returns -1 and substring
        // throws.
        String base = baseUri.substring(0, baseUri.indexOf("?"));
        // Both paging parameters go through Long.parseLong below, so a missing one throws
        // NumberFormatException.
        String pageSize = uri.getQueryParameter("android.media.browse.extra.PAGE_SIZE");
        String pageNumber = uri.getQueryParameter("android.media.browse.extra.PAGE");
        ArrayList<MediaMetadataCompat> items = new ArrayList<>();
        // getPathSegments decodes, so the segment matches the raw control URL that addDevice
        // stored.
        RemoteDevice device = devicesById.get(uri.getPathSegments().get(0));
        // An unknown server yields an empty list, with the URI logged to Crashlytics.
        if (device == null){
            Crashlytics.log(uri.toString());
            return items;
        }
        RemoteService service = device.findService(new UDAServiceType("ContentDirectory"));
        URL controlUrl = null;
        try {
            controlUrl = service.getDevice().normalizeURI(service.getControlURI());
        } catch (IllegalArgumentException ex) {}

        ActionInvocation invocation = new ActionInvocation(service.getAction("Browse"));

        // A path holding only the device segment means the server's root, browsed as ObjectID 0;
        // deeper URIs carry the object ID as their last segment.
        if (uri.getLastPathSegment().equals(uri.getPathSegments().get(0))) {
            invocation.setInput("ObjectID", String.valueOf(0));
        } else {
            invocation.setInput("ObjectID", uri.getLastPathSegment());
        }
        invocation.setInput("BrowseFlag", BrowseFlag.DIRECT_CHILDREN.toString());
        invocation.setInput("Filter", "*");
        // Pages count from 0: PAGE=2 with PAGE_SIZE=20 starts at index 40 and asks for 20 entries.
        invocation.setInput("StartingIndex", new UnsignedIntegerFourBytes(Long.parseLong(pageNumber) * Long.parseLong(pageSize)));
        invocation.setInput("RequestedCount", new UnsignedIntegerFourBytes(Long.parseLong(pageSize)));
        invocation.setInput("SortCriteria", new SortCriterion(true, "dc:title").toString());

        // run() performs the request on the calling thread and blocks until a reply or failure.
        SendingAction action = upnpService.getControlPoint().getProtocolFactory().createSendingAction(invocation, controlUrl);
        action.run();
        IncomingActionResponseMessage responseMsg = action.getOutputMessage();
        // A missing or failed response gives an empty list rather than an exception.
        if (responseMsg == null || responseMsg.getOperation().isFailed()) {
            return items;
        }
        // The output arguments are read from the invocation, which the action filled in.
        BrowseResult result = new BrowseResult(invocation.getOutput("Result").getValue().toString(),
                (UnsignedIntegerFourBytes) invocation.getOutput("NumberReturned").getValue(),
                (UnsignedIntegerFourBytes) invocation.getOutput("TotalMatches").getValue(),
                (UnsignedIntegerFourBytes) invocation.getOutput("UpdateID").getValue());
        try {
           // With zero returned entries the DIDL text is not parsed and the list stays empty.
           if (result.getCountLong() > 0) {
               DIDLParser parser = new DIDLParser();
               DIDLContent content = parser.parse(result.getResult());
               // Containers are listed before items.
               for (Container c : content.getContainers()) {
                   MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                   // Built from the authority root, the device segment and the container ID only,
                   // so a nested container's URI is two segments deep whatever its parent.
                   String objectId = Uri.parse(base).buildUpon().appendPath(uri.getPathSegments().get(0)).appendPath(c.getId()).toString();
                   builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, c.getTitle());
                   // Every container shares the bare provider URI as its media URI.
                   builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, this.baseUri);
                   builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, objectId);
                   items.add(builder.build());
               }
               for (Item i : content.getItems()) {
                   MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                   String iconUri = null;
                   if (i.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class) != null) {
                        iconUri = i.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class).toString();
                   }
                   try {
                       // Throws before anything is written when an item has no resource, so such
                       // items are logged and skipped instead of half-filled.
                       i.getResources().get(0).getValue();
                       builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, i.getResources().get(0).getProtocolInfo().getContentFormatMimeType().toStringNoParameters());
                       builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, i.getResources().get(0).getValue());
                       builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, iconUri);
                       builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, i.getTitle());
                       // A random UUID segment under the query-stripped request path, so each load
                       // gives the same item a new ID.
                       builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, uri.buildUpon().clearQuery().appendPath(UUID.randomUUID().toString()).toString());
                       // Duration comes from the first resource, converted by
                       // MediaUtils.parseTimeMs.
                       builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, MediaUtils.parseTimeMs(i.getResources().get(0).getDuration()));
                       items.add(builder.build());
                   } catch (Exception ex) {
                       Crashlytics.log(ex.getMessage());
                   }
               }
           }

        }catch (Exception ex) {
            // A parse failure logs the exception and returns the entries built before it.
            Crashlytics.logException(ex);
        }

        return items;
    }

    /**
     * Lists a server only if it offers ContentDirectory; others are neither shown nor stored in
     * devicesById.
     */
    void addDevice(RemoteDevice device) {
        Log.e("tota", device.toString());
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        RemoteService service = device.findService(new UDAServiceType("ContentDirectory"));
        if (service == null) return;

        String icon = null;
        try {
            // Only the first icon is used; no icons leaves the art URI null, while a failure here
            // sets it to an empty string.
            if (device.hasIcons()) {
                icon = device.normalizeURI(device.getIcons()[0].getUri()).toString();
            }
        } catch (Exception e) {
            icon = "";
            Crashlytics.logException(e);
        }

        String controlUrl = device.normalizeURI(service.getControlURI()).toString();
        Uri mediaUri = Uri.parse(baseUri).buildUpon().appendPath(controlUrl).build();

        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaUri.toString());
        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, device.getDetails().getFriendlyName());
        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, mediaUri.toString());
        builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, icon);

        // A repeated control URL replaces the earlier device, while rootItems gets another entry.
        devicesById.put(controlUrl, device);

        rootItems.add(builder.build());
    }


    /**
     * Feeds MediaServer devices in the schemas-upnp-org namespace into the same addDevice path as
     * collectDevices, which checks only the namespace.
     */
    class UpnpDeviceListener extends DefaultRegistryListener {

        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            if (!device.getType().getNamespace().equals("schemas-upnp-org") ||
                    !device.getType().getType().equals("MediaServer"))
                return;
            addDevice(device);
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
            if (!device.getType().getNamespace().equals("schemas-upnp-org") ||
                    !device.getType().getType().equals("MediaServer"))
                return;
        }

        @Override
        public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
            // Keeps the base listener's handling, then logs the registry.
            super.remoteDeviceDiscoveryStarted(registry, device);
            Log.e("tota", registry.toString());
        }

        @Override
        public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
            // Keeps the base listener's handling, then logs the failure.
            super.remoteDeviceDiscoveryFailed(registry, device, ex);
            Log.e("tota", ex.toString());
        }
    }
}
