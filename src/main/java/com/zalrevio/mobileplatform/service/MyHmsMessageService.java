/*
 * Receives Huawei push callbacks: a new token is logged and passed to sendHwPushTokenToServer,
 * which saves it to preferences and reports it onward only once the main page has been shown.
 */
package com.zalrevio.mobileplatform.service;

import android.content.Context;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.util.DeviceUtil;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.mobileplatform.ThirdPartyServicesUtil;
import com.zalrevio.mobileplatform.activity.LoginUtil;

public class MyHmsMessageService extends HmsMessageService {

    @Override
    public void onNewToken(String token) {
        LogUtil.i("MyHmsMessageService", "华为推送 token:%s", token);
        sendHwPushTokenToServer(getBaseContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only defers to the base class and logs; message contents are not handled here.
        super.onMessageReceived(remoteMessage);
        LogUtil.i("MyHmsMessageService", "华为推送 hms push onMessageReceived...");
    }


    public static void sendHwPushTokenToServer(Context context, String registrationId) {
        LogUtil.i("MyHmsMessageService", "华为推送 hms token:%s", registrationId);
        // Saved before the check, so the latest token is kept even when it is not reported now.
        SpfUtil.setValue(DeviceUtil.HW_REGISTRATION_ID, registrationId);
        // 主页已显示时才上报token
        if (MySoftCommonDataManager.getInstance().isMainPageShowed()) {
            ThirdPartyServicesUtil.sendTokenToHx();
            LoginUtil.uploadDeviceToken(context, "华为推送");
        }
    }
}
