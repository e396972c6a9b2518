package com.belbefen.apps.chrome;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;

import com.belbefen.apps.chrome.activities.MediaBrowserActivity;
import com.belbefen.apps.chrome.activities.providers.UpnpMediaService;
import com.belbefen.apps.chrome.model.MoviesProvider;
import com.belbefen.apps.chrome.services.MusicService;
import com.edevelopersmartscreen.R;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 15: extra sources and the movies provider. */
@RunWith(RobolectricTestRunner.class)
public class RestTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AndroidUpnpServiceImpl> upnp;
    private MusicService music;

    @Before
    public void setUp() throws Exception {
        TestHost.onThisMachine();
        // As ReceiverAppTest: the UPnP service's binder for the route provider's bind.
        upnp = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
        Intent intent = new Intent(app, AndroidUpnpServiceImpl.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), upnp.get().onBind(intent));
        music = TestHost.bindable(MusicService.class, MediaBrowserServiceCompat.SERVICE_INTERFACE);
    }

    @After
    public void tearDown() {
        music.onDestroy();
        upnp.destroy();
    }

    @Test
    public void drawerServersEntryFromUpnpMediaServiceOpensUpnpProvider() {
        TestHost.bindable(UpnpMediaService.class, "com.belbefen.apps.chrome.providers.AllScreenProviders");
        MediaBrowserActivity activity = Robolectric.buildActivity(MediaBrowserActivity.class).setup().get();
        TestHost.settle();
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        MenuItem found = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == Menu.NONE) found = menu.getItem(i);
        }
        assertNotNull(found);
        assertEquals("Servers", found.getTitle().toString());

        ((MenuBuilder) menu).performItemAction(found, 0);
        TestHost.settle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.dummyLayout);
        assertEquals("content://com.belbefen.apps.chrome.providers.upnp", shown.getArguments().getString("URI"));
        assertEquals("Servers", shown.getArguments().getString("TITLE"));
    }

    @Test
    public void moviesInsertReadUpdateDelete() {
        Uri first = resolver.insert(MoviesProvider.CONTENT_URI, movie("tt01", "zodiac"));
        Uri second = resolver.insert(MoviesProvider.CONTENT_URI, movie("tt02", "Alien"));
        try (Cursor all = resolver.query(MoviesProvider.CONTENT_URI, new String[]{"title"}, null, null, null)) {
            assertEquals(2, all.getCount());
            all.moveToFirst();
            assertEquals("Alien", all.getString(0));
        }
        try (Cursor one = resolver.query(first, new String[]{"_id", "title"}, null, null, null)) {
            assertEquals(1, one.getCount());
            one.moveToFirst();
            assertEquals(ContentUris.parseId(first), one.getLong(0));
            assertEquals("zodiac", one.getString(1));
        }
        ContentValues change = new ContentValues();
        change.put("playcount", "3");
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

    private static ContentValues movie(String imdb, String title) {
        ContentValues v = new ContentValues();
        for (String column : MoviesProvider.MoviesColumns.getRequiredColumns()) v.put(column, "");
        v.put("imdbnumber", imdb);
        v.put("title", title);
        return v;
    }
}
