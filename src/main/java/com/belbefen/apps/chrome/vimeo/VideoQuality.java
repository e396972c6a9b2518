/*
 * Names the three video quality levels a caller can choose.
 */
package com.belbefen.apps.chrome.vimeo;

public enum VideoQuality {
    sd,
    hd,
    mobile
}
