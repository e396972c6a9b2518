/*
 * Wraps a Vimeo path and reports its last slash-separated segment and whether that segment is
 * non-empty and all digits.
 */
package com.belbefen.apps.chrome.vimeo;

import android.support.annotation.NonNull;
import android.text.TextUtils;

class VimeoId {

    private String path;

    public VimeoId(@NonNull String path) {
        this.path = path;
    }


    public boolean isNumeric() {
        String id = getLastSegment();
        return (id.length() > 0) && (TextUtils.isDigitsOnly(id));
    }

    public String getLastSegment() {
        String[] segments = path.split("/");
        // split drops trailing empty strings, so "a/123/" yields "123"; "/" yields an empty array
        // and so "".
        return segments.length == 0 ? "" : segments[segments.length - 1];
    }

    public String getPath() {
        return path;
    }
}
