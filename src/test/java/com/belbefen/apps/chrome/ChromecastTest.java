/*
 * Checks Chromecast support through the MediaRouter, using StandInChromecast, a device found over
 * mDNS. discover() runs an active scan for the ALLSCREEN control category and returns the named
 * route. observe() connects a second GoogleApiClient sender to the same CastDevice, with a
 * RemoteMediaPlayer listening on its media namespace. The tests select the route and send control
 * intents through control(), then compare the router's answers with what status() and running()
 * read over that second sender. observe() must run before status() or running(), because both use
 * the sender and observer fields it sets.
 */
package com.belbefen.apps.chrome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.cast.StandInChromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A Chromecast found by mDNS, picked from the ALLSCREEN routes and controlled through the router. */
@RunWith(RobolectricTestRunner.class)
public class ChromecastTest {
    /**
     * The second Cast sender, connected in observe() and used by status() and running().
     */
    private GoogleApiClient sender;
    /**
     * Registered on the sender's media namespace, so requestStatus answers land in its cached
     * MediaStatus.
     */
    private RemoteMediaPlayer observer;

    @Test
    public void chromecastIsListedPlaysIsControlledAndLeaves() throws Exception {
        TestHost.onThisMachine();
        Context app = RuntimeEnvironment.getApplication();
        try (StandInChromecast chromecast = new StandInChromecast("Living Room")) {
            MediaRouter router = MediaRouter.getInstance(app);
            MediaRouter.RouteInfo route = discover(router, "Living Room");
            // The route must come from the app's ChromecastRouteProviderService rather than
            // another provider.
            assertTrue(route.getProvider().getComponentName().getClassName().endsWith(".ChromecastRouteProviderService"));
            observe(app, router, "Living Room");

            route.select();
            TestHost.settle();
            MediaMetadataCompat item = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "/sdcard/Movies/clip.mp4")
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, "/sdcard/Movies/clip.mp4")
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "video/mp4")
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, "clip.mp4")
                    .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, "file:///sdcard/Movies/clip.mp4")
                    .putString(MediaMetadataCompat.METADATA_KEY_COMPILATION, "/sdcard/Movies/clip.vtt")
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 120000)
                    .build();
            // The PLAY answer's PLAYER_PLAYBACK_STATE must already read playing. The item carries
            // a .vtt path under METADATA_KEY_COMPILATION alongside the video.
            Bundle played = control(route, new Intent("android.media.intent.action.PLAY").putExtra("DEFAULT_DATA", item));
            assertEquals(PlaybackStateCompat.STATE_PLAYING, ((PlaybackStateCompat) played.getParcelable("PLAYER_PLAYBACK_STATE")).getState());
            // Waits until the device reports one active track, which the ACTION_SUBTITLE_TRACK
            // request below brings back to zero.
            assertTrue(TestHost.waitFor(() -> status().getActiveTrackIds().length == 1, 5000));
            MediaStatus status = status();
            assertEquals(MediaStatus.PLAYER_STATE_PLAYING, status.getPlayerState());
            assertTrue(status.getMediaInfo().getContentId(), status.getMediaInfo().getContentId().startsWith("http://127.0.0.1:8089/content/"));

            control(route, new Intent("android.media.intent.action.PAUSE"));
            assertEquals(MediaStatus.PLAYER_STATE_PAUSED, status().getPlayerState());
            control(route, new Intent("android.media.intent.action.SEEK").putExtra("DEFAULT_DATA", 30000L));
            assertEquals(30000L, status().getStreamPosition());
            route.requestSetVolume(4);
            // Route volume 4 arrives as Cast volume 0.4, so each route step is a tenth.
            assertEquals(0.4, Cast.CastApi.getVolume(sender), 1e-9);
            route.sendControlRequest(new Intent("ACTION_SUBTITLE_TRACK"), null);
            assertTrue(TestHost.waitFor(() -> status().getActiveTrackIds().length == 0, 5000));
            Bundle stopped = control(route, new Intent("android.media.intent.action.STOP"));
            assertEquals(PlaybackStateCompat.STATE_STOPPED, ((PlaybackStateCompat) stopped.getParcelable("PLAYER_PLAYBACK_STATE")).getState());
            // After STOP the device keeps no media status at all.
            assertNull(status());

            // Closing the device must make the router drop the route; this gets a longer wait than
            // the other checks.
            chromecast.close();
            assertTrue("route unpublished", TestHost.waitFor(() -> !router.getRoutes().contains(route), 10000));
        }
    }

    @Test
    public void releasedBeforeAnyLoadOrWhileConnectingLeavesNoApplicationRunning() throws Exception {
        TestHost.onThisMachine();
        Context app = RuntimeEnvironment.getApplication();
        try (StandInChromecast chromecast = new StandInChromecast("Den")) {
            MediaRouter router = MediaRouter.getInstance(app);
            MediaRouter.RouteInfo route = discover(router, "Den");
            observe(app, router, "Den");

            route.select();
            assertTrue("launched", TestHost.waitFor(this::running, 5000));
            // Deselecting a route whose receiver application is running must stop that
            // application.
            router.unselect(0);
            TestHost.settle();
            assertFalse("stopped on release", running());

            // Released before the client has connected.
            route.select();
            // Unselecting with no settle in between releases the route before its Cast client has
            // connected.
            router.unselect(0);
            TestHost.settle();
            assertFalse("never launched", running());
        }
    }

    /** Whether the receiver application runs: only then does it take a message. */
    private boolean running() {
        // An array so the result callback can store the Status.
        final Status[] answer = new Status[1];
        // The message only gets a successful Status while the receiver application is up.
        Cast.CastApi.sendMessage(sender, "urn:x-cast:com.belbefen.test", "{}").setResultCallback(result -> answer[0] = result);
        assertTrue(TestHost.waitFor(() -> answer[0] != null, 5000));
        return answer[0].isSuccess();
    }

    /** The ALLSCREEN route of that name, once an active scan has found it. */
    private static MediaRouter.RouteInfo discover(MediaRouter router, String name) {
        final List<MediaRouter.RouteInfo> added = new ArrayList<>();
        // The active-scan flag makes the router search, rather than only report routes it already
        // knows. The callback collects every route added under the ALLSCREEN category.
        router.addCallback(new MediaRouteSelector.Builder().addControlCategory("com.belbefen.cast.category.ALLSCREEN").build(),
                new MediaRouter.Callback() {
                    @Override
                    public void onRouteAdded(MediaRouter r, MediaRouter.RouteInfo route) {
                        added.add(route);
                    }
                }, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        // Discovery over mDNS can be slow, hence the 20 second wait.
        assertTrue("Chromecast route", TestHost.waitFor(() -> find(added, name) != null, 20000));
        return find(added, name);
    }

    /**
     * The first route with exactly this name, or null.
     */
    private static MediaRouter.RouteInfo find(List<MediaRouter.RouteInfo> routes, String name) {
        for (MediaRouter.RouteInfo route : routes) {
            if (route.getName().equals(name)) return route;
        }
        return null;
    }

    /** Sends a control request to the selected route and waits for its answer. */
    private static Bundle control(MediaRouter.RouteInfo route, Intent intent) {
        // Fails through TestHost.answer if no answer comes within five seconds; returns the answer
        // bundle.
        return TestHost.answer(route, intent, 5000);
    }

    /**
     * A second sender on the Cast device of that name, reading the receiver's media session as the
     * device keeps it.
     */
    private void observe(Context app, MediaRouter router, String name) throws Exception {
        CastDevice device = null;
        for (MediaRouter.RouteInfo castRoute : router.getRoutes()) {
            // Only a route whose extras hold a CastDevice qualifies. The loop keeps the last such
            // match.
            if (castRoute.getName().equals(name) && CastDevice.getFromBundle(castRoute.getExtras()) != null) {
                device = CastDevice.getFromBundle(castRoute.getExtras());
            }
        }
        assertNotNull(device);
        sender = new GoogleApiClient.Builder(app)
                .addApi(Cast.API, new Cast.CastOptions.Builder(device, new Cast.Listener()).build()).build();
        sender.connect();
        assertTrue(TestHost.waitFor(sender::isConnected, 5000));
        observer = new RemoteMediaPlayer();
        // Routes the device's media-channel messages to the observer, which is what fills its
        // MediaStatus.
        Cast.CastApi.setMessageReceivedCallbacks(sender, observer.getNamespace(), observer);
    }

    private MediaStatus status() {
        final boolean[] answered = new boolean[1];
        // Asks the device for fresh status and waits for the reply, so the return reflects the
        // device now. It reads null when no media session exists.
        observer.requestStatus(sender).setResultCallback(result -> answered[0] = true);
        assertTrue(TestHost.waitFor(() -> answered[0], 5000));
        return observer.getMediaStatus();
    }
}
