/*
 * Draws a three-by-three grid of circular points and records the order in which a finger drags
 * across them as a string of digit keys. Touch events go from onTouchEvent through handlingEvent
 * into addPointKey, which appends to lockString and links each point to the next through nextId.
 * Each invalidate then makes onDraw render rings, connecting lines and selected dots from that
 * shared state. Point centres are set in onMeasure through layoutPoints, so before measurement
 * every point sits at the origin. After the finger lifts, the next draw hands the pattern to the
 * listener, and clear() resets selection, links and string for another attempt.
 */
package com.zalrevio.mobileplatform.mine;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalrevio.common.util.LogUtil;
import com.zalrevio.weizhushou.R;

public class NinePointLineView extends View {
    private static final String TAG = "NinePointLineView";
    private static final int DEFAULT_LINE_WIDTH = 8;
    private static final int DEFAULT_LINE_COLOR = 0xFF2BB5F6;

    private static final int POINT_LINES = 3;
    private static final int POITN_COLUMNS = 3;

    int[] line1;
    int[] line2;
    int[] line3;
    /**
     * Nine points indexed by id 0 to 8 in row-major order; getPointById relies on the array index
     * equalling the id.
     */
    PointInfo points[];

    int mWidth;
    int mHeight;

    /**
     * isUp is set on ACTION_UP and gates both the listener callback and the trailing line to the
     * finger; isNotified stops a second callback for the same gesture.
     */
    boolean isUp;
    boolean isNotified;
    boolean isListening;
    /**
     * Last finger position during a move; zero on both axes means no live position, and
     * drawEachLine then skips the line to the finger.
     */
    int moveX;
    int moveY;
    int lineWidth;

    int pointBackgroundRadius;
    int pointImageRadius;
    int pointBackgroundSize;
    int pointImageSize;

    int pointCheckColor;
    int pointNormalColor;

    Bitmap pointImage;
    /**
     * Pattern in draw order, one digit character per point id, for example "0125"; the last
     * character marks the point the trailing line starts from.
     */
    StringBuffer lockString;

    OnDrawListerner displayListener;

    public interface OnDrawListerner {
        public void onDrawFinished(String result);
    }

    public OnDrawListerner getOnDrawListerner() {
        return displayListener;
    }

    public void setDisplayListerner(OnDrawListerner listerner) {
        this.displayListener = listerner;
    }

    public void setPaintStyle(int color) {
        pointCheckColor = color;
        invalidate();
    }

    /**
     * Start listen touches event.
     */
    public void startListening() {
        this.isListening = true;
    }

    /**
     * Stop listen touches event.
     */
    public void stopListening() {
        this.isListening = false;
    }

    /**
     * Unlike setPaintStyle this does not call invalidate, so the new colours appear at the next
     * redraw.
     */
    public void setDefaultColor(int normal, int checked) {
        pointNormalColor = normal;
        pointCheckColor = checked;
    }

    private class PointInfo {
        private int Id;
        /**
         * nextId equal to Id means no outgoing link; addPointKey later points it at the following
         * point so drawEachLine can join the two.
         */
        private int nextId;
        private int centerX;
        private int centerY;
        private boolean selected;

        public PointInfo(int id, int x, int y) {
            Id = id;
            nextId = Id;
            centerX = x;
            centerY = y;
            selected = false;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public int getId() {
            return Id;
        }

        public int getCenterX() {
            return centerX;
        }

        public int getCenterY() {
            return centerY;
        }

        public boolean hasNextId() {
            return nextId != Id;
        }

        public int getNextId() {
            return nextId;
        }

        public void setNextId(int nextId) {
            this.nextId = nextId;
        }

        /**
         * Square hit test with half-width pointBackgroundRadius and strict bounds: with centre 195
         * and radius 60, x must lie in 136..254 inclusive.
         */
        public boolean isInMyPlace(int x, int y) {
            boolean inX = x > (this.centerX - pointBackgroundRadius) && x < (this.centerX + pointBackgroundRadius);
            boolean inY = y > (this.centerY - pointBackgroundRadius) && y < (this.centerY + pointBackgroundRadius);

            return inX && inY;
        }

        public void updatePosition(int x, int y) {
            this.centerX = x;
            this.centerY = y;
        }
    }

    private void init(Context context, AttributeSet attrs) {
        // Nine points match POINT_LINES times POITN_COLUMNS; all start at 0,0 until layoutPoints
        // runs.
        points = new PointInfo[9];
        for (int i = 0; i < points.length; i++) {
            points[i] = new PointInfo(i, 0, 0);
        }

        isUp = false;
        // Touch handling is on by default; stopListening turns it off.
        isListening = true;
        lockString = new StringBuffer();
        pointImage = null;
        pointImageSize = 0;
        pointBackgroundSize = 0;
        pointNormalColor = DEFAULT_LINE_COLOR;
        lineWidth = DEFAULT_LINE_WIDTH;
        moveX = moveY = 0;

        setDrawingCacheBackgroundColor(Color.TRANSPARENT);
        // Attributes are read by styleable index; sizes fall back to 0 and the line width to
        // DEFAULT_LINE_WIDTH.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NinePointLineView);
        if (typedArray != null) {
            pointBackgroundSize = typedArray.getDimensionPixelSize(4,
                                                          0);

            pointImageSize = typedArray.getDimensionPixelSize(6, 0);
            // The bitmap is decoded only when an image size is set.
            if (pointImageSize > 0) {
                int bgId = typedArray.getResourceId(5, -1);
                pointImage = BitmapFactory.decodeResource(getResources(), bgId);
            }

            lineWidth = typedArray.getDimensionPixelSize(1,
                                                DEFAULT_LINE_WIDTH);

            typedArray.recycle();
        }

        // Radii come from sizes by integer halving, so an odd size of 121 gives a radius of 60.
        pointImageRadius = pointImageSize / 2;
        pointBackgroundRadius = pointBackgroundSize / 2;

        line1 = new int[] { 0, 1, 2 };
        line2 = new int[] { 3, 4, 5 };
        line3 = new int[] { 6, 7, 8 };
    }


    public NinePointLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.mWidth = getMeasuredWidth();
        this.mHeight = getMeasuredHeight();
        // A zero dimension skips layout and leaves the previous centres in place.
        if (this.mWidth != 0 && this.mHeight != 0)
            layoutPoints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawNinePoint(canvas);
        LogUtil.i(TAG, lockString.toString());
        // Runs on the first redraw after the finger lifts while the pattern is not empty, so the
        // listener gets each pattern once per gesture.
        if (isUp && !isNotified && isListening && displayListener != null && !TextUtils.isEmpty(lockString.toString())) {
            isNotified = true;
            displayListener.onDrawFinished(lockString.toString());
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true even when not listening keeps this view the target for the rest of the
        // gesture.
        if (isListening)
            handlingEvent(event);
        return true;
    }

    private void handlingEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            isUp = false;
            isNotified = false;
            int downX = (int) event.getX();
            int downY = (int) event.getY();
            // Only the string is emptied here; selected flags and nextId links stay until clear()
            // runs.
            lockString.delete(0, lockString.length());
            for (PointInfo point : points) {
                // At most one point is taken per event, because the break stops at the first hit.
                if (point.isInMyPlace(downX, downY)) {
                    addPointKey(point.Id);
                    break;
                }
            }
            invalidate();
            break;
        case MotionEvent.ACTION_MOVE:
            moveX = (int) event.getX();
            moveY = (int) event.getY();
            for (PointInfo point : points) {
                // Already selected points are skipped, so moving back over a point does not add it
                // again while it stays selected.
                if (point.isInMyPlace(moveX, moveY) && !point.isSelected()) {
                    addPointKey(point.Id);
                    break;
                }
            }
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
            // Zeroing the finger position stops the trailing line on the next draw.
            moveX = moveY = 0;
            isUp = true;
            invalidate();
            break;
        default:
            break;
        }
    }

    private void addPointKey(int curPointId) {
        // Links the point named by the last key to the new one before appending: with "01", adding
        // point 4 sets point 1's nextId to 4.
        if (lockString.length() > 0) {
            PointInfo info = getPointById(getIdFromLockKey(lockString.charAt(lockString.length() - 1)));
            if (info != null) {
                info.setNextId(curPointId);
            }
        }
        lockString.append(getKeyFromPointId(curPointId));

        PointInfo current = getPointById(curPointId);
        current.setSelected(true);
        // The new point becomes the end of the chain, with no outgoing link until another point is
        // added.
        current.setNextId(curPointId);
    }

    public void clear() {
        for (PointInfo info : points) {
            info.setSelected(false);
            // Restoring nextId to the point's own id removes every drawn link.
            info.setNextId(info.getId());
        }

        moveX = moveY = 0;
        lockString.delete(0, lockString.length());
        isUp = false;
        invalidate();
    }

    private void layoutPoints() {
        int offsetW;
        int offsetH;
        int x;
        int y;
        int maxRadius = Math.max(pointBackgroundRadius, pointImageRadius);
        int maxSize = Math.max(pointBackgroundSize, pointImageSize);

        // The gaps split the leftover width evenly into four around three cells: a width of 900
        // and maxSize of 120 give (900-360)/4 = 135.
        offsetW = (this.mWidth - (maxSize * POITN_COLUMNS)) / (POITN_COLUMNS + 1);
        offsetH = (this.mHeight - (maxSize * POINT_LINES)) / (POINT_LINES + 1);

        for (int p = 0; p < POINT_LINES; p++) {
            // Rows use the same formula on the height; cell p starts after p+1 gaps and p cells,
            // and maxRadius moves it to the centre.
            y = offsetH * (p + 1) + maxSize * p + maxRadius;

            // Continuing 900 and 120: the centres fall at 135+60 = 195, 270+120+60 = 450 and
            // 405+240+60 = 705, symmetric about 450.
            for (int q = 0; q < POITN_COLUMNS; q++) {
                // Calculate the point center position on the canvas.
                x = offsetW * (q + 1) + maxSize * q + maxRadius;
                // Row-major index, so ids 0..8 read left to right, top to bottom.
                points[p * POITN_COLUMNS + q].updatePosition(x, y);
            }
        }
    }

    private void drawNinePoint(Canvas canvas) {
        // A fresh Paint is made on each draw; the ring stroke width is the Paint default, not
        // lineWidth.
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStyle(Paint.Style.STROKE);

        for (PointInfo info : points) {
            if (info != null) {
                mPaint.setColor(info.isSelected() ? pointCheckColor : pointNormalColor);
                // canvas.drawCircle(x, y, radius, paint)
                // x:Center x-axis
                // y:Center y-axis
                // radius:Circle's radius
                canvas.drawCircle(info.centerX, info.centerY, pointBackgroundRadius, mPaint);
            }
        }

        // Lines are drawn after the rings and before the dots, so the filled dots cover the line
        // ends.
        if (lockString.length() > 0) {
            drawEachLine(canvas);
        }

        mPaint.setColor(pointCheckColor);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        for (PointInfo info : points) {
            if (info != null && info.isSelected()) {
                // Selected points get a filled centre one third of the ring radius.
                canvas.drawCircle(info.centerX, info.centerY, pointBackgroundRadius / 3, mPaint);
            }
        }
    }

    private void drawEachLine(Canvas canvas) {
        PointInfo tmp;
        PointInfo prev;

        if (lockString.length() > 0) {
            Paint mPaint = new Paint();
            mPaint.setColor(pointCheckColor);
            mPaint.setStrokeWidth(lineWidth);
            mPaint.setAntiAlias(true);
            mPaint.setStrokeCap(Paint.Cap.ROUND);

            // Each key draws one segment to its nextId; the end of the chain has no link and draws
            // no segment.
            for (int i = 0; i < lockString.length(); i++) {
                tmp = getPointById(getIdFromLockKey(lockString.charAt(i)));
                if (tmp != null && tmp.hasNextId()) {
                    prev = getPointById(tmp.nextId);
                    if (prev != null) {
                        canvas.drawLine(tmp.getCenterX(), tmp.getCenterY(),
                                        prev.getCenterX(), prev.getCenterY(),
                                        mPaint);
                    }
                }

                // The trailing segment from the last point to the finger is drawn only
                // mid-gesture, while there is a live position.
                if (i == lockString.length() - 1 && !isUp && isListening
                        && moveX != 0 && moveY != 0) {
                    canvas.drawLine(tmp.getCenterX(), tmp.getCenterY(),
                                    moveX, moveY, mPaint);
                }
            }
        }
    }

    private String getKeyFromPointId(int ptkey) {
        return String.valueOf(ptkey);
    }

    private PointInfo getPointById(int id) {
        if (null != points && id >= 0 && id < points.length)
            return points[id];
        else
            return null;
    }

    private int getIdFromLockKey(char id) {
        // Inverse of getKeyFromPointId for the single-digit ids: the character '4' gives 4.
        return id - 0x30;
    }
}
