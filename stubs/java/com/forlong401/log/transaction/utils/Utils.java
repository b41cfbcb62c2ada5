// Stand-in for the forlong401 log-transaction Utils: the app's version from the package manager.
package com.forlong401.log.transaction.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

public class Utils {
    private static PackageInfo info(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = info(context);
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = info(context);
        return info == null ? 0 : info.versionCode;
    }
}
