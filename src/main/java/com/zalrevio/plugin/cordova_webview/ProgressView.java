/*
 * Draws one rectangle from the left edge with width getWidth() * progress / 100; every progress or
 * color change redraws it.
 */
package com.zalrevio.plugin.cordova_webview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thin page-load bar: fills the given share (0-100) of its width in the progress color.
 */
public class ProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#1E88E5"));
    }

    public void setProgressColor(String color) {
        // Null or empty leaves the current color; other strings go to Color.parseColor, which
        // throws on text it cannot parse.
        if (color != null && !color.isEmpty()) {
            paint.setColor(Color.parseColor(color));
            invalidate();
        }
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped: 150 draws the full width and -5 draws nothing.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
    }
}
