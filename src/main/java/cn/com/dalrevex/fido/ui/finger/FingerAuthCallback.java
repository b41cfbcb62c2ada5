/*
 * Receives FingerprintManager results for one of three fingerprint screens and turns them into
 * messages on that screen's handler. Errors become code 17, 18 or 19, a match becomes message 16
 * carrying a register or sign response, and the third failed match becomes 24. The static helpers
 * branch on the concrete Activity class to reach each screen's differently named fields and
 * methods, so this logic is shared by all three. The screen's cancelled flag is the shared state:
 * it must be set before recognition is cancelled so the resulting error callback is ignored.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.widget.TextView;

import cn.com.dalrevex.fido.util.ByteUtils;
import cn.com.dalrevex.fidopattern.operation.OperationType;
import cn.com.fidolibrary.R;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 指纹识别回调（FingerActivity / FingerNActivity / FingerOActivity），并为各界面的辅助类取其状态
 */
final class FingerAuthCallback extends FingerprintManager.AuthenticationCallback {
    private final Activity activity;

    FingerAuthCallback(FingerActivity activity) {
        this.activity = activity;
    }

    FingerAuthCallback(FingerNActivity activity) {
        this.activity = activity;
    }

    FingerAuthCallback(FingerOActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // Once the screen is marked cancelled, any later error, including the CANCELED error that
        // cancelling recognition produces, is dropped, so only one result reaches the handler.
        if (cancelled(activity)) {
            return;
        }
        // Code 17 covers any error not listed; hardware unavailable or CANCELED maps to 18,
        // lockout to 19.
        int code = 17;
        if (errorCode == FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE || errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            code = 18;
        } else if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
            code = 19;
        }
        handler(activity).sendEmptyMessage(code);
        activity.finish();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        StringBuilder verification = new StringBuilder();
        try {
            // Enrolled fingerprints and their ids are reached by reflection and concatenated in
            // list order, e.g. ids 3 and 7 give the prefix "37", followed by the ANDROID_ID value.
            // Any reflection failure is only logged, leaving just the ANDROID_ID in the string.
            List<?> fingers = (List<?>) FingerprintManager.class.getDeclaredMethod("getEnrolledFingerprints").invoke(fingerprintManager(activity));
            if (fingers != null) {
                Method getFingerId = Class.forName("android.hardware.fingerprint.Fingerprint").getDeclaredMethod("getFingerId");
                for (Object finger : fingers) {
                    verification.append(getFingerId.invoke(finger));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        verification.append(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        Serializable response = null;
        String key = null;
        Message msg = Message.obtain();
        msg.what = 16;
        // Type Reg sends arg1 1 under key registerResponse and type Auth sends arg1 2 under
        // signResponse; any other type leaves response null.
        if (OperationType.Reg.name().equals(type(activity))) {
            response = register(activity, result.getCryptoObject(), verification.toString());
            key = "registerResponse";
            msg.arg1 = 1;
        } else if (OperationType.Auth.name().equals(type(activity))) {
            response = sign(activity, result.getCryptoObject(), verification.toString());
            key = "signResponse";
            msg.arg1 = 2;
        }
        // A null response, from an unknown type or from register or sign returning null, turns the
        // message into code 22 with no data.
        if (response != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(key, response);
            msg.setData(bundle);
        } else {
            msg.what = 22;
        }
        // Marked cancelled before sending so an error callback that arrives after success is
        // ignored.
        markCancelled(activity);
        handler(activity).sendMessage(msg);
        activity.finish();
    }

    @Override
    public void onAuthenticationFailed() {
        ByteUtils.refresh(activity);
        TextView scanText = scanText(activity);
        if (scanText != null) {
            scanText.setText(R.string.fido_finger_not_match);
        }
        reportError(activity);
        // failed() increments before the comparison, so the first and second misses only update
        // the text and report the error, and the third ends recognition with code 24.
        if (failed(activity) >= 3) {
            markCancelled(activity);
            cancelAuthentication(activity);
            handler(activity).sendEmptyMessage(24);
            activity.finish();
        }
    }

    /**
     * Each accessor assumes a FingerActivity, FingerNActivity or FingerOActivity; any other class
     * reaches the FingerOActivity cast and throws ClassCastException.
     */
    static Handler handler(Activity a) {
        return a instanceof FingerActivity ? ((FingerActivity) a).handler
                : a instanceof FingerNActivity ? ((FingerNActivity) a).handler : ((FingerOActivity) a).handler;
    }

    static boolean cancelled(Activity a) {
        return a instanceof FingerActivity ? ((FingerActivity) a).isCancelled
                : a instanceof FingerNActivity ? ((FingerNActivity) a).cancelled : ((FingerOActivity) a).isCancelled;
    }

    static void markCancelled(Activity a) {
        if (a instanceof FingerActivity) {
            FingerActivity.markCancelled((FingerActivity) a);
        } else if (a instanceof FingerNActivity) {
            FingerNActivity.markCancelled((FingerNActivity) a);
        } else {
            ((FingerOActivity) a).isCancelled = true;
        }
    }

    static void cancelAuthentication(Activity a) {
        if (a instanceof FingerActivity) {
            ((FingerActivity) a).cancelAuthentication();
        } else if (a instanceof FingerNActivity) {
            ((FingerNActivity) a).cancelAuthentication();
        } else {
            ((FingerOActivity) a).cancelAuthentication();
        }
    }

    /** 取消识别并以 code 结束界面 */
    static void quit(Activity a, int code) {
        // The flag is set first so the CANCELED error produced by cancelAuthentication is
        // swallowed by onAuthenticationError, leaving code as the only result sent.
        markCancelled(a);
        cancelAuthentication(a);
        handler(a).sendEmptyMessage(code);
        a.finish();
    }

    /**
     * FingerOActivity keeps the operation type in cmdType rather than operationType.
     */
    static String type(Activity a) {
        return a instanceof FingerActivity ? ((FingerActivity) a).operationType
                : a instanceof FingerNActivity ? ((FingerNActivity) a).operationType : ((FingerOActivity) a).cmdType;
    }

    static FingerprintManager fingerprintManager(Activity a) {
        return a instanceof FingerActivity ? ((FingerActivity) a).fingerprintManager
                : a instanceof FingerNActivity ? ((FingerNActivity) a).fingerprintManager : ((FingerOActivity) a).fingerprintManager;
    }

    static TextView scanText(Activity a) {
        return a instanceof FingerActivity ? ((FingerActivity) a).userScanText
                : a instanceof FingerNActivity ? ((FingerNActivity) a).userScanText : ((FingerOActivity) a).userScanText;
    }

    static void reportError(Activity a) {
        if (a instanceof FingerActivity) {
            FingerActivity.handleAuthError((FingerActivity) a);
        } else if (a instanceof FingerNActivity) {
            FingerNActivity.showAuthError((FingerNActivity) a);
        } else {
            ((FingerOActivity) a).reportAuthError();
        }
    }

    /** 失败次数加一并返回 */
    static int failed(Activity a) {
        return a instanceof FingerActivity ? ++((FingerActivity) a).retryCount
                : a instanceof FingerNActivity ? ++((FingerNActivity) a).retryCount : ++((FingerOActivity) a).retryCount;
    }

    /** 创建签名对象并开始指纹识别 */
    static void startAuthentication(Activity a) throws Exception {
        // Exceptions from key lookup or creation propagate to the caller, FingerAuthThread, before
        // recognition is started.
        if (a instanceof FingerActivity) {
            ((FingerActivity) a).authenticate(FingerActivity.createCryptoObject((FingerActivity) a));
        } else if (a instanceof FingerNActivity) {
            ((FingerNActivity) a).authenticate(FingerNActivity.createCryptoObject((FingerNActivity) a));
        } else {
            ((FingerOActivity) a).authenticate(((FingerOActivity) a).createCryptoObject());
        }
    }

    /**
     * Each screen names its register and sign methods differently; a null return from them makes
     * onAuthenticationSucceeded send 22.
     */
    static Serializable register(Activity a, FingerprintManager.CryptoObject crypto, String verification) {
        return a instanceof FingerActivity ? ((FingerActivity) a).processRegistration(crypto, verification)
                : a instanceof FingerNActivity ? ((FingerNActivity) a).doRegister(crypto, verification) : ((FingerOActivity) a).doRegister(crypto, verification);
    }

    static Serializable sign(Activity a, FingerprintManager.CryptoObject crypto, String verification) {
        return a instanceof FingerActivity ? ((FingerActivity) a).processSignature(crypto, verification)
                : a instanceof FingerNActivity ? ((FingerNActivity) a).doSign(crypto, verification) : ((FingerOActivity) a).doSign(crypto, verification);
    }
}
