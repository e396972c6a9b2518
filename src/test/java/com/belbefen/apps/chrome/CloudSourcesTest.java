/*
 * Drives the Dropbox, Google Drive and Google Photos entries of MediaBrowserActivity's drawer
 * against HTTPS hosts served locally by TlsHost. setUp binds MusicService and builds the main
 * activity before each test; tearDown closes the TLS host and any AirPlay receiver and destroys
 * the service. Each test fills a temporary folder with files whose bytes file() returns, opens a
 * drawer entry, and passes through the sign-in activities that the app starts, caught with next()
 * and built with start(). It then compares the listed titles and the fetched bytes with what it
 * wrote. Google tests first put an account and token on the device with deviceAccount().
 */
package com.belbefen.apps.chrome;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v7.media.MediaRouter;

import com.belbefen.apps.chrome.activities.DropboxActivity;
import com.belbefen.apps.chrome.activities.GoogleAuthActivity;
import com.belbefen.apps.chrome.activities.MediaBrowserActivity;
import com.belbefen.apps.chrome.activities.fragments.MediaListFragment;
import com.belbefen.apps.chrome.services.MusicService;
import com.dropbox.core.android.AuthActivity;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import standin.airplay.AirPlayReceiver;
import standin.cloud.DropboxStandIn;
import standin.cloud.GoogleStandIn;
import standin.cloud.TlsHost;
import standin.media.MediaSessionServiceStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Dropbox, Google Drive and Google Photos (issues 12, 13), from the drawer of the main screen: the
 * lists through MusicService and the providers, the sign-in screens as the providers start them,
 * against stubs/test/standin/cloud.
 * TLS is the JDK's on both ends (with Conscrypt installed, the JDK's TLS server cannot start).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CloudSourcesTest {
    /**
     * The auth-token type that Drive tokens are stored and refreshed under in AccountManager.
     */
    private static final String DRIVE_SCOPE = "oauth2:https://www.googleapis.com/auth/drive";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Taken when the test instance is built; the Robolectric application already exists by then.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The single device account that every Google test registers and selects.
     */
    private final Account account = new Account("ann@example.com", "com.google");
    private TlsHost tls;
    private MediaBrowserActivity activity;
    private MusicService music;
    private AirPlayReceiver tv;

    @Before
    public void setUp() throws Exception {
        TestHost.onThisMachine();
        // The TLS host is opened before the service or the activity could make a request.
        tls = new TlsHost();
        MediaSessionServiceStandIn.install(app);
        // Kept so tearDown can destroy the same instance that was bound.
        music = TestHost.bindable(MusicService.class, MediaBrowserServiceCompat.SERVICE_INTERFACE);
        activity = Robolectric.buildActivity(MediaBrowserActivity.class).setup().get();
        TestHost.settle();
    }

    @After
    public void tearDown() throws Exception {
        tls.close();
        // Only the Dropbox test creates the receiver.
        if (tv != null) tv.close();
        music.onDestroy();
    }

    @Test
    public void dropboxSignsInBrowsesAndPlaysThenAsksAgainWhenRevoked() throws Exception {
        File root = tmp.newFolder("dropbox");
        // Each file's content is its own path, so comparing bytes shows which file was served.
        byte[] beach = file(root, "Holiday/Beach.jpg");
        file(root, "Holiday/notes.txt");
        file(root, "Party/cake.jpg");
        file(root, "clip.mp4");
        byte[] song = file(root, "song.mp3");
        tv = new AirPlayReceiver("Den TV", null, false);
        DropboxStandIn dropbox = new DropboxStandIn(root);
        // One server answers for both the API host and the download host.
        tls.serve(dropbox, "api.dropboxapi.com", "dl.dropboxusercontent.com");

        MediaListFragment list = openFromDrawer(R.id.dropBox);
        // Opening Dropbox without a token makes the app start DropboxActivity, which in turn
        // starts AuthActivity.
        ActivityController<DropboxActivity> screen = start(DropboxActivity.class);
        ActivityController<AuthActivity> auth = start(AuthActivity.class);
        // DropboxActivity is paused as if covered by AuthActivity, so that resuming it later
        // checks for the sign-in result.
        screen.pause();
        TestHost.settle();
        // signIn completes the sign-in that AuthActivity opened and returns the redirect intent.
        Intent redirect = dropbox.signIn(next());
        // The redirect must resolve to AuthActivity through the app's manifest.
        assertEquals(AuthActivity.class.getName(), app.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
        auth.newIntent(redirect);
        screen.resume();
        // Once the redirect has arrived, resuming DropboxActivity must close it.
        assertTrue(screen.get().isFinishing());

        // The root lists two folders and two media files, in this order; notes.txt sits inside
        // Holiday.
        assertEquals(Arrays.asList("Holiday", "Party", "clip.mp4", "song.mp3"), titles(list, 4));
        // With the AirPlay receiver chosen, a tap plays the song from its temporary link.
        assertTrue(TestHost.waitFor(() -> route("Den TV") != null, 20000));
        route("Den TV").select();
        // Position 3 is song.mp3 in the list above.
        list.onItemClick(null, 3);
        // The receiver must have fetched exactly the song's bytes.
        assertTrue(TestHost.waitFor(() -> tv.fetchedBytes == song.length, 10000));
        assertTrue(tv.loadedUrl, tv.loadedUrl.startsWith("https://dl.dropboxusercontent.com/"));
        MediaListFragment holiday = open(list, 0);
        // Holiday shows Beach.jpg only; notes.txt is left out.
        assertEquals(Arrays.asList("Beach.jpg"), titles(holiday, 1));
        assertArrayEquals(beach, fetch(holiday.getAdapter().getItem(0).getDescription().getMediaUri()));
        // The folder queried without paging parameters lists the same.
        try (Cursor rows = app.getContentResolver().query(Uri.parse(list.getAdapter().getItem(0).getMediaId()), null, null, null, null)) {
            assertTrue(rows.moveToFirst());
            assertEquals(holiday.getAdapter().getItem(0).getMediaId(), rows.getString(5));
        }

        // Back reloads the folder above, which asks to sign in again once the token is refused.
        dropbox.revokeAll();
        // Back reloads the root list with a token that is now refused.
        activity.onBackPressed();
        // start() asserts that the refusal started DropboxActivity again.
        start(DropboxActivity.class);
    }

    @Test
    public void driveSignsInBrowsesAFolderAndPlaysItsImageAndVideo() throws Exception {
        File drive = tmp.newFolder("drive");
        byte[] sea = file(drive, "Trip/sea.jpg");
        byte[] waves = file(drive, "Trip/waves.mp4");
        file(drive, "Trip/list.txt");
        file(drive, "top.png");
        GoogleStandIn google = new GoogleStandIn(drive, tmp.newFolder("photos"));
        tls.serve(google, "www.googleapis.com");
        // Puts the Drive token on the device account before the list is opened.
        deviceAccount(DRIVE_SCOPE, google.grant());

        MediaListFragment list = openFromDrawer(R.id.googleDrive);
        signInWithGoogle();
        // Signing in stores the chosen account under SELECTED_ACCOUNT.
        assertEquals(account.name, PreferenceManager.getDefaultSharedPreferences(app).getString("SELECTED_ACCOUNT", null));

        assertEquals(Arrays.asList("Trip", "top.png"), titles(list, 2));
        MediaListFragment trip = open(list, 0);
        // The Trip folder lists its image and its video; list.txt is left out.
        assertEquals(Arrays.asList("sea.jpg", "waves.mp4"), titles(trip, 2));
        assertArrayEquals(sea, fetch(trip.getAdapter().getItem(0).getDescription().getMediaUri()));
        assertArrayEquals(waves, fetch(trip.getAdapter().getItem(1).getDescription().getMediaUri()));
    }

    @Test
    public void photosSignsInListsAlbumsAndAnAlbumsPhotos() throws Exception {
        File photos = tmp.newFolder("photos");
        byte[] dune = file(photos, "Summer/dune.jpg");
        file(photos, "Summer/pier.jpg");
        file(photos, "Winter/snow.jpg");
        GoogleStandIn google = new GoogleStandIn(tmp.newFolder("drive"), photos);
        tls.serve(google, "picasaweb.google.com", "lh3.googleusercontent.com");
        // The token for Photos is stored under the "lh2" type.
        deviceAccount("lh2", google.grant());

        MediaListFragment list = openFromDrawer(R.id.googlePlus);
        signInWithGoogle();

        assertEquals(Arrays.asList("Summer", "Winter"), titles(list, 2));
        MediaListFragment summer = open(list, 0);
        assertEquals(Arrays.asList("dune.jpg", "pier.jpg"), titles(summer, 2));
        assertArrayEquals(dune, fetch(summer.getAdapter().getItem(0).getDescription().getMediaUri()));
    }

    @Test
    public void driveThatKeepsRefusingIsAskedTwiceThenSignInStarts() throws Exception {
        GoogleStandIn google = new GoogleStandIn(tmp.newFolder("drive"), tmp.newFolder("photos"));
        tls.serve(google, "www.googleapis.com");
        deviceAccount(DRIVE_SCOPE, google.grant());
        // With the account already selected, the list goes straight to Drive, without the sign-in
        // screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SELECTED_ACCOUNT", account.name).apply();
        // The device's Google account has a fresh token ready whenever the app drops the old one.
        google.refuseDrive(() -> AccountManager.get(app).setAuthToken(account, DRIVE_SCOPE, google.grant()));

        openFromDrawer(R.id.googleDrive);
        start(GoogleAuthActivity.class);
        // Two listings, one with the old token and one with the fresh token, before
        // GoogleAuthActivity starts.
        assertEquals(2, google.listings.get());
    }

    private void deviceAccount(String tokenType, String token) {
        // The account, then its token, then GET_ACCOUNTS, so the app can find the account and read
        // its token.
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, tokenType, token);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    /** GoogleAuthActivity as the provider started it, the sign-in screen it asks for, and its token. */
    private void signInWithGoogle() {
        ActivityController<GoogleAuthActivity> auth = start(GoogleAuthActivity.class);
        // The sign-in screen that GoogleAuthActivity asked for.
        Intent signIn = next();
        // SignInHubActivity is built from that intent so that its result code and data can be
        // handed back.
        ShadowActivity hub = shadowOf(Robolectric.buildActivity(SignInHubActivity.class, signIn).setup().get());
        shadowOf(auth.get()).receiveResult(signIn, hub.getResultCode(), hub.getResultIntent());
        // GoogleAuthActivity must not finish right away after the result; it finishes within five
        // seconds after.
        assertFalse(auth.get().isFinishing());
        assertTrue(TestHost.waitFor(() -> auth.get().isFinishing(), 5000));
    }

    /** The drawer entry, tapped: the list screen it shows. */
    private MediaListFragment openFromDrawer(int item) {
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        return shown();
    }

    /** A tap on a row of the list: the list screen it shows. */
    private MediaListFragment open(MediaListFragment list, int position) {
        list.onItemClick(null, position);
        return shown();
    }

    private MediaListFragment shown() {
        // Lets the fragment transaction run before the container is read.
        TestHost.settle();
        return (MediaListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.dummyLayout);
    }

    private static List<String> titles(MediaListFragment list, int count) {
        // Waits for exactly count rows, since lists fill asynchronously over the network, then
        // reads the titles in adapter order.
        assertTrue(TestHost.waitFor(() -> list.getAdapter().getItemCount() == count, 10000));
        List<String> titles = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : list.getAdapter().getItems()) titles.add(String.valueOf(item.getDescription().getTitle()));
        return titles;
    }

    /** The activity that the app starts (waiting for it), which must be of this class. */
    private <T extends Activity> ActivityController<T> start(Class<T> type) {
        // The next activity the app started, which must target this class; it is built and set up
        // with that same intent.
        Intent intent = next();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private MediaRouter.RouteInfo route(String name) {
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(app).getRoutes()) {
            // The first route the router knows by this name, or null while it is still
            // undiscovered.
            if (route.getName().equals(name)) return route;
        }
        return null;
    }

    private Intent next() {
        // Peeking waits without consuming; the call below then removes the intent from the queue.
        assertTrue(TestHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        return shadowOf(app).getNextStartedActivity();
    }

    /** What a receiver gets from a playable item's URI. */
    private static byte[] fetch(Uri uri) throws Exception {
        // A plain HTTP client GET, returning the whole body as bytes.
        return new OkHttpClient().newCall(new Request.Builder().url(uri.toString()).build()).execute().body().bytes();
    }

    private static byte[] file(File root, String path) throws Exception {
        File file = new File(root, path);
        // Parent folders first, since the write needs them.
        file.getParentFile().mkdirs();
        // The bytes are "content of " followed by the path, in UTF-8.
        byte[] bytes = ("content of " + path).getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), bytes);
        return bytes;
    }
}
