/*
 * Holds one playable or viewable item (title, path, stream and image URLs, MIME type, duration,
 * subtitles, cached files and playback flags) and carries it between components as a Parcelable.
 * Each constructor builds it from a different source: a cursor row, a plain path, a Media record
 * or a media-browser item. setMimeType must run before setPath, because setPath reads duration,
 * bitrate and size only when the object is not an image. writeToParcel and the Parcel constructor
 * handle the same fields in the same order.
 */
package com.belbefen.apps.chrome.utils;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaBrowserCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Patterns;

import com.belbefen.apps.chrome.instagram.Media;

import java.io.File;
import java.util.ArrayList;

public class MediaObject implements Parcelable {
    /**
     * createFromParcel delegates to the Parcel constructor; newArray only allocates the array.
     */
    public static final Creator<MediaObject> CREATOR = new Creator() {
        public MediaObject[] newArrayOf(int size) {
            return new MediaObject[size];
        }

        public MediaObject fromParcel(Parcel parcel) {
            return new MediaObject(parcel);
        }

        @Override
        public MediaObject createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public MediaObject[] newArray(int size) {
            return newArrayOf(size);
        }
    };
    public static final String KEY_DURATION = "mediaDuration";
    public static final String KEY_DURATION_MILLIS = "mediaDurationMillis";
    public static final String KEY_IMAGE_URL = "mediaImageUrl";
    public static final String KEY_MIME = "mediaMime";
    public static final String KEY_SUBTITLE_URL = "subtitleUrl";
    public static final String KEY_TITLE = "mediaTitle";
    public static final String KEY_URL_PATH = "mediaUrlpath";
    private long bitrate;
    private boolean cached;
    private boolean selected;
    private String description;
    private String durationText;
    private long durationMillis;
    private String imageUrl;
    private boolean image;
    private String mimeType;
    private String path;
    private String streamUrl;
    private File file;
    /**
     * files starts as an empty list, so addFile works at once; extraFiles stays null until
     * addExtraFile, setExtraFiles or unparcelling sets it.
     */
    private ArrayList<File> extraFiles;
    private ArrayList<File> files = new ArrayList();
    private String title;
    private String subtitleUrl;
    private String subtitlePath;
    private long lastPosition;
    private long fileSize;

    public MediaObject() {
    }

    public MediaObject(Cursor cursor) {
        // Columns read are 0 for the subtitle URL, 1 for the title, 2 for the path, 3 for the MIME
        // type and, for audio, 5 as the id passed to albumArtUri. The MIME type is set before the
        // path so that setPath knows whether to skip image metadata.
        setSubtitleUrl(cursor.getString(0));
        setMimeType(cursor.getString(3));
        setPath(cursor.getString(2));
        setTitle(cursor.getString(1));
        // For audio rows the stream URL is the album-art URI rather than the path; every other
        // type streams from the path.
        if (getMimeType().contains("audio")) {
            setStreamUrl(MediaUtils.albumArtUri(cursor.getLong(5)));
        } else {
            setStreamUrl(getPath());
        }
    }

    /**
     * title and mimeType are optional. When mimeType is empty, the MIME type is guessed from the
     * path.
     */
    public MediaObject(String path, String title, String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            setMimeType(MediaUtils.guessMimeType(path));
        } else {
            setMimeType(mimeType);
        }
        if (getMimeType().contains("image")) {
            setImage(true);
        } else {
            setImage(false);
        }
        setPath(path);
        setStreamUrl(path);
        // Example: the path "/sdcard/Movies/clip.mp4" with no title gives the title "clip.mp4".
        if (TextUtils.isEmpty(title)) {
            setTitle(new File(path).getName());
        } else {
            setTitle(title);
        }
    }

    protected MediaObject(Parcel in) {
        // Reads must match writeToParcel field for field; booleans come back from single bytes,
        // where any non-zero value means true.
        this.title = in.readString();
        this.path = in.readString();
        this.streamUrl = in.readString();
        this.imageUrl = in.readString();
        this.mimeType = in.readString();
        this.durationMillis = in.readLong();
        this.durationText = in.readString();
        this.description = in.readString();
        this.image = in.readByte() != (byte) 0;
        this.subtitleUrl = in.readString();
        this.cached = in.readByte() != (byte) 0;
        // Both lists are created fresh before readList fills them, so neither is null after
        // unparcelling.
        this.files = new ArrayList();
        in.readList(this.files, File.class.getClassLoader());
        this.extraFiles = new ArrayList();
        in.readList(this.extraFiles, File.class.getClassLoader());
        this.subtitlePath = in.readString();
        this.file = (File) in.readSerializable();
        this.lastPosition = in.readLong();
        this.selected = in.readByte() != (byte) 0;
        this.bitrate = in.readLong();
        this.fileSize = in.readLong();
    }

    public MediaObject(Media media) {
        setMimeType(media.getType());
        // The stream URL is always the default image URL, for videos too; the path takes the
        // default video URL unless the type equals "image" in any letter case.
        setStreamUrl(media.getImages().getDefault().getUrl());
        setTitle(media.getCaption());
        if (media.getType().equalsIgnoreCase("image")) {
            setPath(media.getImages().getDefault().getUrl());
        } else {
            setPath(media.getVideos().getDefault().getUrl());
        }
    }

    public MediaObject(MediaBrowserCompat.MediaItem mediaItem) {
        // The media id is stored as the subtitle URL, and the MIME type and path both come from
        // the path component of the media URI.
        setSubtitleUrl(mediaItem.getMediaId());
        setMimeType(MediaUtils.guessMimeType(mediaItem.getDescription().getMediaUri().getPath()));
        setPath(mediaItem.getDescription().getMediaUri().getPath());
        setTitle(mediaItem.getDescription().getTitle().toString());
        // Audio items leave the stream URL unset here.
        if (!getMimeType().contains("audio")) {
            setStreamUrl(getPath());
        }
    }

    public void loadMetadata(String path) {
        // Only non-web paths are probed; a URL matching Patterns.WEB_URL keeps whatever duration
        // setPath already computed.
        if (!Patterns.WEB_URL.matcher(path).matches()) {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                mediaMetadataRetriever.setDataSource(path);
                // extractMetadata can return null, which makes parseLong throw; the catch ignores
                // it, so a failed duration read also skips bitrate and file size, and a failed
                // bitrate read skips file size.
                setDurationMillis(Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                setBitrate(Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)));
                setFileSize(new File(path).length());
            } catch (Exception e) {
            } finally {
                // Runs after success or failure, so the retriever is always released.
                MediaUtils.release(mediaMetadataRetriever);
            }
        }
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
        // Images skip all duration work, so for an image setMimeType, which sets the image flag,
        // must be called first to avoid probing.
        if (!isImage()) {
            // MediaUtils.durationMs gives a first value; loadMetadata may then overwrite it, and
            // the text is recomputed last from whichever value remains.
            this.durationMillis = MediaUtils.durationMs(path);
            loadMetadata(path);
            // Example: 125000 ms becomes 125 seconds and formats as "02:05".
            this.durationText = DateUtils.formatElapsedTime(this.durationMillis / 1000);
        }
    }

    public String getStreamUrl() {
        return this.streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    /**
     * mimeType must not be null. Any MIME type containing "image" marks the object as an image.
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
        // Example: "image/jpeg" sets the flag, and "video/mp4" clears it.
        if (mimeType.contains("image")) {
            setImage(true);
        } else {
            setImage(false);
        }
    }

    public long getDurationMillis() {
        return this.durationMillis;
    }

    public void setDurationMillis(long durationMillis) {
        this.durationMillis = durationMillis;
        // Integer division drops the milliseconds: 59999 ms becomes 59 s, shown as "00:59".
        this.durationText = DateUtils.formatElapsedTime(durationMillis / 1000);
    }

    public String getDurationText() {
        return this.durationText;
    }

    /**
     * Overrides the text alone and leaves durationMillis as it was, so the two can disagree.
     */
    public void setDurationText(String durationText) {
        this.durationText = durationText;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isImage() {
        return this.image;
    }

    public void setImage(boolean image) {
        this.image = image;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getSubtitleUrl() {
        return this.subtitleUrl;
    }

    public void setSubtitleUrl(String subtitleUrl) {
        this.subtitleUrl = subtitleUrl;
    }

    public boolean isCached() {
        return this.cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    /**
     * Returns the live list, so changes made by the caller affect this object.
     */
    public ArrayList<File> getFiles() {
        return this.files;
    }

    public void addFile(File file) {
        this.files.add(file);
    }

    public void setFiles(ArrayList<File> files) {
        this.files = files;
    }

    public String getSubtitlePath() {
        return this.subtitlePath;
    }

    public void setSubtitlePath(String subtitlePath) {
        this.subtitlePath = subtitlePath;
    }

    public ArrayList<File> getExtraFiles() {
        return this.extraFiles;
    }

    public void setExtraFiles(ArrayList<File> extraFiles) {
        this.extraFiles = extraFiles;
    }

    public void addExtraFile(File file) {
        // Creates the list on first use, since extraFiles may be null.
        if (this.extraFiles == null) {
            this.extraFiles = new ArrayList<>();
        }
        this.extraFiles.add(file);
    }

    public File getFile() {
        return this.file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public long getLastPosition() {
        return this.lastPosition;
    }

    public void setLastPosition(long lastPosition) {
        this.lastPosition = lastPosition;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // Write order is the wire format; any field added here must be read back at the same point
        // in the Parcel constructor.
        parcel.writeString(this.title);
        parcel.writeString(this.path);
        parcel.writeString(this.streamUrl);
        parcel.writeString(this.imageUrl);
        parcel.writeString(this.mimeType);
        parcel.writeLong(this.durationMillis);
        parcel.writeString(this.durationText);
        parcel.writeString(this.description);
        parcel.writeByte((byte) (this.image ? 1 : 0));
        parcel.writeString(this.subtitleUrl);
        parcel.writeByte((byte) (this.cached ? 1 : 0));
        parcel.writeList(this.files);
        parcel.writeList(this.extraFiles);
        parcel.writeString(this.subtitlePath);
        // File is Serializable, so it goes through writeSerializable rather than writeString.
        parcel.writeSerializable(this.file);
        parcel.writeLong(this.lastPosition);
        parcel.writeByte((byte) (this.selected ? 1 : 0));
        parcel.writeLong(this.bitrate);
        parcel.writeLong(this.fileSize);
    }

    public long getBitrate() {
        return this.bitrate;
    }

    public void setBitrate(long bitrate) {
        this.bitrate = bitrate;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
