// Stand-in for MiPush MiPushClient: no Xiaomi server, so registerPush makes a regId once on this device (getRegId
// returns it, or one a delivered "register" result stored) and answers the app's receiver with a "register" result;
// notifications are cleared locally; setAcceptTime is answered with an "accept-time" result.
package com.xiaomi.mipush.sdk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.UUID;

public class MiPushClient {

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mipush_stub", Context.MODE_PRIVATE);
    }

    public static void registerPush(Context context, String appId, String appKey) {
        String regId = getRegId(context);
        if (regId == null) {
            regId = "mipush-" + UUID.randomUUID();
            prefs(context).edit().putString("regId", regId).apply();
        }
        PushMessageReceiver.deliver(context, PushMessageReceiver.ACTION_RECEIVE_MESSAGE,
                new MiPushCommandMessage("register", Arrays.asList(regId), 0, null));
    }

    public static String getRegId(Context context) {
        return prefs(context).getString("regId", null);
    }

    public static void clearNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancelAll();
    }

    public static void setAcceptTime(Context context, int startHour, int startMin, int endHour, int endMin, String category) {
        String range = String.format("%02d:%02d-%02d:%02d", startHour, startMin, endHour, endMin);
        PushMessageReceiver.deliver(context, PushMessageReceiver.ACTION_RECEIVE_MESSAGE,
                new MiPushCommandMessage("accept-time", Arrays.asList(range), 0, null));
    }
}
