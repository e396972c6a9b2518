/*
 * Shows a full-screen media player that connects to MusicService through a MediaBrowserCompat,
 * builds a MediaControllerCompat from the session token, and mirrors the session's metadata and
 * playback state into the title, background art, seek bar and transport buttons. Button taps and
 * seek-bar drags go back out through the controller's transport controls. Subtitle choices are
 * sent to MusicService as start intents with action ACTION_SUBTITLE_TRACK. While playing, a
 * single-thread scheduler ticks once a second and posts updateProgress to a main-thread handler,
 * which estimates the position from the last stored state. The controller exists only after
 * onCreate's browser connection succeeds, so the click and seek handlers check it for null;
 * onDestroy cancels the tick, disconnects, unregisters the callback and shuts the scheduler down.
 */
package com.belbefen.apps.chrome.activities;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.edevelopersmartscreen.R;
import com.belbefen.apps.chrome.adapter.SubtitleSelectAdapter;
import com.belbefen.apps.chrome.activities.fragments.PlaylistFragment;
import com.belbefen.apps.chrome.services.MusicService;
import com.belbefen.apps.chrome.utils.SuperRecyclerView;
import com.belbefen.apps.chrome.utils.SubtitleConverter;
import com.belbefen.apps.chrome.utils.SubtitleFilenameFilter;
import com.belbefen.apps.chrome.utils.MediaUtils;
import com.belbefen.apps.chrome.utils.ItemClickListener;
import com.belbefen.apps.chrome.utils.SubtitleDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class FullScreenPlayerActivity extends AbstractBaseActivity implements View.OnClickListener{

    /**
     * Period in milliseconds between progress ticks, used as the scheduleAtFixedRate period.
     */
    private static final long PROGRESS_UPDATE_INTERNAL = 1000;
    /**
     * Delay before the first tick, so the bar moves 100 ms after scheduling instead of a full
     * second later.
     */
    private static final long PROGRESS_UPDATE_INITIAL_INTERVAL = 100;

    private ImageView mSkipNext;
    private ImageView mSkipPrev;
    private ImageView mPlayPause;
    private TextView mStart;
    private TextView mEnd;
    private SeekBar mSeekbar;
    private ProgressBar mProgressBar;
    private ImageView mRepeatButton;
    private ImageView mShuffleButton;
    private ImageView mSubtitleButton;
    private View mControllers;
    private Drawable mPauseDrawable;
    private Drawable mPlayDrawable;
    private ImageView mBackgroundImage;
    /**
     * Icon URI string last handed to Glide; loadBackgroundImage compares against it so repeated
     * metadata with the same art does not start a new load.
     */
    private String mArtUrl;

    /**
     * Latest non-null state passed to updatePlaybackState; updateProgress estimates from it and
     * does nothing while it is still null.
     */
    private PlaybackStateCompat mLastPlaybackState;

    /**
     * Created with the activity, so it is bound to the main looper; posts from the scheduler
     * thread therefore run updateProgress where views may be touched.
     */
    private final Handler mHandler = new Handler();
    /**
     * Future of the currently running periodic tick; scheduleSeekbarUpdate replaces it and
     * stopSeekbarUpdate cancels it.
     */
    private ScheduledFuture<?> mScheduleFuture;
    private final Runnable mUpdateProgressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };
    /**
     * Its one thread only fires the timer and never touches views itself; after onDestroy shuts it
     * down, scheduleSeekbarUpdate schedules nothing.
     */
    private final ScheduledExecutorService mExecutorService =
            Executors.newSingleThreadScheduledExecutor();

    private MediaBrowserCompat mMediaBrowser;

    /**
     * Registered in connectController after the initial pull of state, so from then on each state
     * or metadata change from the session refreshes the screen.
     */
    private final MediaControllerCompat.Callback mCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
            updatePlaybackState(state);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Null metadata means the session has nothing loaded, so the player screen closes
            // instead of keeping the old title and duration.
            if (metadata == null) {
                finish();
                return;
            }else {
                updateTitle(metadata.getDescription());
                updateDuration(metadata);
            }
        }


    };

    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    try {
                        connectController(mMediaBrowser.getSessionToken());
                    } catch (RemoteException e) {
                        // A failure here is only logged; no controller is set, so the
                        // controller-checking handlers do nothing.
                        Crashlytics.logException(e);
                    }
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_full_player);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }
        // The launch intent is read only on a fresh start, for an early title before the session
        // connects; after recreation connectController fills in the title from the session.
        if (savedInstanceState == null) {
            handleLaunchIntent(getIntent());
        }


        // The browser is created and connected on every onCreate, recreation included;
        // mConnectionCallback then builds the controller.
        mMediaBrowser = new MediaBrowserCompat(this,
                new ComponentName(this, MusicService.class),
                mConnectionCallback, null);
        mMediaBrowser.connect();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_full_screen_player,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so the queue item reports the event handled; any other item takes the
        // superclass's result.
        boolean hasClicked = true;
        switch (item.getItemId()){
            case R.id.queue:

                FragmentTransaction fs = getSupportFragmentManager().beginTransaction();
                // The queue item toggles: it adds a PlaylistFragment to dummyLayout when nothing
                // is there, otherwise removes whatever fragment occupies it.
                if(getSupportFragmentManager().findFragmentById(R.id.dummyLayout) == null)
                    fs.add(R.id.dummyLayout, new PlaylistFragment());
                else
                    fs.remove(getSupportFragmentManager().findFragmentById(R.id.dummyLayout));

                fs.commit();

                break;
            default:
                hasClicked = super.onOptionsItemSelected(item);
                break;
        }
        return hasClicked;
    }

    @Override
    protected void initContent() {
        mBackgroundImage = (ImageView) findViewById(R.id.background_image);
        // Multiplying by grey 180 scales each colour channel of the art to 180/255, about 71% of
        // its value.
        mBackgroundImage.setColorFilter(Color.rgb(180, 180, 180), PorterDuff.Mode.MULTIPLY);

        mPauseDrawable = ContextCompat.getDrawable(this, R.drawable.pause_big);
        mPlayDrawable = ContextCompat.getDrawable(this, R.drawable.play_big);


        mPlayPause = (ImageView) findViewById(R.id.playPause);
        mSkipNext = (ImageView) findViewById(R.id.next);
        mSkipPrev = (ImageView) findViewById(R.id.previous);
        mStart = (TextView) findViewById(R.id.startText);
        mEnd = (TextView) findViewById(R.id.endText);
        mSeekbar = (SeekBar) findViewById(R.id.seekBar1);
        mProgressBar = ((ProgressBar) findViewById(R.id.progressBar1));

        mShuffleButton = (ImageView) findViewById(R.id.shuffle);
        mRepeatButton = (ImageView) findViewById(R.id.repeat);
        mSubtitleButton = (ImageView) findViewById(R.id.subTitle);
        mControllers = findViewById(R.id.controllers);

        findViewById(R.id.stop).setOnClickListener(this);
        findViewById(R.id.rewind).setOnClickListener(this);
        findViewById(R.id.fastForward).setOnClickListener(this);
        mShuffleButton.setOnClickListener(this);
        mRepeatButton.setOnClickListener(this);
        mSkipNext.setOnClickListener(this);
        mSkipPrev.setOnClickListener(this);
        mSubtitleButton.setOnClickListener(this);

        mPlayPause.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MediaControllerCompat controller = MediaControllerCompat.getMediaController(FullScreenPlayerActivity.this);
                if (controller != null) {
                    PlaybackStateCompat state = controller.getPlaybackState();
                    if (state != null) {
                        // The command follows the session's reported state, not the icon: STOPPED
                        // and PAUSED both resume and start the tick, PLAYING and BUFFERING both
                        // pause and stop it, and other states such as NONE or ERROR do nothing.
                        switch (state.getState()) {
                            case PlaybackStateCompat.STATE_STOPPED: // fall through
                            case PlaybackStateCompat.STATE_PAUSED:
                                controller.getTransportControls().play();
                                scheduleSeekbarUpdate();
                                break;
                            case PlaybackStateCompat.STATE_PLAYING: // fall through
                            case PlaybackStateCompat.STATE_BUFFERING:
                                controller.getTransportControls().pause();
                                stopSeekbarUpdate();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        });

        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is in milliseconds, since updateDuration sets the max from
                // METADATA_KEY_DURATION, so dividing by 1000 gives seconds; 125000 shows as 2:05.
                mStart.setText(DateUtils.formatElapsedTime(progress / 1000));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Ticks stop while the user drags so updateProgress does not pull the thumb back
                // under the finger.
                stopSeekbarUpdate();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                MediaControllerCompat controller = MediaControllerCompat.getMediaController(FullScreenPlayerActivity.this);
                // Until connectController has attached a controller there is nothing to seek.
                if (controller != null) {
                    // The seek goes out only on release, using the bar's millisecond value;
                    // ticking resumes, though scheduleSeekbarUpdate returns early if the state
                    // lacks ACTION_PLAY_PAUSE.
                    controller.getTransportControls().seekTo(seekBar.getProgress());
                    scheduleSeekbarUpdate();
                }
            }
        });
    }

    /**
     * Shows the subtitle button only when the metadata subtitle contains "video", the selected
     * MediaRouter route is not the default route, and that route's extras hold SUBTITLE_AVAILABLE
     * true; otherwise hides it, and returns whether it is shown.
     */
    private boolean updateSubtitleButton(MediaMetadataCompat metadata){
        boolean available = false;
        MediaRouter mRouter = MediaRouter.getInstance(this);
        try {
            if(MediaUtils.metadataSubtitle(metadata).contains("video")
                    && !mRouter.getSelectedRoute().isDefault()
                    && mRouter.getSelectedRoute().getExtras().getBoolean("SUBTITLE_AVAILABLE")){
                mSubtitleButton.setVisibility(View.VISIBLE);
                available = true;
            }
        }catch (Exception ex){
            // Any exception from these checks is logged and counts as unavailable, so the button
            // ends up hidden.
            Crashlytics.logException(ex);
        }

        if(!available)
            mSubtitleButton.setVisibility(View.GONE);

        return available;
    }

    @Override
    public void onClick(View v) {
        // No button here has any effect until a controller is attached.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller != null) {
            switch (v.getId()) {
                case R.id.stop:
                    // Stop sends the command and then closes the screen at once.
                    controller.getTransportControls().stop();
                    finish();
                    break;
                case R.id.rewind:
                    controller.getTransportControls().rewind();
                    break;
                case R.id.fastForward:
                    controller.getTransportControls().fastForward();
                    break;
                case R.id.previous:
                    controller.getTransportControls().skipToPrevious();
                    break;
                case R.id.next:
                    controller.getTransportControls().skipToNext();
                    break;
                case R.id.shuffle:
                    // Shuffle toggles between ALL and NONE; the tinted icon marks ALL and the
                    // plain shuffle_off icon marks NONE. Any mode other than ALL, such as GROUP,
                    // switches to ALL.
                    if (controller.getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
                        mShuffleButton.setImageResource(R.drawable.shuffle_off);
                        controller.getTransportControls().setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);
                    } else {
                        mShuffleButton.setImageDrawable(MediaUtils.tintedDrawable(this, R.drawable.shuffle_off));
                        controller.getTransportControls().setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
                    }
                    break;
                case R.id.repeat:
                    // Repeat cycles NONE to ONE to ALL and back to NONE, with tinted icons for ONE
                    // and ALL; a mode outside these three, such as GROUP, is left unchanged.
                    if (controller.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_NONE) {
                        mRepeatButton.setImageDrawable(MediaUtils.tintedDrawable(this, R.drawable.repeat_one));
                        controller.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE);
                    } else if (controller.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ONE) {
                        mRepeatButton.setImageDrawable(MediaUtils.tintedDrawable(this, R.drawable.repeat));
                        controller.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
                    } else if (controller.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ALL) {
                        mRepeatButton.setImageResource(R.drawable.repeat);
                        controller.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_NONE);
                    }
                    break;
                case R.id.subTitle:
                    showSubtitleDialog();
                    break;
            }
        }
    }

    /**
     * Attaches a controller to the activity and pulls the current state and metadata once, because
     * mCallback reports only later changes.
     */
    private void connectController(MediaSessionCompat.Token token) throws RemoteException{
        // Create a controller from the session token
        MediaControllerCompat mediaController = new MediaControllerCompat(this, token);

        // Set before anything else so that updatePlaybackState and scheduleSeekbarUpdate, called
        // below, find the controller through getMediaController.
        MediaControllerCompat.setMediaController(this, mediaController);

        // If there is a problem, abort.
        if (mediaController.getMetadata() == null) {
            finish();
            return;
        } else {

            // Register a Callback to stay in sync
            mediaController.registerCallback(mCallback);
            // updatePlaybackState stores mLastPlaybackState before updateDuration sets the bar's
            // max and updateProgress places the thumb, so the first position is drawn against the
            // right scale.
            PlaybackStateCompat state = mediaController.getPlaybackState();
            updatePlaybackState(state);
            MediaMetadataCompat metadata = mediaController.getMetadata();
            if (metadata != null) {
                updateSubtitleButton(metadata);
                updateTitle(metadata.getDescription());
                updateDuration(metadata);
            }
            updateProgress();


            // For PLAYING, updatePlaybackState has already scheduled the tick, and rescheduling
            // replaces that future rather than adding a second one; for BUFFERING this is what
            // starts ticking, since updatePlaybackState stopped it.
            if (state != null && (state.getState() == PlaybackStateCompat.STATE_PLAYING ||
                            state.getState() == PlaybackStateCompat.STATE_BUFFERING)) {
                scheduleSeekbarUpdate();
            }

            // A GET_STATUS custom action with no arguments is sent to the session once setup is
            // done.
            mediaController.getTransportControls().sendCustomAction("android.media.intent.action.GET_STATUS", null);
        }
    }

    /**
     * Builds a list whose entry 0 is a "none" placeholder, then the language from
     * METADATA_KEY_COMPILATION if present, then subtitle files found beside a local video;
     * METADATA_KEY_TRACK_NUMBER gives the selected entry.
     */
    private void showSubtitleDialog() {
        final MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        final MediaMetadataCompat metadata = controller.getMetadata();
        String lang = metadata.getString(MediaMetadataCompat.METADATA_KEY_COMPILATION);
        long selectedTrackID = metadata.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.choose_subtitle);

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_subtitle, null);
        final SuperRecyclerView recyclerView = (SuperRecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        final List<File> trackList  = new ArrayList<>();
        // Index 0 is always the "none" entry, so a list position minus 1 is the track index sent
        // to the service; position 2 sends SUBTITLE_AVAILABLE 1.
        trackList.add(0, new File(getString(R.string.none)));
        // With no language entry the selection becomes -1, which the adapter receives as the
        // selected ID and the click handler uses through trackId.
        if(!TextUtils.isEmpty(lang))
            trackList.add(new File(lang));
        else
            selectedTrackID = -1;

        String videoPath = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
        // Only paths that are not web URLs are scanned for sibling subtitle files. listFiles
        // returns null when the directory cannot be listed, which the check below skips.
        if(!Patterns.WEB_URL.matcher(videoPath).matches()) {
            File parentDir = new File(videoPath).getParentFile();
            File[] subTitlesList = parentDir.listFiles(new SubtitleFilenameFilter(videoPath));
            if (subTitlesList != null && subTitlesList.length > 0) {
                trackList.addAll(Arrays.asList(subTitlesList));
            }
        }

        builder.setView(view);
        builder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
                // Searches by display title with language "en"; a null file from the listener
                // sends nothing, and a found file is sent as track index 0.
                new SubtitleDownloader(FullScreenPlayerActivity.this, "en", title, new SubtitleDownloader.SubtitleListener() {
                    @Override
                    public void onSubtitleReady(File file) {
                        if(file != null) {
                            Intent service = new Intent(FullScreenPlayerActivity.this, MusicService.class);
                            service.setAction("ACTION_SUBTITLE_TRACK");
                            service.putExtra("SUBTITLE_AVAILABLE", 0);
                            service.putExtra("DEFAULT_DATA", file.getPath());
                            startService(service);
                        }
                    }
                });
            }
        });
        builder.setNeutralButton(R.string.subtitle_add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Intent intent = new Intent(FullScreenPlayerActivity.this, SubtitleExplorer.class);
                // Request code 100 is the one onActivityResult checks for.
                startActivityForResult(intent, 100);
            }
        });

        final AlertDialog dialog = builder.create();
        // Copied into a final local so the anonymous listener below can read it.
        final long trackId = selectedTrackID;

        recyclerView.setAdapter(new SubtitleSelectAdapter(this, selectedTrackID, trackList, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent service = new Intent(FullScreenPlayerActivity.this, MusicService.class);
                service.setAction("ACTION_SUBTITLE_TRACK");
                // The "none" entry sends -1 with no file.
                if(position == 0){
                    service.putExtra("SUBTITLE_AVAILABLE", -1);
                    startService(service);
                }else {
                    service.putExtra("SUBTITLE_AVAILABLE", position - 1);
                    File file = trackList.get(position);
                    // A path containing "vtt" is sent as it is only when there is no embedded
                    // track (trackId -1). Every other choice goes through downloadSubtitle,
                    // which converts an .srt file first.
                    if(file.getPath().contains("vtt") && trackId == -1)
                        startService(service.putExtra("DEFAULT_DATA", file.getPath()));
                    else
                        downloadSubtitle(file);
                }
                // The dialog closes after any item is chosen.
                dialog.dismiss();
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));


        dialog.show();
    }

    @Override
    public void onActivityResult(int request, int response, Intent data) {
        super.onActivityResult(request, response, data);
        if (response == RESULT_OK) {
            if (request == 100) {
                File file = (File) data.getSerializableExtra("DEFAULT_DATA");
                if(file.getPath().endsWith("vtt")) {
                    Intent service = new Intent(this, MusicService.class);
                    service.setAction("ACTION_SUBTITLE_TRACK");
                    service.putExtra("SUBTITLE_AVAILABLE", 0);
                    service.putExtra("DEFAULT_DATA", file.getPath());
                    startService(service);
                }else
                    downloadSubtitle(file);
            }
        }
    }

    /**
     * Runs the conversion on a background thread and sends the resulting path, if any, to the
     * service from onPostExecute on the main thread.
     */
    private void downloadSubtitle(final File subtitle){

        new AsyncTask<Void, Void, File>(){

            ProgressDialog progressDialog;

            @Override
            protected File doInBackground(Void... params) {

                return convertFile(params);
            }

            @Override
            protected void onPostExecute(File file) {
                publishResult(file);
            }


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            protected File convertFile(Void... params) {

                // Paths ending in vtt pass through unchanged, and everything else goes to
                // convertSrtFile. A .vtt picked in the dialog while an embedded track exists
                // therefore arrives here unchanged and reaches the service as index 0, not its
                // list position.
                File file = subtitle.getPath().endsWith("vtt") ? subtitle : SubtitleConverter.convertSrtFile(FullScreenPlayerActivity.this, subtitle);

                return file;
            }

            protected void publishResult(File result) {
                // A subtitle that could not be read converts to null, and nothing is sent.
                if (result == null) return;
                Intent service = new Intent(FullScreenPlayerActivity.this, MusicService.class);
                service.setAction("ACTION_SUBTITLE_TRACK");
                service.putExtra("SUBTITLE_AVAILABLE", 0);
                service.putExtra("DEFAULT_DATA", result.getPath());
                startService(service);
            }
        }.execute();
    }

    /**
     * Reads a MediaDescriptionCompat extra so the title and art appear before the session
     * connects; a missing intent or extra leaves the screen as it is.
     */
    private void handleLaunchIntent(Intent intent) {
        if (intent != null) {
            MediaDescriptionCompat description = intent
                    .getParcelableExtra("com.belbefen.apps.musicplayer.CURRENT_MEDIA_DESCRIPTION");
            if (description != null) {
                updateTitle(description);
            }
        }
    }

    /**
     * Restarts the one-second tick. It cancels any earlier future first, so only one runs, and
     * schedules only while the executor is not shut down. The scheduler thread merely posts to
     * mHandler, so updateProgress runs on the main thread.
     */
    private void scheduleSeekbarUpdate() {
        PlaybackStateCompat state = MediaControllerCompat.getMediaController(this).getPlaybackState();
        // Only track progress when the session supports play/pause
        if (state == null || (state.getActions() & PlaybackStateCompat.ACTION_PLAY_PAUSE) == 0) {
            return;
        }
        stopSeekbarUpdate();
        if (!mExecutorService.isShutdown()) {
            mScheduleFuture = mExecutorService.scheduleAtFixedRate(
                    new Runnable() {
                        @Override
                        public void run() {
                            mHandler.post(mUpdateProgressTask);
                        }
                    }, PROGRESS_UPDATE_INITIAL_INTERVAL,
                    PROGRESS_UPDATE_INTERNAL, TimeUnit.MILLISECONDS);
        }
    }

    private void stopSeekbarUpdate() {
        if (mScheduleFuture != null) {
            // cancel(false) does not interrupt a tick in progress, so one update already posted to
            // mHandler may still run after this call.
            mScheduleFuture.cancel(false);
        }
    }

    @Override
    public void onDestroy() {
        // Stopping the tick comes before shutdown, and shutdown makes any later
        // scheduleSeekbarUpdate call a no-op through its isShutdown check.
        super.onDestroy();
        stopSeekbarUpdate();
        if (mMediaBrowser != null) {
            mMediaBrowser.disconnect();
        }
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller != null) {
            controller.unregisterCallback(mCallback);
        }
        mExecutorService.shutdown();
    }

    private void loadBackgroundImage(@NonNull MediaDescriptionCompat description) {
        if(description.getIconUri() == null)
            return;

        String artUrl = description.getIconUri().toString();
        // Glide loads only when the URI string differs from the last one; while it loads, the
        // description's icon is shown as the placeholder.
        if (!TextUtils.equals(artUrl, mArtUrl)) {
            Glide.with(this).load(description.getIconUri())
                    .apply(new com.bumptech.glide.request.RequestOptions().placeholder(MediaUtils.iconForDescription(description)))
                    .into(mBackgroundImage);
            mArtUrl = artUrl;
        }
    }
    private void updateTitle(MediaDescriptionCompat description) {
        // Skipped while finishing, so a callback that arrives after finish(), such as the
        // null-metadata path, does not touch the action bar.
        if (description == null || isFinishing()) {
            return;
        }
        getSupportActionBar().setTitle(description.getTitle());
        loadBackgroundImage(description);
    }

    private void updateDuration(MediaMetadataCompat metadata) {
        if(metadata == null)
            return;
        // Duration in milliseconds is narrowed to int for the SeekBar; 215000 ms sets the max to
        // 215000 and shows 3:35. A missing key reads as 0.
        int duration = (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        mSeekbar.setMax(duration);
        mEnd.setText(DateUtils.formatElapsedTime(duration / 1000));
    }

    /**
     * Stores the state for progress estimates, sets the play/pause, spinner and tick for each
     * state, then re-syncs button visibility, shuffle and repeat icons and the subtitle button
     * from the controller.
     */
    private void updatePlaybackState(PlaybackStateCompat state) {

        if (state == null) {
            return;
        }
        mLastPlaybackState = state;
        // PAUSED and NONE/STOPPED differ only in that PAUSED also shows mControllers; BUFFERING
        // swaps the play/pause button for the spinner and stops ticking.
        switch (state.getState()) {
            case PlaybackStateCompat.STATE_PLAYING:
                mProgressBar.setVisibility(View.INVISIBLE);
                mPlayPause.setVisibility(View.VISIBLE);
                mPlayPause.setImageDrawable(mPauseDrawable);
                mControllers.setVisibility(View.VISIBLE);
                scheduleSeekbarUpdate();
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                mControllers.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
                mPlayPause.setVisibility(View.VISIBLE);
                mPlayPause.setImageDrawable(mPlayDrawable);
                stopSeekbarUpdate();
                break;
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_STOPPED:
                mProgressBar.setVisibility(View.INVISIBLE);
                mPlayPause.setVisibility(View.VISIBLE);
                mPlayPause.setImageDrawable(mPlayDrawable);
                stopSeekbarUpdate();
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                mPlayPause.setVisibility(View.INVISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
                stopSeekbarUpdate();
                break;
            default:
                break;
        }

        // Visibility follows the session's action bitmask and runs after the switch, so it
        // overrides it. In BUFFERING the switch hides mPlayPause, but if ACTION_PLAY_PAUSE is set
        // the last line shows it again. seekController is keyed to ACTION_FAST_FORWARD, not a seek
        // action.
        findViewById(R.id.fastForward).setVisibility(((state.getActions() & PlaybackStateCompat.ACTION_FAST_FORWARD) == 0) ? View.GONE : View.VISIBLE);
        findViewById(R.id.rewind).setVisibility(((state.getActions() & PlaybackStateCompat.ACTION_REWIND) == 0) ? View.GONE : View.VISIBLE);
        findViewById(R.id.seekController).setVisibility(((state.getActions() & PlaybackStateCompat.ACTION_FAST_FORWARD) == 0) ? View.GONE : View.VISIBLE);
        mPlayPause.setVisibility(((state.getActions() & PlaybackStateCompat.ACTION_PLAY_PAUSE) == 0) ? View.GONE : View.VISIBLE);

        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if(controller != null) {

            // Icons are redrawn from the controller's modes on each state change, using the same
            // tint scheme as onClick, so changes made elsewhere also show here.
            if (controller.getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
                mShuffleButton.setImageDrawable(MediaUtils.tintedDrawable(this, R.drawable.shuffle_off));
            } else {
                mShuffleButton.setImageResource(R.drawable.shuffle_off);
            }

            if (controller.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_NONE) {
                mRepeatButton.setImageResource(R.drawable.repeat);
            } else if (controller.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ONE) {
                mRepeatButton.setImageDrawable(MediaUtils.tintedDrawable(this, R.drawable.repeat_one));
            }

            if (controller.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ALL) {
                mRepeatButton.setImageDrawable(MediaUtils.tintedDrawable(this, R.drawable.repeat));
            }
            MediaMetadataCompat metadata = controller.getMetadata();
            // updateSubtitleButton runs for its visibility effect; when the button is shown, a
            // TRACK_NUMBER above -1, a selected track, gets the tinted icon and -1 the plain one.
            if (metadata != null && updateSubtitleButton(metadata)) {
                if(metadata.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER) > -1)
                    mSubtitleButton.setImageDrawable(MediaUtils.tintedDrawable(this, R.drawable.ic_subtitle));
                else
                    mSubtitleButton.setImageResource(R.drawable.ic_subtitle);
            }
        }
    }

    /**
     * Called from the tick through mHandler and once directly from connectController; both calls
     * run on the main thread.
     */
    private void updateProgress() {
        if (mLastPlaybackState == null) {
            return;
        }
        long currentPosition = mLastPlaybackState.getPosition();
        if (mLastPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            // While playing, estimate the current position from the time elapsed since
            // the last position update.
            long timeDelta = SystemClock.elapsedRealtime() -
                    mLastPlaybackState.getLastPositionUpdateTime();
            // Only playing advances, at the playback speed; paused, stopped and buffering keep
            // the stored position. For example, a position of 30000 ms reported 2000 ms ago at
            // speed 1 puts the seek bar at 32000. The (int) casts wrap for positions beyond
            // Integer.MAX_VALUE milliseconds.
            currentPosition += (int) timeDelta * mLastPlaybackState.getPlaybackSpeed();
        }
        // setProgress also fires onProgressChanged, which rewrites the elapsed-time label, so the
        // label follows each tick.
        mSeekbar.setProgress((int) currentPosition);
    }
}
