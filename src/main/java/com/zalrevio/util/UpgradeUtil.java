/*
 * Downloads an upgrade APK, named after its version code, into FileUtil's storage path and
 * installs it after an MD5 check. startDownloadApk refuses while DownloadNotification reports a
 * download in progress and installs at once when the file already exists. Otherwise it hands the
 * download to SettingV3HttpService together with the notification. installApk compares the file's
 * MD5 with the expected one. On a mismatch it deletes the file and downloads again only when
 * isFirstTry is set, so a stale file gets one retry before the failure toast.
 */
package com.zalrevio.util;

import android.content.Context;
import android.os.Handler;

import com.zalrevio.common.util.MD5Util;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.mine.entity.UpgradeInfo;
import com.zalrevio.mobileplatform.mine.http.SettingV3HttpService;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.DownloadNotification;

import java.io.File;

/**
 * 版本更新工具类
 */

public class UpgradeUtil {

    private final String TAG = "UpgradeUtil";

    /**
     * 开始下载apk
     *
     * @param context
     * @param handler
     * @param info
     */
    public static void startDownloadApk(Context context, Handler handler, UpgradeInfo info) {
        if (DownloadNotification.getInstance(context).getDownloadStatus() == DownloadNotification.DownloadStatus.DOWNLOADING) {
            ToastUtil.showToastDefault(context, context.getString(R.string.notify_already_downloading_tips));
            return;
        }
        // Example: version code 120 gives <storage path>/120.apk, the same path installApk reads.
        String saveDir = FileUtil.getStoragePath(context) + "/" + info.getVersion_code() + ".apk";
        File apkFile = new File(saveDir);
        if (apkFile.exists()) {
            installApk(context, handler, info, true);
        } else if (!SettingV3HttpService.downloadApk(handler, info, apkFile, DownloadNotification.getInstance(context))) {
            ToastUtil.showToastDefault(context, R.string.no_net);
        } else {//显示下载通知
            // The notification is reset and started only after the download has been accepted.
            DownloadNotification.getInstance(context).reset();
            DownloadNotification.getInstance(context).startUpdateNotification();
        }
    }

    /**
     * 下载成功之后，打开apk
     *
     * @param context
     * @param handler
     * @param info
     */
    public static void installApk(Context context, Handler handler, UpgradeInfo info, boolean isFirstTry) {
        try {
            ToastUtil.showToastDefault(context, R.string.version_check_download_success_check_apk);
            if (info != null) {
                String path = FileUtil.getStoragePath(context) + "/" + info.getVersion_code() + ".apk";
                File file = new File(path);
                String apkMd5 = MD5Util.getFileMD5String(file);
                // The computed MD5 is compared case-insensitively with the value in info, after
                // StringUtils processes both strings.
                if (StringUtils.getNoneNullString(apkMd5).equalsIgnoreCase(StringUtils.replaceAllBlank(info.getMd5()))) {
                    MyAppUtil.installApk(context, file);
                } else {
                    if (file.exists()) {
                        file.delete();
                    }
                    // The first try treats a bad file as stale and fetches it again; a later try
                    // reports the failure instead.
                    if (isFirstTry) {
                        startDownloadApk(context, handler, info);
                    } else {
                        ToastUtil.showToastDefault(context, R.string.version_check_md5_check_fail);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including one from hashing or installing, is shown to the user as an
            // MD5 check failure.
            e.printStackTrace();
            ToastUtil.showToastDefault(context, R.string.version_check_md5_check_fail);
        }
    }
}
