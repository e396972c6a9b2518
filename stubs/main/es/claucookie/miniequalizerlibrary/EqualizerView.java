// Stand-in for the mini-equalizer library's EqualizerView (es.claucookie:miniequalizer): a small
// view of three bars that rise and fall while it is shown.
package es.claucookie.miniequalizerlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class EqualizerView extends View {
    private static final int BARS = 3;
    private static final long PERIOD_MS = 900;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EqualizerView(Context context) {
        this(context, null);
    }

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        float slot = width / (float) BARS;
        float barWidth = slot * 0.7f;
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < BARS; i++) {
            // Each bar follows the same wave, shifted by a third of a period from its neighbour.
            double phase = 2 * Math.PI * ((now + i * PERIOD_MS / BARS) % PERIOD_MS) / PERIOD_MS;
            float level = 0.25f + 0.75f * (float) (0.5 + 0.5 * Math.sin(phase));
            float left = getPaddingLeft() + i * slot + (slot - barWidth) / 2;
            float bottom = getPaddingTop() + height;
            canvas.drawRect(left, bottom - height * level, left + barWidth, bottom, paint);
        }
        if (getVisibility() == VISIBLE && isAttachedToWindow()) {
            postInvalidateOnAnimation();
        }
    }
}
