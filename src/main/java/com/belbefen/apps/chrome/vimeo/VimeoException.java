/*
 * Checked exception pairing a detail message with a VimeoError code, which callers read through
 * getErrorCode.
 */
package com.belbefen.apps.chrome.vimeo;

public class VimeoException extends Exception {

    VimeoError errorCode;

    public VimeoException(String detailMessage, VimeoError errorCode) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    public VimeoError getErrorCode() {
        return errorCode;
    }
}
