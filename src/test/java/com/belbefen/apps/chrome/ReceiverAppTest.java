/*
 * Tests media routes from two route provider services: each test selects a route through the app's
 * MediaRouter, sends media control intents, and checks what the device objects recorded and what
 * playback state each answer carries. setUp gives the router a media session and keeps an active
 * scan running for the ALLSCREEN control category. The route helper waits for a named route from a
 * given provider class before a test selects it. Local video comes from a DlnaHttpServer started
 * in localVideo. tearDown returns to the default route and closes each device object and the
 * server that a test created.
 */
package com.belbefen.apps.chrome;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.widget.TextView;

import com.belbefen.apps.chrome.activities.DialogActivity;
import com.belbefen.apps.chrome.services.AirplayRouteProviderService;
import com.belbefen.apps.chrome.services.UpnpRouteProviderService;
import com.belbefen.apps.chrome.utils.DlnaHttpServer;
import com.edevelopersmartscreen.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import standin.upnp.StandInAllScreen;
import standin.upnp.StandInRoku;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Roku and the All Screen receiver app (Fire TV) through the router, against their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverAppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Has no overrides; it exists so the selector is registered with an active scan, and tearDown
     * removes it.
     */
    private final MediaRouter.Callback scan = new MediaRouter.Callback() {
    };
    private MediaRouter router;
    private DlnaHttpServer server;
    private StandInRoku roku;
    private StandInAllScreen screen;

    @Before
    public void setUp() throws Exception {
        TestHost.onThisMachine();
        // As MusicService asks for routes and hands the router its session.
        router = MediaRouter.getInstance(app);
        router.setMediaSessionCompat(new MediaSessionCompat(app, "MusicService"));
        router.addCallback(new MediaRouteSelector.Builder().addControlCategory("com.belbefen.cast.category.ALLSCREEN").build(),
                scan, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
    }

    @After
    public void tearDown() {
        router.removeCallback(scan);
        // Returning to the default route ends any route a test left selected.
        router.selectRoute(router.getDefaultRoute());
        if (roku != null) roku.close();
        if (screen != null) screen.close();
        if (server != null) server.stop();
    }

    @Test
    public void rokuPlaysAndFollowsControlsAndStatus() throws Exception {
        roku = new StandInRoku("Bedroom Roku", true);
        MediaRouter.RouteInfo route = route("Bedroom Roku", UpnpRouteProviderService.class);
        route.select();
        // Selecting the route must first launch the channel on the device; launched holds the id
        // it was asked to launch.
        assertTrue(TestHost.waitFor(() -> "YOUR_CHANNEL_ID".equals(roku.launched), 10000));

        send(route, play(localVideo("Clip")));
        // 300000 bytes is the whole served video, and rate 1 means it is playing.
        assertTrue(TestHost.waitFor(() -> roku.fetchedBytes == 300000 && roku.rate() == 1, 10000));
        assertTrue(roku.mediaUrl.startsWith("http://127.0.0.1:8089/content/"));
        // The Roku's status posts move the app's player state.
        awaitState(route, STATE_PLAYING, -1);

        List<Bundle> answers = new ArrayList<>();
        // Answers are collected in a list so that a repeated onResult is caught.
        route.sendControlRequest(new Intent("android.media.intent.action.PAUSE"), new MediaRouter.ControlRequestCallback() {
            @Override
            public void onResult(Bundle data) {
                answers.add(data);
            }
        });
        // Waits up to 2 s for a second answer; the result is ignored, and the next line requires
        // exactly one.
        TestHost.waitFor(() -> answers.size() > 1, 2000);
        assertEquals(1, answers.size());
        assertEquals(0, roku.rate());
        // DEFAULT_DATA carries the target in milliseconds, and the device's position reads 60000
        // as soon as send returns.
        send(route, new Intent("android.media.intent.action.SEEK").putExtra("DEFAULT_DATA", 60000L));
        assertEquals(60000, roku.position());
        // Pausing and then seeking must report PAUSED at exactly 60000 through GET_STATUS.
        awaitState(route, STATE_PAUSED, 60000);
        send(route, new Intent("android.media.intent.action.RESUME"));
        awaitState(route, STATE_PLAYING, -1);
        assertEquals(STATE_STOPPED, send(route, new Intent("android.media.intent.action.STOP")).getState());
        assertEquals(5, roku.rate());

        // Released, the controller frees its status port for the next Roku controller.
        router.selectRoute(router.getDefaultRoute());
        // Binding the port succeeds only if the released controller no longer holds it; otherwise
        // the test throws.
        new ServerSocket(34597).close();
    }

    @Test
    public void allScreenPlaysAndFollowsControls() throws Exception {
        screen = new StandInAllScreen("Fire TV Stick", false);
        MediaRouter.RouteInfo route = route("Fire TV Stick", AirplayRouteProviderService.class);
        // Its route comes only with its TXT record, which tells it from an AirPlay receiver.
        assertTrue(route.getExtras().getBoolean("SUBTITLE_AVAILABLE"));
        route.select();

        // The title Café Clip reaches the device as Cafe Clip, with the accented letter reduced to
        // a plain e.
        assertEquals(STATE_PLAYING, send(route, play(localVideo("Café Clip"))).getState());
        assertEquals(300000, screen.fetchedBytes);
        assertTrue(screen.mediaUrl.startsWith("http://127.0.0.1:8089/content/"));
        assertEquals("Cafe Clip", screen.mediaTitle);

        assertEquals(STATE_PAUSED, send(route, new Intent("android.media.intent.action.PAUSE")).getState());
        // Seeking while paused keeps the state PAUSED and moves the position to the requested
        // 60000 ms.
        PlaybackStateCompat seeked = send(route, new Intent("android.media.intent.action.SEEK").putExtra("DEFAULT_DATA", 60000L));
        assertEquals(STATE_PAUSED, seeked.getState());
        assertEquals(60000, seeked.getPosition());
        assertEquals(STATE_PLAYING, send(route, new Intent("android.media.intent.action.RESUME")).getState());
        send(route, new Intent("ACTION_SUBTITLE_TRACK"));
        // After the subtitle request, the status bundle's MEDIA_OBJECT metadata must report track
        // number 0.
        Bundle status = answer(route, new Intent("android.media.intent.action.GET_STATUS"));
        assertEquals(0, ((MediaMetadataCompat) status.getParcelable("MEDIA_OBJECT")).getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER));
        assertEquals(STATE_STOPPED, send(route, new Intent("android.media.intent.action.STOP")).getState());

        router.selectRoute(router.getDefaultRoute());
        // Leaving the route must make the device's app exit.
        assertTrue(TestHost.waitFor(() -> screen.exited, 5000));
    }

    @Test
    public void fireTvWithoutTheAppPromptsInstall() throws Exception {
        screen = new StandInAllScreen("Den Fire TV", true);
        MediaRouter.RouteInfo route = route("Den Fire TV", UpnpRouteProviderService.class);
        route.select();

        Intent[] started = new Intent[1];
        // The array keeps the first started activity found, so the assertions below can read it.
        assertTrue(TestHost.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 10000));
        assertEquals(DialogActivity.class.getName(), started[0].getComponent().getClassName());
        Activity dialogActivity = Robolectric.buildActivity(DialogActivity.class, started[0]).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.installFire), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();
        TestHost.settle();
        // Dismissing the dialog finishes its activity.
        assertTrue(dialogActivity.isFinishing());

        // Once the app is installed, picking the Fire TV again launches it through DIAL.
        screen.launchFails = false;
        // Deselecting and selecting again retries the launch, now with launchFails off.
        router.selectRoute(router.getDefaultRoute());
        route.select();
        assertTrue(TestHost.waitFor(() -> screen.launched, 10000));
    }

    /** A video file served by the app's own server, with the metadata CastPlayback sends. */
    private MediaMetadataCompat localVideo(String title) throws Exception {
        // Kept in the field so tearDown stops it.
        server = new DlnaHttpServer(app);
        return TestHost.servedVideo(server, new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title));
    }

    private static Intent play(MediaMetadataCompat item) {
        // The item travels as the DEFAULT_DATA extra of the PLAY intent.
        return new Intent("android.media.intent.action.PLAY").putExtra("DEFAULT_DATA", item);
    }

    private static Bundle answer(MediaRouter.RouteInfo route, Intent request) {
        // Sends the control request and returns its answer bundle, waiting up to 10 s.
        return TestHost.answer(route, request, 10000);
    }

    private static PlaybackStateCompat send(MediaRouter.RouteInfo route, Intent request) {
        // Each answer used here is expected to carry the player's state under
        // PLAYER_PLAYBACK_STATE.
        return answer(route, request).getParcelable("PLAYER_PLAYBACK_STATE");
    }

    /** Waits until GET_STATUS reports the state (and the position, unless -1). */
    private static void awaitState(MediaRouter.RouteInfo route, int state, long position) {
        assertTrue(TestHost.waitFor(() -> {
            PlaybackStateCompat s = send(route, new Intent("android.media.intent.action.GET_STATUS"));
            // A position of -1 accepts any position.
            return s.getState() == state && (position < 0 || s.getPosition() == position);
        }, 10000));
    }

    private MediaRouter.RouteInfo route(String name, Class<?> provider) {
        MediaRouter.RouteInfo[] found = new MediaRouter.RouteInfo[1];
        TestHost.waitFor(() -> {
            for (MediaRouter.RouteInfo route : router.getRoutes()) {
                // Matching on the provider's class as well as the name keeps a same-named route
                // from another provider from being picked; when several match, the last one wins.
                if (route.getName().equals(name) && route.getProvider().getComponentName().getClassName().equals(provider.getName())) {
                    found[0] = route;
                }
            }
            return found[0] != null;
        }, 20000);
        // Fails with the route name as the message when no match appears within 20 s.
        assertNotNull(name, found[0]);
        return found[0];
    }
}
