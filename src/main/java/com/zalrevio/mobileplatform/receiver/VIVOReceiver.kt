/*
 * Handles two push SDK callbacks: a notification tap and the arrival of a registration ID. On a
 * tap, it notifies observers of ContentUrl.PUSH_CHANGED if the main page has been shown, counts an
 * analytics event and clears all notifications. If the message carries a non-blank "sn" param, it
 * stores that value in MySoftDataManager and hands control to AppProcessControlUtil. A new
 * registration ID is always persisted, but the device token is uploaded only once the main page
 * has shown.
 */
package com.zalrevio.mobileplatform.receiver

import android.content.Context

import com.zalrevio.common.MySoftCommonDataManager
import com.zalrevio.common.util.DeviceUtil
import com.zalrevio.common.util.LogUtil
import com.zalrevio.common.util.SpfUtil
import com.zalrevio.mobileplatform.AppProcessControlUtil
import com.zalrevio.mobileplatform.MySoftDataManager
import com.zalrevio.mobileplatform.activity.LoginUtil
import com.zalrevio.mobileplatform.analysis.AnalysisUtil
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil
import com.zalrevio.util.ContentUrl
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

class VIVOReceiver : OpenClientPushMessageReceiver() {

    companion object {
        var TAG = "VIVOReceiver"
    }

    // 消息点击回调
    override fun onNotificationMessageClicked(context: Context?, msg: UPSNotificationMessage?) {
        // Any Throwable raised while handling the tap is caught and only its message is logged, so
        // a failure never escapes into the SDK callback.
        try {
            if(MySoftCommonDataManager.getInstance().isMainPageShowed) {
                LogUtil.i(javaClass, "VIVO推送 当前登录状态，通知主页面，推送消息来了，应该刷角标了")
                context?.contentResolver?.notifyChange(ContentUrl.PUSH_CHANGED, null)
            }
            AnalysisUtil.eventTriggered("20000_99_04", AnalysisUtil.EventType.EVENT_TYPE_COUNT)
            MyAppUtil.cancelAllNotification()
            if (msg != null) {
                // A missing key yields null and is skipped with blank values; a non-String value
                // throws and lands in the catch below.
                val sn = msg.params["sn"] as String?
                if (!sn.isNullOrBlank()) {
                    MySoftDataManager.getInstance().sn = sn
                    AppProcessControlUtil.setClickXiaoMiNotifiBar(true)
                    // The front-move flag is raised only when the app is not in the foreground,
                    // while the click flag above is set either way.
                    if (!AppProcessControlUtil.isAppOnForeground()) {
                        AppProcessControlUtil.clickNotifiBarMoveYzsToFront = true
                    }
                    AppProcessControlUtil.dealNotificationMessageClicked(context)
                }
            }
        } catch (t: Throwable) {
            LogUtil.i(javaClass, t.message)
        }
    }

    // regId获取
    override fun onReceiveRegId(context: Context?, regId: String?) {
        LogUtil.i(TAG, "VIVO推送 regId:$regId")
        // The ID is saved even before the main page shows, so an upload can use it later.
        SpfUtil.setValue(DeviceUtil.VIVO_REGISTRATION_ID, regId);
        if(MySoftCommonDataManager.getInstance().isMainPageShowed){
            LoginUtil.uploadDeviceToken(MySoftDataManager.getInstance().context, "VIVO推送")
        }
    }

}
