// Stand-in for Google Mobile Ads' AdRequest and its Builder (com.google.android.gms:play-services-ads).
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
