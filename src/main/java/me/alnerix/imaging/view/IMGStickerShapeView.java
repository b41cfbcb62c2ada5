/*
 * Hosts a shape-drawing view as the content of a sticker and forwards mode, shape, color, focus,
 * undo and touch-delegate calls to it. onTouch takes touch events from outside and maps them into
 * the shape view's local coordinates in two steps before handing them on. The mapping uses View's
 * hidden hasIdentityMatrix and getInverseMatrix, which are looked up by reflection in
 * onCreateContentView, so that method must run before any onTouch call.
 */
package me.alnerix.imaging.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

import me.alnerix.imaging.core.IMGMode;
import me.alnerix.imaging.core.shape.IMGShape;

public class IMGStickerShapeView extends IMGStickerBaseView {

    private static final String TAG = "IMGStickerShapeView";

    /**
     * Reflected View methods set in onCreateContentView. They stay null if the lookup fails, and
     * getTransformedMotionEvent then skips the matrix step.
     */
    private Method mHasIdentityMatrix;
    private Method mGetInverseMatrix;
    private IMGShapeView shapeView;

    public IMGStickerShapeView(Context context) {
        super(context);
    }

    @Override
    public View onCreateContentView(Context context) {
        try {
            // If either lookup throws NoSuchMethodException it is only logged. A later invoke on a
            // null Method throws inside getTransformedMotionEvent, where it is caught, so only the
            // offset is applied.
            mHasIdentityMatrix = View.class.getDeclaredMethod("hasIdentityMatrix");
            mHasIdentityMatrix.setAccessible(true);
            mGetInverseMatrix = View.class.getDeclaredMethod("getInverseMatrix");
            mGetInverseMatrix.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "onCreateContentView: " + e);
        }
        return shapeView = new IMGShapeView(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A down event shows the sticker frame first, then the base class decides whether to
        // intercept.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            show();
        }
        return super.onInterceptTouchEvent(event);
    }

    public FrameLayout.LayoutParams matchLayoutParams() {
        return new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setMode(IMGMode mode) {
        shapeView.setMode(mode);
    }

    public void setShape(IMGShape shape) {
        shapeView.setShape(shape);
    }

    public void setColor(int color) {
        shapeView.setColor(color);
    }

    public boolean isShapeEmpty() {
        return shapeView.isShapeEmpty();
    }

    public boolean isShapeFocus() {
        return shapeView.isShapeFocus();
    }

    public void delShapeFocus() {
        shapeView.delShapeFocus();
    }

    public void undo() {
        shapeView.undo();
    }

    public void setOnTouchDelegate(IMGView.OnTouchDelegate onTouchDelegate) {
        shapeView.setOnTouchDelegate(onTouchDelegate);
    }

    public boolean onTouch(MotionEvent event, float dx, float dy) {
        // First pass maps (dx, dy) into this view's space, second adds its scroll offset and maps
        // into shapeView. Each copy is recycled once it is used: ev after shapeEv is built,
        // shapeEv after the shape view consumes it.
        MotionEvent ev = getTransformedMotionEvent(dx, dy, event, this);
        MotionEvent shapeEv = getTransformedMotionEvent(getScrollX(), getScrollY(), ev, shapeView);
        ev.recycle();
        boolean handled = shapeView.onTouch(shapeEv);
        shapeEv.recycle();
        return handled;
    }

    @Override
    public void clearFocus() {
        shapeView.clearFocus();
    }

    /**
     * Returns a new event, leaving the caller's event unchanged, and the caller must recycle it.
     * The event is shifted by (dx - left, dy - top), for example dx=100 and left=30 gives 70. If
     * the view is scaled or rotated, the view's inverse matrix then maps the point into its
     * untransformed space.
     */
    private MotionEvent getTransformedMotionEvent(float dx, float dy, MotionEvent ev, View view) {
        dx = dx - view.getLeft();
        dy = dy - view.getTop();
        ev = MotionEvent.obtain(ev);
        ev.offsetLocation(dx, dy);
        try {
            if (!((Boolean) mHasIdentityMatrix.invoke(view))) {
                Matrix m = (Matrix) mGetInverseMatrix.invoke(view);
                ev.transform(m);
            }
        } catch (Exception e) {
            Log.e(TAG, "getTransformedMotionEvent: " + e);
        }
        return ev;
    }
}
