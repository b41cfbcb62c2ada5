// Stand-in for MiPush PushMessageReceiver. No Xiaomi server here: deliver() (or a broadcast of the same intent) hands a
// message or command result to the app's receiver. Intent: action ACTION_RECEIVE_MESSAGE (pass-through if passThrough == 1,
// else a notification click) or ACTION_MESSAGE_ARRIVED, extra KEY_MESSAGE = MiPushMessage; or extra KEY_COMMAND =
// MiPushCommandMessage (a successful "register" stores its first argument as the regId MiPushClient.getRegId returns).
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
    public static final String KEY_MESSAGE = "key_message";
    public static final String KEY_COMMAND = "key_command";

    /** Sends the intent described above to the app's receivers registered for the action. */
    public static void deliver(Context context, String action, Serializable messageOrCommand) {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        intent.putExtra(messageOrCommand instanceof MiPushCommandMessage ? KEY_COMMAND : KEY_MESSAGE, messageOrCommand);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Serializable command = intent.getSerializableExtra(KEY_COMMAND);
        if (command instanceof MiPushCommandMessage) {
            MiPushCommandMessage c = (MiPushCommandMessage) command;
            if ("register".equals(c.getCommand())) {
                if (c.getResultCode() == 0 && c.getCommandArguments() != null && !c.getCommandArguments().isEmpty()) {
                    MiPushClient.prefs(context).edit().putString("regId", c.getCommandArguments().get(0)).apply();
                }
                onReceiveRegisterResult(context, c);
            }
            onCommandResult(context, c);
            return;
        }
        Serializable message = intent.getSerializableExtra(KEY_MESSAGE);
        if (!(message instanceof MiPushMessage)) return;
        MiPushMessage m = (MiPushMessage) message;
        if (ACTION_MESSAGE_ARRIVED.equals(intent.getAction())) {
            onNotificationMessageArrived(context, m);
        } else if (m.getPassThrough() == 1) {
            onReceivePassThroughMessage(context, m);
        } else {
            onNotificationMessageClicked(context, m);
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
