/*
 * Reports plugin failures to Bugly as caught exceptions without throwing them. Each public method
 * takes the current time, packs code, message, time and feature name into JSON, and posts that
 * text as a PluginException message.
 */
package org.apache.cordova.yzs;

import com.zalrevio.common.util.DateFormatUtil;
import com.tencent.bugly.crashreport.CrashReport;

import org.json.JSONObject;

public class PluginExceptionUtil {

    /**
     * A JSON error is only printed, so a partly filled object can be returned. The extra key is
     * written only when the last argument is non-null.
     */
    private static JSONObject buildDetailMessage(int code, String msg, String date, String feature, JSONObject appId) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("message", msg);
            json.put("timestamp", date);
            json.put("function", feature);
            if (appId != null) {
                json.put("extra", appId);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return json;
    }


    public static void pluginPhotoException(int code, String errorMessage) {
        String timestamp = DateFormatUtil.getMillisCurrentTime();
        CrashReport.postCatchedException(new PluginException((buildDetailMessage(code, errorMessage, timestamp, "相册(插件)" , null)).toString()));
    }


    /**
     * Unlike the photo variant, the caller names the feature.
     */
    public static void pluginVoiceException(int code, String errorMessage, String feature) {
        String timestamp = DateFormatUtil.getMillisCurrentTime();
        CrashReport.postCatchedException(new PluginException((buildDetailMessage(code, errorMessage, timestamp, feature, null)).toString()));
    }
}
