// Stand-in for Google Mobile Ads' AdView (com.google.android.gms:play-services-ads): a plain,
// empty view that keeps its unit id and size and loads no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest request) {
        Log.i("AdView", "no ad loaded for " + adUnitId);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
