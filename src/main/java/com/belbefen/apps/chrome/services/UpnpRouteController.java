/*
 * Controls one UPnP device for a media route by sending AVTransport and RenderingControl actions
 * through a control point. The constructor looks up both services and binds the UPnP service. The
 * control point only arrives in onServiceConnected, so commands check isReady and do nothing until
 * then. play builds a DIDL item in playMedia, stops current playback, then playItem sets the
 * transport URI and sends Play. getStatus chains GetTransportInfo, then GetPositionInfo, then
 * reportState, storing each result in deviceInfo; reportState maps the transport state onto the
 * inherited stateBuilder and answers with buildStatusBundle. Volume is kept in deviceInfo in
 * device units, and volumeScale converts it to the route's 0..10 scale.
 */
package com.belbefen.apps.chrome.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.crashlytics.android.Crashlytics;
import com.belbefen.apps.chrome.data.DeviceInfo;
import com.belbefen.apps.chrome.utils.MediaUtils;

import java.net.URI;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.avtransport.callback.GetPositionInfo;
import org.jupnp.support.avtransport.callback.GetTransportInfo;
import org.jupnp.support.avtransport.callback.Pause;
import org.jupnp.support.avtransport.callback.Play;
import org.jupnp.support.avtransport.callback.Seek;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;
import org.jupnp.support.avtransport.callback.Stop;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.item.AudioItem;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.VideoItem;

/**
 * Route controller that drives a UPnP media renderer through its AVTransport and RenderingControl services.
 */
public class UpnpRouteController extends PlaybackRouteController {
    final String logTag = "UpnpRoute";
    /**
     * Holds the item last built by playMedia; the stop callback there plays it.
     */
    private Item currentItem;
    private RemoteDevice device;
    private ControlPoint controlPoint;
    /**
     * Looked up in the constructor and looked up again by getAvTransportService when still null.
     */
    private RemoteService avTransportService;
    /**
     * Looked up only in the constructor; volume calls skip their action when it is null.
     */
    private RemoteService renderingControlService;
    private AndroidUpnpService upnpService;

    /**
     * Device-unit volume used as working state between the volume steps.
     */
    private int volume = 50;
    /**
     * Either 1 or 10. It becomes 10 once GetVolume reads above 10, so route level 4 maps to device
     * 40.
     */
    private int volumeScale = 1;
    /**
     * Cleared in onRelease, so a second release does not unbind again.
     */
    private ServiceConnection serviceConnection;
    private DeviceInfo deviceInfo;

    public UpnpRouteController(Context context, RemoteDevice device) {
        super(context);
        this.device = device;
        deviceInfo = new DeviceInfo(device.getDetails().getFriendlyName());
        // A device without RenderingControl makes getActions throw. The catch logs the device and
        // the exception, and avTransportService keeps whatever findService returned.
        try {
            avTransportService = device.findService(new UDAServiceType("AVTransport"));
            renderingControlService = device.findService(new UDAServiceType("RenderingControl"));
            Action<RemoteService>[] actions = renderingControlService.getActions();
            // Sends the device's RenderingControl action list to the crash log.
            StringBuilder sb = new StringBuilder("Upnp ").append(device.getDisplayString()).append(":");
            for (Action<RemoteService> action : actions) {
                sb.append(action.toString()).append("\n");
            }
            Crashlytics.log(sb.toString());
        } catch (Exception e) {
            Crashlytics.log(device.getDisplayString());
            Crashlytics.logException(e);
        }
        serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                upnpService = (AndroidUpnpService) service;
                // The control point is cached and the volume is read as soon as the service
                // connects.
                controlPoint = upnpService.getControlPoint();
                fetchVolume();
            }

            public void onServiceDisconnected(ComponentName className) {
                upnpService = null;
            }
        };
        // The binding lasts until onRelease unbinds it.
        context.bindService(new Intent(context, AndroidUpnpServiceImpl.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Runs only when the device offers GetVolume. With no reading, deviceInfo's volume and a scale
     * of 1 stay in use.
     */
    private void fetchVolume() {
        if (getControlPoint() != null && renderingControlService != null && renderingControlService.getAction("GetVolume") != null) {
            controlPoint.execute(new org.jupnp.support.renderingcontrol.callback.GetVolume(renderingControlService) {
                public void received(ActionInvocation invocation, int currentVolume) {
                    // The scale is decided from the reading alone. A device at 30 gets scale 10,
                    // while a reading of 10 or less leaves the scale at 1.
                    if (currentVolume > 10) volumeScale = 10;
                    deviceInfo.setVolume(currentVolume);
                }

                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    Log.w(logTag, "Fail to set volume ! " + defaultMsg);
                }
            });
        }
    }

    @Override
    public void onRelease() {
        // The Stop request is sent first; unbinding does not wait for its result, which may never
        // come (not ready, or a failed Stop whose status query fails too).
        stop(null, new MediaRouter.ControlRequestCallback() {
            @Override
            public void onResult(Bundle data) {
            }
        });
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
        Log.v(logTag, "onRelease");
        super.onRelease();
    }

    @Override
    protected void getSessionStatus(Intent intent, MediaRouter.ControlRequestCallback callback) {
    }

    @Override
    public void remove(Intent intent, MediaRouter.ControlRequestCallback callback) {

    }

    @Override
    public void seek(Intent intent, MediaRouter.ControlRequestCallback callback) {
        // DEFAULT_DATA holds milliseconds, truncated to whole seconds before formatting; 95,500 ms
        // seeks to 95 s.
        long seconds = intent.getLongExtra("DEFAULT_DATA", 0) / 1000;
        String seekTarget = MediaUtils.formatDuration(seconds);
        seekTo(seekTarget, callback);
    }

    @Override
    public void fastForward(Intent intent, MediaRouter.ControlRequestCallback callback) {
        // The step is the duration in ms divided by 100000, clamped to 10..30 s. A 45 min item
        // (2,700,000 ms) steps 27 s, a 10 min item steps 10 s, and a 2 h item steps 30 s.
        long seekVal = Math.min(30, Math.max(10, currentMedia.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) / 100000));
        long time = deviceInfo.getCurrentPositionMs() / 1000 + seekVal;
        seekTo(MediaUtils.formatDuration(time), callback);
    }

    @Override
    public void rewind(Intent intent, MediaRouter.ControlRequestCallback callback) {
        // Uses the same step size as fastForward, subtracted from the current position.
        long seekVal = Math.min(30, Math.max(10, currentMedia.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) / 100000));
        long time = deviceInfo.getCurrentPositionMs() / 1000 - seekVal;
        seekTo(MediaUtils.formatDuration(time), callback);
    }

    /**
     * Both the AVTransport service and a control point are needed before any transport action can
     * be sent.
     */
    private boolean isReady() {
        return getAvTransportService() != null && getControlPoint() != null;
    }

    /**
     * Retries the service lookup when the constructor did not find it.
     */
    private RemoteService getAvTransportService() {
        if (avTransportService != null) {
            return avTransportService;
        } else {
            if (device != null) {
                avTransportService = device.findService(new UDAServiceType("AVTransport"));
            }
            return avTransportService;
        }
    }

    /**
     * Falls back to the bound service's control point, and logs the device when there is still
     * none.
     */
    private ControlPoint getControlPoint() {
        if (controlPoint != null) {
            return controlPoint;
        } else {
            if (upnpService != null) {
                controlPoint = upnpService.getControlPoint();
            }
            if (controlPoint == null) Crashlytics.log(device.getDisplayString());
            return controlPoint;
        }
    }

    /**
     * When not ready, nothing is sent and the callback is never answered. On success the reply
     * uses the stored duration; on failure the device's actual state is queried instead.
     */
    private void seekTo(String seekTarget, final MediaRouter.ControlRequestCallback callback) {
        if (isReady()) {
            getControlPoint().execute(new Seek(getAvTransportService(), seekTarget) {
                @Override
                public void success(ActionInvocation invocation) {
                    callback.onResult(buildStatusBundle(duration));
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation,
                                    String defaultMsg) {
                    getStatus(null, callback);
                }
            });
        }
    }

    @Override
    public void pause(final Intent intent, final MediaRouter.ControlRequestCallback callback) {
        // Requires the device to list Pause. Both outcomes answer through getStatus, so the caller
        // sees the device's real state.
        if (isReady() && getAvTransportService().getAction("Pause") != null) {
            getControlPoint().execute(new Pause(getAvTransportService()) {
                @Override
                public void success(ActionInvocation invocation) {
                    getStatus(null, callback);
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation,
                                    String defaultMsg) {
                    getStatus(null, callback);
                }
            });
        }
    }

    @Override
    public void resume(final Intent intent, final MediaRouter.ControlRequestCallback callback) {
        // Resumes by sending Play, with the same reporting as pause.
        if (isReady() && getAvTransportService().getAction("Play") != null) {
            getControlPoint().execute(new Play(getAvTransportService()) {
                @Override
                public void success(ActionInvocation invocation) {
                    getStatus(null, callback);
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation,
                                    String defaultMsg) {
                    getStatus(null, callback);
                }
            });
        }
    }

    @Override
    public void stop(final Intent intent, final MediaRouter.ControlRequestCallback callback) {
        if (isReady()) {
            try {
                // A device without a Stop action is answered locally as stopped, with the timer
                // stopped and buildStatusBundle(-100). This is the same value used by the other
                // stopped or failed answers here.
                if (getAvTransportService().getAction("Stop") == null && callback != null) {
                    stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, position, 0);
                    stopStatusTimer();
                    callback.onResult(buildStatusBundle(-100));
                    Crashlytics.log(device.getDisplayString());
                } else {
                    getControlPoint().execute(new Stop(getAvTransportService()) {
                        @Override
                        public void success(ActionInvocation invocation) {
                            // A confirmed Stop records the stopped state at the current position
                            // and stops the status timer.
                            stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, position, 0);
                            stopStatusTimer();
                            callback.onResult(buildStatusBundle(-100));
                        }

                        @Override
                        public void failure(ActionInvocation invocation, UpnpResponse operation,
                                            String defaultMsg) {
                            getStatus(null, callback);
                        }
                    });
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    @Override
    public void onUpdateVolume(int delta) {
        // Starts from the last known device volume. delta is in route steps, so with scale 10 a
        // delta of +1 adds 10.
        volume = deviceInfo.getVolume();
        int newVolume = delta * volumeScale;
        // Raises only below the top (10 × scale) and lowers only at or above one step. With scale
        // 10, device 40 and delta +1, volume becomes 50 and onSetVolume(5) is called.
        if (volume < 10 * volumeScale && newVolume > 0) volume = volume + newVolume;
        if (volume >= volumeScale && newVolume < 0) volume = volume + newVolume;
        onSetVolume(volume / volumeScale);
    }

    @Override
    public void onSetVolume(final int newVolume) {
        try {
            // The route level is converted to device units: level 5 with scale 10 sends 50.
            volume = newVolume * volumeScale;
            if (getControlPoint() != null && renderingControlService != null && renderingControlService.getAction("SetVolume") != null)
                controlPoint.execute(new org.jupnp.support.renderingcontrol.callback.SetVolume(renderingControlService,
                        volume) {
                    @Override
                    public void success(ActionInvocation invocation) {
                        // deviceInfo is updated only after the device confirms, and the route is
                        // told the level in route units.
                        deviceInfo.setVolume(volume);
                        sendVolumeChange(new Intent(context, UpnpRouteProviderService.class), volume / volumeScale);
                        Log.e(logTag, "set volume ! " + volume);
                    }

                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                        Log.w(logTag, "Fail to set volume ! " + defaultMsg);
                    }
                });
        } catch (Exception e) {

        }
    }

    @Override
    public void changeVolume(Intent intent, MediaRouter.ControlRequestCallback callback) {
        // Moves in steps of 10 device units whatever volumeScale is. 40 up gives 50, while 5 down
        // stays 5 because lowering needs at least 10. No result is sent to the callback.
        boolean direction = intent.getBooleanExtra("DEFAULT_DATA", true);
        volume = deviceInfo.getVolume();
        if (volume >= 0 && volume < 100 && direction) volume = volume + 10;
        if (volume >= 10 && volume <= 100 && !direction) volume = volume - 10;
        Service renderingControlService = device.findService(new UDAServiceType("RenderingControl"));
        if (getControlPoint() != null && renderingControlService != null && renderingControlService.getAction("SetVolume") != null)
            controlPoint.execute(new org.jupnp.support.renderingcontrol.callback.SetVolume(renderingControlService, volume) {
                @Override
                public void success(ActionInvocation invocation) {
                    Log.v(logTag, "Success to set volume");
                    deviceInfo.setVolume(volume);
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    Log.w(logTag, "Fail to set volume ! " + defaultMsg);
                }
            });
    }

    @Override
    protected void onPositionUpdate(long duration, long position) {
    }

    @Override
    public void enqueue(Intent intent, MediaRouter.ControlRequestCallback callback) {

    }

    @Override
    public void endSession(Intent intent, MediaRouter.ControlRequestCallback callback) {
        // Ending the session stops playback and unbinds through onRelease.
        onRelease();
    }

    /**
     * Sets the transport URI to the first resource of the item, then sends Play only after that
     * succeeds. A failure at either step answers with buildStatusBundle(-100).
     */
    private void playItem(Item currentItem, final MediaRouter.ControlRequestCallback callback) {
        DIDLParser parser = new DIDLParser();
        DIDLContent didl = new DIDLContent();
        didl.addItem(currentItem);
        String metadata = "";
        // If the DIDL metadata cannot be generated, the URI is still sent with empty metadata.
        try {
            metadata = parser.generate(didl);
        } catch (Exception e){
            Crashlytics.logException(e);
        }
        getControlPoint().execute(
                new SetAVTransportURI(getAvTransportService(), currentItem.getResources().get(0).getValue(), metadata) {

                    @Override
                    public void success(ActionInvocation invocation) {

                        controlPoint.execute(
                                new Play(getAvTransportService()) {

                                    @Override
                                    public void success(ActionInvocation invocation) {
                                        // Reported as buffering, because a confirmed Play does not
                                        // mean playback has begun; the status timer then polls for
                                        // the real state.
                                        stateBuilder.setState(PlaybackStateCompat.STATE_BUFFERING,position,0);
                                        callback.onResult(buildStatusBundle(duration));
                                        startStatusTimer();
                                    }

                                    @Override
                                    public void failure(ActionInvocation invocation,UpnpResponse operation,String defaultMsg) {
                                        stopStatusTimer();
                                        callback.onResult(buildStatusBundle(-100));
                                    }
                                });
                    }

                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation,
                                        String defaultMsg) {
                        callback.onResult(buildStatusBundle(-100));
                    }
                }
        );
    }

    private void playMedia(final Intent intent, final MediaRouter.ControlRequestCallback callback) {
        MediaMetadataCompat media = intent.getParcelableExtra("DEFAULT_DATA");
        // The display subtitle is read as the media's type string, for example "video/mp4".
        String mediaType = media.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
        String mediaUrl = media.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
        String imageUrl = media.getString(MediaMetadataCompat.METADATA_KEY_ART_URI);

        // A null media URI throws here, and play catches and logs it. Non-web URIs are
        // resolved through MusicService for both media and art.
        if (!Patterns.WEB_URL.matcher(mediaUrl).matches()) {
            mediaUrl = resolveUrl(media, MusicService.ContentType.MEDIA);
            imageUrl = resolveUrl(media, MusicService.ContentType.ART);
        }
        // Without a type, or with one that is not image, video or audio, no item class can be
        // chosen, so the caller gets -100 and nothing is sent.
        if (TextUtils.isEmpty(mediaType)) {
            callback.onResult(buildStatusBundle(-100));
            return;
        }
        // Checked in the order image, video, audio, so "video/mp4" builds a VideoItem. Every item
        // gets ids "1" and "99". The Res carries the type string and URL, with size, duration and
        // bitrate left null. Only audio passes the description as creator.
        if (mediaType.contains("image")) {
            currentItem = new ImageItem("1", "99", media.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE), "", new Res(mediaType, null, null, null, mediaUrl));
        } else if (mediaType.contains("video")) {
            currentItem = new VideoItem("1", "99", media.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE), "", new Res(mediaType, null, null, null, mediaUrl));
        } else if (mediaType.contains("audio")){
            currentItem = new AudioItem("1", "99", media.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE), media.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION), new Res(mediaType, null, null, null, mediaUrl));
        } else {
            callback.onResult(buildStatusBundle(-100));
            return;
        }
        if (!TextUtils.isEmpty(imageUrl)){
            // URI.create throws on a malformed art URL, which ends the request in play's catch.
            currentItem.replaceFirstProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(URI.create(imageUrl)));
        }
        // The current playback is stopped before the new item is played. The chain goes on if Stop
        // fails, since failure routes through getStatus, whose reportState calls this callback
        // when both status queries succeed.
        stop(null, new MediaRouter.ControlRequestCallback() {
            @Override
            public void onResult(Bundle data) {
                playItem(currentItem, callback);
            }
        });
    }

    @Override
    public void play(final Intent intent, final MediaRouter.ControlRequestCallback callback) {
        try {
            // Nothing is sent and no result is given until the control point and AVTransport
            // service are available.
            if (isReady()) {
                playMedia(intent, callback);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * First step of the status chain. On failure it only logs, so the callback is not answered.
     */
    public void requestTransportInfo(final Intent intent, final MediaRouter.ControlRequestCallback callback){
        if (isReady()){
            controlPoint.execute(new GetTransportInfo(getAvTransportService()) {
                public void received(ActionInvocation invocation, TransportInfo result) {
                    deviceInfo.setTransportInfo(result);
                    requestPositionInfo(intent,callback);
                }
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    Log.w(logTag, "Fail to get positionMillis info ! " + defaultMsg);
                }
            });
        }
    }

    /**
     * Second step; it runs only after transport info has been stored, so reportState sees both
     * results.
     */
    public void requestPositionInfo(final Intent intent, final MediaRouter.ControlRequestCallback callback){
        if (isReady()){
            controlPoint.execute(new GetPositionInfo(getAvTransportService()) {
                public void received(ActionInvocation invocation, PositionInfo result) {
                    deviceInfo.setPositionInfo(result);
                    reportState(intent,callback);
                }
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    Log.w(logTag, "Fail to get position info ! " + defaultMsg);
                }
            });
        }
    }

    private void reportState(Intent intent, MediaRouter.ControlRequestCallback callback){
        String mediaType = MediaUtils.metadataSubtitle(currentMedia);
        // Images have no timeline, so they are always reported as playing at position 0.
        if (mediaType.contains("image")){
            stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f);
        } else {
            duration = deviceInfo.getDuration();
            position = deviceInfo.getPosition();
            // Transport states not listed here leave stateBuilder as it was.
            switch (deviceInfo.getTransportInfo().getCurrentTransportState()) {
                case PLAYING:
                    stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, position, 1.0f);
                    break;
                case PAUSED_PLAYBACK:
                    stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, position, 0.0f);
                    break;
                case STOPPED:
                    stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, position, 0.0f);
                    break;
                case TRANSITIONING:
                    stateBuilder.setState(PlaybackStateCompat.STATE_BUFFERING, position, 0.0f);
                    break;
                case NO_MEDIA_PRESENT:
                    stateBuilder.setState(PlaybackStateCompat.STATE_NONE, position, 0.0f);
                    break;
            }
        }
        Log.e("babu", stateBuilder.build().toString());
        Bundle state = buildStatusBundle(duration);
        // callback may be null, as in status queries that only refresh the stored state.
        if (callback != null) callback.onResult(state);
    }

    @Override
    public void getStatus(final Intent intent,  MediaRouter.ControlRequestCallback callback) {
        try {
            // Exceptions thrown while starting the chain are logged and produce no answer.
            requestTransportInfo(intent,callback);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
