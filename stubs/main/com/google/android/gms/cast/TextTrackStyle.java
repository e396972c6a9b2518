// Stand-in for Google Play services' com.google.android.gms.cast.TextTrackStyle.
package com.google.android.gms.cast;

import android.content.Context;
import android.view.accessibility.CaptioningManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How a receiver draws text tracks: font scale and colours (ARGB ints).
 */
public final class TextTrackStyle {
    private float fontScale = 1.0f;
    private int foregroundColor;
    private int backgroundColor;

    /**
     * The caption style the user chose in the system settings.
     */
    public static TextTrackStyle fromSystemSettings(Context context) {
        TextTrackStyle style = new TextTrackStyle();
        CaptioningManager captioning = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
        if (captioning != null) {
            style.fontScale = captioning.getFontScale();
            style.foregroundColor = captioning.getUserStyle().foregroundColor;
            style.backgroundColor = captioning.getUserStyle().backgroundColor;
        }
        return style;
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * The library sends colours as "#RRGGBBAA" strings along with more style fields; this stub
     * sends raw ARGB ints and only these three.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("fontScale", fontScale)
                .put("foregroundColor", foregroundColor)
                .put("backgroundColor", backgroundColor);
    }
}
