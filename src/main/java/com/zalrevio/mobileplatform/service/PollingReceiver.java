/*
 * Fires when the message-polling alarm goes off and calls PollingUtils.startPollingService, which
 * fetches the message list and arms the next alarm.
 */
package com.zalrevio.mobileplatform.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrevio.common.util.LogUtil;

public class PollingReceiver extends BroadcastReceiver {

    public PollingReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.i(this.getClass(),"onReceive...");
        //启动轮询服务
        PollingUtils.startPollingService(context);
    }
}
