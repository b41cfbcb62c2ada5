/*
 * Caches the display metrics of a Context in static fields and converts between dp, sp and pixels
 * with them. init must run first: before it both densities stay 1.0, so conversions return the
 * rounded input and the screen size reads 0. Bar heights are looked up by name among the system's
 * dimension resources, falling back to fixed dp sizes when no Context is given.
 */
package com.zalrevio.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * 提供屏幕相关的信息和dip和px转换。
 *
 */

public class DensityUtils {
    public static float screenDensity = 1.0f;
    public static float scaledDensity = 1.0f;

    public static DisplayMetrics dm = null;

    public static int screenHeight;
    public static int screenWidth;

    public static void init(Context ctx) {
        if (ctx != null) {
            Resources resources = ctx.getResources();
            dm = resources.getDisplayMetrics();
            if (dm != null) {
                screenDensity = dm.density;
                scaledDensity = dm.scaledDensity;
                screenHeight = dm.heightPixels;
                screenWidth = dm.widthPixels;
            }
        }

        LogUtil.i("DensityUtils", "screenDensity=" + screenDensity + " scaledDensity=" + scaledDensity + " screenHeight=" + screenHeight + " screenWidth=" + screenWidth);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int px2dip(float px) {
        // Adding 0.5 before the int cast rounds to nearest: 55 px at density 2.75 is 20.0, and 57
        // px gives 20.73 plus 0.5, truncated to 21.
        return (int) (px / screenDensity + 0.5f);
    }

    /**
     * 根据手机的分辨率从 dip(设备独立像素) 的单位 转成为 px
     */
    public static int dip2px(float dpValue) {
        // 10 dp at density 2.75 is 27.5, plus 0.5 gives 28 px.
        return (int) (dpValue * screenDensity + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 sp
     */
    public static int px2sp(float pxValue) {
        // scaledDensity folds in the user's font size setting, so sp results change with it while
        // dp results do not.
        return (int) (pxValue / scaledDensity + 0.5f);
    }

    /**
     * 根据手机的分辨率从 sp(scale pixels) 的单位 转成为 px
     */
    public static int sp2px(float spValue) {
        return (int) (spValue * scaledDensity + 0.5f);
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static DisplayMetrics getRealMetrics(Activity activity) {
        DisplayMetrics realMetrics = new DisplayMetrics();
        if (activity != null) {
            // getRealMetrics reports the full display size including system decorations; with a
            // null activity the new, unfilled metrics object is returned.
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
        }
        return realMetrics;
    }

    /**
     * 获取系统状态栏高度
     *
     * @param context 上下文，为null时返回默认值
     * @return int 状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        // The 24 dp default applies only for a null context and depends on init having set
        // screenDensity.
        int statusBarHeight = dip2px(24);
        if (context != null) {
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            statusBarHeight = resources.getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    public static int getNavigationBarHeight(Context context) {
        int h = dip2px(48);
        if (context != null) {
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            // A zero id means the system has no such dimension, and the 48 dp default is kept.
            if (resourceId > 0) {
                h = resources.getDimensionPixelSize(resourceId);
            }
        }

        return h;
    }
}
