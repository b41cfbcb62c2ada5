/*
 * Draws the camera scanning overlay and keeps it animated. Each onDraw recomputes the square frame
 * from the current size, paints the dim mask on four sides, eight corner bars and a grid band, and
 * then schedules a redraw of the frame area 16 ms later, so the animation runs for as long as the
 * view keeps being drawn. The sweep counter is the only state carried from frame to frame.
 * getScanAreaRect reuses the same frame, so the area decoded from camera frames matches what the
 * user sees.
 */
package com.zalrevio.libqrcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Scanner overlay: darkens everything outside a centred square frame, marks the frame's corners
 * and sweeps a grid down through it. getScanAreaRect maps the frame onto a camera frame.
 */
public class ScanView extends View {
    /**
     * Milliseconds before the next redraw, about 60 frames a second.
     */
    private static final long FRAME_DELAY = 16;
    /**
     * Pixel spacing of the grid lines in both directions.
     */
    private static final int GRID_STEP = 30;

    private final Paint maskPaint = new Paint();
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by getScanFrame, so callers get a Rect that the next call overwrites.
     */
    private final Rect frame = new Rect();
    private int sweep;

    public ScanView(Context context) {
        this(context, null);
    }

    public ScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setColor(0x99000000);
        cornerPaint.setColor(Color.parseColor("#1E88E5"));
        cornerPaint.setStyle(Paint.Style.FILL);
        gridPaint.setColor(Color.parseColor("#1E88E5"));
        gridPaint.setStrokeWidth(1);
    }

    public void setGridColor(int color) {
        gridPaint.setColor(color);
        invalidate();
    }

    public void setCornerColor(int color) {
        cornerPaint.setColor(color);
        invalidate();
    }

    /**
     * The frame in view coordinates: a square of 70% of the shorter side, a little above centre.
     */
    public Rect getScanFrame() {
        // For a 1080x1920 view: side = 756, left = (1080-756)/2 = 162, top = (1920-756)*2/5 = 465,
        // giving 162,465 to 918,1221; the 2/5 split leaves more room below the frame than above
        // it.
        int side = Math.min(getWidth(), getHeight()) * 7 / 10;
        int left = (getWidth() - side) / 2;
        int top = (getHeight() - side) * 2 / 5;
        frame.set(left, top, left + side, top + side);
        return frame;
    }

    /**
     * The frame in the coordinates of a camera frame of the given size that fills this view.
     */
    public Rect getScanAreaRect(int frameWidth, int frameHeight) {
        if (getWidth() == 0 || getHeight() == 0) {
            // Before layout there is no frame to scale, so the whole camera frame is returned.
            return new Rect(0, 0, frameWidth, frameHeight);
        }
        Rect r = getScanFrame();
        // Scales each edge by the camera-to-view ratio: with the 1080x1920 view above and a
        // 720x1280 frame, the area is 108,310 to 612,814.
        Rect area = new Rect(r.left * frameWidth / getWidth(), r.top * frameHeight / getHeight(),
                r.right * frameWidth / getWidth(), r.bottom * frameHeight / getHeight());
        // Keeps the area inside the camera frame when rounding or sizes push an edge past it.
        area.intersect(0, 0, frameWidth, frameHeight);
        return area;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect r = getScanFrame();
        int w = getWidth();
        int h = getHeight();
        // The four rectangles cover the strips above, left of, right of and below the frame, so
        // the frame itself stays clear.
        canvas.drawRect(0, 0, w, r.top, maskPaint);
        canvas.drawRect(0, r.top, r.left, r.bottom, maskPaint);
        canvas.drawRect(r.right, r.top, w, r.bottom, maskPaint);
        canvas.drawRect(0, r.bottom, w, h, maskPaint);

        // Corner bars are a tenth of the frame's width long and at least 4 px thick; a 756 px
        // frame gives len 75 and thick max(4, 12) = 12.
        int len = r.width() / 10;
        int thick = Math.max(4, len / 6);
        canvas.drawRect(r.left, r.top, r.left + len, r.top + thick, cornerPaint);
        canvas.drawRect(r.left, r.top, r.left + thick, r.top + len, cornerPaint);
        canvas.drawRect(r.right - len, r.top, r.right, r.top + thick, cornerPaint);
        canvas.drawRect(r.right - thick, r.top, r.right, r.top + len, cornerPaint);
        canvas.drawRect(r.left, r.bottom - thick, r.left + len, r.bottom, cornerPaint);
        canvas.drawRect(r.left, r.bottom - len, r.left + thick, r.bottom, cornerPaint);
        canvas.drawRect(r.right - len, r.bottom - thick, r.right, r.bottom, cornerPaint);
        canvas.drawRect(r.right - thick, r.bottom - len, r.right, r.bottom, cornerPaint);

        if (r.height() > 0) {
            // the grid band grows from the top of the frame down to the sweep line
            int bottom = r.top + sweep % r.height();
            for (int x = r.left; x <= r.right; x += GRID_STEP) {
                canvas.drawLine(x, r.top, x, bottom, gridPaint);
            }
            // Horizontal lines are laid from the sweep line upward, so one always sits on the
            // band's moving edge.
            for (int y = bottom; y >= r.top; y -= GRID_STEP) {
                canvas.drawLine(r.left, y, r.right, y, gridPaint);
            }
            // The step is a 120th of the frame height and at least 1 px, so a frame 120 px or
            // taller is crossed in about 120 frames, roughly 2 s at 16 ms each.
            sweep += Math.max(1, r.height() / 120);
        }
        // Only the frame region is invalidated; posting from onDraw keeps the loop running while
        // the view is drawn.
        postInvalidateDelayed(FRAME_DELAY, r.left, r.top, r.right, r.bottom);
    }
}
