/*
 * Drives the app end to end under Robolectric: each test starts from the media browser, the
 * full-screen player or the music service, plays local files on an AirPlayReceiver object, and
 * checks both the app's UI and session state and what the receiver fetched or was told. setUp
 * fills a media store with two songs, with Song A listed first, registers album art bytes and
 * binds MusicService. Most tests then go through startPlaying, which leaves Song A playing.
 * Assertions poll through waitFor because routing, HTTP and session callbacks finish
 * asynchronously, and taps are real touch events dispatched at the window's root.
 */
package com.belbefen.apps.chrome;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.media.MediaRouter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belbefen.apps.chrome.activities.FullScreenPlayerActivity;
import com.belbefen.apps.chrome.activities.MediaBrowserActivity;
import com.belbefen.apps.chrome.services.MusicService;
import com.belbefen.apps.chrome.utils.IntervalTimer;
import com.edevelopersmartscreen.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import standin.airplay.AirPlayReceiver;
import standin.media.MediaSessionServiceStandIn;
import standin.media.MediaStoreStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing on the chosen receiver from the app's start, against the AirPlay receiver stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /**
     * Bytes served for the album art URI registered in setUp; the art request must return exactly
     * these.
     */
    private static final byte[] ART = {1, 2, 3};
    private Application app;
    /**
     * Named Living Room; routeRow matches this name to find its row in the chooser, and tearDown
     * closes it.
     */
    private AirPlayReceiver receiver;
    private MusicService music;
    private MediaStoreStandIn store;
    private File songA;
    private File songB;
    private long idA; // the media store id of the last file added: Song A in setUp

    @Before
    public void setUp() throws Exception {
        TestHost.onThisMachine();
        app = RuntimeEnvironment.getApplication();
        MediaSessionServiceStandIn.install(app);
        // The user has seen the cast button's hint before, so it does not cover the screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("googlecast-introOverlayShown", true).commit();
        // Granted up front so the app's file access is not held up by a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        store = MediaStoreStandIn.register();
        // The size doubles as the random seed in add, so each file's bytes are fixed: 30000 bytes
        // for B, 20000 for A.
        songB = add("Music/b.mp3", "audio/mpeg", "Song B", 30000);
        Thread.sleep(1100); // newer first: the list and its queue read A, B
        songA = add("Music/a.mp3", "audio/mpeg", "Song A", 20000);
        // Makes the art readable through the content resolver, so the server's art endpoint can
        // hand back ART.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(
                Uri.parse("content://media/external/audio/albumart/1"), () -> new ByteArrayInputStream(ART));
        receiver = new AirPlayReceiver("Living Room", null, false);
        // Sixty seconds; the view-intent test expects this to reach the session metadata as 60000
        // ms.
        receiver.duration = 60;
        // Bound as a media browser service, so tests can call onGetRoot and onStartCommand on it
        // directly.
        music = TestHost.bindable(MusicService.class, MediaBrowserServiceCompat.SERVICE_INTERFACE);
    }

    @After
    public void tearDown() throws Exception {
        receiver.close();
    }

    @Test
    public void tapWithoutReceiverChoosesOneThatFetchesFileAndArtThenGalleryVideoPlaysAndHistoryListsThem() throws Exception {
        // Added after setUp, so idA now holds the clip's id; this test does not read idA.
        File clip = add("Movies/clip.mp4", "video/mp4", "Clip", 25000);
        MediaBrowserActivity activity = startPlaying();
        assertTrue(receiver.loadedUrl, receiver.loadedUrl.startsWith("http://127.0.0.1:8089/content/"));
        // The range bytes=100-199 is inclusive, giving 100 bytes, hence the comparison with
        // copyOfRange(100, 200); for Song A's 20000 bytes the Content-Range reads bytes
        // 100-199/20000.
        HttpURLConnection part = get(receiver.loadedUrl, "bytes=100-199");
        assertEquals(206, part.getResponseCode());
        assertEquals("audio/mpeg", part.getContentType());
        assertEquals("bytes 100-199/" + songA.length(), part.getHeaderField("Content-Range"));
        assertTrue(part.getHeaderField("contentFeatures.dlna.org").startsWith("DLNA.ORG_PN=MP3;"));
        assertArrayEquals(Arrays.copyOfRange(Files.readAllBytes(songA.toPath()), 100, 200), body(part));
        // Soon after, as a later GC would close a lost one: the server holds no descriptor on the file.
        assertTrue("descriptors closed", TestHost.waitFor(() -> openDescriptors(songA) == 0, 1000));
        // The art endpoint must return the bytes registered for albumart/1 in setUp, typed as PNG.
        HttpURLConnection art = get("http://127.0.0.1:8089/artUri/x.png", null);
        assertEquals("image/png", art.getContentType());
        assertArrayEquals(ART, body(art));
        assertTrue("mini player", waitFor(() -> find(activity.findViewById(R.id.fragment_playback_controls), "Song A") != null));
        // Opens the gallery through the drawer handler, then taps the video by its title.
        drawer(activity, R.id.gallery);
        assertTrue("gallery", waitFor(() -> find(activity.findViewById(R.id.dummyLayout), "Clip") != null));
        tap(find(activity.findViewById(R.id.dummyLayout), "Clip"));
        // A complete fetch of the 25000-byte clip shows the receiver loaded the video in place of
        // the song.
        assertTrue("video", waitFor(() -> receiver.fetchedBytes == clip.length()));
        // History must list both the song and the clip played after it.
        drawer(activity, R.id.history);
        assertTrue("history", waitFor(() -> find(activity.findViewById(R.id.dummyLayout), "Song A") != null
                && find(activity.findViewById(R.id.dummyLayout), "Clip") != null));
    }

    @Test
    public void miniPlayerPausesResumesSkipsAndOpensFullPlayer() throws Exception {
        MediaBrowserActivity activity = startPlaying();
        View bar = activity.findViewById(R.id.fragment_playback_controls);
        // The same playPause button toggles; both the receiver's rate and the session state must
        // follow each tap.
        tap(bar.findViewById(R.id.playPause));
        assertTrue("paused", waitFor(() -> receiver.rate() == 0 && state(activity) == PlaybackStateCompat.STATE_PAUSED));
        tap(bar.findViewById(R.id.playPause));
        assertTrue("resumed", waitFor(() -> receiver.rate() == 1 && state(activity) == PlaybackStateCompat.STATE_PLAYING));
        // The queue runs A then B, so next moves to Song B, and the receiver fetching all 30000
        // bytes confirms the switch.
        tap(bar.findViewById(R.id.next));
        assertTrue("next", waitFor(() -> receiver.fetchedBytes == songB.length() && find(bar, "Song B") != null));
        // Tapping the current media area starts the full player with Song B's description as an
        // extra.
        tap(bar.findViewById(R.id.currentMedia));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenPlayerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Song B", ((android.support.v4.media.MediaDescriptionCompat) opened.getParcelableExtra(
                FullScreenPlayerActivity.CURRENT_MEDIA_DESCRIPTION)).getTitle().toString());
    }

    @Test
    public void countdownPausedAndResumedBeforeItsNextTickKeepsOneChainOfTicks() {
        // Counters written from inside the anonymous timer.
        int[] calls = {0, 0}; // onTick, onFinish
        IntervalTimer timer = new IntervalTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished, long duration) {
                calls[0]++;
            }

            @Override
            public void onFinish() {
                calls[1]++;
            }
        };
        // Time moves only through idleFor on the main looper, so each tick runs at a known point.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Pause and resume at 500 ms, before the next tick is due; if resume left the old chain
        // running beside a new one, the tick count below would pass five.
        timer.pause();
        timer.resume();
        // Ten seconds is well past the 5000 ms total, so the finish has had time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertEquals("ticks at 0, 500, 1500, 2500 and 3500 ms", 5, calls[0]);
        assertEquals("finished once", 1, calls[1]);
    }

    @Test
    public void fullScreenRemoteSeeksSkipsShowsQueueAndStops() throws Exception {
        MediaBrowserActivity browser = startPlaying();
        // The mini player's tap only records a start intent; that intent is then built into a
        // running FullScreenPlayerActivity.
        tap(browser.findViewById(R.id.fragment_playback_controls));
        FullScreenPlayerActivity player = Robolectric.buildActivity(FullScreenPlayerActivity.class,
                shadowOf(browser).getNextStartedActivity()).setup().get();
        assertTrue("connected", waitFor(() -> MediaControllerCompat.getMediaController(player) != null
                && state(player) == PlaybackStateCompat.STATE_PLAYING));
        assertEquals("Song A", player.getSupportActionBar().getTitle().toString());
        SeekBar seekBar = player.findViewById(R.id.seekBar1);
        // tap lands a third of the way across the bar, so the progress is expected well past
        // 10000.
        tap(seekBar);
        assertTrue("seek", seekBar.getProgress() > 10000);
        // receiver.position() is in seconds, hence the factor 1000; 3000 ms of slack covers time
        // passing while polling.
        assertTrue("receiver seeked", waitFor(() -> Math.abs(receiver.position() * 1000 - seekBar.getProgress()) < 3000));
        // position extrapolates the session's reported position to now, so it is held to the same
        // slack.
        assertTrue("session position", waitFor(() -> Math.abs(position(player) - seekBar.getProgress()) < 3000));
        tap(player.findViewById(R.id.next));
        assertTrue("next", waitFor(() -> receiver.fetchedBytes == songB.length() && "Song B".contentEquals(player.getSupportActionBar().getTitle())));
        // The queue menu shows the list; Song B's row is the playing one and must carry the accent
        // colour.
        shadowOf(player).clickMenuItem(R.id.queue);
        assertTrue("queue", waitFor(() -> find(player.findViewById(R.id.dummyLayout), "Song A") != null));
        View rowB = row(find(player.findViewById(R.id.dummyLayout), "Song B"));
        assertEquals(app.getColor(R.color.accent), ((ColorDrawable) rowB.getBackground()).getColor());
        // Tapping Song A in the queue must both reload A on the receiver and retitle the player.
        tap(find(player.findViewById(R.id.dummyLayout), "Song A"));
        assertTrue("queue tap plays", waitFor(() -> receiver.fetchedBytes == songA.length() && "Song A".contentEquals(player.getSupportActionBar().getTitle())));
        shadowOf(player).clickMenuItem(R.id.queue);
        TestHost.settle();
        tap(player.findViewById(R.id.stop));
        assertTrue("stopped", waitFor(() -> receiver.stopped() && player.isFinishing()));
        // A further settle after the player finishes checks that nothing restarts playback.
        TestHost.settle();
        assertTrue("stays stopped", receiver.stopped());
    }

    @Test
    public void fullScreenSeekBarDraggedBeforeTheSessionConnectsSeeksNothing() throws Exception {
        // The music service cannot be bound, so the remote's media browser does not connect.
        shadowOf(app).declareActionUnbindable(MediaBrowserServiceCompat.SERVICE_INTERFACE);
        FullScreenPlayerActivity player = Robolectric.buildActivity(FullScreenPlayerActivity.class).setup().get();
        tap(player.findViewById(R.id.seekBar1));
        // No controller exists, so the drag has nothing to seek through and the activity keeps
        // running.
        assertNull(MediaControllerCompat.getMediaController(player));
        assertFalse(player.isFinishing());
    }

    @Test
    public void notificationPausesPlaysSkipsAndStopsCasting() throws Exception {
        MediaBrowserActivity activity = startPlaying();
        // Each action is looked up by its exact label in the posted notifications.
        notificationAction("Pause");
        assertTrue("paused", waitFor(() -> receiver.rate() == 0 && state(activity) == PlaybackStateCompat.STATE_PAUSED));
        notificationAction("Play");
        assertTrue("playing", waitFor(() -> receiver.rate() == 1 && state(activity) == PlaybackStateCompat.STATE_PLAYING));
        notificationAction("Next");
        assertTrue("next", waitFor(() -> receiver.fetchedBytes == songB.length()));
        notificationAction("Stop casting");
        // Stopping casting must return the router to its default route as well as stop the
        // receiver.
        assertTrue("stopped", waitFor(() -> receiver.stopped() && MediaRouter.getInstance(app).getSelectedRoute().isDefault()));
    }

    @Test
    public void viewIntentPlaysNowWithSubtitleOrAddsToQueue() throws Exception {
        // A one-cue SRT file; the server must serve it converted to WebVTT.
        File srt = new File(Environment.getExternalStorageDirectory(), "a.srt");
        Files.write(srt.toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHello\n".getBytes(StandardCharsets.UTF_8));
        // idA is Song A's id, the last file added in setUp; the subtitle file's URI travels as the
        // subs extra.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/audio/media/" + idA)).putExtra("subs", srt.toURI().toString());
        ActivityController<MediaBrowserActivity> opened = Robolectric.buildActivity(MediaBrowserActivity.class, view).setup();
        MediaBrowserActivity first = opened.get();
        // A chooser must show for this intent too, so the receiver is picked before the play
        // prompt appears.
        pickReceiver(first);
        assertTrue("play now offered", waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.playNow) != null));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.playNow));
        assertTrue("receiver fetched it", waitFor(() -> receiver.fetchedBytes == songA.length()));
        // The receiver's duration fills in the item's unknown one.
        assertTrue("duration", waitFor(() -> MediaControllerCompat.getMediaController(first).getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION) == 60000));

        HttpURLConnection vtt = get("http://127.0.0.1:8089/subtitle/subtitle.vtt", null);
        assertEquals("text/vtt", vtt.getContentType());
        String text = new String(body(vtt), StandardCharsets.UTF_8);
        // The conversion puts a period before the milliseconds in place of the comma, so
        // 00:00:01,000 becomes 00:00:01.000, under a WEBVTT header.
        assertTrue(text, text.startsWith("WEBVTT") && text.contains("00:00:01.000 --> 00:00:02.000") && text.contains("Hello"));

        // Another app opens a file while the app is open: the running activity gets it.
        opened.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(songB)));
        // The latest dialog must also be showing, so a dismissed earlier dialog cannot satisfy the
        // wait.
        assertTrue("add to queue offered", waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.queueItem) != null));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.queueItem));
        assertTrue("queued", waitFor(() -> MediaControllerCompat.getMediaController(first).getQueue().size() == 2));
        // Queuing B must not interrupt A: the receiver's fetched bytes still equal Song A's
        // length.
        assertEquals(songA.length(), receiver.fetchedBytes);
    }

    @Test
    public void serviceBrowsedOnlyByThisAppAndSubtitleWithNothingLoadedIsDropped() throws Exception {
        // Only the app's own package name gets a browser root; another package name with the same
        // uid gets null.
        assertNotNull(music.onGetRoot(app.getPackageName(), android.os.Process.myUid(), null));
        assertNull(music.onGetRoot(app.getPackageName() + ".reader", android.os.Process.myUid(), null));

        // A subtitle picked for the item while none is loaded.
        music.onStartCommand(new Intent(app, MusicService.class).setAction(MusicService.SUBTITLE_TRACK_ACTION)
                .putExtra("SUBTITLE_AVAILABLE", 0).putExtra("DEFAULT_DATA", "/sdcard/a.srt"), 0, 1);
        // loadedUrl staying null shows the subtitle request put nothing on the receiver.
        TestHost.settle();
        assertNull(receiver.loadedUrl);
    }

    // ---- helpers ----

    private File add(String path, String type, String title, int size) throws Exception {
        // Creates the file under external storage and fills it with bytes from a Random seeded by
        // size, then registers it; each call overwrites idA with the new id, and every entry gets
        // a 60000 ms duration.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        idA = store.addFile(file, type, title, "Album", "Artist", 60000);
        return file;
    }

    /** From the start: closes the chooser shown first, opens Audio, taps Song A, picks the receiver. */
    private MediaBrowserActivity startPlaying() {
        MediaBrowserActivity activity = Robolectric.buildActivity(MediaBrowserActivity.class).setup().get();
        assertTrue("chooser at start", waitFor(() -> chooser(activity) != null));
        chooser(activity).dismiss();
        drawer(activity, R.id.audio);
        assertTrue("songs listed", waitFor(() -> find(activity.findViewById(R.id.dummyLayout), "Song A") != null));
        tap(find(activity.findViewById(R.id.dummyLayout), "Song A"));
        pickReceiver(activity);
        // Both the full fetch and the PLAYING state are awaited, so callers start from a steady
        // playing state.
        assertTrue("receiver fetched the song", waitFor(() -> receiver.fetchedBytes == songA.length()));
        assertTrue("playing", waitFor(() -> state(activity) == PlaybackStateCompat.STATE_PLAYING));
        return activity;
    }

    private static void drawer(MediaBrowserActivity activity, int entry) {
        // Calls the navigation handler directly with the drawer's menu item, as a drawer choice
        // would.
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().findItem(entry));
    }

    private static DialogFragment chooser(FragmentActivity activity) {
        // Found by the tag the support media router library gives its chooser dialog fragment;
        // null when none is shown.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("android.support.v7.mediarouter:MediaRouteChooserDialogFragment");
    }

    /** Waits for the receiver in the chooser and taps it. */
    private void pickReceiver(FragmentActivity activity) {
        assertTrue("chooser lists the receiver", waitFor(() -> routeRow(activity) >= 0));
        ((AlertDialog) chooser(activity).getDialog()).getListView().performItemClick(null, routeRow(activity), 0);
        TestHost.settle();
    }

    private int routeRow(FragmentActivity activity) {
        DialogFragment chooser = chooser(activity);
        // Returns -1 while no chooser or dialog exists, or when the receiver is not among the
        // rows, so waitFor keeps polling.
        if (chooser == null || chooser.getDialog() == null) return -1;
        ListView list = ((AlertDialog) chooser.getDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (receiver.name.equals(((MediaRouter.RouteInfo) list.getAdapter().getItem(i)).getName())) return i;
        }
        return -1;
    }

    /** Sends the foreground notification's action with that label, and starts the service as Android would. */
    private void notificationAction(String label) throws Exception {
        assertTrue(label, waitFor(() -> action(label) != null));
        // Under Robolectric, a service start caused by this intent is only recorded; the loop
        // below drains those intents and hands each to the bound MusicService.
        action(label).actionIntent.send();
        TestHost.settle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            music.onStartCommand(started, 0, 1);
        }
    }

    private Notification.Action action(String label) {
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Returns the first action, across all posted notifications, whose title equals the
            // label, or null.
            for (Notification.Action action : notification.actions) if (label.contentEquals(action.title)) return action;
        }
        return null;
    }

    private static HttpURLConnection get(String url, String range) throws Exception {
        // No request is sent until a response method is called, so the Range header can still be
        // set.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) connection.setRequestProperty("Range", range);
        return connection;
    }

    private static byte[] body(HttpURLConnection connection) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            // Reads until end of stream; try-with-resources closes the stream afterwards.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static int state(Activity activity) {
        PlaybackStateCompat state = MediaControllerCompat.getMediaController(activity).getPlaybackState();
        // Returns -1 while the session has published no playback state.
        return state == null ? -1 : state.getState();
    }

    private static long position(Activity activity) {
        PlaybackStateCompat state = MediaControllerCompat.getMediaController(activity).getPlaybackState();
        // Extrapolates to now: with position 20000, speed 1 and 500 ms since the last update it
        // returns 20500; at speed 0 it returns the stored position.
        return state.getPosition() + (long) (state.getPlaybackSpeed() * (SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime()));
    }

    private static boolean waitFor(BooleanSupplier condition) {
        // One 15-second limit for every UI and playback wait in this class.
        return TestHost.waitFor(condition, 15000);
    }

    private static View find(View view, String text) {
        // An invisible view prunes its whole subtree; the search is depth-first and returns the
        // first TextView whose text matches exactly.
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The list row holding the view. */
    private static View row(View view) {
        while (!(view.getParent() instanceof android.support.v7.widget.RecyclerView)) view = (View) view.getParent();
        return view;
    }

    /** A finger's tap on the middle of the view, through its window. */
    private static void tap(View view) {
        // Waits until the view is shown and laid out, since a zero-width view has no point to hit.
        assertTrue("shown", waitFor(() -> view.isShown() && view.getWidth() > 0));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // x is a third of the way across and y is halfway down, both in window coordinates because
        // the events go to the root view.
        float x = at[0] + view.getWidth() / 3f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up at one spot, 50 ms apart, count as a click and not a long press.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the click handling that was posted run before the test reads any results.
        TestHost.settle();
    }

    /** How many descriptors this process holds open on the file (Linux's /proc). */
    private static int openDescriptors(File file) {
        int open = 0;
        try {
            // toRealPath resolves links, so it can equal the link targets under /proc/self/fd.
            Path real = file.toPath().toRealPath();
            for (File fd : new File("/proc/self/fd").listFiles()) {
                try {
                    // A descriptor that closes during the scan makes readSymbolicLink throw, and
                    // it is skipped.
                    if (real.equals(Files.readSymbolicLink(fd.toPath()))) open++;
                } catch (Exception gone) {
                }
            }
        } catch (Exception e) {
            // Any other failure, such as /proc being absent, fails the test instead of reporting
            // zero.
            throw new AssertionError(e);
        }
        return open;
    }
}
