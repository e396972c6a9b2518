// Stand-in for Google Play services' com.google.android.gms.common.images.WebImage.
package com.google.android.gms.common.images;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An image on the web, named by its URL.
 */
public final class WebImage {
    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }

    public Uri getUrl() {
        return url;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("url", url.toString());
    }
}
