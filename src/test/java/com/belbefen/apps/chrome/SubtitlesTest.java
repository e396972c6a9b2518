/*
 * Robolectric tests of choosing subtitles in the full-screen player when the selected route
 * reports SUBTITLE_AVAILABLE. playVideo registers the Receiver route provider and writes a video
 * with a matching .srt under Movies. It then selects the "TV" route, browses the folder through a
 * MediaBrowserCompat connected to MusicService, plays the first item and opens
 * FullScreenPlayerActivity. Each test picks a subtitle through the player's dialog, the download
 * search or SubtitleExplorer. assertReceiverShows then checks that the receiver was told the app's
 * subtitle URL and that this URL serves the .srt as WebVTT. The static told list is shared between
 * the route controller and the tests.
 */
package com.belbefen.apps.chrome;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.media.MediaRouteDescriptor;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteProviderDescriptor;
import android.support.v7.media.MediaRouteProviderService;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belbefen.apps.chrome.activities.FullScreenPlayerActivity;
import com.belbefen.apps.chrome.activities.SubtitleExplorer;
import com.belbefen.apps.chrome.services.MusicService;
import com.belbefen.apps.chrome.services.NullController;
import com.edevelopersmartscreen.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.media.MediaSessionServiceStandIn;
import standin.opensubtitles.OpenSubtitlesServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Subtitles on a receiver that takes them: beside the video, downloaded by title, added with the explorer. */
@RunWith(RobolectricTestRunner.class)
public class SubtitlesTest {
    /**
     * Two cues; the second cue's text is left as %s, so each test can tell which file reached the
     * receiver.
     */
    private static final String SRT = "1\n00:00:01,000 --> 00:00:04,000\nHello there\n\n2\n00:00:05,500 --> 00:00:07,000\n%s\n";
    /**
     * The same two cues in the WebVTT form the app is expected to serve: a header line, no cue
     * numbers, and dots instead of commas in the times.
     */
    private static final String VTT = "WEBVTT\n\n00:00:01.000 --> 00:00:04.000\nHello there\n\n00:00:05.500 --> 00:00:07.000\n%s\n\n";

    /** A receiver route that takes subtitles; its controller notes what it is told. */
    public static class Receiver extends MediaRouteProviderService {
        /**
         * Written by the route controller and polled by the tests; a CopyOnWriteArrayList lets
         * contains run while the controller adds entries without a
         * ConcurrentModificationException.
         */
        static final List<String> told = new CopyOnWriteArrayList<>();

        @Override
        public MediaRouteProvider onCreateMediaRouteProvider() {
            Bundle extras = new Bundle();
            // The extras put on the route descriptor mark the route as taking subtitles.
            extras.putBoolean("SUBTITLE_AVAILABLE", true);
            IntentFilter filter = new IntentFilter();
            filter.addCategory("com.belbefen.cast.category.ALLSCREEN");
            MediaRouteProvider provider = new MediaRouteProvider(this) {
                @Override
                public RouteController onCreateRouteController(String routeId) {
                    return new NullController(getContext()) {
                        @Override
                        protected void play(Intent intent, MediaRouter.ControlRequestCallback callback) {
                            // Each play records the subtitle URL resolved for the current media,
                            // which assertReceiverShows then looks for.
                            told.add("play " + resolveUrl(currentMedia, MusicService.ContentType.SUBTITLE));
                        }

                        @Override
                        protected void loadSubtitle(Intent intent, MediaRouter.ControlRequestCallback callback) {
                            // Records the SUBTITLE_AVAILABLE int from the intent, defaulting to 0;
                            // choosing None is expected to send -1.
                            told.add("subtitle " + intent.getIntExtra("SUBTITLE_AVAILABLE", 0));
                        }
                    };
                }
            };
            // A single route with id "tv" and name "TV", playback type 1, which playVideo later
            // selects by name.
            provider.setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(new MediaRouteDescriptor.Builder("tv", "TV")
                    .addControlFilter(filter).setPlaybackType(1).setExtras(extras).build()).build());
            return provider;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private MusicService service;
    private FullScreenPlayerActivity player;
    private File movies;
    private OpenSubtitlesServer openSubtitles;

    @Before
    public void playVideo() throws Exception {
        MediaSessionServiceStandIn.install(app);
        TestHost.onThisMachine();
        // told is static, so entries left by an earlier test are removed first.
        Receiver.told.clear();
        ComponentName receiver = new ComponentName(app, Receiver.class);
        // Registering the service with a MediaRouteProviderService intent filter lets MediaRouter
        // discover the Receiver provider.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForService(receiver, new IntentFilter("android.media.MediaRouteProviderService"));
        movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        movies.mkdirs();
        write(new File(movies, "bunny.mp4"), "video");
        write(new File(movies, "bunny.srt"), String.format(SRT, "Beside"));

        // bindable returns the MusicService instance, which is kept so that deliver can hand it
        // started-service intents.
        service = TestHost.bindable(MusicService.class, MediaBrowserServiceCompat.SERVICE_INTERFACE);
        TestHost.settle();
        // Selects every route named "TV" that MediaRouter knows after settling.
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(app).getRoutes()) {
            if (route.getName().equals("TV")) route.select();
        }
        // Browse the folder and play the video, as the app's file browser does.
        final MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, MusicService.class), new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        assertTrue(TestHost.waitFor(browser::isConnected, 5000));
        Bundle page = new Bundle();
        page.putInt(MediaBrowserCompat.EXTRA_PAGE, 0);
        // Requests page 0 with up to 90 children.
        page.putInt(MediaBrowserCompat.EXTRA_PAGE_SIZE, 90);
        final List<MediaBrowserCompat.MediaItem> items = new CopyOnWriteArrayList<>();
        // The filesExplorer provider URI with the folder's absolute path appended is the parent id
        // that lists that folder.
        browser.subscribe("content://com.belbefen.apps.chrome.providers.filesExplorer" + movies.getAbsolutePath(), page, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children, Bundle options) {
                items.addAll(children);
            }
        });
        assertTrue(TestHost.waitFor(() -> !items.isEmpty(), 5000));
        new MediaControllerCompat(app, browser.getSessionToken()).getTransportControls().playFromMediaId(items.get(0).getMediaId(), null);
        // The player opens only after the controller has received its first play.
        assertTrue(TestHost.waitFor(() -> Receiver.told.contains("play "), 5000));
        player = Robolectric.buildActivity(FullScreenPlayerActivity.class).setup().get();
        TestHost.settle();
    }

    @After
    public void stop() {
        // Only the download test starts the subtitle server, so the field is null in the other
        // tests.
        if (openSubtitles != null) openSubtitles.stop();
    }

    @Test
    public void subtitleBesideTheVideo() throws Exception {
        openDialog();
        clickRow(ShadowDialog.getLatestDialog(), "bunny.srt");
        assertReceiverShows("Beside");
        openDialog();
        // Choosing None makes the app send loadSubtitle with -1. deliver runs on each poll because
        // the app's request reaches MusicService through startService.
        clickRow(ShadowDialog.getLatestDialog(), "None");
        assertTrue(TestHost.waitFor(() -> { deliver(); return Receiver.told.contains("subtitle -1"); }, 5000));
    }

    @Test
    public void subtitleDownloadedByTitle() throws Exception {
        // The server answers from this folder; searching "buck bunny" is expected to list "Big
        // Buck Bunny" but not "Sintel".
        File catalogue = new File(app.getCacheDir(), "opensubtitles");
        catalogue.mkdirs();
        write(new File(catalogue, "Big Buck Bunny.srt"), String.format(SRT, "Downloaded"));
        write(new File(catalogue, "Sintel.srt"), String.format(SRT, "Other"));
        openSubtitles = new OpenSubtitlesServer(catalogue);
        // The subtitle dialog's positive button opens the search dialog, which press returns as
        // the latest dialog.
        AlertDialog search = press(openDialog(), AlertDialog.BUTTON_POSITIVE);
        ((EditText) search.findViewById(R.id.search)).setText("buck bunny");
        press(search, AlertDialog.BUTTON_POSITIVE);
        assertTrue(TestHost.waitFor(() -> findRow(search.getWindow().getDecorView(), "Big Buck Bunny") != null, 5000));
        assertTrue(findRow(search.getWindow().getDecorView(), "Sintel") == null);
        clickRow(search, "Big Buck Bunny");
        assertReceiverShows("Downloaded");
    }

    @Test
    public void subtitleAddedWithTheExplorer() throws Exception {
        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        downloads.mkdirs();
        write(new File(downloads, "added.srt"), String.format(SRT, "Added"));
        // The neutral button starts an activity for result; its intent is used to build
        // SubtitleExplorer, and the explorer's result is handed back to the player.
        press(openDialog(), AlertDialog.BUTTON_NEUTRAL);
        ShadowActivity.IntentForResult pick = shadowOf(player).getNextStartedActivityForResult();
        SubtitleExplorer explorer = Robolectric.buildActivity(SubtitleExplorer.class, pick.intent).setup().get();
        // From the explorer's first listing, the Download folder and then the file are tapped;
        // picking the file finishes the explorer.
        clickRow(explorer.getWindow().getDecorView(), "Download");
        clickRow(explorer.getWindow().getDecorView(), "added.srt");
        assertTrue(explorer.isFinishing());
        // receiveResult hands the explorer's result code and intent to the player, as Android
        // would through onActivityResult.
        shadowOf(player).receiveResult(pick.intent, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
        assertReceiverShows("Added");
    }

    /** The subtitle button of the full-screen remote. */
    private AlertDialog openDialog() {
        View button = player.findViewById(R.id.subTitle);
        // The button has to be visible, which depends on the selected route taking subtitles.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        TestHost.settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses the dialog's button; returns the dialog shown last. */
    private static AlertDialog press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        TestHost.settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The receiver is told the app's subtitle URL, where the app serves the .srt as WebVTT. */
    private void assertReceiverShows(String line) throws Exception {
        // The expected entry is "play " followed by the URL; substring(5) strips that prefix to
        // get the address to fetch.
        String url = "play http://127.0.0.1:8089/subtitle/subtitle.vtt";
        assertTrue(TestHost.waitFor(() -> { deliver(); return Receiver.told.contains(url); }, 5000));
        try (InputStream in = new URL(url.substring(5)).openStream()) {
            // A Scanner with the \A delimiter reads the whole response as one token.
            assertEquals(String.format(VTT, line), new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        // Cleared so that a later check in the same test waits for a new play instead of matching
        // this one.
        Receiver.told.clear();
    }

    /** Android delivers the app's startService calls to its running MusicService. */
    private void deliver() {
        // Robolectric records startService intents instead of running them; each recorded intent
        // is passed to the bound MusicService in order until none remain.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, 1);
        }
    }

    private static void clickRow(Dialog dialog, String text) {
        clickRow(dialog.getWindow().getDecorView(), text);
    }

    private static void clickRow(View root, String text) {
        // Settles both before searching and after the click, so the rows are present and the
        // click's work has run.
        TestHost.settle();
        View row = findRow(root, text);
        assertTrue("no row " + text, row != null);
        row.performClick();
        TestHost.settle();
    }

    /** The list row showing the text. */
    private static View findRow(View view, String text) {
        // A matching TextView's ancestors are climbed up to the RecyclerView's direct child, the
        // row that takes clicks.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = findRow(((ViewGroup) view).getChildAt(i), text);
                if (row != null) return row;
            }
        }
        return null;
    }

    private static void write(File file, String text) throws Exception {
        // Writes the text as UTF-8 bytes, replacing any existing file.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
