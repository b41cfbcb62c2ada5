/*
 * Schedules two polling loops with AlarmManager: a one-minute message loop targeting
 * PollingReceiver and a five-minute workbench loop targeting WorkBenchPollingReceiver. Each start
 * optionally fetches data at once, then sets a single one-shot alarm. The receiver calls start
 * again when the alarm fires, so the chain keeps itself going. Each stop rebuilds the same
 * PendingIntent and cancels it.
 */
package com.zalrevio.mobileplatform.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zalrevio.common.util.LogUtil;
import com.zalrevio.mobileplatform.work.http.MsgV3HttpService;
import com.zalrevio.mobileplatform.workbench.util.WorkBenchUtil;

public class PollingUtils {

    private static final String TAG = "PollingUtils";
    /**
     * 1000 * 60 = 60,000 ms, so the next message poll is set one minute after each start.
     */
    private static final int POLLING_INTERVAL = 1000 * 60;


    //开启轮询服务
    public static void startPollingService(Context context, boolean isMessageList) {
        if (isMessageList) {
            MsgV3HttpService.getMessageList(context, null);
        }
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent polling_receiver_intent = new Intent(context,PollingReceiver.class);
        // Request code 0 and the same target class give an equal PendingIntent on every call, so a
        // new start replaces the pending alarm instead of adding one, and stop can find it to
        // cancel.
        PendingIntent repeating_intent = PendingIntent.getBroadcast(context, 0,polling_receiver_intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        LogUtil.i(TAG,"startPollingService");
        // set is one-shot, not repeating, and on recent Android versions the system may deliver it
        // later than asked.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + POLLING_INTERVAL, repeating_intent);
    }


    //开启轮询服务
    public static void startPollingService(Context context) {
        startPollingService(context, true);
    }

    //取消轮询服务
    public static void stopPollingService(Context context) {
        LogUtil.i(TAG,"stopPollingService");
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent polling_receiver_intent = new Intent(context,PollingReceiver.class);
        PendingIntent repeating_intent = PendingIntent.getBroadcast(context, 0,polling_receiver_intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.cancel(repeating_intent);
    }


    /**
     * 1000 * 60 * 5 = 300,000 ms.
     */
    private static final int WORK_BENCH_POLLING_INTERVAL = 1000 * 60 * 5;//5分钟更新一次数据


    //开启轮询服务
    public static void startWorkBenchPollingService(Context context, boolean isGetTenantApp) {
        LogUtil.i(TAG, "startWorkBenchPollingService...");
        if (isGetTenantApp) {
            WorkBenchUtil.getTenantAppAndModules();
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Targets a different receiver class than the message loop, so even though both use
        // request code 0, the two alarms do not replace each other.
        Intent workBenchPollingReceiverIntent = new Intent(context, WorkBenchPollingReceiver.class);
        PendingIntent repeatingIntent = PendingIntent.getBroadcast(context, 0, workBenchPollingReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.set(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + WORK_BENCH_POLLING_INTERVAL,
                repeatingIntent
        );
    }

    //开启轮询服务
    public static void startWorkBenchPollingService(Context context) {
        startWorkBenchPollingService(context, true);
    }

    //取消轮询服务
    public static void stopWorkBenchPollingService(Context context) {
        LogUtil.i(TAG, "stopWorkBenchPollingService");

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent workBenchPollingReceiverIntent = new Intent(context, WorkBenchPollingReceiver.class);
        PendingIntent repeating_intent = PendingIntent.getBroadcast(context, 0, workBenchPollingReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.cancel(repeating_intent);
    }
}
