/*
 * Robolectric tests of the media-casting app's remaining features: preferences read by
 * MediaBrowserActivity and MusicService, the settings screen's store and mail intents,
 * MainActivity's "cast with" flow, playlists built from the player's queue, the toolbar's network
 * subtitle and cast hint, the drawer's server entries, and the app's content providers. Each test
 * starts from the host, media session and bindable MusicService that setUp prepares. It builds
 * activities through Robolectric and drives them by clicking views, menu items and dialog rows.
 * Shared helpers find dialogs, rows and texts in the view tree. Devices and servers a test creates
 * are kept in the receiver and nas fields, so tearDown closes them even after a failed assertion.
 */
package com.belbefen.apps.chrome;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.media.MediaRouter;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belbefen.apps.chrome.activities.BaseActivity;
import com.belbefen.apps.chrome.activities.FullScreenPlayerActivity;
import com.belbefen.apps.chrome.activities.MainActivity;
import com.belbefen.apps.chrome.activities.MediaBrowserActivity;
import com.belbefen.apps.chrome.activities.SettingsActivity;
import com.belbefen.apps.chrome.activities.fragments.MediaGridFragment;
import com.belbefen.apps.chrome.adapter.QueueAdapter;
import com.belbefen.apps.chrome.model.HistoryProvider;
import com.belbefen.apps.chrome.model.MoviesProvider;
import com.belbefen.apps.chrome.model.PlaylistMediaProvider;
import com.belbefen.apps.chrome.model.PlaylistProvider;
import com.belbefen.apps.chrome.services.MusicService;
import com.belbefen.apps.chrome.utils.MediaUtils;
import com.belbefen.apps.chrome.utils.PlayEnqueueDialog;
import com.edevelopersmartscreen.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import standin.airplay.AirPlayReceiver;
import standin.media.MediaSessionServiceStandIn;
import standin.upnp.StandInMediaServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, playlists, "cast with", the drawer's extra sources, movies, the toolbar's Wi-Fi state and cast hint. */
@RunWith(RobolectricTestRunner.class)
public class RestTest {
    /**
     * The one Robolectric application that every activity and helper here shares; its content
     * resolver reaches the app's providers directly, without any activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Set only by the tests that need an AirPlay device and null otherwise, which tearDown checks
     * before closing it.
     */
    private AirPlayReceiver receiver;
    /**
     * Media server for the drawer test, created over the cache directory and shut down in
     * tearDown.
     */
    private StandInMediaServer nas;

    @Before
    public void setUp() throws Exception {
        // Runs in this order for every test: the host is prepared, the media session service is
        // installed, and MusicService is made bindable under the MediaBrowserServiceCompat
        // interface so the activities' media browsers can connect to it.
        TestHost.onThisMachine();
        MediaSessionServiceStandIn.install(app);
        TestHost.bindable(MusicService.class, MediaBrowserServiceCompat.SERVICE_INTERFACE);
    }

    @After
    public void tearDown() throws Exception {
        // The null checks let tests that never create a device or server share this teardown.
        if (receiver != null) receiver.close();
        if (nas != null) nas.shutdown();
    }

    /**
     * With OPEN_APP set to "2", the browser opens on the recent-history provider. After the
     * drawer's explorer entry has been used and OPEN_APP is set to "0", a new browser opens on the
     * files explorer, the provider shown last.
     */
    @Test
    public void startPageSettingOpensHistoryThenLastProvider() {
        ((ListPreference) settings().findPreference("OPEN_APP")).setValue("2");
        MediaBrowserActivity first = startBrowser();
        // A fresh browser first shows the device chooser; picking the phone route closes it so the
        // provider's fragment can be read.
        pick("Phone");
        assertEquals("content://com.belbefen.apps.chrome.providers.recent", shownUri(first));
        // performItemAction on the drawer's MenuBuilder runs the explorer entry as a tap would,
        // which makes the files explorer the last shown provider.
        Menu drawer = ((NavigationView) first.findViewById(R.id.navigation_view)).getMenu();
        ((MenuBuilder) drawer).performItemAction(drawer.findItem(R.id.explorer), 0);

        ((ListPreference) settings().findPreference("OPEN_APP")).setValue("0");
        assertEquals("content://com.belbefen.apps.chrome.providers.filesExplorer", shownUri(startBrowser()));
    }

    @Test
    public void dlnaHeadersAndPauseOnCallFollowSettingsWhilePlaying() throws Exception {
        // Plays a 300000-byte clip on an AirPlay device. It then checks that the stream's DLNA
        // header follows UPNP_HACK on each new request, and that a transient focus loss pauses
        // playback only once INCOMING_CALL_PAUSE is checked.
        receiver = new AirPlayReceiver("Hall TV", null, false);
        MediaBrowserActivity activity = startBrowser();
        pick("Hall TV");
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        // loaded turns the file's path into the browser's MediaItem, so playFromMediaId gets the
        // same id the file explorer would use.
        controller.getTransportControls().playFromMediaId(loaded(activity, file("clip.mp4")).getMediaId(), null);
        // Playback counts as started once the device has fetched all 300000 bytes that file wrote
        // and reports rate 1.
        assertTrue(TestHost.waitFor(() -> receiver.fetchedBytes == 300000 && receiver.rate() == 1, 20000));

        // UPNP_HACK is on by default.
        assertEquals("Streaming", dlnaHeader(receiver.loadedUrl));
        ((CheckBoxPreference) settings().findPreference("UPNP_HACK")).setChecked(false);
        // A new request to the same URL, made after UPNP_HACK is unchecked, comes back without the
        // header; the setting is read per request, not at playback start.
        assertNull(dlnaHeader(receiver.loadedUrl));

        // A call takes the audio focus: with INCOMING_CALL_PAUSE off (the default) playback goes on.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // The listener is the one the app last registered with AudioManager;
        // AUDIOFOCUS_LOSS_TRANSIENT is the focus loss a call causes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        TestHost.settle();
        // Rate still 1 means the default setting let playback go on; the third argument is the
        // delta of the float comparison.
        assertEquals(1, receiver.rate(), 0);
        ((CheckBoxPreference) settings().findPreference("INCOMING_CALL_PAUSE")).setChecked(true);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(TestHost.waitFor(() -> receiver.rate() == 0, 10000));
    }

    @Test
    public void rateUsAndContactUsStartStoreAndMailIntents() {
        SettingsActivity.SettingsFragment settings = settings();
        // click calls the preference's listener directly, so a preference with no listener fails
        // here with a NullPointerException.
        click(settings.findPreference("rateUs"));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.belbefen.apps.chrome", store.getDataString());

        click(settings.findPreference("Contact Us"));
        // Contact Us opens an AlertDialog whose R.id.search field takes the user's message.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.search)).setText("No sound on the TV");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The data URI is percent-encoded, so it is decoded before the version, device and message
        // lines are searched for in it.
        String body = Uri.decode(mail.getDataString());
        assertTrue(body, body.contains("App Version: 1.3.2.17-107\n"));
        assertTrue(body, body.contains("Device: " + MediaUtils.deviceName() + "\n"));
        assertTrue(body, body.contains("No sound on the TV"));
        // The positive button both starts the mail intent and dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void castWithPlaysTheFileOnThePickedDeviceAndCloses() throws Exception {
        receiver = new AirPlayReceiver("Den TV", null, false);
        File clip = file("clip.mp4");
        // A VIEW intent carrying a file URI starts MainActivity the way another app's "open with"
        // would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(clip))).setup().get();
        pick("Den TV");
        assertTrue(TestHost.waitFor(() -> receiver.fetchedBytes == 300000 && receiver.rate() == 1, 20000));
        assertTrue(receiver.loadedUrl.startsWith("http://127.0.0.1:8089/content/"));
        // MainActivity finishes once the file has been handed to the picked device.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void queuedItemsGoToANewThenAnExistingPlaylist() throws Exception {
        // Two files opened in the app, the first played now, the second queued after it.
        MediaBrowserActivity browser = startBrowser();
        // choose shows a PlayEnqueueDialog for each loaded item and taps one button: playNow for
        // road.mp3, then queueItem for rain.mp3, which leaves a queue of two.
        choose(new PlayEnqueueDialog(browser, loaded(browser, file("road.mp3"))), R.id.playNow);
        choose(new PlayEnqueueDialog(browser, loaded(browser, file("rain.mp3"))), R.id.queueItem);
        // The full-screen player lists that queue after its queue menu item is clicked.
        FullScreenPlayerActivity player = Robolectric.buildActivity(FullScreenPlayerActivity.class).setup().get();
        TestHost.settle();
        shadowOf(player).clickMenuItem(R.id.queue);
        TestHost.settle();
        RecyclerView queue = (RecyclerView) player.findViewById(R.id.recyclerView);
        assertEquals(2, queue.getAdapter().getItemCount());

        // The playlists dialog opened from queue row 0 has the create entry at list row 0, with
        // existing playlists after it.
        RecyclerView lists = playlists(player, queue, 0);
        assertEquals("Create playlist", text(lists, 0, R.id.musicTitle));
        lists.findViewHolderForAdapterPosition(0).itemView.performClick();
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.input)).setText("Road trip");
        // Creating "Road trip" from queue row 0 adds that row's item, which is why the playlist
        // then shows "1 items".
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.settle();

        // Opened from queue row 1, the dialog lists "Road trip" at list row 1; tapping it adds the
        // second item.
        lists = playlists(player, queue, 1);
        assertEquals("Road trip", text(lists, 1, R.id.musicTitle));
        assertEquals("1 items", text(lists, 1, R.id.totalItems));
        lists.findViewHolderForAdapterPosition(1).itemView.performClick();
        TestHost.settle();

        // Reopened from queue row 0, the dialog counts 2 items for the playlist.
        lists = playlists(player, queue, 0);
        assertEquals("2 items", text(lists, 1, R.id.totalItems));
        // Names are matched ignoring case: no second "Road trip".
        lists.findViewHolderForAdapterPosition(0).itemView.performClick();
        create = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.input)).setText("ROAD TRIP");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.settle();
        assertEquals("A playlist with this name already exists", ShadowToast.getTextOfLatestToast());
        // PlaylistProvider still holds one row, so the rejected name added nothing.
        try (Cursor names = resolver.query(PlaylistProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, names.getCount());
        }
    }

    @Test
    public void toolbarShowsWifiStateAndKeepsCastHintWhileDevicesAppear() throws Exception {
        MediaBrowserActivity activity = startBrowser();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, broadcasting CONNECTIVITY_ACTION makes the activity re-read the
        // state and set "Wi-Fi disconnected" as the toolbar subtitle.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestHost.settle();
        assertEquals("Wi-Fi disconnected", activity.getSupportActionBar().getSubtitle());
        // A connected TYPE_WIFI network, announced with the same broadcast, clears the subtitle
        // again.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestHost.settle();
        assertNull(activity.getSupportActionBar().getSubtitle());

        // The first device found puts the hint over the cast button; one found later leaves it.
        receiver = new AirPlayReceiver("Hall TV", null, false);
        // hint searches the whole window view tree for the cast hint text and returns null until
        // it is shown.
        assertTrue(TestHost.waitFor(() -> hint(activity.getWindow().getDecorView()) != null, 20000));
        try (AirPlayReceiver second = new AirPlayReceiver("Den TV", null, false)) {
            // Waiting for the route named "Den TV" ensures that MediaRouter knows the second
            // device before the hint is checked again.
            assertTrue(TestHost.waitFor(() -> MediaRouter.getInstance(app).getRoutes().stream()
                    .anyMatch(route -> route.getName().equals("Den TV")), 20000));
            TestHost.settle();
            View hint = hint(activity.getWindow().getDecorView());
            assertNotNull(hint);
            ((View) hint.getParent()).performClick();
            assertNull(hint(activity.getWindow().getDecorView()));
        }
    }

    @Test
    public void drawerServersEntryFromUpnpMediaServiceAndBuiltInOneListAMediaServer() throws Exception {
        // The server named NAS is up before the browser starts, so both drawer entries can find
        // it.
        nas = new StandInMediaServer("NAS", app.getCacheDir());
        MediaBrowserActivity activity = startBrowser();
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        MenuItem found = null;
        // The extra entry is the drawer item whose id is Menu.NONE; if several items have that id,
        // the loop keeps the last one.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == Menu.NONE) found = menu.getItem(i);
        }
        assertNotNull(found);
        assertEquals("Servers", found.getTitle().toString());

        ((MenuBuilder) menu).performItemAction(found, 0);
        TestHost.settle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.dummyLayout);
        // Each entry shows a fragment in R.id.dummyLayout whose URI and TITLE arguments name the
        // provider it lists.
        assertEquals("content://com.belbefen.apps.chrome.providers.upnp", shown.getArguments().getString("URI"));
        assertEquals("Servers", shown.getArguments().getString("TITLE"));
        assertTrue("extra entry lists the server", TestHost.waitFor(() -> lists(shown, "NAS"), 20000));

        ((MenuBuilder) menu).performIdentifierAction(R.id.servers, 0);
        TestHost.settle();
        Fragment builtIn = activity.getSupportFragmentManager().findFragmentById(R.id.dummyLayout);
        // A different fragment instance shows that the built-in R.id.servers entry replaced the
        // one the extra entry showed.
        assertTrue(builtIn != shown);
        assertTrue("built-in entry lists the server", TestHost.waitFor(() -> lists(builtIn, "NAS"), 20000));
    }

    @Test
    public void appProvidersInsertOnlyOnTheirUriAndIgnoreExtras() {
        ContentValues list = new ContentValues();
        list.put("mediaTitle", "");
        list.put("dateAdded", "1");
        // An insert on an item URI, one ending in an id such as 7, is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(Uri.withAppendedPath(PlaylistProvider.CONTENT_URI, "7"), list));
        ContentValues member = new ContentValues();
        // Every required column is filled in, so the rejection comes from the URI and not from
        // missing values.
        for (String column : PlaylistMediaProvider.MediaColumns.getRequiredColumns()) member.put(column, "road.mp3");
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(Uri.withAppendedPath(PlaylistMediaProvider.CONTENT_URI, "7"), member));
        // "extras" groups by set only where there are sets (movies); the other tables list as they are.
        for (Uri uri : new Uri[]{HistoryProvider.CONTENT_URI, PlaylistProvider.CONTENT_URI, PlaylistMediaProvider.CONTENT_URI}) {
            // With the extras=1 parameter these tables still answer with a plain cursor, empty
            // here, instead of failing.
            try (Cursor rows = resolver.query(uri.buildUpon().appendQueryParameter("extras", "1").build(), null, null, null, null)) {
                assertEquals(0, rows.getCount());
            }
        }
    }

    @Test
    public void moviesInsertReadUpdateDelete() {
        // movie fills every required column with an empty string and then sets imdbnumber and
        // title.
        Uri first = resolver.insert(MoviesProvider.CONTENT_URI, movie("tt01", "zodiac"));
        Uri second = resolver.insert(MoviesProvider.CONTENT_URI, movie("tt02", "Alien"));
        try (Cursor all = resolver.query(MoviesProvider.CONTENT_URI, new String[]{"title"}, null, null, null)) {
            assertEquals(2, all.getCount());
            // The default order puts "Alien" ahead of "zodiac", even though "zodiac" was inserted
            // first.
            all.moveToFirst();
            assertEquals("Alien", all.getString(0));
        }
        try (Cursor one = resolver.query(first, new String[]{"_id", "title"}, null, null, null)) {
            assertEquals(1, one.getCount());
            one.moveToFirst();
            // A query on an item URI returns just that row, whose _id equals the id at the end of
            // the URI.
            assertEquals(ContentUris.parseId(first), one.getLong(0));
            assertEquals("zodiac", one.getString(1));
        }
        ContentValues change = new ContentValues();
        change.put("playcount", "3");
        // An update on an item URI changes one row; playcount reads back as the string "3".
        assertEquals(1, resolver.update(second, change, null, null));
        try (Cursor one = resolver.query(second, new String[]{"playcount"}, null, null, null)) {
            one.moveToFirst();
            assertEquals("3", one.getString(0));
        }
        assertEquals(1, resolver.delete(first, null, null));
        try (Cursor all = resolver.query(MoviesProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, all.getCount());
        }
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible. A fresh
     * browser then shows the device chooser, which callers close with pick.
     */
    private MediaBrowserActivity startBrowser() {
        MediaBrowserActivity activity = Robolectric.buildActivity(MediaBrowserActivity.class).setup().get();
        TestHost.settle();
        return activity;
    }

    /**
     * Each call builds a new SettingsActivity; its fragment sits in R.id.content_frame of the
     * framework fragment manager, not the support one.
     */
    private SettingsActivity.SettingsFragment settings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return (SettingsActivity.SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void click(Preference preference) {
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /** Waits for the device in the chooser on screen and taps it. */
    private static void pick(String name) {
        // The chooser has to be the latest dialog. Devices can join its list after it opens, so
        // the list is polled a second time for the name.
        assertTrue(TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000));
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // A one-element array lets the lambda record the row it found.
        int[] at = {-1};
        assertTrue(name, TestHost.waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // The adapter is rescanned on each poll until a route with this name is present;
                // if several match, the last one is kept.
                if (name.equals(((MediaRouter.RouteInfo) list.getAdapter().getItem(i)).getName())) at[0] = i;
            }
            return at[0] >= 0;
        }, 20000));
        // performItemClick needs a row view, so one is created from the adapter for that position.
        list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], 0);
        TestHost.settle();
    }

    private static void choose(PlayEnqueueDialog dialog, int button) {
        // The dialog is shown before its button is looked up in its view.
        dialog.show();
        dialog.findViewById(button).performClick();
        TestHost.settle();
    }

    /** Whether the list fragment has a row with this title. */
    private static boolean lists(Fragment list, String title) {
        // A null item list, before any page has arrived, counts as not listing the title.
        List<MediaBrowserCompat.MediaItem> items = ((MediaGridFragment) list).getAdapter().getItems();
        // contentEquals compares against the description's CharSequence title, which need not be a
        // String.
        return items != null && items.stream().anyMatch(item -> title.contentEquals(item.getDescription().getTitle()));
    }

    /**
     * The fragment in R.id.dummyLayout carries, in its arguments, the URI of the provider it
     * lists.
     */
    private static String shownUri(MediaBrowserActivity activity) {
        TestHost.settle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.dummyLayout);
        return shown.getArguments().getString("URI");
    }

    /**
     * Writes 300000 zero bytes into the cache directory, overwriting any earlier file. The
     * playback waits compare fetchedBytes against this size.
     */
    private File file(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[300000]);
        }
        return file;
    }

    /** The item as the app's media browser loads it for a path (a "cast with" or file explorer item). */
    private static MediaBrowserCompat.MediaItem loaded(BaseActivity activity, File file) {
        // The callback may run later, so the item is held in an array and waited for; a load that
        // never arrives fails the assertion.
        MediaBrowserCompat.MediaItem[] item = new MediaBrowserCompat.MediaItem[1];
        activity.getMediaBrowser().getItem(file.getPath(), new MediaBrowserCompat.ItemCallback() {
            @Override
            public void onItemLoaded(MediaBrowserCompat.MediaItem loaded) {
                item[0] = loaded;
            }
        });
        assertTrue(TestHost.waitFor(() -> item[0] != null, 10000));
        return item[0];
    }

    private static String dlnaHeader(String url) throws Exception {
        // Each call opens a fresh request, so the header reflects the settings at that moment; any
        // answer other than 200 fails.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            assertEquals(200, connection.getResponseCode());
            return connection.getHeaderField("TransferMode.DLNA.ORG");
        } finally {
            // Disconnecting in finally releases the connection even when the status assertion
            // fails.
            connection.disconnect();
        }
    }

    /** Taps the queue row's "more" button and its "playlist" item; returns the dialog's list. */
    private static RecyclerView playlists(FullScreenPlayerActivity player, RecyclerView queue, int row) {
        // The more button is clicked first. The playlist item is then fed to the holder's
        // onMenuItemClick from a PopupMenu inflated here with menu_playlist_item.
        QueueAdapter.QueueViewHolder holder = (QueueAdapter.QueueViewHolder) queue.findViewHolderForAdapterPosition(row);
        holder.moreButton.performClick();
        PopupMenu menu = new PopupMenu(player, holder.moreButton);
        menu.inflate(R.menu.menu_playlist_item);
        // onMenuItemClick returns true when it has handled the item.
        assertTrue(holder.onMenuItemClick(menu.getMenu().findItem(R.id.playlist)));
        TestHost.settle();
        // The playlists dialog is the latest dialog, and its list is the R.id.recyclerView inside
        // it.
        return (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
    }

    private static String text(RecyclerView list, int row, int id) {
        // The row has to be laid out: findViewHolderForAdapterPosition returns null otherwise, and
        // this line then throws a NullPointerException.
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search for a TextView showing the cast hint text; returns the first match, or
     * null if none is found.
     */
    private static View hint(View view) {
        if (view instanceof TextView && "Touch to cast media to your TV".equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = hint(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static ContentValues movie(String imdb, String title) {
        ContentValues v = new ContentValues();
        for (String column : MoviesProvider.MoviesColumns.getRequiredColumns()) v.put(column, "");
        v.put("imdbnumber", imdb);
        v.put("title", title);
        return v;
    }
}
