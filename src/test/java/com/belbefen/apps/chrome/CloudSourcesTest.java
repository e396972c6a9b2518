package com.belbefen.apps.chrome;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import com.belbefen.apps.chrome.activities.DropboxActivity;
import com.belbefen.apps.chrome.activities.GoogleAuthActivity;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import standin.cloud.DropboxStandIn;
import standin.cloud.GoogleStandIn;
import standin.cloud.TlsHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Dropbox, Google Drive and Google Photos (issues 12, 13): the providers as MediaBrowseProvider
 * queries them, the sign-in screens as the providers start them, against stubs/test/standin/cloud.
 * TLS is the JDK's on both ends (with Conscrypt installed, the JDK's TLS server cannot start).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CloudSourcesTest {
    private static final String DRIVE_SCOPE = "oauth2:https://www.googleapis.com/auth/drive";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Account account = new Account("ann@example.com", "com.google");
    private TlsHost tls;

    @Before
    public void setUp() throws Exception {
        TestHost.onThisMachine();
        tls = new TlsHost();
    }

    @After
    public void tearDown() {
        tls.close();
    }

    @Test
    public void dropboxSignsInBrowsesAndPlaysThenAsksAgainWhenRevoked() throws Exception {
        File root = tmp.newFolder("dropbox");
        byte[] beach = file(root, "Holiday/Beach.jpg");
        file(root, "Holiday/notes.txt");
        file(root, "clip.mp4");
        DropboxStandIn dropbox = new DropboxStandIn(root);
        tls.serve(dropbox, "api.dropboxapi.com", "dl.dropboxusercontent.com");
        String top = "content://com.belbefen.apps.chrome.providers.dropbox";
        AtomicBoolean reloaded = observe(top);

        assertNull(browse(top));
        ActivityController<DropboxActivity> screen = start(DropboxActivity.class);
        ActivityController<AuthActivity> auth = start(AuthActivity.class);
        screen.pause();
        TestHost.settle();
        Intent redirect = dropbox.signIn(shadowOf(app).getNextStartedActivity());
        assertEquals(AuthActivity.class.getName(), app.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
        auth.newIntent(redirect);
        screen.resume();
        TestHost.settle();
        assertTrue(screen.get().isFinishing());
        assertTrue(reloaded.get());

        List<Map<String, String>> rows = browse(top);
        assertEquals(Arrays.asList("Holiday", "clip.mp4"), column(rows, MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));
        assertTrue(rows.get(0).get(MediaMetadataCompat.METADATA_KEY_MEDIA_URI).startsWith("content://"));
        rows = browse(rows.get(0).get(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        assertEquals(Arrays.asList("Beach.jpg"), column(rows, MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));
        assertArrayEquals(beach, fetch(rows.get(0).get(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)));

        dropbox.revokeAll();
        assertNull(browse(top));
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
        deviceAccount(DRIVE_SCOPE, google.grant());
        String top = "content://com.belbefen.apps.chrome.providers.gdrive";

        assertNull(browse(top));
        signInWithGoogle(top);
        assertEquals(account.name, PreferenceManager.getDefaultSharedPreferences(app).getString("SELECTED_ACCOUNT", null));

        List<Map<String, String>> rows = browse(top);
        assertEquals(Arrays.asList("Trip", "top.png"), column(rows, MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));
        assertTrue(rows.get(0).get(MediaMetadataCompat.METADATA_KEY_MEDIA_URI).startsWith("content://"));
        rows = browse(rows.get(0).get(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        assertEquals(Arrays.asList("sea.jpg", "waves.mp4"), column(rows, MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));
        assertArrayEquals(sea, fetch(rows.get(0).get(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)));
        assertArrayEquals(waves, fetch(rows.get(1).get(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)));
    }

    @Test
    public void photosSignsInListsAlbumsAndAnAlbumsPhotos() throws Exception {
        File photos = tmp.newFolder("photos");
        byte[] dune = file(photos, "Summer/dune.jpg");
        file(photos, "Summer/pier.jpg");
        file(photos, "Winter/snow.jpg");
        GoogleStandIn google = new GoogleStandIn(tmp.newFolder("drive"), photos);
        tls.serve(google, "picasaweb.google.com", "lh3.googleusercontent.com");
        deviceAccount("lh2", google.grant());
        String top = "content://com.belbefen.apps.chrome.providers.googlephotos";

        assertNull(browse(top));
        signInWithGoogle(top);

        List<Map<String, String>> rows = browse(top);
        assertEquals(Arrays.asList("Summer", "Winter"), column(rows, MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));
        assertTrue(rows.get(0).get(MediaMetadataCompat.METADATA_KEY_MEDIA_URI).startsWith("content://"));
        rows = browse(rows.get(0).get(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        assertEquals(Arrays.asList("dune.jpg", "pier.jpg"), column(rows, MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));
        assertArrayEquals(dune, fetch(rows.get(0).get(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)));
    }

    @Test
    public void driveThatKeepsRefusingIsAskedTwiceThenSignInStarts() throws Exception {
        GoogleStandIn google = new GoogleStandIn(tmp.newFolder("drive"), tmp.newFolder("photos"));
        tls.serve(google, "www.googleapis.com");
        deviceAccount(DRIVE_SCOPE, google.grant());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SELECTED_ACCOUNT", account.name).apply();
        // The device's Google account has a fresh token ready whenever the app drops the old one.
        google.refuseDrive(() -> AccountManager.get(app).setAuthToken(account, DRIVE_SCOPE, google.grant()));

        assertNull(browse("content://com.belbefen.apps.chrome.providers.gdrive"));
        assertEquals(2, google.listings.get());
        start(GoogleAuthActivity.class);
    }

    private void deviceAccount(String tokenType, String token) {
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, tokenType, token);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    /** GoogleAuthActivity as the provider started it, the sign-in screen it asks for, and its token. */
    private void signInWithGoogle(String top) {
        AtomicBoolean reloaded = observe(top);
        ActivityController<GoogleAuthActivity> auth = start(GoogleAuthActivity.class);
        ShadowActivity shadow = shadowOf(auth.get());
        Intent signIn = shadow.getNextStartedActivityForResult().intent;
        ShadowActivity hub = shadowOf(Robolectric.buildActivity(SignInHubActivity.class, signIn).setup().get());
        shadow.receiveResult(signIn, hub.getResultCode(), hub.getResultIntent());
        assertFalse(auth.get().isFinishing());
        assertTrue(TestHost.waitFor(() -> auth.get().isFinishing() && reloaded.get(), 5000));
    }

    /** Starts the activity that the app asked for last, which must be of this class. */
    private <T extends Activity> ActivityController<T> start(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** A watcher on the list's URI, as the list screen registers it. */
    private AtomicBoolean observe(String uri) {
        AtomicBoolean changed = new AtomicBoolean();
        app.getContentResolver().registerContentObserver(Uri.parse(uri), false, new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                changed.set(true);
            }
        });
        return changed;
    }

    /** The provider query that MediaBrowseProvider makes for a page of parentId, off the main thread. */
    private List<Map<String, String>> browse(String parentId) {
        Uri query = Uri.parse(parentId).buildUpon()
                .appendQueryParameter(MediaBrowserCompat.EXTRA_PAGE_SIZE, "90")
                .appendQueryParameter(MediaBrowserCompat.EXTRA_PAGE, "0").build();
        CompletableFuture<List<Map<String, String>>> result = CompletableFuture.supplyAsync(() -> {
            try (Cursor cursor = app.getContentResolver().query(query, null, null, null, null)) {
                if (cursor == null) return null;
                List<Map<String, String>> rows = new ArrayList<>();
                while (cursor.moveToNext()) {
                    Map<String, String> row = new HashMap<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) row.put(cursor.getColumnName(i), cursor.getString(i));
                    rows.add(row);
                }
                return rows;
            }
        });
        assertTrue(TestHost.waitFor(result::isDone, 10000));
        return result.join();
    }

    private static List<String> column(List<Map<String, String>> rows, String name) {
        List<String> values = new ArrayList<>();
        for (Map<String, String> row : rows) values.add(row.get(name));
        return values;
    }

    /** What a receiver gets from a playable item's URI. */
    private static byte[] fetch(String uri) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(uri).build()).execute().body().bytes();
    }

    private static byte[] file(File root, String path) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        byte[] bytes = ("content of " + path).getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), bytes);
        return bytes;
    }
}
