// Stand-in for the QQ open SDK Tencent: sharing needs the QQ app, which is never reachable here. Without QQ installed
// shareToQQ reports onError (-6 "QQ未安装"); with it, the share cannot be handed over and reports onCancel.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Tencent {
    public static final int REQUEST_QQ_SHARE = 10103;
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    /**
     * The context is not used here and every call makes a new instance, whereas the QQ SDK keeps
     * one shared instance per app id.
     */
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        boolean installed;
        try {
            activity.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        final boolean qq = installed;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (qq) listener.onCancel();
            else listener.onError(new UiError(-6, "QQ未安装", "appId " + appId + ": com.tencent.mobileqq not installed"));
        });
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_QQ_SHARE || listener == null) return false;
        if (resultCode == Activity.RESULT_OK) {
            JSONObject response = new JSONObject();
            Bundle extras = data == null ? null : data.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    try {
                        response.put(key, String.valueOf(extras.get(key)));
                    } catch (Exception ignored) {
                    }
                }
            }
            listener.onComplete(response);
        } else {
            listener.onCancel();
        }
        return true;
    }
}
