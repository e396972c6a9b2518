package com.belbefen.apps.chrome;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v7.media.MediaRouter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.belbefen.apps.chrome.activities.providers.UpnpMediaService;
import com.belbefen.apps.chrome.services.UpnpRouteProviderService;
import com.belbefen.apps.chrome.utils.DlnaHttpServer;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Puts the emulated phone on this machine: its Wi-Fi address is 127.0.0.1. */
public final class TestHost {
    private TestHost() {
    }

    /** Services the host created, one per class; each test's onThisMachine destroys those of the test before. */
    private static final Map<Class<?>, ServiceController<?>> created = new LinkedHashMap<>();

    public static void onThisMachine() throws Exception {
        for (ServiceController<?> service : created.values()) {
            try {
                service.destroy();
            } catch (Throwable ignored) {
            }
        }
        created.clear();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        // The services that the app's UPnP parts bind, as they bind them: Cling's service by
        // explicit intent, the route provider by the router and by UpnpMediaProvider ("routes"),
        // UpnpMediaService by the drawer's extra sources. MusicService is the caller's to bind.
        bindable(AndroidUpnpServiceImpl.class);
        bindable(UpnpRouteProviderService.class, "android.media.MediaRouteProviderService", "routes");
        bindable(UpnpMediaService.class, "com.belbefen.apps.chrome.providers.AllScreenProviders");
    }

    /**
     * Android binds a service by creating it (once) and handing the binder that onBind gives for
     * the bind's intent to the client; Robolectric's bindService only hands on a binder registered
     * for that intent, so register the real one for each intent the app binds the service with:
     * explicit, with each action given (none: without action). Returns the service.
     */
    public static <T extends Service> T bindable(Class<T> type, String... actions) {
        ServiceController<?> controller = created.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            created.put(type, controller);
        }
        T service = type.cast(controller.get());
        ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), type);
        for (String action : actions.length == 0 ? new String[]{null} : actions) {
            Intent intent = new Intent(action).setComponent(component);
            IBinder binder = service.onBind(intent);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
        }
        return service;
    }

    /**
     * Puts a 300 kB video file in the cache and serves it on the app's own server, which this starts
     * (the caller stops it), with the metadata CastPlayback sends: the given item's plus the file's
     * URI, type and duration.
     */
    public static MediaMetadataCompat servedVideo(DlnaHttpServer server, MediaMetadataCompat.Builder item) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[300000]);
        }
        MediaMetadataCompat metadata = item
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, file.getPath())
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "video/mp4")
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 120000)
                .build();
        server.start();
        server.setMetadata(metadata);
        return metadata;
    }

    /** Sends a control request to the route and waits, running the main looper, for its answer. */
    public static Bundle answer(MediaRouter.RouteInfo route, Intent request, long ms) {
        Bundle[] answer = new Bundle[1];
        route.sendControlRequest(request, new MediaRouter.ControlRequestCallback() {
            @Override
            public void onResult(Bundle data) {
                answer[0] = data;
            }
        });
        assertTrue(request.getAction(), waitFor(() -> answer[0] != null, ms));
        return answer[0];
    }

    /** Runs the main looper, with real time passing for background threads, for about half a second. */
    public static void settle() {
        waitFor(() -> false, 500);
    }

    /** Runs the main looper (and lets real time pass) until the condition holds; fails after ms. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
