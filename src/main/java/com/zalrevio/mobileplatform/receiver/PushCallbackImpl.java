/*
 * Receives the push SDK's result callbacks for register, unregister, push time, push status and
 * notification status, and only writes each response code and value to the debug log; it keeps no
 * state and passes nothing on.
 */
package com.zalrevio.mobileplatform.receiver;

import android.util.Log;

import com.heytap.msp.push.callback.ICallBackResultService;

public class PushCallbackImpl implements ICallBackResultService {

    private static final String TAG = "PushCallbackImpl";

    @Override
    public void onRegister(int responseCode, String registerID) {
        // The register ID is only logged here; this callback neither stores nor uploads it.
        Log.d(TAG, "onRegister: responseCode = " + responseCode + ", registerID = " + registerID);
    }

    @Override
    public void onUnRegister(int responseCode) {
        Log.d(TAG, "onUnRegister: responseCode = " + responseCode);
    }

    @Override
    public void onSetPushTime(int responseCode, String s) {
        Log.d(TAG, "onSetPushTime: code = " + responseCode + ", s = " + s);
    }

    @Override
    public void onGetPushStatus(int responseCode, int status) {
        Log.d(TAG, "onGetPushStatus: responseCode = " + responseCode + ", status = " + status);
    }

    @Override
    public void onGetNotificationStatus(int responseCode, int status) {
        Log.d(TAG, "onGetNotificationStatus: responseCode = " + responseCode + ", status = " + status);
    }
}
