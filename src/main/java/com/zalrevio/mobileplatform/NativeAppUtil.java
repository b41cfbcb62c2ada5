/*
 * Opens another app from a BasicInfo. jumpNativeApp builds a signed scheme URI with the user and
 * tenant ids stored in SpfUtil, falls back to the package launcher and then a download page, and
 * shows a toast if none of these can start. Apart from those two stored values, no state is
 * shared.
 */
package com.zalrevio.mobileplatform;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.zalrevio.common.util.Encrypt;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.weizhushou.R;

/**
 * Opens a native third-party app from a workbench item, an app message or a search result.
 */
public class NativeAppUtil {

    /**
     * What the native app is told: its app code and secret, and the message it should show.
     */
    public static class BasicInfo {
        public String scheme;
        public String app_code;
        public String app_secret;
        public String msg_id;
        public String msg_open_url;

        public BasicInfo(String scheme, String appCode, String appSecret, String msgId, String msgOpenUrl) {
            this.scheme = scheme;
            this.app_code = appCode;
            this.app_secret = appSecret;
            this.msg_id = msgId;
            this.msg_open_url = msgOpenUrl;
        }
    }

    /**
     * Tries, in order: the app's scheme (with app_code, wzs_user_id, tenant_id, timestamp,
     * msg_id, msg_open_url and sign = MD5(app_code + wzs_user_id + timestamp + app_secret)),
     * the launcher of package bundleId, then the download page appStoreUrl.
     */
    public static void jumpNativeApp(Activity activity, BasicInfo info, String bundleId, String appStoreUrl) {
        // With a null activity or info nothing happens, not even the failure toast.
        if (activity == null || info == null) {
            return;
        }
        PackageManager pm = activity.getPackageManager();
        // Each step runs only if its input is non-empty and something can handle it. The first one
        // that starts returns, so a later step runs only when the earlier ones are absent or
        // unresolved.
        if (!TextUtils.isEmpty(info.scheme)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, buildSchemeUri(info));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Checking resolveActivity avoids ActivityNotFoundException when no installed app
            // claims the scheme.
            if (intent.resolveActivity(pm) != null) {
                activity.startActivity(intent);
                return;
            }
        }
        if (!TextUtils.isEmpty(bundleId)) {
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity.
            Intent launch = pm.getLaunchIntentForPackage(bundleId);
            if (launch != null) {
                activity.startActivity(launch);
                return;
            }
        }
        if (!TextUtils.isEmpty(appStoreUrl)) {
            Intent download = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreUrl));
            if (download.resolveActivity(pm) != null) {
                activity.startActivity(download);
                return;
            }
        }
        // Reached only when none of the three steps could start.
        ToastUtil.showToastDefault(activity, R.string.plugin_open_app_fail);
    }

    private static Uri buildSchemeUri(BasicInfo info) {
        // Missing stored ids become empty strings, so the parameters are still present, just
        // empty.
        String userId = (String) SpfUtil.getValue("wzs_user_id", "");
        // The same string goes into both the timestamp parameter and the signed text.
        String timestamp = String.valueOf(System.currentTimeMillis());
        // A null code or secret counts as empty, so "null" never enters the sign input. For
        // example, code "a1", user "u9", timestamp "1000" and secret "s" sign "a1u91000s".
        String appCode = info.app_code == null ? "" : info.app_code;
        String secret = info.app_secret == null ? "" : info.app_secret;
        // appendQueryParameter encodes each value, while the signed text uses the raw values.
        Uri.Builder builder = Uri.parse(info.scheme).buildUpon()
                .appendQueryParameter("app_code", appCode)
                .appendQueryParameter("wzs_user_id", userId)
                .appendQueryParameter("tenant_id", (String) SpfUtil.getValue("tenant_id", ""))
                .appendQueryParameter("timestamp", timestamp)
                .appendQueryParameter("sign", Encrypt.getMD5Str(appCode + userId + timestamp + secret));
        // The message fields are added only when present and are not part of the signature.
        if (!TextUtils.isEmpty(info.msg_id)) {
            builder.appendQueryParameter("msg_id", info.msg_id);
        }
        if (!TextUtils.isEmpty(info.msg_open_url)) {
            builder.appendQueryParameter("msg_open_url", info.msg_open_url);
        }
        return builder.build();
    }
}
