// Stand-in for HeyTap (OPPO) push HeytapPushManager: no HeyTap server, so register answers at once with a register
// id made once on this device and kept.
package com.heytap.msp.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.UUID;

public class HeytapPushManager {
    private static SharedPreferences prefs;

    public static void init(Context context, boolean needLog) {
        prefs = context.getApplicationContext().getSharedPreferences("heytap_stub", Context.MODE_PRIVATE);
    }

    public static boolean isSupportPush(Context context) {
        return true;
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        if (prefs == null) init(context, false);
        String id = prefs.getString("registerId", null);
        if (id == null) {
            id = "heytap-" + UUID.randomUUID();
            prefs.edit().putString("registerId", id).apply();
        }
        if (callback != null) callback.onRegister(0, id);
    }

    public static String getRegisterID() {
        return prefs == null ? null : prefs.getString("registerId", null);
    }
}
