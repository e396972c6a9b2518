/*
 * Callback receiving either the OkHttp response of a load or its failure.
 */
package com.belbefen.apps.chrome.vimeo;

public interface VimeoLoadListener {

    void onSuccess(okhttp3.Response response);
    void onError(Throwable ex);
}
