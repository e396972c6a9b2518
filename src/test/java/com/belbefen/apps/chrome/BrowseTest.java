/*
 * Exercises MediaBrowserActivity's browsing screens under Robolectric, against media files that
 * each test puts on external storage and registers with the store from MediaStoreStandIn. Every
 * test calls start() first, because it sets the shared activity and store fields that all the
 * helpers read. The drawer, tab, search, open and back helpers drive the UI and then call
 * TestHost.settle(). The list, titles and assert helpers read whichever MediaGridFragment is on
 * screen, polling for up to five seconds because rows arrive asynchronously from MusicService.
 * galleryPage() opens its own MediaBrowserCompat so it can request gallery pages without touching
 * the activity's list.
 */
package com.belbefen.apps.chrome;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.belbefen.apps.chrome.activities.MediaBrowserActivity;
import com.belbefen.apps.chrome.activities.fragments.MediaGridFragment;
import com.belbefen.apps.chrome.model.HistoryProvider;
import com.belbefen.apps.chrome.services.MusicService;
import com.belbefen.apps.chrome.utils.MediaUtils;
import com.edevelopersmartscreen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.media.MediaStoreStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browsing the phone's media from the launcher activity: gallery, audio, explorer, history, search. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * Set by start(); every UI helper reads it, so nothing works before start() runs.
     */
    private MediaBrowserActivity activity;
    /**
     * Receives the files added by add() and the playlist from addSongs().
     */
    private MediaStoreStandIn store;

    /** The start, with the media store stand-in and MediaBrowserCompat bound to MusicService. */
    private void start() throws Exception {
        // Storage permissions come before the store and the activity, so both can read external
        // storage from the first call.
        TestHost.onThisMachine();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        store = MediaStoreStandIn.register();
        // MusicService must be bindable under the media browser interface before the activity is
        // built, or its MediaBrowserCompat has nothing to connect to.
        TestHost.bindable(MusicService.class, MediaBrowserServiceCompat.SERVICE_INTERFACE);
        activity = Robolectric.buildActivity(MediaBrowserActivity.class).setup().get();
        // Every list comes through this connection, so a test fails here rather than later on
        // empty lists.
        assertTrue("browser connects", TestHost.waitFor(() -> activity.getMediaBrowser().isConnected(), 5000));
    }

    /**
     * Creates an empty file at this path under external storage and registers it with the store
     * under the given metadata. It returns the store's id, which addSongs passes to addPlaylist.
     */
    private long add(String path, String mime, String title, String album, String artist) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // createNewFile fails when the parent folder is missing, so the folders are made first.
        file.getParentFile().mkdirs();
        file.createNewFile();
        return store.addFile(file, mime, title, album, artist, 1000);
    }

    /** Taps a drawer entry. */
    private void drawer(int id) {
        NavigationView nav = (NavigationView) activity.findViewById(R.id.navigation_view);
        // Acts as a tap on the menu item with this id, which swaps the content fragment.
        nav.getMenu().performIdentifierAction(id, 0);
        TestHost.settle();
    }

    private void tab(int index) {
        // The TabLayout belongs to the shown fragment's view, so this works only on screens that
        // have tabs.
        TabLayout tabs = (TabLayout) shownFragment().getView().findViewById(R.id.tabLayout);
        tabs.getTabAt(index).select();
        TestHost.settle();
    }

    /** The list the user sees: the content fragment, or the current page of its tabs. */
    private MediaGridFragment list() {
        Fragment fragment = shownFragment();
        // A fragment without a view, or one without a pager, is taken as the list itself.
        ViewPager pager = fragment.getView() == null ? null : (ViewPager) fragment.getView().findViewById(R.id.viewpager);
        if (pager != null)
            fragment = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        return (MediaGridFragment) fragment;
    }

    private Fragment shownFragment() {
        // All browsing screens replace the fragment in this container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.dummyLayout);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        List<MediaBrowserCompat.MediaItem> items = list().getAdapter().getItems();
        // The adapter holds null before its first load, and that reads as no rows.
        if (items != null)
            for (MediaBrowserCompat.MediaItem item : items) titles.add(String.valueOf(item.getDescription().getTitle()));
        return titles;
    }

    /** Waits until the shown list holds exactly these rows, in any order. */
    private void assertRows(String... expected) {
        // The wait's result is ignored so that the asserts below report the difference. The set
        // comparison shows which titles differ, and the size check catches duplicate rows that the
        // set would hide.
        TestHost.waitFor(() -> titles().size() == expected.length && new HashSet<>(titles()).equals(new HashSet<>(Arrays.asList(expected))), 5000);
        assertEquals(new HashSet<>(Arrays.asList(expected)), new HashSet<>(titles()));
        assertEquals(expected.length, titles().size());
    }

    /**
     * Checks only the count, for lists too long to spell out, such as the 95 gallery rows.
     */
    private void assertRowCount(int count) {
        TestHost.waitFor(() -> titles().size() == count, 5000);
        assertEquals(count, titles().size());
    }

    /** Taps the row with this title. */
    private void open(String title) {
        // Finds the first row with this title; a missing title fails with its name.
        int position = titles().indexOf(title);
        assertTrue(title + " listed", position >= 0);
        // RecyclerView only creates holders for laid-out rows, so the row is scrolled into view
        // before its holder is looked up.
        list().getRecyclerView().scrollToPosition(position);
        TestHost.settle();
        list().getRecyclerView().findViewHolderForAdapterPosition(position).itemView.performClick();
        TestHost.settle();
    }

    /** The shown list is empty and says so. */
    private void assertSaysNoItems() {
        assertTrue("says no items", TestHost.waitFor(() -> {
            // The empty-state text is searched for inside the RecyclerView itself.
            TextView text = (TextView) list().getRecyclerView().findViewById(R.id.textView);
            return text != null && text.isShown() && activity.getString(R.string.no_items).contentEquals(text.getText());
        }, 5000));
    }

    private void back() {
        activity.onBackPressed();
        TestHost.settle();
    }

    private void search(String text) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.search);
        // The action view must be expanded before its SearchView can take a query.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, false);
        TestHost.settle();
    }

    /** The size of a page of the gallery that another client of MusicService gets, for this page and page size. */
    private int galleryPage(int page, int size) {
        // A separate client of MusicService, so this subscription and its paging options leave the
        // activity's list alone.
        MediaBrowserCompat browser = new MediaBrowserCompat(activity, new ComponentName(activity, MusicService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        assertTrue(TestHost.waitFor(browser::isConnected, 5000));
        Bundle options = new Bundle();
        options.putInt(MediaBrowserCompat.EXTRA_PAGE, page);
        options.putInt(MediaBrowserCompat.EXTRA_PAGE_SIZE, size);
        // An array so the callback can write it; -1 means no answer yet, because an empty page
        // legitimately answers 0.
        int[] count = {-1};
        MediaBrowserCompat.SubscriptionCallback callback = new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children, Bundle options) {
                count[0] = children.size();
            }
        };
        // Subscribing with EXTRA_PAGE and EXTRA_PAGE_SIZE asks MusicService for just that slice of
        // the gallery children.
        browser.subscribe(GALLERY, options, callback);
        assertTrue(TestHost.waitFor(() -> count[0] >= 0, 5000));
        // Disconnecting drops this extra client before the test goes on.
        browser.disconnect();
        return count[0];
    }

    /**
     * The gallery's parent id that galleryPage subscribes to.
     */
    private static final String GALLERY = "content://com.belbefen.apps.chrome.providers.local.imageVideo";

    @Test
    public void galleryTabsAlbumsAndPaging() throws Exception {
        start();
        // 93 images plus the 2 videos below make 95 gallery items; the first load shows 90.
        for (int i = 0; i < 93; i++) add("Pictures/Beach/b" + i + ".jpg", "image/jpeg", "b" + i, null, null);
        add("Movies/m0.mp4", "video/mp4", "m0", null, null);
        add("Movies/m1.mp4", "video/mp4", "m1", null, null);
        drawer(R.id.gallery);
        assertRowCount(90);
        // Pages of other sizes, here one that skips item 90, leave the list's next page whole.
        assertEquals(4, galleryPage(1, 91));
        // Scrolling to index 89, the last row of the first page, loads the rest: 90 + 5 = 95.
        list().getRecyclerView().scrollToPosition(89);
        TestHost.settle();
        assertRowCount(95);
        // 95 distinct titles show that the second page repeats no row from the first.
        assertEquals(95, new HashSet<>(titles()).size());
        // Page 1 of size 60 starts at item 60 of 95, leaving 35.
        assertEquals(35, galleryPage(1, 60));
        // "b" matches the 93 image titles only, so the filtered list pages the same way: 90 rows,
        // then 93 after the scroll.
        search("b");
        assertRowCount(90);
        list().getRecyclerView().scrollToPosition(89);
        TestHost.settle();
        assertRowCount(93);
        assertEquals(93, new HashSet<>(titles()).size());
        // The query is cleared so that the tabs below list everything.
        search("");
        tab(1);
        // Tab 1 groups the media by folder.
        assertRows("Beach", "Movies");
        tab(2);
        // Tab 2 lists just the two videos.
        assertRows("m0", "m1");
        tab(1);
        // Opening a folder from tab 1 lists only that folder's media.
        open("Movies");
        assertRows("m0", "m1");
    }

    /**
     * Two albums with Skies holding Red Sun and Blue Sky, and Nights holding Blue Moon. Two
     * artists with Bob holding Red Sun and Blue Moon, and Ann holding Blue Sky. A playlist Mix
     * built from the ids that add returned for Red Sun and Blue Moon.
     */
    private void addSongs() throws Exception {
        long red = add("Music/red_sun.mp3", "audio/mpeg", "Red Sun", "Skies", "Bob");
        add("Music/blue_sky.mp3", "audio/mpeg", "Blue Sky", "Skies", "Ann");
        long moon = add("Music/blue_moon.mp3", "audio/mpeg", "Blue Moon", "Nights", "Bob");
        store.addPlaylist("Mix", Arrays.asList(red, moon));
    }

    @Test
    public void audioTabsAlbumArtistAndPlaylist() throws Exception {
        start();
        addSongs();
        // Night Owl joins the Nights album and Ann, but Bob's list and the Skies album must stay
        // unchanged.
        add("Music/owl.ogg", "audio/ogg", "Night Owl", "Nights", "Ann");
        drawer(R.id.audio);
        assertRows("Red Sun", "Blue Sky", "Blue Moon", "Night Owl");
        tab(1);
        assertRows("Skies", "Nights");
        open("Skies");
        assertRows("Red Sun", "Blue Sky");
        // Back returns from the album's songs to the album list.
        back();
        assertRows("Skies", "Nights");
        search("zzz");
        // A query that matches nothing shows the no_items text rather than a blank list.
        assertSaysNoItems();
        // Choosing Audio again from the drawer resets the screen to its first tab.
        drawer(R.id.audio);
        tab(2);
        assertRows("Ann", "Bob");
        open("Bob");
        assertRows("Red Sun", "Blue Moon");
        drawer(R.id.audio);
        tab(3);
        assertRows("Mix");
        open("Mix");
        assertRows("Red Sun", "Blue Moon");
        // Returning to the playlists tab must still show Mix once, after it was opened.
        drawer(R.id.audio);
        tab(3);
        assertRows("Mix");
    }

    @Test
    public void explorerFolders() throws Exception {
        start();
        addSongs();
        // A text file in the same folder that the explorer listing below must leave out.
        add("Music/notes.txt", "text/plain", "notes", null, null);
        drawer(R.id.explorer);
        // The drawer's root list can hold other folders, so it only has to contain Music; the
        // assert prints what was listed.
        TestHost.waitFor(() -> titles().contains("Music"), 5000);
        assertTrue(titles().toString(), titles().contains("Music"));
        open("Music");
        assertRows("blue_moon.mp3", "blue_sky.mp3", "red_sun.mp3");
    }

    /**
     * Writes a played entry into HistoryProvider through MediaUtils.saveMetadata. Each entry has
     * the same media id and duration, and its media URI is set only when a path is given.
     */
    private static void played(String title, String path) {
        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "content://com.belbefen.apps.chrome.providers.local.allAudio/1")
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 1000);
        if (path != null)
            metadata.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, path);
        MediaUtils.saveMetadata(RuntimeEnvironment.getApplication(), HistoryProvider.CONTENT_URI, metadata.build().getBundle());
    }

    @Test
    public void historyListsPlayedItems() throws Exception {
        start();
        drawer(R.id.history);
        assertSaysNoItems();
        played("Red Sun", "/sdcard/Music/red_sun.mp3");
        // An entry without a path must still be listed.
        played("A stream", null);
        drawer(R.id.history);
        assertRows("Red Sun", "A stream");
        played("Blue Sky", "/sdcard/Music/blue_sky.mp3");
        drawer(R.id.history);
        // Playing a third item adds a row and keeps the first two.
        assertRows("Red Sun", "A stream", "Blue Sky");
        HashSet<String> ids = new HashSet<>();
        for (MediaBrowserCompat.MediaItem item : list().getAdapter().getItems()) ids.add(item.getMediaId());
        // All played entries carry the same METADATA_KEY_MEDIA_ID, so three distinct ids show that
        // each history row gets its own.
        assertEquals(3, ids.size());
    }

    @Test
    public void searchFiltersListsAndAlbums() throws Exception {
        start();
        addSongs();
        // Three images and one video here, plus the songs from addSongs, which the gallery must
        // not list.
        for (int i = 0; i < 3; i++) add("Pictures/Beach/b" + i + ".jpg", "image/jpeg", "b" + i, null, null);
        add("Movies/m0.mp4", "video/mp4", "m0", null, null);
        drawer(R.id.gallery);
        assertRows("b0", "b1", "b2", "m0");
        search("b");
        assertRows("b0", "b1", "b2");
        search("m");
        assertRows("m0");
        // No title contains "x", so assertRows() expects zero rows.
        search("x");
        assertRows();
        search("");
        assertRows("b0", "b1", "b2", "m0");
        drawer(R.id.audio);
        // The lowercase query matches the titles Blue Sky and Blue Moon.
        search("blue");
        assertRows("Blue Sky", "Blue Moon");
        tab(1);
        open("Skies");
        // Inside the Skies album the query narrows that album's two songs to one.
        search("blue");
        assertRows("Blue Sky");
        search("red");
        assertRows("Red Sun");
    }
}
