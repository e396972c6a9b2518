package com.belbefen.apps.chrome;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.belbefen.apps.chrome.activities.MediaBrowserActivity;
import com.belbefen.apps.chrome.activities.fragments.MediaListFragment;
import com.belbefen.apps.chrome.providers.UpnpMediaProvider;
import com.belbefen.apps.chrome.services.MusicService;
import com.belbefen.apps.chrome.utils.DlnaHttpServer;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.support.model.TransportState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import standin.media.MediaSessionServiceStandIn;
import standin.upnp.StandInMediaServer;
import standin.upnp.StandInRenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** UPnP renderers as routes and media servers under "servers", against the stand-ins on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UpnpTest {
    /**
     * Root content URI whose rows are the media servers found; each row's media ID is itself a URI
     * that can be queried for that server's children.
     */
    private static final String SERVERS = "content://com.belbefen.apps.chrome.providers.upnp";

    /**
     * The fields below are reset by setUp for each test; tearDown shuts down whichever of the
     * servers and the renderer are non-null.
     */
    private Application app;
    private AndroidUpnpService upnpBinder;
    private StandInRenderer renderer;
    private StandInMediaServer server;
    private DlnaHttpServer http;
    private File dir;

    @Before
    public void setUp() throws Exception {
        TestHost.onThisMachine();
        app = RuntimeEnvironment.getApplication();
        // Holds the WAV files written here and, in serverIsBrowsedAndItsItemPlays, the tree that
        // StandInMediaServer shares.
        dir = Files.createTempDirectory("upnp").toFile();
        // The UPnP service that the app's binds reach.
        upnpBinder = (AndroidUpnpService) TestHost.bindable(AndroidUpnpServiceImpl.class).onBind(new Intent(app, AndroidUpnpServiceImpl.class));
        renderer = new StandInRenderer("Living Room TV");
    }

    @After
    public void tearDown() throws Exception {
        // MediaRouter is a process-wide singleton, so the selected route is released back to the
        // default before the next test.
        MediaRouter.getInstance(app).unselect(0);
        if (http != null) http.stop();
        if (server != null) server.shutdown();
        if (renderer != null) renderer.shutdown();
        // Paths are sorted in reverse so each file is deleted before its directory, which must be
        // empty to be deleted.
        Files.walk(dir.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
    }

    @Test
    public void rendererIsDiscoveredAndControlled() throws Exception {
        // Known to the UPnP service (found by another of its clients) before the route provider binds
        // it: the provider replays it.
        upnpBinder.getControlPoint().search();
        // The renderer must be in the registry before discover binds the route provider, so the
        // route can only come from devices the service already knows.
        assertTrue(TestHost.waitFor(() -> upnpBinder.getRegistry().getRemoteDevice(renderer.getUdn(), true) != null, 10000));
        MediaRouter.RouteInfo route = discover("Living Room TV");
        route.select();
        TestHost.settle();

        // 60 seconds at 8000 bytes per second gives 480000 data bytes plus a 44-byte header, and
        // the fetched byte count must match that full file length.
        File wav = wav(new File(dir, "tone.wav"), 60);
        MediaMetadataCompat media = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, wav.getPath())
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, wav.getPath())
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, "Tone")
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "audio/x-wav")
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 60000)
                .build();
        http = new DlnaHttpServer(app);
        http.start();
        http.setMetadata(media);
        route.sendControlRequest(new Intent("android.media.intent.action.PLAY").putExtra("DEFAULT_DATA", media), null);
        assertTrue(TestHost.waitFor(() -> renderer.getTransportState() == TransportState.PLAYING
                && renderer.getFetchedBytes() == wav.length(), 10000));
        assertTrue(renderer.getUri(), renderer.getUri().startsWith("http://127.0.0.1:8089/content/"));

        route.sendControlRequest(new Intent("android.media.intent.action.PAUSE"), null);
        assertTrue(TestHost.waitFor(() -> renderer.getTransportState() == TransportState.PAUSED_PLAYBACK, 5000));
        // The seek position is in milliseconds: 42000 ms appears on the renderer as 42 seconds.
        route.sendControlRequest(new Intent("android.media.intent.action.SEEK").putExtra("DEFAULT_DATA", 42000L), null);
        assertTrue(TestHost.waitFor(() -> renderer.getPositionSeconds() == 42, 5000));
        // Volume step 7 on the route is expected to show as 70 on the renderer.
        route.requestSetVolume(7);
        assertTrue(TestHost.waitFor(() -> renderer.getVolume() == 70, 5000));
        route.sendControlRequest(new Intent("android.media.intent.action.STOP"), null);
        assertTrue(TestHost.waitFor(() -> renderer.getTransportState() == TransportState.STOPPED, 5000));

        // A renderer that leaves the network leaves the chooser.
        StandInRenderer leaving = renderer;
        // The field is cleared first so that tearDown does not shut the renderer down a second
        // time.
        renderer = null;
        leaving.shutdown();
        assertTrue(TestHost.waitFor(() -> find("Living Room TV") == null, 5000));
    }

    @Test
    public void serverIsBrowsedAndItsItemPlays() throws Exception {
        File music = new File(dir, "Music");
        music.mkdir();
        // The song sits inside the Music folder; the chime sits beside that folder, at the root
        // the server shares.
        File wav = wav(new File(music, "song.wav"), 5);
        File chime = wav(new File(dir, "welcome-chime.wav"), 2);
        server = new StandInMediaServer("NAS", dir);
        MediaRouter.RouteInfo route = discover("Living Room TV");

        // The first query binds the route service; later ones list the servers it has found. One
        // asked before the bind is answered binds no more, and the one bind is let go.
        idOf(query(SERVERS), "NAS");
        // Neither of these first two results is checked; the wait below is what requires NAS to be
        // listed.
        idOf(query(SERVERS), "NAS");
        TestHost.settle();
        // Connections whose class is nested in UpnpMediaProvider are counted; none may stay bound
        // once the queries are answered.
        assertEquals(0, shadowOf(app).getBoundServiceConnections().stream()
                .filter(connection -> connection.getClass().getEnclosingClass() == UpnpMediaProvider.class).count());
        String[] nas = new String[1];
        // A one-element array lets the lambda keep the ID it found for use after the wait.
        assertTrue(TestHost.waitFor(() -> (nas[0] = idOf(query(SERVERS), "NAS")) != null, 10000));
        String folder = idOf(query(nas[0]), "Music");
        assertNotNull(folder);
        Cursor items = query(folder);
        assertTrue(items.moveToFirst());
        MediaMetadataCompat.Builder item = new MediaMetadataCompat.Builder();
        // Title, URI and MIME type are copied from the row into the metadata that the PLAY request
        // carries.
        for (String column : new String[]{MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE,
                MediaMetadataCompat.METADATA_KEY_MEDIA_URI, MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE}) {
            item.putString(column, items.getString(column(items, column)));
        }
        assertEquals("song.wav", items.getString(column(items, MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)));
        // A 5-second file should be listed with a duration of 5000 ms.
        assertEquals(5000, items.getLong(column(items, MediaMetadataCompat.METADATA_KEY_DURATION)));
        items.close();

        route.select();
        TestHost.settle();
        route.sendControlRequest(new Intent("android.media.intent.action.PLAY").putExtra("DEFAULT_DATA", item.build()), null);
        assertTrue(TestHost.waitFor(() -> renderer.getTransportState() == TransportState.PLAYING
                && renderer.getFetchedBytes() == wav.length(), 10000));

        // From the launcher: a file beside the server's folders plays on the chosen renderer.
        MediaSessionServiceStandIn.install(app);
        // The browser activity needs MusicService, which TestHost leaves to the caller to make
        // bindable.
        TestHost.bindable(MusicService.class, MediaBrowserServiceCompat.SERVICE_INTERFACE);
        MediaBrowserActivity activity = Robolectric.buildActivity(MediaBrowserActivity.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.servers, 0);
        tap(activity, "NAS");
        tap(activity, "welcome-chime.wav");
        assertTrue("the chime plays", TestHost.waitFor(() -> renderer.getTransportState() == TransportState.PLAYING
                && renderer.getFetchedBytes() == chime.length(), 10000));

        // A server that leaves the network leaves the list.
        server.shutdown();
        server = null;
        // The row for NAS must disappear from a fresh query within five seconds.
        assertTrue(TestHost.waitFor(() -> idOf(query(SERVERS), "NAS") == null, 5000));
    }

    @Test
    public void rendererWithoutManufacturerIsListedAndRefusesUnknownType() throws Exception {
        renderer.shutdown();
        // The null second argument creates a renderer without a manufacturer, replacing the one
        // setUp created.
        renderer = new StandInRenderer("Kitchen Radio", null);
        MediaRouter.RouteInfo route = discover("Kitchen Radio");
        route.select();
        TestHost.settle();

        MediaMetadataCompat page = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, "http://127.0.0.1:8089/content/menu.pdf")
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "application/pdf")
                .build();
        // TestHost.answer fails the test unless the route answers within five seconds; the answer
        // bundle carries the playback state.
        PlaybackStateCompat state = TestHost.answer(route, new Intent("android.media.intent.action.PLAY").putExtra("DEFAULT_DATA", page), 5000)
                .getParcelable("PLAYER_PLAYBACK_STATE");
        assertEquals(-100, state.getErrorCode());
        // An empty URI shows that nothing was handed to the renderer.
        assertEquals("", renderer.getUri());
    }

    /** Waits for the row with this title in the list shown and taps it. */
    private static void tap(MediaBrowserActivity activity, String title) {
        // The row is looked up again after the wait, because waitFor returns only whether it
        // succeeded.
        assertTrue(title, TestHost.waitFor(() -> row(activity, title) >= 0, 10000));
        shown(activity).onItemClick(null, row(activity, title));
        TestHost.settle();
    }

    private static MediaListFragment shown(MediaBrowserActivity activity) {
        return (MediaListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.dummyLayout);
    }

    private static int row(MediaBrowserActivity activity, String title) {
        List<MediaBrowserCompat.MediaItem> items = shown(activity).getAdapter().getItems();
        // The adapter's items are null until the list has loaded, which counts as not found and
        // returns -1.
        for (int i = 0; items != null && i < items.size(); i++) {
            if (title.contentEquals(items.get(i).getDescription().getTitle())) return i;
        }
        return -1;
    }

    /** Asks for ALLSCREEN routes with an active scan, as MusicService does, and waits for the named one. */
    private MediaRouter.RouteInfo discover(String name) {
        // The empty callback does nothing itself; it only keeps an active scan running until the
        // named route appears.
        MediaRouter.getInstance(app).addCallback(new MediaRouteSelector.Builder()
                .addControlCategory("com.belbefen.cast.category.ALLSCREEN").build(), new MediaRouter.Callback() {
        }, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        assertTrue(TestHost.waitFor(() -> find(name) != null, 10000));
        return find(name);
    }

    private MediaRouter.RouteInfo find(String name) {
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(app).getRoutes()) {
            if (route.getName().equals(name)) return route;
        }
        return null;
    }

    private Cursor query(String id) {
        // Each query asks for page 0 with up to 20 rows per page.
        return app.getContentResolver().query(Uri.parse(id).buildUpon()
                .appendQueryParameter("android.media.browse.extra.PAGE_SIZE", "20")
                .appendQueryParameter("android.media.browse.extra.PAGE", "0").build(), null, null, null, null);
    }

    private static String idOf(Cursor cursor, String title) {
        String id = null;
        // The loop stops at the first matching title; a null cursor or no match returns null, and
        // the cursor is closed in each case.
        while (id == null && cursor != null && cursor.moveToNext()) {
            if (title.equals(cursor.getString(column(cursor, MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)))) {
                id = cursor.getString(column(cursor, MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
            }
        }
        if (cursor != null) cursor.close();
        return id;
    }

    /** getColumnIndex would look up only the part after the last dot of the metadata key. */
    private static int column(Cursor cursor, String name) {
        // The full key is matched exactly; a column that is absent gives -1.
        return java.util.Arrays.asList(cursor.getColumnNames()).indexOf(name);
    }

    /** A silent 8 kHz 8-bit mono PCM WAV file of the given length. */
    private static File wav(File file, int seconds) throws Exception {
        // One byte per sample at 8000 samples per second: 5 seconds makes 40000 data bytes and a
        // 40044-byte file.
        int size = 8000 * seconds;
        java.nio.ByteBuffer head = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own field, 36 header bytes plus the data; the
        // fields after the 16-byte fmt length are PCM format 1, one channel, 8000 Hz, 8000 bytes
        // per second, 1-byte blocks and 8 bits per sample.
        head.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(size);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(head.array());
            out.write(new byte[size]);
        }
        return file;
    }
}
