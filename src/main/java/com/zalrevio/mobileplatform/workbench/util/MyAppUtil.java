/*
 * Static helpers that read the app's own package data, either through the Context held by
 * MySoftDataManager or through a Context passed in. Lookup failures are caught and turned into
 * null, which the public methods map to "" or the caller's default instead of throwing. Each image
 * call builds a fresh Universal Image Loader option set with memory and disk caching and a
 * MyAppBitmapDisplayer. installApk hands a file to the system package viewer.
 */
package com.zalrevio.mobileplatform.workbench.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.app.MyAppBitmapDisplayer;
import com.zalrevio.util.FileUriUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * App-wide helpers: own version and package, manifest meta-data, image display, notifications
 * and apk install.
 */
public class MyAppUtil {

    /**
     * The no-argument helpers all depend on this Context. If it is null, packageInfo's catch
     * returns null, getMetaDataInt returns its default and cancelAllNotification does nothing.
     */
    private static Context context() {
        return MySoftDataManager.getInstance().getContext();
    }

    private static PackageInfo packageInfo() {
        // Catches Exception as a whole, so both a missing package and a null context end as a null
        // result.
        try {
            Context ctx = context();
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * versionName of the manifest, e.g. "5.2.0"; "" when unknown.
     */
    public static String getVersionName() {
        PackageInfo info = packageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * Build number = versionCode of the manifest, as text.
     */
    public static String getBuildNo() {
        PackageInfo info = packageInfo();
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    /**
     * versionName followed by the build number, e.g. "5.2.0.520".
     */
    public static String getExactVersionName() {
        String buildNo = getBuildNo();
        // When package info is unavailable, both parts are "", so the result is "" rather than a
        // lone ".".
        return buildNo.isEmpty() ? getVersionName() : getVersionName() + "." + buildNo;
    }

    public static String getPackageName(Context context) {
        return context == null ? "" : context.getPackageName();
    }

    /**
     * Version of the guide pages (meta-data GUIDE_PAGE_VERSION, default 1); raising it shows the
     * guide again.
     */
    public static int getGuidePageVersion() {
        return getMetaDataInt(context(), "GUIDE_PAGE_VERSION", 1);
    }

    private static Bundle metaData(Context context) {
        try {
            // Without the GET_META_DATA flag, metaData would not be filled. It is also null when
            // the manifest declares no meta-data, and the callers then use their default.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (Exception e) {
            return null;
        }
    }

    public static int getMetaDataInt(Context context, String name, int defaultValue) {
        Bundle bundle = context == null ? null : metaData(context);
        // Bundle.getInt returns defaultValue for a missing key and also for a value of another
        // type.
        return bundle == null ? defaultValue : bundle.getInt(name, defaultValue);
    }

    public static boolean getMetaDataBoolean(Context context, String name, boolean defaultValue) {
        Bundle bundle = context == null ? null : metaData(context);
        return bundle == null ? defaultValue : bundle.getBoolean(name, defaultValue);
    }

    /**
     * A string meta-data value; a number given in the manifest is returned as its text.
     */
    public static String getMetaDataString(Context context, String name, String defaultValue) {
        Bundle bundle = context == null ? null : metaData(context);
        // Bundle.get returns the stored object whatever its type, so a Boolean true comes back as
        // "true" through String.valueOf.
        Object value = bundle == null ? null : bundle.get(name);
        return value == null ? defaultValue : String.valueOf(value);
    }

    /**
     * loadingRes shows while the image loads, and errorRes covers both an empty URL and a failed
     * load.
     */
    public static void displayImageView(int loadingRes, int errorRes, ImageView imageView, String url, float roundPx, boolean isGray) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(loadingRes)
                .showImageForEmptyUri(errorRes)
                .showImageOnFail(errorRes)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new MyAppBitmapDisplayer(roundPx, isGray))
                .build();
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }

    /**
     * Same as the resource-id variant, but with Drawables supplied by the caller.
     */
    public static void displayImageView(Drawable loading, Drawable error, ImageView imageView, String url, float roundPx, boolean isGray) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(loading)
                .showImageForEmptyUri(error)
                .showImageOnFail(error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new MyAppBitmapDisplayer(roundPx, isGray))
                .build();
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }

    public static void cancelAllNotification() {
        Context ctx = context();
        if (ctx != null) {
            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // NotificationManager.cancelAll removes every notification this app has posted.
                manager.cancelAll();
            }
        }
    }

    /**
     * Hands the downloaded apk to the system installer.
     */
    public static void installApk(Context context, File file) {
        // A null context or file, or a file that does not exist, returns silently with no message
        // to the user.
        if (context == null || file == null || !file.exists()) {
            return;
        }
        Uri uri = FileUriUtil.getUriForFile(context, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a Context that is not
        // an Activity. The read grant lets the installer open the URI built above.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
