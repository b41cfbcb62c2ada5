/*
 * Draws a freehand signature from touch events and keeps two records of it: savePath holds the
 * DrawPath objects that onDraw paints, and PathData holds the raw points of strokes that moved. A
 * touch-down starts a new path, moves extend it with smoothed curves, and touch-up commits it.
 * Taps with no movement are committed to savePath only and remembered in mTapPaths, so undo can
 * keep both records in step. getBitmap renders the white background and all committed paths into a
 * new bitmap for saving.
 */
package com.zalrevio.plugin.signpad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class SignPadView extends ImageView {

    private Paint mPaint;
    private Path mPath;
    private Canvas mCanvas;
    private Bitmap mBitmap;
    private float mX, mY;
    /**
     * Minimum change in pixels on either axis before a move extends the on-screen path.
     */
    private static final float TOUCH_TOLERANCE = 4;
    /**
     * Smallest and largest coordinates seen in any move, truncated to int; the minimums start at
     * Integer.MAX_VALUE so the first move sets them.
     */
    private int minX = Integer.MAX_VALUE;
    private int maxX = 0;
    private int minY = Integer.MAX_VALUE;
    private int maxY = 0;

    /**
     * Stroke in progress, created on touch-down with the current path and the shared mPaint, and
     * added to savePath on touch-up.
     */
    private DrawPath dp;
    private List<DrawPath> savePath;
    private PathData mPathData;
    /**
     * DrawPaths of strokes with no move; they sit in savePath but have no PathData entry.
     */
    private List<DrawPath> mTapPaths = new ArrayList<DrawPath>();

    /**
     * 手指滑动时候会有MOVE事件，只点击会有UP和DOWN
     * 添加这个参数表示手指MOVE了，不然save当前path，undo还原之前path
     */
    private boolean mHasMove = false;

    public SignPadView(Context context) {
        super(context);
        init();
    }

    public SignPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SignPadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(8);
        savePath = new ArrayList<DrawPath>();
        mCanvas = new Canvas();
    }

    /**
     * Rebuilds savePath from the given point record, so strokes already drawn are replaced by the
     * transferred ones, which use PathData's 5 pixel paint instead of the 8 pixel mPaint.
     */
    public void setPathData(PathData pathData) {
        mPath = new Path();
        mPathData = pathData;
        savePath = pathData.transfer();
        invalidate();
    }

    public PathData getPathData() {
        return mPathData;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        mCanvas = new Canvas();
        mCanvas.setBitmap(mBitmap);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach starts with a fresh, empty PathData, which also leaves savePath empty.
        setPathData(new PathData());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mBitmap != null) {
            mBitmap.recycle();
        }
    }

    public boolean isEmpty() {
        // Rebuilds every path just to test the count; only strokes that moved are in PathData, so
        // taps alone count as empty.
        return mPathData == null || mPathData.transfer().isEmpty();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);
        for (DrawPath path : savePath) {
            canvas.drawPath(path.getPath(), path.getPaint());
        }
        if (mPath != null) {
            canvas.drawPath(mPath, mPaint);
        }
    }

    private void touch_start(float x, float y) {
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    /**
     * Skips moves under the tolerance on both axes, though onTouchEvent still sends the skipped
     * point to PathData. From (10,10), a move to (12,13) is ignored, while a move to (15,11) adds
     * a curve with control (10,10) ending at (12.5,10.5) and becomes the new last point.
     */
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    /**
     * Ends the path at the last accepted point, not at the up position, then hands the stroke to
     * savePath; setting mPath to null stops onDraw from drawing it a second time.
     */
    private void touch_up() {
        mPath.lineTo(mX, mY);
        mCanvas.drawPath(mPath, mPaint);
        savePath.add(dp);
        mPath = null;
    }

    /**
     * Removes the last entry from savePath, and from PathData when it is recorded there. A
     * tap-only stroke is in savePath but not in PathData.
     */
    public void undo() {
        // The tap list is checked first so that undoing a tap stroke leaves PathData's last moved
        // stroke in place.
        DrawPath last = savePath != null && savePath.size() > 0 ? savePath.get(savePath.size() - 1) : null;
        if (last == null || !mTapPaths.remove(last)) {
            mPathData.removeSerPaths();
        }
        if (savePath != null && savePath.size() > 0) {
            savePath.remove(savePath.size() - 1);
            redrawOnBitmap();
        }
    }

    public void clear() {
        // PathData's list is emptied even when savePath is already empty, and the bitmap is
        // rebuilt only when there was something to remove.
        mPathData.getSerPaths().clear();
        if (savePath != null && savePath.size() > 0) {
            savePath.clear();
            redrawOnBitmap();
        }
    }

    private void redrawOnBitmap() {
        try {
            // A fresh bitmap at the current view size receives every remaining path; createBitmap
            // throws when the view has zero width or height, and the catch absorbs that.
            mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            mCanvas.setBitmap(mBitmap);
            for (DrawPath path : savePath) {
                mCanvas.drawPath(path.getPath(), path.getPaint());
            }
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<DrawPath> getDrawPath() {
        return savePath;
    }

    public void setDrawPath(List<DrawPath> drawPaths) {
        savePath = drawPaths;
        doDraw(mCanvas);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each touch-down resets the move flag and opens both records: a new on-screen
                // path and a new PathData stroke.
                mHasMove = false;
                mPath = new Path();
                dp = new DrawPath(mPath, mPaint);
                if (mPathData != null) {
                    mPathData.lineStart(x, y);
                }
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                mHasMove = true;
                if (x < minX) {
                    minX = (int) x;
                }
                if (x > maxX) {
                    maxX = (int) x;
                }
                if (y < minY) {
                    minY = (int) y;
                }
                if (y > maxY) {
                    maxY = (int) y;
                }
                touch_move(x, y);
                if (mPathData != null) {
                    mPathData.lineMove(x, y);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // A stroke with no move goes to mTapPaths and is not committed to PathData, whose
                // open stroke is dropped at the next lineStart.
                if (!mHasMove) {
                    mTapPaths.add(dp);
                }
                touch_up();
                if (mPathData != null && mHasMove) {
                    mPathData.lineEnd(x, y, mPaint.getColor());
                }
                invalidate();
                break;
            default:
                break;
        }
        // Returning true keeps this view receiving the MOVE and UP events of the same gesture.
        return true;
    }

    /**
     * Paints white, then each committed path, then mBitmap on top with mPaint.
     */
    public void doDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        for (DrawPath path : savePath) {
            canvas.drawPath(path.getPath(), path.getPaint());
        }

        canvas.drawBitmap(mBitmap, 0, 0, mPaint);
    }

    public Bitmap getBitmap() {
        // Allocates a new view-sized bitmap into mBitmap and renders into it, then returns a
        // bitmap taken from its full area.
        mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap);
        doDraw(canvas);
        return Bitmap.createBitmap(mBitmap, 0, 0, getWidth(), getHeight());
    }
}
