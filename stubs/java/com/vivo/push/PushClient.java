// Stand-in for vivo push PushClient: no vivo server, so turnOnPush succeeds at once with a regId made once on this
// device and kept, and also hands it to the app's OpenClientPushMessageReceiver (broadcast, action
// OpenClientPushMessageReceiver.ACTION_RECEIVE).
package com.vivo.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import java.util.UUID;

public class PushClient {
    private final Context context;
    private final SharedPreferences prefs;

    private PushClient(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("vivo_push_stub", Context.MODE_PRIVATE);
    }

    public static PushClient getInstance(Context context) {
        return new PushClient(context);
    }

    public void initialize() {
    }

    public boolean isSupport() {
        return true;
    }

    public void turnOnPush(IPushActionListener listener) {
        String regId = getRegId();
        if (regId == null) {
            regId = "vivo-" + UUID.randomUUID();
            prefs.edit().putString("regId", regId).apply();
        }
        if (listener != null) listener.onStateChanged(0);
        context.sendBroadcast(new Intent(OpenClientPushMessageReceiver.ACTION_RECEIVE).setPackage(context.getPackageName())
                .putExtra(OpenClientPushMessageReceiver.EXTRA_REG_ID, regId));
    }

    public String getRegId() {
        return prefs.getString("regId", null);
    }
}
