/*
 * The shapes live in an IMGShapeTouchHelper this view creates: its committed list, the track being
 * drawn and the focused track. Touches reach the helper only through onTouch, which the owner
 * calls; onTouchEvent is not overridden. onDraw paints the committed tracks in order, then the one
 * in progress, with white handle dots on tracks marked as focused. Delete, undo and clearFocus
 * edit the helper's list and focus field directly, then redraw. The constructor sets the helper's
 * shape to arrow and its colour to red.
 */
package me.alnerix.imaging.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import me.alnerix.imaging.core.IMGMode;
import me.alnerix.imaging.core.shape.IMGShape;
import me.alnerix.imaging.core.shape.IMGShapeTouchHelper;
import me.alnerix.imaging.core.shape.IMGShapeTrack;

/**
 * Layer of arrows, ovals and rectangles. Touches handed to onTouch draw new shapes (in SHAPE mode)
 * or select, move and resize existing ones; the selected shape shows its handles.
 */
public class IMGShapeView extends View {

    public IMGMode mode = IMGMode.NONE;
    public IMGView.OnTouchDelegate onTouchDelegate;
    private final IMGShapeTouchHelper touchHelper;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float lineWidth;
    private final float handleRadius;

    public IMGShapeView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        lineWidth = 3 * density;
        handleRadius = 5 * density;
        touchHelper = new IMGShapeTouchHelper(this);
        touchHelper.setShape(IMGShape.ARROW);
        touchHelper.setColor(Color.RED);
    }

    public void setMode(IMGMode mode) {
        this.mode = mode;
    }

    public void setShape(IMGShape shape) {
        touchHelper.setShape(shape);
    }

    public void setColor(int color) {
        touchHelper.setColor(color);
    }

    public void setOnTouchDelegate(IMGView.OnTouchDelegate onTouchDelegate) {
        this.onTouchDelegate = onTouchDelegate;
    }

    public boolean isShapeEmpty() {
        // Only committed tracks count. A shape still being dragged does not.
        return touchHelper.mTracks.isEmpty();
    }

    public boolean isShapeFocus() {
        return touchHelper.focusTrack != null;
    }

    /**
     * Deletes the selected shape.
     */
    public void delShapeFocus() {
        if (touchHelper.focusTrack != null) {
            // Removed from the list, then focus cleared, so onDraw no longer draws it.
            touchHelper.mTracks.remove(touchHelper.focusTrack);
            touchHelper.focusTrack = null;
            invalidate();
        }
    }

    /**
     * Deletes the shape drawn last.
     */
    public void undo() {
        List<IMGShapeTrack> tracks = touchHelper.mTracks;
        if (!tracks.isEmpty()) {
            // The last added track need not be the focused one, so focus is dropped only when they
            // are the same object.
            IMGShapeTrack last = tracks.remove(tracks.size() - 1);
            if (last == touchHelper.focusTrack) {
                touchHelper.focusTrack = null;
            }
            invalidate();
        }
    }

    public boolean onTouch(MotionEvent event) {
        // The owner must forward events here for any drawing or selection to happen.
        return touchHelper.onTouchEvent(event);
    }

    @Override
    public void clearFocus() {
        if (touchHelper.focusTrack != null) {
            // Resets the track's own flag as well, since drawTrack reads isFocus to decide on
            // handles.
            touchHelper.focusTrack.setFocus(false);
            touchHelper.focusTrack = null;
            invalidate();
        }
        super.clearFocus();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (IMGShapeTrack track : touchHelper.mTracks) {
            drawTrack(canvas, track);
        }
        // Drawn last so it appears over committed shapes. An empty in-progress track is skipped.
        if (!touchHelper.mTrack.isEmpty()) {
            drawTrack(canvas, touchHelper.mTrack);
        }
    }

    private void drawTrack(Canvas canvas, IMGShapeTrack track) {
        if (track.shape == null) {
            return;
        }
        // strokeWidth divides line and handle sizes. At density 2 the line is 6px, and a
        // strokeWidth of 2 makes it 3px.
        float scale = track.strokeWidth;
        paint.setColor(track.color);
        paint.setStrokeWidth(lineWidth / scale);
        switch (track.shape) {
            case ARROW:
                // Arrows are filled from arrowPath, while ovals and rectangles are stroked from
                // rectF.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(track.arrowPath, paint);
                break;
            case OVAL:
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawOval(track.rectF, paint);
                break;
            case RECT:
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(track.rectF, paint);
                break;
        }
        // Handle positions come from beginPoint and endPoint, not rectF: arrow ends, the edge
        // midpoints for ovals, and the four corners for rectangles.
        if (track.isFocus) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            float r = handleRadius / scale;
            float bx = track.beginPoint.x;
            float by = track.beginPoint.y;
            float ex = track.endPoint.x;
            float ey = track.endPoint.y;
            switch (track.shape) {
                case ARROW:
                    canvas.drawCircle(bx, by, r, paint);
                    canvas.drawCircle(ex, ey, r, paint);
                    break;
                case OVAL:
                    // Begin (0,0) and end (100,60) put the oval handles at (50,0), (50,60), (0,30)
                    // and (100,30).
                    canvas.drawCircle((bx + ex) / 2, by, r, paint);
                    canvas.drawCircle((bx + ex) / 2, ey, r, paint);
                    canvas.drawCircle(bx, (by + ey) / 2, r, paint);
                    canvas.drawCircle(ex, (by + ey) / 2, r, paint);
                    break;
                case RECT:
                    canvas.drawCircle(bx, by, r, paint);
                    canvas.drawCircle(ex, ey, r, paint);
                    canvas.drawCircle(bx, ey, r, paint);
                    canvas.drawCircle(ex, by, r, paint);
                    break;
            }
        }
    }
}
