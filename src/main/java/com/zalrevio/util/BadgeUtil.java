/*
 * Sets the unread-count badge on the launcher icon, and separately styles an in-app count label.
 * handleBadeg picks one private handler from the device manufacturer string. Each handler clamps
 * the count, then does one of three things: sends a broadcast (only after canResolveBroadcast
 * finds a receiver), calls a launcher content provider, or inserts into one. Every handler catches
 * any Throwable and only prints it, so a launcher that rejects the request leaves the badge as it
 * was and never fails the caller. All handlers point the badge at the same hard-coded splash
 * activity class. setMsgCountStyle changes only a TextView's text, size, padding and background.
 */
package com.zalrevio.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.weizhushou.R;

import java.util.List;

public class BadgeUtil {

    private static final String TAG = "BadgeUtil";

    /**
     * 按手机厂商设置桌面角标
     */
    public static void handleBadeg(int msgCount, Context context) {
        // The manufacturer string is compared case-insensitively, so "huawei" and "HUAWEI" select
        // the same handler. A manufacturer that matches none of the branches gets no badge update
        // at all.
        LogUtil.i(TAG, "brand = " + Build.BRAND + " manufacturer = " + Build.MANUFACTURER + " hardware=" + Build.HARDWARE + " device=" + Build.DEVICE + " model=" + Build.MODEL);
        if ("HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)) {
            handleBadgeHuawei(msgCount, context);
        } else if ("SAMSUNG".equalsIgnoreCase(Build.MANUFACTURER)) {
            handleBadgeSumsung(msgCount, context);
        } else if ("OPPO".equalsIgnoreCase(Build.MANUFACTURER)) {
            handleBadgeOppo(msgCount, context);
        } else if ("VIVO".equalsIgnoreCase(Build.MANUFACTURER)) {
            handleBadgeVivo(msgCount, context);
        } else if ("LGE".equalsIgnoreCase(Build.MANUFACTURER)) {
            handleBadgeLg(msgCount, context);
        } else if ("SONY".equalsIgnoreCase(Build.MANUFACTURER)) {
            handleBadgeSony(msgCount, context);
        } else if ("ZTE".equalsIgnoreCase(Build.MANUFACTURER)) {
            handleBadgeZte(msgCount, context);
        } else if ("HTC".equalsIgnoreCase(Build.MANUFACTURER)) {
            handleBadgeHtc(msgCount, context);
        }
    }

    /**
     * Returns true only when the launcher package is installed with version code 63029 or higher.
     * A missing package throws NameNotFoundException, which the catch turns into false; a null
     * context also gives false.
     */
    private static boolean isSupportedHuawei(Context context) {
        boolean isSupportedHuawei = false;
        if (null == context)
            return isSupportedHuawei;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo("com.huawei.android.launcher", 0);
            LogUtil.i(TAG, "com.huawei.android.launcher versionCode = " + packageInfo.versionCode);
            if (null != packageInfo && packageInfo.versionCode >= 63029)
                isSupportedHuawei = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return isSupportedHuawei;
    }

    /**
     * Passes the package name, activity class and count in a Bundle to the provider method
     * "change_badge" through ContentResolver.call. No existence check comes first, so on a device
     * without that provider the call ends in the catch.
     */
    private static void handleBadgeHuawei(int msgCount, Context context) {
        if (null == context) {
            LogUtil.i(TAG, "not supported badge!");
            return;
        }
        try {
            // A count of zero or below is sent as 0, so -3 and 0 both clear the badge. Most
            // handlers below clamp the same way.
            if (msgCount <= 0) {
                msgCount = 0;
            }
            Bundle bundle = new Bundle();
            bundle.putString("package", context.getPackageName());
            bundle.putString("class", "com.zalrevio.mobileplatform.activity.SplashActivity");
            bundle.putInt("badgenumber", msgCount);
            Object resultObj = context.getContentResolver().call(
                    Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                    "change_badge", "", bundle);
            // The call's result is logged. Any exception on this line is caught below like every
            // other failure.
            LogUtil.i(TAG, resultObj.toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the generic badge-count broadcast with the count, package and activity class as
     * extras.
     */
    private static void handleBadgeSumsung(int msgCount, final Context context) {
        if (null == context)
            return;
        try {
            if (msgCount <= 0) {
                msgCount = 0;
            }
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", msgCount);
            intent.putExtra("badge_count_package_name", context.getPackageName());
            intent.putExtra("badge_count_class_name", "com.zalrevio.mobileplatform.activity.SplashActivity");
            // The broadcast is sent only when at least one receiver is registered for it; the log
            // line records which case happened.
            if (canResolveBroadcast(context, intent)) {
                LogUtil.i(TAG, "CAN RESOLVE BROADCAST");
                context.sendBroadcast(intent);
            } else {
                LogUtil.i(TAG, "CAN'T RESOLVE BROADCAST");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other handlers, a count of zero or below becomes -1 rather than 0, so 0 and -5
     * both go out as -1. The same value fills both count extras.
     */
    private static void handleBadgeOppo(int msgCount, final Context context) {
        if (null == context)
            return;
        try {
            if (msgCount <= 0) {
                msgCount = -1;
            }
            Intent intent = new Intent("com.oppo.unsettledevent");
            intent.putExtra("number", msgCount);
            intent.putExtra("pakeageName", context.getPackageName());
            intent.putExtra("upgradeNumber", msgCount);
            if (canResolveBroadcast(context, intent)) {
                LogUtil.i(TAG, "CAN RESOLVE BROADCAST");
                context.sendBroadcast(intent);
            } else {
                LogUtil.i(TAG, "CAN NOT RESOLVE BROADCAST");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the launcher notification-number broadcast with class name, package name and the count
     * clamped at 0, and only if a receiver exists.
     */
    private static void handleBadgeVivo(int msgCount, final Context context) {
        if (null == context)
            return;
        try {
            if (msgCount <= 0) {
                msgCount = 0;
            }
            Intent intent = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
            intent.putExtra("className", "com.zalrevio.mobileplatform.activity.SplashActivity");
            intent.putExtra("packageName", context.getPackageName());
            intent.putExtra("notificationNum", msgCount);
            if (canResolveBroadcast(context, intent)) {
                LogUtil.i(TAG, "CAN RESOLVE BROADCAST");
                context.sendBroadcast(intent);
            } else {
                LogUtil.i(TAG, "CAN'T RESOLVE BROADCAST");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds exactly the intent that handleBadgeSumsung builds: same action, same extra keys and
     * same clamping.
     */
    private static void handleBadgeLg(int msgCount, final Context context) {
        if (null == context)
            return;
        try {
            if (msgCount <= 0) {
                msgCount = 0;
            }
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", msgCount);
            intent.putExtra("badge_count_package_name", context.getPackageName());
            intent.putExtra("badge_count_class_name", "com.zalrevio.mobileplatform.activity.SplashActivity");
            if (canResolveBroadcast(context, intent)) {
                LogUtil.i(TAG, "CAN RESOLVE BROADCAST");
                context.sendBroadcast(intent);
            } else {
                LogUtil.i(TAG, "CAN'T RESOLVE BROADCAST");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a badge row into the launcher resource provider, but only after
     * sonyBadgeContentProviderExists finds the provider. Otherwise it does nothing.
     */
    private static void handleBadgeSony(final int msgCount, final Context context) {
        if (null == context)
            return;
        // The parameter is final, so the clamped value lives in this local copy.
        int count = msgCount;
        if (count <= 0) {
            count = 0;
        }
        try {
            boolean sonyBadgeContentProviderExists = sonyBadgeContentProviderExists(context);
            if (sonyBadgeContentProviderExists) {
                LogUtil.i(TAG, "sonyBadgeContentProviderExists");
                final ContentValues cv = new ContentValues();
                cv.put("badge_count", count);
                cv.put("package_name", context.getPackageName());
                cv.put("activity_name", "com.zalrevio.mobileplatform.activity.SplashActivity");
                // On the main thread the insert runs on a new thread, so the provider round-trip
                // cannot block the UI; on any other thread it runs inline. The surrounding
                // try/catch covers only the inline branch, because the new thread runs after this
                // method has returned.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    LogUtil.i(TAG, "We're in the main thread");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            context.getApplicationContext()
                                    .getContentResolver()
                                    .insert(Uri.parse("content://com.sonymobile.home.resourceprovider/badge"),
                                            cv);
                        }
                    }).start();
                } else {
                    LogUtil.i(TAG, "We're in the background thread");
                    context.getApplicationContext()
                            .getContentResolver()
                            .insert(Uri.parse("content://com.sonymobile.home.resourceprovider/badge"),
                                    cv);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the provider method "setAppUnreadCount" with the clamped count and a component string.
     * It does not check for the provider first, so a missing provider shows up only in the catch.
     */
    private static void handleBadgeZte(int msgCount, final Context context) {
        if (null == context)
            return;
        try {
            if (msgCount <= 0) {
                msgCount = 0;
            }
            Bundle bundle = new Bundle();
            bundle.putInt("app_badge_count", msgCount);// 角标数字
            // The component is one "package/class" string, e.g.
            // "<package>/com.zalrevio.mobileplatform.activity.SplashActivity".
            bundle.putString("app_badge_component_name", context.getPackageName() + "/com.zalrevio.mobileplatform.activity.SplashActivity");
            context.getContentResolver().call(
                    Uri.parse("content://com.android.launcher3.cornermark.unreadbadge"),
                    "setAppUnreadCount", null, bundle);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares two broadcasts: one keyed by a "package/class" component string and one keyed by
     * package name. Each is checked and sent on its own, so one may go out while the other is
     * skipped.
     */
    private static void handleBadgeHtc(int msgCount, final Context context) {
        if (null == context)
            return;
        try {
            int count = msgCount;
            if (count <= 0) {
                count = 0;
            }
            Intent intent = new Intent("com.htc.launcher.action.SET_NOTIFICATION");
            intent.putExtra("com.htc.launcher.extra.COMPONENT",
                    context.getPackageName() + "/com.zalrevio.mobileplatform.activity.SplashActivity");
            intent.putExtra("com.htc.launcher.extra.COUNT", count);
            Intent intent2 = new Intent("com.htc.launcher.action.UPDATE_SHORTCUT");
            intent2.putExtra("packagename", context.getPackageName());
            intent2.putExtra("count", count);
            if (canResolveBroadcast(context, intent)) {
                LogUtil.i(TAG, "CAN RESOLVE BROADCAST com.htc.launcher.action.SET_NOTIFICATION");
                context.sendBroadcast(intent);
            } else {
                LogUtil.i(TAG, "CAN'T RESOLVE BROADCAST com.htc.launcher.action.SET_NOTIFICATION");
            }
            if (canResolveBroadcast(context, intent2)) {
                LogUtil.i(TAG, "CAN RESOLVE BROADCAST com.htc.launcher.action.UPDATE_SHORTCUT");
                context.sendBroadcast(intent2);
            } else {
                LogUtil.i(TAG, "CAN'T RESOLVE BROADCAST com.htc.launcher.action.UPDATE_SHORTCUT");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the package manager lists at least one broadcast receiver for the intent. A
     * null input, a null list or an empty list all give false.
     */
    private static boolean canResolveBroadcast(Context context, Intent intent) {
        if (null == context || null == intent)
            return false;
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, 0);
        return receivers != null && receivers.size() > 0;
    }

    /**
     * Checks whether the provider authority resolves on this device; a null ProviderInfo means no
     * such provider is installed.
     */
    private static boolean sonyBadgeContentProviderExists(Context context) {
        if (null == context)
            return false;
        ProviderInfo providerInfo = context.getPackageManager().resolveContentProvider("com.sonymobile.home.resourceprovider", 0);
        if (null != providerInfo)
            return true;
        return false;
    }

    /**
     * Formats and styles a count label. Counts above 99 show as "99+", and the label's shape
     * depends on the resulting text length.
     */
    public static void setMsgCountStyle(Context context, TextView tvMsgCount, int nMsgCount) {
        // 消息数处理
        if (nMsgCount > 99) {
            tvMsgCount.setText("99+");
        } else {
            tvMsgCount.setText(nMsgCount + "");
        }

        ViewGroup.LayoutParams lpTvMsgCount = tvMsgCount.getLayoutParams();
        Drawable drawable = null;
        // One character gets a fixed 16dp width with no padding and the oval background, so "7"
        // becomes a round dot. Two or more characters, such as "42", "99+" or "-1", get
        // wrap-content width, 5dp side padding and the rectangle background.
        if (tvMsgCount.getText().length() < 2) {
            lpTvMsgCount.width = DensityUtils.dip2px(16);
            tvMsgCount.setPadding(0, 0, 0, 0);
            // getDrawableByResCorStr mutates the drawable before tinting it, so recoloring here
            // leaves other views that use the same resource unchanged.
            drawable = DrawableUtil.getDrawableByResCorStr(context, R.drawable.bg_mark_oval, Color.parseColor("#FF4141"));
        } else {
            lpTvMsgCount.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            tvMsgCount.setPadding(DensityUtils.dip2px(5), 0, DensityUtils.dip2px(5), 0);
            drawable = DrawableUtil.getDrawableByResCorStr(context, R.drawable.bg_mark_rectange, Color.parseColor("#FF4141"));
        }
        // Height is 16dp in both branches and both backgrounds get the same color, so only width,
        // padding and shape differ.
        lpTvMsgCount.height = DensityUtils.dip2px(16);
        // The changed params are set back on the view, because editing the params object alone
        // does not request a new layout.
        tvMsgCount.setLayoutParams(lpTvMsgCount);
        ViewUtil.setBackground(tvMsgCount, drawable);
    }

}
