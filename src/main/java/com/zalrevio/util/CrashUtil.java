/*
 * Sets up the crash-report SDK at startup and tags reports with the user's identity.
 * initCrashReport builds a UserStrategy whose callbacks attach extra data to each crash, sets the
 * app version, and then starts the SDK. Debug logging is off in product mode and on in every other
 * mode; non-product modes also get a scene tag chosen from the user mode. setUserId is called
 * separately and reads stored profile values, so it gives a useful ID only after those values have
 * been saved.
 */
package com.zalrevio.util;

import android.content.Context;

import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.sdk.WebView;

import java.util.LinkedHashMap;
import java.util.Map;

public class CrashUtil {

    //测试版
    private static final String appIdInner = "YOUR_BUGLY_APP_ID_INNER";

    //正式版
    private static final String appIdPro = "YOUR_BUGLY_APP_ID_PRO";

    public static void initCrashReport(Context context) {
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
            @Override
            public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
                LinkedHashMap<String, String> map = new LinkedHashMap<>();
                // x5Crash信息, 若无可不加
                String x5CrashInfo = WebView.getCrashExtraMessage(context);
                map.put("x5crashInfo", x5CrashInfo);
                return map;
            }

            @Override
            public synchronized byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {
                try {
                    return "Extra data.".getBytes("UTF-8");
                } catch (Exception e) {
                    return null;
                }
            }
        });
        //设置版本号
        strategy.setAppVersion(MyAppUtil.getExactVersionName());

        // Product mode passes false as the debug flag; every other mode passes true.
        if (com.zalrevio.common.util.Constants.PRODUCT_MODE.PRODUCT == com.zalrevio.common.util.Constants.productMode) {
            CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy);
            strategy.setAppChannel("正式版本");
        } else {
            CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", true, strategy);
            strategy.setAppChannel("测试版本");
            setInnerVersionTag(context);
        }
    }

    private static void setInnerVersionTag(Context context) {
        // Each listed user mode maps to its own numeric scene tag; any other mode sets no tag.
        if (com.zalrevio.common.util.Constants.USER_MODE.NORMAL == com.zalrevio.common.util.Constants.userMode) {
            CrashReport.setUserSceneTag(context, 4937);
        } else if (com.zalrevio.common.util.Constants.USER_MODE.MONKEY == com.zalrevio.common.util.Constants.userMode) {
            CrashReport.setUserSceneTag(context, 4938);
        } else if (com.zalrevio.common.util.Constants.USER_MODE.IDE == com.zalrevio.common.util.Constants.userMode) {
            CrashReport.setUserSceneTag(context, 4939);
        } else if (com.zalrevio.common.util.Constants.USER_MODE.TESTIN == com.zalrevio.common.util.Constants.userMode) {
            CrashReport.setUserSceneTag(context, 5320);
        } else if (com.zalrevio.common.util.Constants.USER_MODE.AUTO_TEST == com.zalrevio.common.util.Constants.userMode) {
            CrashReport.setUserSceneTag(context, 26325);
        }
    }

    /**
     * 设置Bugly_id
     * eg:【tenantCode,user_code,phone,chinesename】
     */
    public static void setUserId() {
        // Each missing value defaults to "", so with nothing stored the ID is "【,,,】".
        String tenantCode = (String) SpfUtil.getValue("tenant_code", "");
        String user_code = (String) SpfUtil.getValue("erp_user_code", "");
        String phone = (String) SpfUtil.getValue("phone", "");
        String name = (String) SpfUtil.getValue("name", "");
        String userId = "【" + tenantCode + "," + user_code + "," + phone + "," + name + "】";
        CrashReport.setUserId(userId);
    }

}
