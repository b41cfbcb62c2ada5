// Stand-in for Fragmentation's SwipeBackLayout: drag from the left edge moves the activity's content and finishes
// the activity when released past a third of the width.
package me.yokeyword.fragmentation;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Unlike the library's SwipeBackLayout, a FrameLayout that wraps the content and drags it with
 * ViewDragHelper, this stub is a plain object that SwipeBackActivity feeds touches, and it moves
 * the decor view's first child itself.
 */
public class SwipeBackLayout {
    private final Activity activity;
    private boolean enableGesture = true;
    private boolean dragging;
    private float downX;

    public SwipeBackLayout(Activity activity) {
        this.activity = activity;
    }

    public void setEnableGesture(boolean enable) {
        enableGesture = enable;
    }

    private View content() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        return decor.getChildCount() > 0 ? decor.getChildAt(0) : decor;
    }

    /** Returns true while the touch is taken for the swipe. */
    public boolean onTouch(MotionEvent ev) {
        if (!enableGesture) return false;
        View content = content();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                dragging = downX < 20 * activity.getResources().getDisplayMetrics().density;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) return false;
                content.setTranslationX(Math.max(0, ev.getRawX() - downX));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return false;
                dragging = false;
                if (content.getTranslationX() > content.getWidth() / 3f) {
                    activity.finish();
                    activity.overridePendingTransition(0, 0);
                } else {
                    content.animate().translationX(0).start();
                }
                return true;
        }
        return false;
    }
}
