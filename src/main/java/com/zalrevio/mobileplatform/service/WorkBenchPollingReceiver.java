/*
 * Fires on the workbench alarm and calls PollingUtils.startWorkBenchPollingService, which
 * refreshes tenant apps and modules and arms the next five-minute alarm.
 */
package com.zalrevio.mobileplatform.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WorkBenchPollingReceiver extends BroadcastReceiver {

    public WorkBenchPollingReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //启动轮询服务
        PollingUtils.startWorkBenchPollingService(context);
    }
}
