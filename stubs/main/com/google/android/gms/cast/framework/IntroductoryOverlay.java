// Stand-in for Google Play services' com.google.android.gms.cast.framework.IntroductoryOverlay.
package com.google.android.gms.cast.framework;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A hint laid over the activity's window with its title under the cast button. A tap dismisses
 * it and calls the listener. With setSingleTime it is shown once per installation.
 */
public class IntroductoryOverlay {
    private static final String PREF_SHOWN = "googlecast-introOverlayShown";

    public interface OnOverlayDismissedListener {
        void onOverlayDismissed();
    }

    private final Activity activity;
    private final View anchor;
    private final String titleText;
    private final boolean singleTime;
    private final OnOverlayDismissedListener listener;
    private View overlay;

    private IntroductoryOverlay(Builder builder) {
        activity = builder.activity;
        anchor = builder.menuItem.getActionView();
        titleText = builder.titleText;
        singleTime = builder.singleTime;
        listener = builder.listener;
    }

    public void show() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        if (overlay != null || (singleTime && preferences.getBoolean(PREF_SHOWN, false))) {
            return;
        }
        if (singleTime) {
            preferences.edit().putBoolean(PREF_SHOWN, true).apply();
        }
        TextView title = new TextView(activity);
        title.setText(titleText);
        title.setTextColor(Color.WHITE);
        title.setTextSize(24);
        title.setPadding(48, 48, 48, 48);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (anchor != null) {
            int[] location = new int[2];
            anchor.getLocationInWindow(location);
            titleParams.topMargin = location[1] + anchor.getHeight();
        }
        // The hint is a dimmed full-window frame with the title placed under the anchor, or at the
        // top when there is no action view. The Cast framework's overlay instead draws a highlight
        // circle around the cast button.
        FrameLayout frame = new FrameLayout(activity);
        frame.setBackgroundColor(0xCC000000);
        frame.addView(title, titleParams);
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove();
                if (listener != null) {
                    listener.onOverlayDismissed();
                }
            }
        });
        ((ViewGroup) activity.getWindow().getDecorView()).addView(frame,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay = frame;
    }

    public void remove() {
        if (overlay != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
            overlay = null;
        }
    }

    public static class Builder {
        private final Activity activity;
        private final MenuItem menuItem;
        private String titleText;
        private boolean singleTime;
        private OnOverlayDismissedListener listener;

        public Builder(Activity activity, MenuItem menuItem) {
            this.activity = activity;
            this.menuItem = menuItem;
        }

        public Builder setTitleText(String titleText) {
            this.titleText = titleText;
            return this;
        }

        public Builder setSingleTime() {
            singleTime = true;
            return this;
        }

        public Builder setOnOverlayDismissedListener(OnOverlayDismissedListener listener) {
            this.listener = listener;
            return this;
        }

        public IntroductoryOverlay build() {
            return new IntroductoryOverlay(this);
        }
    }
}
