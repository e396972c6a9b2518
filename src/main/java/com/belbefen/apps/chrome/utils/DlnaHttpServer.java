/*
 * Serves the single media item last given to setMetadata to network renderers over HTTP on port
 * 8089. serve picks a file by substring of the request URI: artwork, a subtitle file, or the media
 * itself (image items are first re-encoded to JPEG through Glide). Any other URI gets a plain
 * "ok". serveFile handles Range and If-None-Match and builds every reply through createResponse.
 * createResponse adds fixed CORS and server headers, and also the DLNA headers chosen by
 * addDlnaHeaders unless the UPNP_HACK preference is off. Requests for the subtitle or content URIs
 * read metadata, so setMetadata must have been called before them.
 */
package com.belbefen.apps.chrome.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public class DlnaHttpServer extends NanoHTTPD {

    private String serverName = "SERVER";
    private RouteStatusListener statusListener;
    private Context context;
    private SharedPreferences preferences;
    /**
     * The only item this server exposes; each request reads whatever was set last, so a renderer
     * that is still fetching will switch to the new file on its next request.
     */
    private MediaMetadataCompat metadata;

    public DlnaHttpServer(Context context) {
        super(8089);

        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setMetadata(MediaMetadataCompat metadata) {
        this.metadata = metadata;
    }

    /**
     * Picks DLNA profile headers by substring match on the MIME type, and the first matching
     * branch wins. For example, "audio/mp4" takes the m4a branch because that test comes before
     * the mp4 one, while "video/mp4" falls through to the mp4 branch. Image types get the
     * Interactive transfer mode and audio/video get Streaming. A type matching no branch, such as
     * "text/vtt", gets no DLNA headers at all.
     */
    private void addDlnaHeaders(String mimeType, Response response) {

        if (mimeType.contains("avi") || mimeType.contains("video/x-msvideo")){

            response.addHeader("contentFeatures.dlna.org",
                    "DLNA.ORG_PN=AVC_MP4_BL_L3L_SD_AAC;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000"
            );

            response.addHeader("TransferMode.DLNA.ORG", "Streaming");

        } else if (mimeType.contains("jpg") || mimeType.contains("jpeg") || mimeType.contains("image/jpeg")) {

            response.addHeader("contentFeatures.dlna.org",
                    "DLNA.ORG_PN=JPEG_MED;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000"
            );

            response.addHeader("TransferMode.DLNA.ORG", "Interactive");

        } else if (mimeType.contains("m4a") || mimeType.contains("audio/mp4")) {

            response.addHeader("contentFeatures.dlna.org",
                    "DLNA.ORG_PN=MP4;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000"
            );

            response.addHeader("TransferMode.DLNA.ORG", "Streaming");

        } else if (mimeType.contains("mkv") || mimeType.contains("video/x-matroska")) {

            response.addHeader("contentFeatures.dlna.org",
                    "DLNA.ORG_PN=AVC_MKV_MP_HD_AC3;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000"
            );

            response.addHeader("TransferMode.DLNA.ORG", "Streaming");

        } else if (mimeType.contains("mp3") || mimeType.contains("audio/mpeg")) {

            response.addHeader("contentFeatures.dlna.org",
                    "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000"
            );

            response.addHeader("TransferMode.DLNA.ORG", "Streaming");

        } else if (mimeType.contains("mp4") || mimeType.contains("video/mp4")) {

            response.addHeader("contentFeatures.dlna.org",
                    "DLNA.ORG_PN=AVC_MP4_BL_L3L_SD_AAC;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000"
            );

            response.addHeader("TransferMode.DLNA.ORG", "Streaming");

        } else if (mimeType.contains("png") || mimeType.contains("image/png")) {

            response.addHeader("contentFeatures.dlna.org",
                    "DLNA.ORG_PN=PNG_LRG;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000"
            );

            response.addHeader("TransferMode.DLNA.ORG", "Interactive");
        }
    }

    @Override
    public Response serve(IHTTPSession session) {

        Response response;

        // Matching uses contains, so the branch order decides ties: a URI containing both
        // "subtitle" and "content" is served as the subtitle.
        if (session.getUri().contains("artUri")) {
            File file = MediaUtils.resolveArtwork(context, metadata);
            response = serveFile(session.getHeaders(), file, "image/png");
        } else if (session.getUri().contains("subtitle")) {
            // The subtitle's local path is carried in the compilation metadata key and is always
            // sent as text/vtt.
            File file = new File(metadata.getString(MediaMetadataCompat.METADATA_KEY_COMPILATION));
            response = serveFile(session.getHeaders(), file, "text/vtt");
        } else if (session.getUri().contains("content")) {
            File file;

            // For image items, Glide loads the media URI into a Bitmap. The Bitmap is written at
            // JPEG quality 100 to temp.jpg in the app directory, and that same file is overwritten
            // on every such request. futureTarget.get() blocks this serving thread until the load
            // finishes. If loading or writing throws, the media URI is used as a plain local path
            // instead.
            if (MediaUtils.metadataSubtitle(metadata).contains("image")) {
                com.bumptech.glide.request.FutureTarget<Bitmap> futureTarget =
                        com.bumptech.glide.Glide.with(context)
                                .asBitmap()
                                .load(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
                                .submit();

                try {
                    FileOutputStream out;
                    file = new File(MediaUtils.appDirectory(), "temp.jpg");
                    out = new FileOutputStream(file);
                    futureTarget.get().compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    file = new File(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
                } finally {
                    if (futureTarget != null) {
                        // Releases the Glide request whether or not the bitmap was written.
                        futureTarget.cancel(true);
                    }
                }

            } else {
                file = new File(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
            }

            // For every content branch, the MIME type comes from the display-subtitle metadata
            // key, and that same string also drives the DLNA header choice.
            response = serveFile(session.getHeaders(), file, metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));

        } else {
            response = newFixedLengthResponse("ok");
        }

        return response;
    }

    /**
     * The body length comes from message.available(). For ranged replies, serveFile passes a
     * stream whose available() returns the range length, which caps the body. The request headers
     * are only used here to log context to Crashlytics if building the response throws, in which
     * case an empty 500 reply is returned instead.
     */
    private Response createResponse(Response.Status status, String mimeType, InputStream message, Map<String, String> header) {
        Response response = null;
        try {
            response = newFixedLengthResponse(status, mimeType, message, message.available());
            response.addHeader("Accept-Ranges", "bytes");
            response.addHeader("Access-Control-Allow-Methods", "OPTIONS, GET, POST");
            response.addHeader("Access-Control-Allow-Origin", "*");
            response.addHeader("Access-Control-Allow-Headers", "X-Requested-With");
            response.addHeader("Access-Control-Expose-Headers", "Content-Range");
            // Both this header and Last-Modified below are constant strings; neither is derived
            // from the served file.
            response.addHeader("DAAP-Server", "iTunes/11.0.5 (OS X)");
            response.addHeader("Date", okhttp3.internal.http.HttpDate.format(new Date()));

            response.addHeader("Last-Modified", "2015-01-01T10:00:00Z");
            response.addHeader("Content-Type", mimeType);

            // The preference defaults to true, so DLNA headers are sent unless the setting has
            // been explicitly stored as false.
            if (preferences.getBoolean("UPNP_HACK", true)) {
                addDlnaHeaders(mimeType, response);
            }

        } catch (Exception e) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                Crashlytics.log(entry.getKey() + "," + entry.getValue());
            }
            Crashlytics.logException(e);
            response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "");
        }
        return response;
    }

    /**
     * The ETag is the hex hashCode of the path, modification time and length, so it changes when
     * the file is replaced or touched. Only the "bytes=start-end" form is parsed. With
     * "bytes=500-", startFrom is set to 500 before the empty end fails to parse, so endAt stays -1
     * and later becomes fileLen-1. With "bytes=-500", the '-' is at index 0, so nothing is parsed
     * and the file is sent from byte 0 as a 206.
     */
    private Response serveFile(Map<String, String> header, File file, String mime) {
        Response res;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);

            String etag = Integer.toHexString((file.getAbsolutePath() +
                    file.lastModified() + "" + file.length()).hashCode());
            // Calculate etag

            long startFrom = 0;
            long endAt = -1;
            String range = header.get("range");
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            // If-None-Match is only honoured when no Range header was sent; ranged requests always
            // get 206 or 416.
            boolean headerIfNoneMatchPresentAndMatching = etag.equals(header.get("if-none-match"));

            long fileLen = file.length();

            if (range != null && startFrom >= 0) {
                // A start at or past the end yields a 416 with Content-Range "bytes 0-0/fileLen".
                if (startFrom >= fileLen) {
                    res = createResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", fis, header);
                    res.addHeader("Content-Range", "bytes 0-0/" + fileLen);
                    res.addHeader("ETag", etag);
                } else {
                    if (endAt < 0) {
                        endAt = fileLen - 1;
                    }
                    // Example: for a 1000-byte file and "bytes=200-499", newLen is 300 and
                    // Content-Range is "bytes 200-499/1000". A reversed range such as
                    // "bytes=500-100" gives -399, which is clamped to 0.
                    long newLen = endAt - startFrom + 1;
                    if (newLen < 0) {
                        newLen = 0;
                    }

                    final long dataLen = newLen;
                    // The range is served from a second stream, so the first one is closed here.
                    fis.close();
                    // available() is overridden so that createResponse sizes the body to the
                    // requested range rather than to the rest of the file.
                    FileInputStream fis2 = new FileInputStream(file) {
                        @Override
                        public int available() {
                            return (int) dataLen;
                        }
                    };
                    fis2.skip(startFrom);

                    res = createResponse(Response.Status.PARTIAL_CONTENT, mime, fis2, header);
                    res.addHeader("Content-Length", "" + dataLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" +
                            endAt + "/" + fileLen);
                    res.addHeader("ETag", etag);
                }
            } else {
                // A matching ETag gets a 304; otherwise the whole file is sent as 200 with its
                // length and ETag.
                if (headerIfNoneMatchPresentAndMatching) {
                    res = createResponse(Response.Status.NOT_MODIFIED, mime, fis, header);
                } else {
                    res = createResponse(Response.Status.OK, mime, fis, header);
                    res.addHeader("Content-Length", "" + fileLen);
                    res.addHeader("ETag", etag);
                }
            }
        } catch (IOException ioe) {
            // IOExceptions raised while opening, closing or skipping the file stream end up here.
            res = createResponse(Response.Status.FORBIDDEN, "text/plain", fis, header);
        }

        return res;
    }
}
