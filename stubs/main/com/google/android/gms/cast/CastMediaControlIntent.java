// Stand-in for Google Play services' com.google.android.gms.cast.CastMediaControlIntent.
package com.google.android.gms.cast;

/**
 * Media route control categories for Cast receivers.
 */
public final class CastMediaControlIntent {
    static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private CastMediaControlIntent() {
    }

    /**
     * The category of routes to Cast devices that can run the given receiver application.
     */
    public static String categoryForCast(String applicationId) {
        if (applicationId == null) {
            throw new IllegalArgumentException("applicationId cannot be null");
        }
        return CATEGORY_CAST + "/" + applicationId;
    }
}
