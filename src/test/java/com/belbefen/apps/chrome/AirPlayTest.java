/*
 * Robolectric tests that drive AirPlay receivers through the support MediaRouter. setUp registers
 * an active-scan callback so that routes appear. Each test creates an AirPlayReceiver, waits for
 * its route by name, selects it and sends media control intents, then checks the
 * PlaybackStateCompat in each answer against what the receiver recorded. The passcode and PIN
 * tests catch the PasscodeActivity the app starts, type into its dialog and play again. The
 * receiver and server fields are shared with tearDown, which closes whatever a test left open.
 */
package com.belbefen.apps.chrome;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.widget.EditText;

import com.belbefen.apps.chrome.activities.PasscodeActivity;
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


import standin.airplay.AirPlayReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AirPlay receivers through the router: discovery, play and control, the passcode and PIN screens. */
@RunWith(RobolectricTestRunner.class)
public class AirPlayTest {
    /**
     * Registered in setUp and removed in tearDown; it has no overrides, because only the scan
     * request it carries matters.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final MediaRouter.Callback scan = new MediaRouter.Callback() {
    };
    private MediaRouter router;
    private AirPlayReceiver receiver;
    private DlnaHttpServer server;

    @Before
    public void setUp() throws Exception {
        TestHost.onThisMachine();
        // As AbstractBaseActivity.onStart asks for routes.
        router = MediaRouter.getInstance(app);
        // The selector limits discovery to routes with this control category, and the active scan
        // flag asks providers to search rather than only report known routes.
        router.addCallback(new MediaRouteSelector.Builder()
                .addControlCategory("com.belbefen.cast.category.ALLSCREEN").build(),
                scan, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
    }

    @After
    public void tearDown() throws Exception {
        router.removeCallback(scan);
        // Null checks let a test close or skip these itself; discoversReceiverAndDropsItWhenGone
        // nulls receiver after closing it so it is not closed twice.
        if (receiver != null) receiver.close();
        if (server != null) server.stop();
    }

    @Test
    public void discoversReceiverAndDropsItWhenGone() throws Exception {
        receiver = new AirPlayReceiver("Den TV", null, false);
        MediaRouter.RouteInfo route = route("Den TV");
        assertTrue(route.getDescription().startsWith("Den TV._airplay._tcp.local"));
        // 1 is MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE.
        assertEquals(1, route.getPlaybackType());

        receiver.close();
        receiver = null;
        // The route must disappear from the router within 20 s once its receiver has closed.
        assertTrue(TestHost.waitFor(() -> find("Den TV") == null, 20000));
    }

    @Test
    public void playsAndControlsLocalFile() throws Exception {
        receiver = new AirPlayReceiver("Lounge TV", null, false);
        receiver.duration = 120;
        MediaMetadataCompat item = localVideo();
        MediaRouter.RouteInfo route = route("Lounge TV");
        route.select();

        send(route, play(item));
        // Polls for up to 10 s until the receiver has fetched 300000 bytes and reports rate 1,
        // meaning it is playing.
        assertTrue(TestHost.waitFor(() -> receiver.fetchedBytes == 300000 && receiver.rate() == 1, 10000));
        assertTrue(receiver.loadedUrl.startsWith("http://127.0.0.1:8089/content/"));

        assertEquals(PlaybackStateCompat.STATE_PAUSED, send(route, new Intent("android.media.intent.action.PAUSE")).getState());
        assertEquals(0, receiver.rate(), 0);

        // Long.valueOf makes the call pick the Serializable overload, so the extra is a boxed
        // Long. 60000 ms is checked below as 60 s on the receiver and 60000 in the answer.
        Intent seek = new Intent("android.media.intent.action.SEEK").putExtra("DEFAULT_DATA", Long.valueOf(60000));
        send(route, seek);
        assertEquals(60, receiver.position(), 0.01);

        PlaybackStateCompat status = send(route, new Intent("android.media.intent.action.GET_STATUS"));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, status.getState());
        assertEquals(60000, status.getPosition());

        assertEquals(PlaybackStateCompat.STATE_PLAYING, send(route, new Intent("android.media.intent.action.RESUME")).getState());
        assertEquals(1, receiver.rate(), 0);

        assertEquals(PlaybackStateCompat.STATE_STOPPED, send(route, new Intent("android.media.intent.action.STOP")).getState());
        assertTrue(receiver.stopped());
    }

    @Test
    public void stopBeforeAnyPlayIsAnswered() throws Exception {
        receiver = new AirPlayReceiver("Hall TV", null, false);
        MediaRouter.RouteInfo route = route("Hall TV");
        route.select();

        // Even with nothing loaded, STOP still gets an answer with STATE_STOPPED, and the receiver
        // records the stop.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, send(route, new Intent("android.media.intent.action.STOP")).getState());
        assertTrue(receiver.stopped());
    }

    @Test
    public void passwordReceiverAsksForPasscodeThenPlays() throws Exception {
        receiver = new AirPlayReceiver("Study TV", "7391", false);
        MediaMetadataCompat item = localVideo();
        MediaRouter.RouteInfo route = route("Study TV");
        route.select();

        // A null callback sends without waiting for an answer, because the passcode screen comes
        // before any answer.
        route.sendControlRequest(play(item), null);
        passcode(401, "7391");
        // Entering the passcode does not resend the first request, so nothing has been loaded yet.
        assertNull(receiver.loadedUrl);

        // The user plays the item again.
        send(route, play(item));
        assertTrue(TestHost.waitFor(() -> receiver.fetchedBytes == 300000, 10000));
    }

    @Test
    public void pinReceiverAsksAgainOnWrongPinThenPairsAndPlays() throws Exception {
        receiver = new AirPlayReceiver("Bedroom TV", null, true);
        MediaMetadataCompat item = localVideo();
        MediaRouter.RouteInfo route = route("Bedroom TV");
        route.select();

        // No key is paired yet: the receiver shows a PIN and the app asks for it.
        assertTrue(TestHost.waitFor(() -> receiver.pin != null, 10000));
        // Sends a PIN that cannot match: "1111" when the receiver's PIN is "0000", otherwise
        // "0000". This should bring a second 403 prompt.
        passcode(403, receiver.pin.equals("0000") ? "1111" : "0000");
        passcode(403, receiver.pin);

        // The user plays the item again: the paired key is kept, so no prompt comes.
        send(route, play(item));
        assertTrue(TestHost.waitFor(() -> receiver.fetchedBytes == 300000, 10000));
        // No passcode screen was started after pairing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Waits for the passcode screen the app opens for the error code, and enters text there. */
    private void passcode(int code, String text) {
        // A one-element array lets the lambda store the intent it polled. getNextStartedActivity
        // removes the intent it returns, so that same intent must be kept.
        Intent[] started = new Intent[1];
        assertTrue(TestHost.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 10000));
        assertEquals(PasscodeActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(code, started[0].getIntExtra("AIRPLAY_ERROR_CODE", 0));

        // Runs the activity through its lifecycle with the started intent so that it shows its
        // dialog, which is then the latest dialog.
        Robolectric.buildActivity(PasscodeActivity.class, started[0]).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work that the positive button started finish before the caller checks its
        // results.
        TestHost.settle();
    }

    /** A video file served by the app's own server, with the metadata CastPlayback sends. */
    private MediaMetadataCompat localVideo() throws Exception {
        // Kept in a field so that tearDown stops it.
        server = new DlnaHttpServer(app);
        return TestHost.servedVideo(server, new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "clip")
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Clip"));
    }

    private static Intent play(MediaMetadataCompat item) {
        return new Intent("android.media.intent.action.PLAY").putExtra("DEFAULT_DATA", item);
    }

    /** Sends the request to the route and returns the playback state of its answer. */
    private static PlaybackStateCompat send(MediaRouter.RouteInfo route, Intent request) {
        // Waits up to 10 s for the route's answer Bundle and reads the state stored under
        // PLAYER_PLAYBACK_STATE.
        return TestHost.answer(route, request, 10000).getParcelable("PLAYER_PLAYBACK_STATE");
    }

    private MediaRouter.RouteInfo route(String name) {
        // The result of the wait is ignored; assertNotNull below reports the missing route by its
        // name.
        TestHost.waitFor(() -> find(name) != null, 20000);
        MediaRouter.RouteInfo route = find(name);
        assertNotNull(name, route);
        return route;
    }

    private MediaRouter.RouteInfo find(String name) {
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (route.getName().equals(name)) return route;
        }
        return null;
    }
}
