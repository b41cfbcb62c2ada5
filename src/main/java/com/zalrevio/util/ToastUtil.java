/*
 * Wraps the ToastUtils library. None of the three methods uses its Context parameter.
 */
package com.zalrevio.util;

import android.content.Context;
import android.widget.Toast;

import com.hjq.toast.ToastUtils;

/**
 * 封装Toast工具类
 */
public class ToastUtil {
    /**
     * 显示Toast
     *
     * @param context
     * @param resId
     */
    public static void showToastDefault(Context context, int resId) {
        ToastUtils.show(resId);
    }

    public static void showToastDefault(Context context, String str) {
        ToastUtils.show(str);
    }

    public static void showToastDefault(Context context, String str, int time) {
        // The duration is set on the shared toast before showing. It is then put back to
        // LENGTH_SHORT so later calls are not affected.
        ToastUtils.getToast().setDuration(time);

        ToastUtils.show(str);

        if (ToastUtils.getToast().getDuration() != Toast.LENGTH_SHORT) {
            ToastUtils.getToast().setDuration(Toast.LENGTH_SHORT);
        }
    }
}
