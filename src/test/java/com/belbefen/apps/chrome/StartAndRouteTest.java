package com.belbefen.apps.chrome;

import android.app.Dialog;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.belbefen.apps.chrome.activities.MediaBrowserActivity;
import com.belbefen.apps.chrome.services.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The start (issue 5) and the cast chooser choosing a route through the app's providers (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class StartAndRouteTest {
    private MediaBrowserActivity activity;

    @Before
    public void start() throws Exception {
        TestHost.onThisMachine();
        TestHost.bindable(MusicService.class, MediaBrowserServiceCompat.SERVICE_INTERFACE);
        activity = Robolectric.buildActivity(MediaBrowserActivity.class).setup().get();
        TestHost.settle();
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
    public void chooserListsThePhoneAndSelectingItCreatesItsController() {
        // With only the default route selected the app asks for a device first.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = ((AlertDialog) dialog).getListView();
        MediaRouter.RouteInfo phone = (MediaRouter.RouteInfo) list.getAdapter().getItem(0);
        assertEquals("Phone", phone.getName());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TestHost.settle();

        MediaRouter.RouteInfo selected = MediaRouter.getInstance(RuntimeEnvironment.getApplication()).getSelectedRoute();
        assertEquals(phone.getId(), selected.getId());
        assertFalse(selected.isDefault());
        assertFalse(dialog.isShowing());
    }
}
