/*
 * A RelativeLayout that infers when the soft keyboard shows or hides from how its bottom edge
 * moves between layouts. It also draws an optional bitmap background at the largest size the
 * layout has ever had. onLayout remembers the largest bottom seen and reports INIT, SHOW or HIDE
 * to one listener, each only when it differs from the last state reported.
 */
package com.zalrevio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.zalrevio.weizhushou.R;

public class ResizeLayout extends RelativeLayout {

    /**
     * These values are negative so that none of them matches mState's default of 0, which lets the
     * first INIT be reported.
     */
    public static final byte KEYBOARD_STATE_INIT = -1,
            KEYBOARD_STATE_HIDE = -2,
            KEYBOARD_STATE_SHOW = -3;
    private int maxWidth;
    private int maxHeight;
    private boolean mHasInit;
    private boolean mHasKeybord;
    private int mHeight;
    private int filterHeight;
    private OnKybdsChangeListener mListener;
    private BitmapDrawable backgroudDrawable;
    private int mState;

    public ResizeLayout(Context context) {
        super(context);
    }

    public ResizeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ResizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor sets the threshold; the other two leave it at 0, so any shrink
        // counts as a keyboard unless setFilterHeight is called.
        filterHeight = getResources()
                .getDimensionPixelSize(R.dimen.main_footer_height);
    }

    public void setOnkbdStateListener(OnKybdsChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        maxWidth = Math.max(maxWidth, r - l);
        maxHeight = Math.max(maxHeight, b - t);
        if (!mHasInit) {
            mHasInit = true;
            mHeight = b;
            // INIT is reported only on the very first layout, so a listener set after that never
            // receives it.
            if (null != mListener && mState != KEYBOARD_STATE_INIT) {
                mState = KEYBOARD_STATE_INIT;
                mListener.onKeyBoardStateChange(KEYBOARD_STATE_INIT);
            }
        } else {
            mHeight = mHeight < b ? b : mHeight;
        }
        // Example: with a tallest bottom of 1920 and a filterHeight of 150, a layout whose bottom
        // is 1100 gives 1920 > 1250, so SHOW is reported. A later bottom of 1920 equals mHeight
        // again, so HIDE is reported.
        if (mHasInit && mHeight > b + filterHeight) {
            mHasKeybord = true;
            if (null != mListener && mState != KEYBOARD_STATE_SHOW) {
                mState = KEYBOARD_STATE_SHOW;
                mListener.onKeyBoardStateChange(KEYBOARD_STATE_SHOW);
            }
        }
        if (mHasInit && mHasKeybord && mHeight == b) {
            mHasKeybord = false;
            if (null != mListener && mState != KEYBOARD_STATE_HIDE) {
                mState = KEYBOARD_STATE_HIDE;
                mListener.onKeyBoardStateChange(KEYBOARD_STATE_HIDE);
            }
        }
    }

    public void setFilterHeight(int filterHeight) {
        this.filterHeight = filterHeight;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (backgroudDrawable != null) {
            // The bounds use the largest width and height ever laid out, so the background is not
            // squeezed when the keyboard shrinks the layout.
            backgroudDrawable.setBounds(0, 0, maxWidth, maxHeight);
            backgroudDrawable.draw(canvas);
        }
        super.dispatchDraw(canvas);
    }

    public void setBackground2(BitmapDrawable drawable) {
        // Replacing the background with a different drawable recycles the old bitmap, so that
        // bitmap must not still be drawn anywhere else.
        if (backgroudDrawable != null && backgroudDrawable != drawable
                && backgroudDrawable.getBitmap() != null) {
            backgroudDrawable.getBitmap().recycle();
        }
        backgroudDrawable = drawable;
        invalidate();
    }

    public interface OnKybdsChangeListener {
        public void onKeyBoardStateChange(int state);
    }

}
