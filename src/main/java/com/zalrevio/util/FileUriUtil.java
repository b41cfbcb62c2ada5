/*
 * Turns local files into URIs that other apps can open, and grants the apps that can handle an
 * intent access to such a URI.
 */
package com.zalrevio.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

public class FileUriUtil {

    public static Uri getUriForFile(Context context, File file) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return FileProvider.getUriForFile(context, "com.dravanix.yunwuguan.fileProvider", file);
            }
            return Uri.fromFile(file);
        } catch (Exception e) {
            Log.e("FileUriUtil", "getUriForFile failed for " + file, e);
            return null;
        }
    }


    public static void grantUriPermission(Context context, Uri fileUri, Intent intent) {
        //解决7.0以上权限问题
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Grants read and write access to every package whose activity matches the intent, so
            // whichever app the user chooses can open the URI. Below Android N nothing is granted.
            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resInfoList != null) {
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    context.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
        }
    }
}
