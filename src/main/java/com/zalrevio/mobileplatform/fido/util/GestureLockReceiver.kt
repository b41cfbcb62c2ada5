/*
 * On any broadcast it receives, resets the pattern-lock error count for the stored user and marks
 * the cached gesture-lock time invalid. The intent is never read.
 */
package com.zalrevio.mobileplatform.fido.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import cn.com.dalrevex.fido.ui.pattern.PatternParameters

import com.zalrevio.common.util.LogUtil
import com.zalrevio.common.util.SpfUtil

class GestureLockReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        LogUtil.i("GestureLockReceiver", "GestureLockReceiver onReceive...")
        val userCode = SpfUtil.getValue("erp_user_code", "") as String
        // The error-count key is the stored user code plus a fixed suffix, so each user has a
        // separate count.
        PatternParameters.resetErrorCount("${userCode}_128_10", context)
        SpfUtil.setValue(FidoSettingUtil.getFidoGestureLockTimeCacheKey(), FidoSettingUtil.INVALID_TIME)
    }
}
