/*
 * Holds permission name strings as compile-time constants in a nested holder class. It has no
 * behavior of its own.
 */
package com.belbefen.apps.chrome;

public final class Permissions {
    public static final class PermissionNames {
        public static final String GCM_MESSAGE_PERMISSION = "com.belbefen.apps.chrome.permission.C2D_MESSAGE";
        public static final String MEDIA_CONTENT_CONTROL = "android.permission.MEDIA_CONTENT_CONTROL";
    }
  
}
