/*
 * Callback receiving either a resolved URL string or the VimeoException that stopped it.
 */
package com.belbefen.apps.chrome.vimeo;

public interface VimeoUrlCallback {

    void onUrlResolved(String url);
    void onFailure(VimeoException vimeoException);
}
