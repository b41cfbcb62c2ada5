// Stand-in for HMS push HmsMessageService. No Huawei server here: start the app's service with action ACTION_MESSAGING_EVENT
// and extra EXTRA_TOKEN (String) to deliver a new token, or EXTRA_MESSAGE_DATA (String) to deliver a message.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.huawei.push.action.MESSAGING_EVENT";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_MESSAGE_DATA = "message_data";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String token = intent.getStringExtra(EXTRA_TOKEN);
            if (token != null) onNewToken(token);
            String data = intent.getStringExtra(EXTRA_MESSAGE_DATA);
            if (data != null) onMessageReceived(new RemoteMessage(data));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
