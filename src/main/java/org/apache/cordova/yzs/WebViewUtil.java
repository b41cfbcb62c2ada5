/*
 * Builds the WebView user agent by appending app and device tags to the WebView's default agent.
 * Pages can then read app version, platform, brand, manufacturer, OS and ROM versions, tenant, an
 * optional HMS version and the current language from it.
 */
package org.apache.cordova.yzs;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebSettings;

import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.mobileplatform.mine.MultiLangUtil;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.util.OSUtil;

import org.apache.cordova.DeviceInfo.DeviceInfo;

public class WebViewUtil {
    public static String generateUserAgent(WebSettings settings) {
        // A missing settings object yields an empty string, not a partial agent.
        if (settings == null) {
            return "";
        }
        String userAgentString = settings.getUserAgentString();
        StringBuilder normalUserAgentBuilder = new StringBuilder(userAgentString);
        // Each tag is a space, a name, a slash and a value. The tenant id is empty when none is
        // stored.
        normalUserAgentBuilder.append(" yzs_version/").append(MyAppUtil.getVersionName())
                .append(" yzs_platform/Android").append(" brand/").append(android.os.Build.BRAND)
                .append(" manufacturer/").append(android.os.Build.MANUFACTURER)
                .append(" os_version/").append(Build.VERSION.RELEASE).append(" rom_version/")
                .append(OSUtil.getRomVersion())
                .append(" tenant_id/").append((String) SpfUtil.getValue("tenant_id", ""));
        // Added only when package info for this package is returned.
        PackageInfo hsmInfo = DeviceInfo.getPackageInfo("com.huawei.hwid");
        if (hsmInfo != null) {
            normalUserAgentBuilder.append(" hms_version/").append(hsmInfo.versionName);
        }
        normalUserAgentBuilder.append(" ").append("__language__")
                .append("/").append(MultiLangUtil.getCurrentLanguage());
        return normalUserAgentBuilder.toString();
    }
}
