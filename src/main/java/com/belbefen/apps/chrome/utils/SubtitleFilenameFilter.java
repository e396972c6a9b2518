/*
 * Filters a directory listing for .srt files. When built with a non-empty media path, it keeps
 * only names containing that file's base name. For example, "/x/Movie.mkv" gives "Movie", which
 * accepts "Movie.en.srt" but rejects "Other.srt"; the match is case-sensitive.
 */
package com.belbefen.apps.chrome.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;

public class SubtitleFilenameFilter implements FilenameFilter {
    private String fileName;

    public SubtitleFilenameFilter(String mediaUrl) {
        if (!TextUtils.isEmpty(mediaUrl)) {
            // Only the last extension is stripped: "a.b.mp4" becomes "a.b", and a name without a
            // dot stays unchanged.
            fileName = new File(mediaUrl).getName().replaceFirst("\\.[^.]*$", "");
        }
    }

    @Override
    public boolean accept(File dir, String filename) {
        boolean result = false;

        // With no base name, every file ending in ".srt" is accepted.
        if (TextUtils.isEmpty(fileName)) {
            result = filename.endsWith(".srt");
        } else if (!TextUtils.isEmpty(fileName) && filename.contains(fileName)) {
            result = filename.endsWith(".srt");
        }


        return result;
    }
}
