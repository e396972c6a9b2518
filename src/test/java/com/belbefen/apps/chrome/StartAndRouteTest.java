/*
 * Robolectric tests of the main browser right after it starts, with a UPnP renderer named "Living
 * Room TV" already running. The first checks the toolbar, drawer, media session and hidden mini
 * player. The second uses the device chooser that the start shows to pick the renderer, checks
 * that the cast button's description and color follow the pick, and then plays a video on the
 * renderer from the gallery after adding it to the media store. start prepares the host, media
 * session, bindable MusicService, storage permission, media store and renderer before building the
 * activity, so the activity sees all of them from its first frame; tearDown shuts the renderer
 * down.
 */
package com.belbefen.apps.chrome;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.graphics.drawable.ShapeDrawable;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.belbefen.apps.chrome.activities.MediaBrowserActivity;
import com.belbefen.apps.chrome.services.MusicService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import standin.media.MediaSessionServiceStandIn;
import standin.media.MediaStoreStandIn;
import standin.upnp.StandInRenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, the cast chooser choosing a route through the app's providers and the cast button
 * showing it, a UPnP renderer picked from the start playing a gallery video.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndRouteTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaBrowserActivity activity;
    /** Up before the start, as a user's receiver is. */
    private StandInRenderer renderer;
    /**
     * Media store registered in start; the gallery test adds its video to it.
     */
    private MediaStoreStandIn store;

    @Before
    public void start() throws Exception {
        TestHost.onThisMachine();
        MediaSessionServiceStandIn.install(app);
        TestHost.bindable(MusicService.class, MediaBrowserServiceCompat.SERVICE_INTERFACE);
        // The storage permission is granted before the activity is built.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        store = MediaStoreStandIn.register();
        renderer = new StandInRenderer("Living Room TV");
        activity = Robolectric.buildActivity(MediaBrowserActivity.class).setup().get();
        TestHost.settle();
    }

    @After
    public void tearDown() {
        renderer.shutdown();
    }

    @Test
    public void startsWithToolbarCastButtonAndConnectedSession() {
        assertNotNull(activity.getSupportActionBar());
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.media_routes).isVisible());
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertNotNull(MediaControllerCompat.getMediaController(activity));
        // Nothing plays, so the mini player is hidden.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_playback_controls).isHidden());
    }

    @Test
    public void chooserListsPhoneAndRendererWhosePickShowsOnTheButtonAndPlaysAGalleryVideo() throws Exception {
        // With only the default route selected the app asks for a device first.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = ((AlertDialog) dialog).getListView();
        // The phone's default route heads the list. The renderer comes from discovery and can
        // appear later, hence the wait.
        assertEquals("Phone", ((MediaRouter.RouteInfo) list.getAdapter().getItem(0)).getName());
        assertTrue("renderer listed", TestHost.waitFor(() -> row(list, "Living Room TV") >= 0, 20000));
        // The cast button tells "no receiver" from "casting to" the pick.
        ImageButton button = (ImageButton) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.media_routes).getActionView();
        assertEquals("Cast", button.getContentDescription());
        // The idle button's paint color is kept so it can be compared after the pick.
        int idle = ((ShapeDrawable) button.getDrawable()).getPaint().getColor();

        int row = row(list, "Living Room TV");
        // performItemClick with a row view from the adapter acts as a tap on the renderer's row.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        TestHost.settle();

        assertEquals("Living Room TV", MediaRouter.getInstance(app).getSelectedRoute().getName());
        assertFalse(dialog.isShowing());
        assertEquals("Casting to Living Room TV", button.getContentDescription());
        assertNotEquals(idle, ((ShapeDrawable) button.getDrawable()).getPaint().getColor());

        // A gallery video plays on it.
        File clip = new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4");
        // Writes 250000 bytes under Movies on external storage and registers them with the media
        // store as a video/mp4 titled Clip. The final wait needs the renderer to fetch exactly the
        // file's length.
        clip.getParentFile().mkdirs();
        Files.write(clip.toPath(), new byte[250000]);
        store.addFile(clip, "video/mp4", "Clip", null, null, 25000);
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.gallery, 0);
        assertTrue("gallery", TestHost.waitFor(() -> find(activity.findViewById(R.id.dummyLayout), "Clip") != null, 10000));
        View video = find(activity.findViewById(R.id.dummyLayout), "Clip");
        while (!(video.getParent() instanceof RecyclerView)) video = (View) video.getParent();
        video.performClick();
        assertTrue("video", TestHost.waitFor(() -> renderer.getFetchedBytes() == clip.length(), 15000));
    }

    /**
     * Index of the first route in the chooser with that name, or -1 if there is none.
     */
    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((MediaRouter.RouteInfo) list.getAdapter().getItem(i)).getName())) return i;
        }
        return -1;
    }

    /**
     * Depth-first, first match; null or non-visible views end the search of their subtree, so
     * hidden texts never match.
     */
    private static View find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
