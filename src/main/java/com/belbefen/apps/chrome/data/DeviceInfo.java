/*
 * Caches what a renderer last reported and estimates the playback position between reports. Each
 * setPositionInfo stamps the monotonic clock, and getCurrentPositionMs adds the time since that
 * stamp while the transport state is PLAYING. Time strings are parsed to milliseconds on each
 * read, and duration and position read as 0 until a position has been set.
 */
package com.belbefen.apps.chrome.data;

import android.os.SystemClock;

import com.belbefen.apps.chrome.utils.MediaUtils;

import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;

/**
 * What a UPnP renderer last reported: volume, transport state and position. Times are in
 * milliseconds.
 */
public class DeviceInfo {
    private final String friendlyName;
    private int volume;
    private TransportInfo transportInfo;
    private PositionInfo positionInfo;
    /**
     * elapsedRealtime of the last position report; this clock keeps running in sleep and ignores
     * wall-clock changes.
     */
    private long positionTime;

    public DeviceInfo(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public TransportInfo getTransportInfo() {
        return transportInfo;
    }

    public void setTransportInfo(TransportInfo transportInfo) {
        this.transportInfo = transportInfo;
    }

    public void setPositionInfo(PositionInfo positionInfo) {
        this.positionInfo = positionInfo;
        positionTime = SystemClock.elapsedRealtime();
    }

    public long getDuration() {
        return positionInfo == null ? 0 : MediaUtils.parseTimeMs(positionInfo.getTrackDuration());
    }

    public long getPosition() {
        return positionInfo == null ? 0 : MediaUtils.parseTimeMs(positionInfo.getRelTime());
    }

    /**
     * The reported position, moved on by the time since the report while the renderer plays.
     */
    public long getCurrentPositionMs() {
        long position = getPosition();
        if (transportInfo != null && transportInfo.getCurrentTransportState() == TransportState.PLAYING) {
            // E.g. a report of 0:01:00 (60000 ms) read 2500 ms later gives 62500, capped at the
            // duration; a duration of 0 means unknown, so there is no cap.
            position += SystemClock.elapsedRealtime() - positionTime;
            long duration = getDuration();
            if (duration > 0) {
                position = Math.min(position, duration);
            }
        }
        return position;
    }
}
