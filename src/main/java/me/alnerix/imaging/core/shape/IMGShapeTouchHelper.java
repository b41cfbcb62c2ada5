/*
 * Turns single-finger touches on an IMGShapeView into either drawing a new shape or moving and
 * resizing an existing one. A down event hit-tests mTracks from the newest entry down. A hit
 * focuses that track, and isScale decides between resizing and moving it; otherwise, in SHAPE
 * mode, the shared mTrack starts a new drawing at the touch point. Move events then drag the
 * focused track or extend mTrack. Up or cancel copies a long enough mTrack into mTracks, resets it
 * and tells the view's delegate that the gesture is done.
 */
package me.alnerix.imaging.core.shape;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import me.alnerix.imaging.core.IMGMode;
import me.alnerix.imaging.view.IMGShapeView;

public class IMGShapeTouchHelper {

    private static final String TAG = "IMGShapeTouchHelper";

    // 当前新增Track集合
    public final List<IMGShapeTrack> mTracks = new ArrayList<>();

    // 当前绘制中Track
    public final IMGShapeTrack mTrack = new IMGShapeTrack();

    /**
     * Set from the result of each down event; while false, every later move, up or cancel of that
     * gesture is ignored.
     */
    public boolean mHasFocus;

    /**
     * Last touch position while dragging the focused track, so each move offsets by the delta
     * since the previous event; (-1, -1) between gestures.
     */
    public final PointF focusPoint = new PointF(-1, -1);

    /**
     * Track hit by the latest down; it keeps its focus flag after the finger lifts and is cleared
     * only by the next down.
     */
    public IMGShapeTrack focusTrack = null;

    // 是否是缩放模式
    private boolean isScaleMode;

    //  图像显示View
    private IMGShapeView mShapeView;

    /**
     * Arrow sizes are static in IMGShapeTrack, so configuring them through mTrack sets them for
     * every track.
     */
    public IMGShapeTouchHelper(IMGShapeView shapeView) {
        mShapeView = shapeView;
        mTrack.initArrowConfig(shapeView.getContext());
    }

    public void setShape(IMGShape shape) {
        mTrack.setShape(shape);
    }

    public void setColor(int color) {
        mTrack.setColor(color);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Gestures with more than one pointer are never handled here, and returning false leaves
        // them to the caller.
        if (event.getPointerCount() > 1) {
            return false;
        }

        if (event.getActionMasked() != MotionEvent.ACTION_DOWN && !mHasFocus) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mHasFocus = onTouchBegin(event);
                return mHasFocus;
            case MotionEvent.ACTION_MOVE:
                return onTouchMove(event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (focusTrack != null) {
                    mShapeView.invalidate();
                }
                return onTouchDone();
            default:
                return false;
        }
    }

    private boolean onTouchBegin(MotionEvent event) {
        if (mShapeView.onTouchDelegate != null) {
            mShapeView.onTouchDelegate.onBegin();
        }

        float touchX = event.getX();
        float touchY = event.getY();
        // Any previous focus is dropped first, so at most one track is focused after a down.
        IMGShapeTrack lastFocus = focusTrack;
        if (lastFocus != null) {
            lastFocus.setFocus(false);
            focusTrack = null;
        }

        int maxIndex = mTracks.size() - 1;
        IMGShapeTrack track;
        // 选中最上层的Track
        for (int i = maxIndex; i >= 0; i--) {
            track = mTracks.get(i);
            if (track.isRegion(touchX, touchY)) {
                focusTrack = track;
                track.setFocus(true);
                focusPoint.set(touchX, touchY);
                focusTrack = track;
                // Decided once per gesture: a touch on a handle resizes for the whole drag, and a
                // touch anywhere else on the outline moves the shape.
                isScaleMode = track.isScale(touchX, touchY);
                Log.d(TAG, "isScaleMode: " + isScaleMode);
                return true;
            }
        }
        // Empty space starts a new shape only in SHAPE mode; otherwise false leaves mHasFocus off
        // and the rest of the gesture is ignored.
        if (focusTrack == null && mShapeView.mode == IMGMode.SHAPE) {
            mTrack.onBegin(touchX, touchY);
            // The view's scaleX becomes the stroke width, which IMGShapeTrack divides its arrow
            // sizes and touch tolerance by; e.g. a scale of 2 halves them.
            mTrack.setStrokeWidth(mShapeView.getScaleX());
            return true;
        }

        return false;
    }

    private boolean onTouchMove(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();

        IMGShapeTrack lastFocus = focusTrack;
        if (lastFocus != null) {
            // Example: focusPoint (100, 100) and a touch at (110, 95) shift every piece of
            // geometry by (10, -5).
            float moveX = touchX - focusPoint.x;
            float moveY = touchY - focusPoint.y;

            if (isScaleMode) {
                lastFocus.onScale(touchX, touchY);
            } else {
                // All four pieces are offset together, so points, bounds and arrow path stay
                // consistent without rebuilding the path.
                lastFocus.beginPoint.offset(moveX, moveY);
                lastFocus.endPoint.offset(moveX, moveY);
                lastFocus.rectF.offset(moveX, moveY);
                lastFocus.arrowPath.offset(moveX, moveY);
            }
            mShapeView.invalidate();
            focusPoint.set(touchX, touchY);
        } else {
            mTrack.onMove(touchX, touchY);
            mShapeView.invalidate();
        }

        return true;
    }

    private boolean onTouchDone() {
        // Only a drawing that produced geometry and spans at least the tolerance is kept, as a
        // copy, because mTrack is reused for the next gesture; after a move or resize mTrack is
        // already empty, so nothing is added.
        if (!mTrack.isEmpty() && !mTrack.isNotStandard()) {
            mTracks.add(mTrack.newTrack());
        }
        mTrack.reset();
        focusPoint.set(-1, -1);
        mShapeView.invalidate();
        if (mShapeView.onTouchDelegate != null) {
            mShapeView.onTouchDelegate.onDone();
        }
        return true;
    }
}
