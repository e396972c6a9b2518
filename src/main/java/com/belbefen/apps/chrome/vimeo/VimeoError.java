/*
 * Lists the error kinds that a VimeoException carries as its code.
 */
package com.belbefen.apps.chrome.vimeo;

public enum VimeoError {

    VIMEO_FILE_NOT_FOUND,
    VIMEO_CONNECTION_ERROR,
    VIME_NOT_PLAYABLE
}
