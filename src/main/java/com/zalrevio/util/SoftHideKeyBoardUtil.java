/*
 * Keeps the activity's content view as tall as the visible window area, so that on activities
 * where BarUtil enables the bar mode the content shrinks when the soft keyboard opens.
 * assistActivity attaches a global-layout listener to the first child of android.R.id.content. On
 * each layout pass the listener recomputes the usable height and, when that height moves by more
 * than 50 px, writes it into the child's FrameLayout.LayoutParams and requests a new layout.
 * unAssist detaches the listener. The fields are overwritten on each assist, so one instance
 * serves one activity at a time.
 */
package com.zalrevio.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.zalrevio.common.util.LogUtil;
import com.zalrevio.mobileplatform.immersion.BarUtil;

/**
 * 解决沉浸模式下，部分手机不能弹软键盘的问题
 * 重写Activity的onResume()与onDestory()方法 onResume()方法调用assistActivity(this),
 * 而onDestroy()方法中调用unAssist()方法
 */

public class SoftHideKeyBoardUtil {

    /**
     * Last height applied to the child. It starts at 0, so the first layout pass with a usable
     * height above 50 always resizes.
     */
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;
    private View mChildOfContent;
    private ViewTreeObserver.OnGlobalLayoutListener listener;

    public void assistActivity(Activity activity) {
        if (activity != null && !activity.isFinishing() && BarUtil.INSTANCE.activityEnableBar(activity.getClass().getSimpleName())) {
            // Detaches any listener from an earlier call before the fields are replaced, so
            // listeners do not stack up.
            unAssist();
            FrameLayout content = activity.findViewById(android.R.id.content);
            mChildOfContent = content.getChildAt(0);
            if (mChildOfContent != null) {
                listener = () -> possiblyResizeChildOfContent(activity);
                mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(listener);
                // The cast holds because the parent is the content FrameLayout.
                frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
            }
        }
    }

    public void unAssist() {
        if (mChildOfContent != null && listener != null) {
            mChildOfContent.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    private void possiblyResizeChildOfContent(Activity activity) {
        int usableHeightNow = computeUsableHeight(activity);
        // Small changes are ignored. Example: 1920 to 1100 when the keyboard opens gives a
        // difference of 820, which is over 50, so the height becomes 1100.
        if (Math.abs(usableHeightNow - usableHeightPrevious) > 50) {
            LogUtil.i(getClass(), "usableHeightNow:" + usableHeightNow + " usableHeightPrevious:" + usableHeightPrevious);
            frameLayoutParams.height = usableHeightNow;
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight(Activity activity) {
        Rect r1 = new Rect();
        View decorView = activity.getWindow().getDecorView();
        decorView.getWindowVisibleDisplayFrame(r1);
        int sbar = r1.top;//状态栏高度
        Rect r2 = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r2); // 视图可视区域
        // Visible frame height plus the status bar offset. Example: sbar 72 and r2 from 72 to 1200
        // give 1128 + 72 = 1200.
        return r2.bottom - r2.top + sbar;
    }

}
