/*
 * Forwards screen-on, screen-off and unlock broadcasts to the activity on top of the stack kept by
 * MyActivityManager, so the page shown before locking can react. A caller registers the receiver
 * with registerScreenActionReceiver and later removes it with unRegisterScreenActionReceiver; the
 * isRegisterReceiver flag turns a repeated call of either into a no-op.
 */
package com.zalrevio.mobileplatform.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.MyActivityManager;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;

import java.util.Stack;

/**
 * 屏幕锁屏、解锁广播接收者
 */
public class ScreenActionReceiver extends BroadcastReceiver {
    private static String TAG = "ScreenActionReceiver";
    /**
     * Prevents double registration and prevents unregistering a receiver that is not registered,
     * which Context.unregisterReceiver rejects with an IllegalArgumentException.
     */
    private boolean isRegisterReceiver = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        //获取正处于栈顶的activity，以此来判断锁屏或解锁之前在哪个页面
        Stack<Activity> activityStack = MyActivityManager.getActivityManager().getActivities();
        SoftBaseActivity topActivity = null;
        if (activityStack != null && activityStack.size() > 0) {
            // The last element of the stack is the top activity; if it is not a SoftBaseActivity
            // the cast fails, the exception is swallowed and the broadcast is ignored.
            try {
                topActivity = (SoftBaseActivity) activityStack.get(activityStack.size() - 1);
            } catch (Exception e) {

            }
        }

        // Each action maps to one hook on the top activity; with no usable activity nothing
        // happens.
        if (action.equals(Intent.ACTION_SCREEN_ON)) {
            if (topActivity != null) topActivity.onScreenOn();
        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            if (topActivity != null) topActivity.onScreenOff();
        } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
            if (topActivity != null) topActivity.onUserPresent();
        }
    }

    /**
     * 注册屏幕解锁、加锁广播接收者
     */
    public void registerScreenActionReceiver(Context context) {
        if (isRegisterReceiver || context == null) {
            return;
        }

        isRegisterReceiver = true;
        // The filter lists exactly the three actions that onReceive dispatches.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        LogUtil.i(TAG, "注册屏幕解锁、加锁广播接收者...");
        context.registerReceiver(this, filter);
    }

    /**
     * 解除注册屏幕解锁、加锁广播接收者
     */
    public void unRegisterScreenActionReceiver(Context context) {
        if (!isRegisterReceiver || context == null) {
            return;
        }

        isRegisterReceiver = false;
        LogUtil.i(TAG, "注销屏幕解锁、加锁广播接收者...");
        context.unregisterReceiver(this);
    }
}
