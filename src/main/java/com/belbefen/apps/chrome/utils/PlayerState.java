/*
 * Snapshot of a player's state (current index, position, duration, rate, playing flag and repeat
 * mode) that can be passed in a Parcel. The Parcel constructor reads the fields in the order
 * writeToParcel writes them. getProgressPercent derives a whole-number percentage from position
 * and duration.
 */
package com.belbefen.apps.chrome.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class PlayerState implements Parcelable {
    public static final Creator<PlayerState> CREATOR = new Creator() {
        public PlayerState[] newArrayOf(int size) {
            return new PlayerState[size];
        }

        public PlayerState fromParcel(Parcel parcel) {
            return new PlayerState(parcel);
        }

        @Override
        public PlayerState createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public PlayerState[] newArray(int size) {
            return newArrayOf(size);
        }
    };
    private int currentIndex;
    private long positionMillis;
    private long durationMillis;
    private int rate;
    private boolean playing;
    private int repeatMode;

    public PlayerState() {
        // New states start with currentIndex -1 and repeatMode 1; all other fields are zero or
        // false.
        this.currentIndex = -1;
        this.repeatMode = 1;
    }

    protected PlayerState(Parcel parcel) {
        // These defaults are replaced at once by the values read from the Parcel.
        this.currentIndex = -1;
        this.repeatMode = 1;
        // Order matches writeToParcel: duration, rate, position, playing byte, index, repeat mode.
        this.durationMillis = parcel.readLong();
        this.rate = parcel.readInt();
        this.positionMillis = parcel.readLong();
        this.playing = parcel.readByte() != (byte) 0;
        this.currentIndex = parcel.readInt();
        this.repeatMode = parcel.readInt();
    }

    public String toString() {
        // Only duration, rate and position appear; playing, index and repeat mode are left out.
        return new StringBuffer("durationMillis:").append(this.durationMillis).append("--rate:").append(this.rate).append("--positionMillis:").append(this.positionMillis).toString();
    }

    public long getDurationMillis() {
        return this.durationMillis;
    }

    public void setDurationMillis(long durationMillis) {
        this.durationMillis = durationMillis;
    }

    public int getRate() {
        return this.rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public long getPositionMillis() {
        return this.positionMillis;
    }

    public void setPositionMillis(long positionMillis) {
        this.positionMillis = positionMillis;
    }

    public int getRepeatMode() {
        return this.repeatMode;
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public int getProgressPercent() {
        // A zero duration returns 0 instead of dividing by zero.
        if (this.positionMillis == 0 || this.durationMillis == 0) {
            return 0;
        }
        // Example: position 30000 over duration 120000 gives 30000 / 1200 = 25; the fraction is
        // truncated, and a position past the duration yields more than 100.
        return new Double(((double) this.positionMillis) / (((double) this.durationMillis) / 100.0d)).intValue();
    }

    public boolean isPlaying() {
        return this.playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // A field added here must be read back at the same point in the Parcel constructor.
        parcel.writeLong(this.durationMillis);
        parcel.writeInt(this.rate);
        parcel.writeLong(this.positionMillis);
        parcel.writeByte((byte) (this.playing ? 1 : 0));
        parcel.writeInt(this.currentIndex);
        parcel.writeInt(this.repeatMode);
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }
}
