/*
 * Holds the geometry of one arrow, oval or rectangle drawn from a begin point to an end point,
 * plus the hit testing and handle dragging used to edit it. onBegin and onMove set the two points,
 * and flushToPathAndRect rebuilds the normalized bounds and, for arrows, a closed outline path.
 * isRegion tests whether a touch lies on the outline, and isScale records in the isMove flags
 * which handle a touch grabs. onScale later reads those flags to move that handle, so isScale must
 * run first in a gesture. Tolerance and arrow sizes are device pixels divided by strokeWidth.
 */
package me.alnerix.imaging.core.shape;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

public class IMGShapeTrack {

    public IMGShape shape;

    public int color;

    /**
     * (-1, -1) marks an unset point, as after reset.
     */
    public final PointF beginPoint = new PointF(-1, -1);

    public final PointF endPoint = new PointF(-1, -1);

    public final Path arrowPath = new Path();

    /**
     * Bounds of the two points with left <= right and top <= bottom, whichever way the drag went.
     */
    public final RectF rectF = new RectF();

    /**
     * Distance from begin to end, kept for the arrow hit test in isRegion.
     */
    private float arrowLen;

    /**
     * Static, so one initArrowConfig call sets the arrow sizes and base tolerance for every track;
     * until then they are 0.
     */
    private static int arrowThick;

    private static int arrowWidth;

    private static int arrowHeight;

    private static int OFFSET_POINT;

    public boolean isFocus;

    /**
     * Handle flags written by isScale and read by onScale: Begin and End are the two points; BX,
     * BY, EX and EY are the oval's side midpoints; BE is the corner (begin.x, end.y) and EB is the
     * corner (end.x, begin.y).
     */
    private boolean isMoveBegin;

    private boolean isMoveEnd;

    private boolean isMoveBX;

    private boolean isMoveBY;

    private boolean isMoveEX;

    private boolean isMoveEY;

    private boolean isMoveBE;

    private boolean isMoveEB;

    /**
     * Divisor for arrow sizes and tolerance; the touch helper sets it from the view's scaleX.
     */
    public float strokeWidth = 1.0f;

    /**
     * Touch tolerance in pixels; it stays 10 until setStrokeWidth or newTrack derives it from
     * OFFSET_POINT.
     */
    private int offsetPoint = 10;

    public void initArrowConfig(Context context) {
        arrowThick = QMUIDisplayHelper.dp2px(context, 5);
        arrowWidth = QMUIDisplayHelper.dp2px(context, 11);
        arrowHeight = QMUIDisplayHelper.dp2px(context, 23);
        OFFSET_POINT = QMUIDisplayHelper.dp2px(context, 20);
    }

    public void setShape(IMGShape shape) {
        this.shape = shape;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        // Example: an OFFSET_POINT of 40 and a stroke width of 2 give a tolerance of 20; the int
        // cast truncates any fraction.
        offsetPoint = (int) (OFFSET_POINT / strokeWidth);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void onBegin(float x, float y) {
        beginPoint.set(x, y);
    }

    public void onMove(float x, float y) {
        endPoint.set(x, y);
        flushToPathAndRect();
    }

    public void onScale(float x, float y) {
        // Each case moves only the grabbed handle; when several flags are true the first branch
        // listed wins, e.g. an arrow shorter than the tolerance drags its end.
        switch (shape) {
            case ARROW:
                if (isMoveEnd) {
                    onMove(x, y);
                } else if (isMoveBegin) {
                    onBegin(x, y);
                    // onBegin only stores the point, so the outline is rebuilt here, while onMove
                    // already rebuilds it.
                    flushToPathAndRect();
                }
                break;
            case OVAL:
                if (isMoveBX) {
                    onBegin(x, beginPoint.y);
                    flushToPathAndRect();
                } else if (isMoveBY) {
                    onBegin(beginPoint.x, y);
                    flushToPathAndRect();
                } else if (isMoveEX) {
                    onMove(x, endPoint.y);
                } else if (isMoveEY) {
                    onMove(endPoint.x, y);
                }
                break;
            case RECT:
                if (isMoveBegin) {
                    onBegin(x, y);
                    flushToPathAndRect();
                } else if (isMoveEB) {
                    onBegin(beginPoint.x, y);
                    onMove(x, endPoint.y);
                } else if (isMoveEnd) {
                    onMove(x, y);
                } else if (isMoveBE) {
                    onBegin(x, beginPoint.y);
                    onMove(endPoint.x, y);
                }
                break;
        }
    }

    /**
     * Focus and handle flags are not copied, so the copy starts unfocused; the tolerance is
     * recomputed from strokeWidth.
     */
    public IMGShapeTrack newTrack() {
        IMGShapeTrack track = new IMGShapeTrack();
        track.shape = this.shape;
        track.color = this.color;
        track.beginPoint.set(this.beginPoint);
        track.endPoint.set(this.endPoint);
        track.arrowPath.set(this.arrowPath);
        track.rectF.set(this.rectF);
        track.arrowLen = this.arrowLen;
        track.strokeWidth = this.strokeWidth;
        track.offsetPoint = (int) (OFFSET_POINT / this.strokeWidth);
        return track;
    }

    /**
     * Shape, color and stroke width are kept, so the next drawing reuses them.
     */
    public void reset() {
        beginPoint.set(-1, -1);
        endPoint.set(-1, -1);
        arrowPath.reset();
        rectF.setEmpty();
    }

    public boolean isEmpty() {
        // RectF.isEmpty is true for zero width or height, so a purely horizontal or vertical drag
        // of a rectangle or oval counts as empty, while arrows have a non-empty path.
        return arrowPath.isEmpty() && rectF.isEmpty();
    }

    public boolean isNotStandard() {
        // Example: with a tolerance of 20, a 15 pixel drag is too short and the touch helper
        // discards it.
        return calDistance(beginPoint.x, beginPoint.y,
                endPoint.x, endPoint.y) < offsetPoint;
    }

    public void setFocus(boolean isFocus) {
        this.isFocus = isFocus;
    }

    private void flushToPathAndRect() {
        rectF.left = Math.min(beginPoint.x, endPoint.x);
        rectF.top = Math.min(beginPoint.y, endPoint.y);
        rectF.right = Math.max(beginPoint.x, endPoint.x);
        rectF.bottom = Math.max(beginPoint.y, endPoint.y);

        float thick = arrowThick / strokeWidth;
        float length = arrowHeight / strokeWidth;
        float width = arrowWidth / strokeWidth;
        switch (shape) {
            case ARROW:
                float dx = beginPoint.x;
                float dy = beginPoint.y;
                float dxx = endPoint.x - dx;
                float dyy = endPoint.y - dy;
                double len = Math.sqrt(dxx * dxx + dyy * dyy);
                arrowLen = (float) len;

                // (dyx, dyy2) is the base of the head, length back from the end along the line;
                // e.g. from (0, 0) to (100, 0) with length 20, scale is 0.2 and the base is (80,
                // 0).
                double scale = length / len;
                float dyx = (float) (endPoint.x - dxx * scale);
                float dyy2 = (float) (endPoint.y - dyy * scale);

                float nx = dyx - dx;
                float ny = dyy2 - dy;
                double nl = Math.sqrt(nx * nx + ny * ny);

                arrowPath.reset();
                // The outline starts at the begin point, so the shaft tapers from a point there to
                // thick at the head base.
                arrowPath.moveTo(dx, dy);

                // (ny, -nx)/nl is the unit normal of the line, so these points sit thick and then
                // width to one side of the head base; in the example nx is 80 and ny is 0, giving
                // (80, -thick) and (80, -width).
                arrowPath.lineTo((float) (dyx + thick * ny / nl),
                        (float) (dyy2 - thick * nx / nl));
                arrowPath.lineTo((float) (dyx + width * ny / nl),
                        (float) (dyy2 - width * nx / nl));

                // Tip of the head; the next two points mirror the first side.
                arrowPath.lineTo(endPoint.x, endPoint.y);

                arrowPath.lineTo((float) (dyx - width * ny / nl),
                        (float) (dyy2 + width * nx / nl));
                arrowPath.lineTo((float) (dyx - thick * ny / nl),
                        (float) (dyy2 + thick * nx / nl));

                arrowPath.close();
                break;
        }
    }

    public boolean isScale(float x, float y) {
        // Each call overwrites the flags that its shape's onScale case reads, and the result tells
        // the touch helper to resize instead of move.
        boolean isScale = false;
        switch (shape) {
            case ARROW:
                isMoveBegin = calDistance(x, y, beginPoint.x, beginPoint.y) <= offsetPoint;
                isMoveEnd = calDistance(x, y, endPoint.x, endPoint.y) <= offsetPoint;
                isScale = isMoveBegin || isMoveEnd;
                break;
            case OVAL:
                // Oval handles are the midpoints of its four sides, e.g. (cx, beginPoint.y) on the
                // edge at the begin point's y.
                float cx = (beginPoint.x + endPoint.x) / 2;
                float cy = (beginPoint.y + endPoint.y) / 2;
                isMoveBY = calDistance(x, y, cx, beginPoint.y) <= offsetPoint;
                isMoveEY = calDistance(x, y, cx, endPoint.y) <= offsetPoint;
                isMoveBX = calDistance(x, y, beginPoint.x, cy) <= offsetPoint;
                isMoveEX = calDistance(x, y, endPoint.x, cy) <= offsetPoint;
                isScale = isMoveBX || isMoveBY || isMoveEX || isMoveEY;
                break;
            case RECT:
                isMoveBegin = calDistance(x, y, beginPoint.x, beginPoint.y) <= offsetPoint;
                isMoveEnd = calDistance(x, y, endPoint.x, endPoint.y) <= offsetPoint;
                isMoveBE = calDistance(x, y, beginPoint.x, endPoint.y) <= offsetPoint;
                isMoveEB = calDistance(x, y, endPoint.x, beginPoint.y) <= offsetPoint;
                isScale = isMoveBegin || isMoveEnd || isMoveBE || isMoveEB;
                break;
        }
        return isScale;
    }

    public boolean isRegion(float x, float y) {
        boolean isScale = false;
        switch (shape) {
            case ARROW:
                // Twice the triangle area over the base length is the perpendicular distance from
                // the touch to the line; e.g. a line from (0, 0) to (100, 0) and a touch at (50,
                // 8) give area 400 and distance 8.
                float area = getArea(x, y,
                        beginPoint.x, beginPoint.y,
                        endPoint.x, endPoint.y);
                boolean isNearBy = (int) (2 * area / arrowLen) <= offsetPoint;
                // The distance test alone covers the whole infinite line, so the touch must also
                // lie within the bounds grown by the tolerance.
                boolean isInRect = x >= rectF.left - offsetPoint && x <= rectF.right + offsetPoint
                        && y >= rectF.top - offsetPoint && y <= rectF.bottom + offsetPoint;
                isScale = isNearBy && isInRect;
                break;
            case RECT:
            case OVAL:
                // Rectangles and ovals are hit only near the edges of their bounds, not inside;
                // distances are truncated to whole pixels.
                int offsetX1 = (int) Math.abs(x - rectF.left);
                int offsetX2 = (int) Math.abs(x - rectF.right);
                int offsetY1 = (int) Math.abs(y - rectF.top);
                int offsetY2 = (int) Math.abs(y - rectF.bottom);
                // A hit is near the left or right edge with y within the bounds grown by the
                // tolerance, or else near the top or bottom edge with x within the bounds without
                // that margin.
                if ((offsetX1 <= offsetPoint || offsetX2 <= offsetPoint)
                        && y <= (rectF.bottom + offsetPoint) && y >= (rectF.top - offsetPoint)) {
                    isScale = true;
                } else {
                    isScale = (offsetY1 <= offsetPoint || offsetY2 <= offsetPoint)
                            && x <= (rectF.right) && x >= (rectF.left);
                }
                break;
        }
        return isScale;
    }

    private float getArea(float x1, float y1, float x2, float y2, float x3, float y3) {
        // Shoelace formula: half the absolute value of the determinant built from the three
        // points.
        return Math.abs((x1 * y2 + x2 * y3 + x3 * y1 - x1 * y3 - x2 * y1 - x3 * y2) / 2);
    }

    private double calDistance(float x1, float y1, float x2, float y2) {
        // Euclidean distance; a zero sum returns 0 without calling sqrt.
        double sum = Math.pow((x2 - x1), 2) + Math.pow((y2 - y1), 2);
        if (sum == 0) {
            return 0f;
        } else {
            return Math.sqrt(sum);
        }

    }
}
