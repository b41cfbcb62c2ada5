// Stand-in for vivo push OpenClientPushMessageReceiver. No vivo server here: an intent with action ACTION_RECEIVE and extra
// EXTRA_REG_ID (String) reports a regId, or extra EXTRA_MESSAGE (UPSNotificationMessage) a notification click.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE = "com.vivo.pushclient.action.RECEIVE";
    public static final String EXTRA_REG_ID = "regId";
    public static final String EXTRA_MESSAGE = "notification_message";

    @Override
    public void onReceive(Context context, Intent intent) {
        String regId = intent.getStringExtra(EXTRA_REG_ID);
        if (regId != null) onReceiveRegId(context, regId);
        Object message = intent.getSerializableExtra(EXTRA_MESSAGE);
        if (message instanceof UPSNotificationMessage) onNotificationMessageClicked(context, (UPSNotificationMessage) message);
    }

    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
    }

    public void onReceiveRegId(Context context, String regId) {
    }
}
