/*
 * Lists a local directory as media items. The Uri path names the directory, and external storage
 * is used when the path is empty. Subdirectories become entries pointing back at this provider.
 * Files whose guessed mime type is image, audio or video get a playable path, artwork, parent
 * folder, type and duration. The result is sorted by title, ignoring case; an unreadable directory
 * gives an empty list.
 */
package com.belbefen.apps.chrome.providers;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import com.belbefen.apps.chrome.utils.MediaUtils;
import com.belbefen.apps.chrome.utils.SubstringFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ExplorerProvider extends AllScreenProvider {
    private String baseUri = "content://com.belbefen.apps.chrome.providers.filesExplorer";

    private final SubstringFilter mediaTypeFilter = new SubstringFilter("image", "video", "audio");

    @Override
    protected List<MediaMetadataCompat> loadMetadata(Context context, Uri uri) {
        String tmp = uri.toString().replace(uri.getEncodedPath(), "");
        String encodedUri = tmp.substring(0, tmp.indexOf("?"));
        String path = uri.getPath();
        List<MediaMetadataCompat> list = new ArrayList<>();
        path = TextUtils.isEmpty(path) ? Environment.getExternalStorageDirectory().getAbsolutePath() : path;
        // listFiles returns null for a missing path, a plain file or an I/O error, and that leads
        // to an empty list.
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                MediaMetadataCompat metadataCompat;
                // The absolute path is appended without escaping, so the path of the id mirrors
                // the file path.
                builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, Uri.parse(encodedUri)
                        .buildUpon()
                        .appendEncodedPath(file.getAbsolutePath())
                        .toString());
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, file.getName());
                if (file.isDirectory()) {
                    // A directory points back at this provider with its absolute path, so opening
                    // it lists that directory here.
                    builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, baseUri + file.getAbsolutePath());
                    metadataCompat = builder.build();
                    list.add(metadataCompat);
                } else {
                    // Files with no guessable type, or a type other than audio, video or image,
                    // are left out.
                    String mimeType = MediaUtils.guessMimeType(file.getAbsolutePath());
                    if (!TextUtils.isEmpty(mimeType)) {
                        if (mimeType.contains("audio") || mimeType.contains("video") ||
                                mimeType.contains("image")) {
                            // Audio uses album art looked up for its path; images and videos use
                            // their own file Uri as artwork.
                            if (mimeType.contains("audio"))
                                builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI,
                                        MediaUtils.albumArtUriForPath(context, file.getPath()));
                            else
                                builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI,
                                        Uri.fromFile(file).toString());
                            // The media Uri is the plain absolute path, not a file Uri, and the
                            // description holds the parent directory.
                            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, file.getAbsolutePath());
                            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, file.getParent());
                            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, mimeType);
                            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                                    MediaUtils.durationMs(file.getAbsolutePath()));
                            metadataCompat = builder.build();
                            list.add(metadataCompat);
                        }
                    }
                }
            }
            // Sorting runs after all entries are built, so directories and files are mixed in one
            // case-insensitive name order; every item has a title taken from its file name.
            Collections.sort(list, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareTitles((MediaMetadataCompat) o1, (MediaMetadataCompat) o2);
                }

                public int compareTitles(MediaMetadataCompat o1, MediaMetadataCompat o2) {
                    return o1.getDescription().getTitle().toString().compareToIgnoreCase(o2.getDescription().getTitle().toString());
                }
            });
        }
        return list;
    }
}
