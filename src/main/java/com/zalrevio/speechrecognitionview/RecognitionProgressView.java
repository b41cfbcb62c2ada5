/*
 * Draws a centred row of rounded bars whose heights come from the arrays held here. play and
 * startRmsInterpolation install an animator that changes the heights in place. onDraw calls its
 * animate step, draws, and schedules the next frame while an animator is set, so the animation
 * runs until stop clears it. RmsAnimator receives these same height arrays, which is why replacing
 * them stops any animator first.
 */
package com.zalrevio.speechrecognitionview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of rounded bars showing speech activity: a travelling wave while waiting (play), bars
 * following the input level while recording (startRmsInterpolation), short dots when stopped.
 */
public class RecognitionProgressView extends View {

    private static final int DEFAULT_BAR_COUNT = 5;

    private final float density;
    private int[] colors = {0xFF3C8CFF};
    /**
     * Heights in pixels, one per bar; minHeights equals the bar width, so a resting bar is a
     * circle, the short dot.
     */
    private float[] heights = new float[0];
    private float[] minHeights = new float[0];
    private float[] maxHeights = new float[0];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private BarParamsAnimator animator;

    public RecognitionProgressView(Context context) {
        this(context, null);
    }

    public RecognitionProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        int[] defaults = new int[DEFAULT_BAR_COUNT];
        for (int i = 0; i < DEFAULT_BAR_COUNT; i++) {
            defaults[i] = 24;
        }
        // Default: five bars that can grow to 24 dp.
        setBarMaxHeightsInDp(defaults);
    }

    public BarParamsAnimator getAnimator() {
        return animator;
    }

    /**
     * One color per bar; a shorter array is repeated, so a single color paints every bar.
     */
    public void setColors(int[] colors) {
        if (colors != null && colors.length > 0) {
            this.colors = colors.clone();
            invalidate();
        }
    }

    /**
     * Sets the number of bars and the height each may reach.
     */
    public void setBarMaxHeightsInDp(int[] heightsInDp) {
        if (heightsInDp == null || heightsInDp.length == 0) {
            return;
        }
        // Stops first because an RmsAnimator holds the old arrays by reference and would keep
        // writing into them.
        stop();
        int n = heightsInDp.length;
        heights = new float[n];
        minHeights = new float[n];
        maxHeights = new float[n];
        for (int i = 0; i < n; i++) {
            // At density 2, 24 dp gives a maximum of 48 px and the minimum is 8 px.
            maxHeights[i] = heightsInDp[i] * density;
            minHeights[i] = barWidth();
            heights[i] = minHeights[i];
        }
        invalidate();
    }

    private float barWidth() {
        return 4 * density;
    }

    public void play() {
        switchAnimator(new IdleAnimator());
    }

    public void startRmsInterpolation() {
        switchAnimator(new RmsAnimator(heights, minHeights, maxHeights));
    }

    private void switchAnimator(BarParamsAnimator next) {
        if (animator != null) {
            animator.stop();
        }
        animator = next;
        // The previous animator is stopped before the new one starts, so only one writes the
        // heights.
        animator.start();
        invalidate();
    }

    public void stop() {
        if (animator != null) {
            animator.stop();
            animator = null;
        }
        // Resets every bar to its dot shape.
        for (int i = 0; i < heights.length; i++) {
            heights[i] = minHeights[i];
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animator != null) {
            // animate runs before drawing, so each frame shows the step just computed.
            animator.animate();
        }
        int n = heights.length;
        float width = barWidth();
        float spacing = width * 1.5f;
        // Centres the row: 5 bars of 8 px with 12 px spacing make 88 px, so in a 200 px view the
        // first bar starts at 56.
        float left = (getWidth() - n * width - (n - 1) * spacing) / 2f;
        float centerY = getHeight() / 2f;
        for (int i = 0; i < n; i++) {
            // Clamped to the view height so a bar never draws past the top or bottom.
            float h = Math.min(heights[i], getHeight());
            paint.setColor(colors[i % colors.length]);
            rect.set(left, centerY - h / 2f, left + width, centerY + h / 2f);
            canvas.drawRoundRect(rect, width / 2f, width / 2f, paint);
            left += width + spacing;
        }
        if (animator != null) {
            // Requests the next frame only while an animator is set.
            postInvalidateOnAnimation();
        }
    }

    /**
     * A sine wave running along the bars.
     */
    private class IdleAnimator implements BarParamsAnimator {
        private long startTime;
        private boolean running;

        @Override
        public void start() {
            startTime = System.currentTimeMillis();
            running = true;
        }

        @Override
        public void stop() {
            running = false;
        }

        @Override
        public void animate() {
            if (!running) {
                return;
            }
            // The phase grows by 1 every 150 ms; each bar lags the one before by 0.8 rad, so the
            // peak travels along the row.
            double phase = (System.currentTimeMillis() - startTime) / 150.0;
            for (int i = 0; i < heights.length; i++) {
                // share runs from 0 to 0.5, so idle bars reach at most halfway: with min 8 and max
                // 48 they move between 8 and 28.
                float share = (float) (0.5 + 0.5 * Math.sin(phase - i * 0.8)) * 0.5f;
                heights[i] = minHeights[i] + (maxHeights[i] - minHeights[i]) * share;
            }
        }
    }
}
