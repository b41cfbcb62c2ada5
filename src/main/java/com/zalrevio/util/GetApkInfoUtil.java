/*
 * Wraps PackageManager and File calls for a local APK: reading its package info, deriving a name
 * from its path, and renaming it. Failures are logged and returned as null or false instead of
 * being thrown.
 */
package com.zalrevio.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zalrevio.common.util.LogUtil;

import java.io.File;

public class GetApkInfoUtil {

	private static final String TAG = "GetApkInfoUtil";

	/**
	 * 获取本地导入*.apk包名
	 * 
	 * @param apkUrl
	 *            本地apk路径
	 * @return
	 */
	public static PackageInfo getLocalApkInfo(Context context, String apkUrl, PackageManager pm) {
		PackageInfo info = null;
		try {
			// The GET_ACTIVITIES flag includes the archive's activities in the result; context is
			// not used.
			info = pm.getPackageArchiveInfo(apkUrl, PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			LogUtil.i(TAG, "获取包名信息失败");
		}
		return info;
	}

	/**
	 * 获取本地文件名
	 * 
	 * @return
	 */
	public static String getApkFileName(String apkUrl) {
		if (null != apkUrl && apkUrl.length() > 0) {
			// Drops everything up to the last "/" and the last four characters; for example,
			// "/sdcard/app.apk" gives "app".
			return apkUrl.substring(apkUrl.lastIndexOf("/") + 1, apkUrl.length() - 4);
		}
		return null;

	}

	/**
	 * 重命名名文件
	 * 
	 * @return
	 */
	public static Boolean fileRename(String oldPath, String newPath) {
		Boolean flag;
		try {
			File oldFile = new File(oldPath);

			File newFile = new File(newPath); // 修改文件名
			// The result of renameTo is returned as is, so false covers both a refused rename and
			// a caught exception.
			flag = oldFile.renameTo(newFile);
		} catch (Exception e) {
			flag = false;
			LogUtil.i(TAG, "重命名失败");
		}
		return flag;

	}
}
