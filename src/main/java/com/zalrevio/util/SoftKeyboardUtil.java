/*
 * Static helpers that hide or show the soft keyboard through InputMethodManager. Each returns
 * quietly when the activity, focus, view list or manager is missing, and catches exceptions from
 * the manager call. The activity overloads act on the currently focused view, while the list
 * overload hides the keyboard for each given view's window.
 */
package com.zalrevio.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zalrevio.common.util.LogUtil;

import java.util.List;

/**
 * 键盘工具类
 */
public class SoftKeyboardUtil {
    private static final String TAG = "SoftKeyboardUtil";

    /**
     * 隐藏软键盘
     *
     * @param activity
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        View currentFocus = activity.getCurrentFocus();
        // Without a focused view there is no window token or target view to hand to the manager.
        if (currentFocus == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        try {
            // With HIDE_NOT_ALWAYS, a keyboard the user opened explicitly is left showing.
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
    }


    /**
     * 隐藏软键盘
     *
     * @param context
     */
    public static void hideSoftKeyboard(Context context, List<View> views) {
        if (views == null || context == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // Each view's token is tried on its own, so one failure is logged and the rest are still
        // handled.
        for (View item : views) {
            try {
                imm.hideSoftInputFromWindow(item.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
                LogUtil.i(TAG, e.toString());
            }
        }
    }

    /**
     * 显示软键盘
     *
     * @param activity
     */
    public static void showSoftInput(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        try {
            // Flag 0 makes this an explicit show request, unlike the implicit-show flag.
            imm.showSoftInput(currentFocus, 0);
        } catch (Exception e) {
            LogUtil.i(TAG, e.toString());
        }
    }

}
