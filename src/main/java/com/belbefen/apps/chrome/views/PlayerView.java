package com.belbefen.apps.chrome.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A view that shows a video's preview; PlayerViewListener reports its readiness and seeks.
 */
public class PlayerView extends ImageView {
    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
