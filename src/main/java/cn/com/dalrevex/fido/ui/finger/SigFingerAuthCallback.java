/*
 * Receives FingerprintManager results for a SigFingerActivity and turns each one into a message on
 * that activity's handler, usually followed by finishing the activity. On success it builds an
 * identifier string from the enrolled finger ids and the device's ANDROID_ID. It passes that
 * string and the result's crypto object to the activity's register or sign step, chosen by the
 * activity's operation name. Errors and the third unrecognised finger end the flow, while earlier
 * failures only update the failure views and shake the icon. The callbacks read and write the
 * activity's fields directly (cancelled, failCount, views, handler), so the constructor must
 * receive a non-null activity.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.animation.ObjectAnimator;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.animation.LinearInterpolator;

import cn.com.dalrevex.fido.bean.authenticator.command.RegisterResponse;
import cn.com.dalrevex.fido.bean.authenticator.command.SignResponse;
import cn.com.dalrevex.fidopattern.operation.OperationType;
import cn.com.dalrevex.fido.util.ByteUtils;
import cn.com.dalrevex.fido.util.PrefsStore;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 指纹识别回调
 */
final class SigFingerAuthCallback extends FingerprintManager.AuthenticationCallback {
    /**
     * Activity whose state, views and handler the callbacks use; it is set once, by the
     * constructor.
     */
    private SigFingerActivity activity = null;

    SigFingerAuthCallback(SigFingerActivity activity) {
        this.activity = activity;
    }

    /**
     * 不可恢复的错误时被调用
     * <p>不可恢复的错误，errorCode指示了已触发错误的性质
     */
    @Override
    public final void onAuthenticationError(int errorCode, CharSequence charSequence) {
        ByteUtils.refresh(activity);
        // Maps errorCode to a message code: hardware-unavailable or canceled gives 18, lockout
        // calls handleLockout and gives 19, and any other code keeps the default 17; for example
        // FINGERPRINT_ERROR_LOCKOUT runs handleLockout and leaves warn at 19.
        int warn = 17;
        if (errorCode == FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE
                || errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            warn = 18;
        } else if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
            activity.handleLockout();
            warn = 19;
        }
        // handleLockout above runs even when cancelled is set, but the reset, the message and
        // finish happen only when it is not, so an error that arrives after the cancelled flag is
        // set sends nothing.
        if (!activity.cancelled) {
            activity.resetState();
            activity.handler.sendEmptyMessage(warn);
            activity.finish();
        }
    }

    /**
     * 验证成功时被调用
     */
    @Override
    public final void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Builds the identifier string from each enrolled finger id in list order with no
        // separator, then ANDROID_ID; for example ids 3 and 7 give "37" followed by the
        // ANDROID_ID.
        StringBuffer buffer = new StringBuffer();
        try {
            // getEnrolledFingerprints and Fingerprint.getFingerId are not public SDK methods, so
            // they are reached by reflection; any failure is printed and swallowed, which leaves
            // only the ids appended before it.
            @SuppressWarnings("unchecked")
            List<Object> fingerList = (List<Object>) FingerprintManager.class.getDeclaredMethod("getEnrolledFingerprints").invoke(activity.fingerprintManager);
            if (fingerList != null) {
                Method getFingerId = Class.forName("android.hardware.fingerprint.Fingerprint").getDeclaredMethod("getFingerId");
                for (int i = 0; i < fingerList.size(); i++) {
                    buffer.append(getFingerId.invoke(fingerList.get(i)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        buffer.append(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        ByteUtils.refresh(activity);
        // 构造Message对象
        Message msg = Message.obtain();
        // what starts at 16 and changes to 22 when register or sign returns null; if the operation
        // is neither Reg nor Auth, message 16 still goes out with arg1 0 and no data.
        msg.what = 16;
        if (activity.operation.equals(OperationType.Reg.name())) {
            // register receives the authentication's CryptoObject and the identifier string; a
            // non-null response travels in the bundle under "registerResponse" with arg1 set to 1.
            RegisterResponse register = activity.register(result.getCryptoObject(), buffer.toString());
            if (register != null) {
                msg.arg1 = 1;// 注册响应
                Bundle bundle = new Bundle();
                bundle.putSerializable("registerResponse", register);
                msg.setData(bundle);
            } else {
                msg.what = 22;
            }
        }
        if (activity.operation.equals(OperationType.Auth.name())) {
            // For Auth, a non-null SignResponse travels under "signResponse" with arg1 set to 2.
            SignResponse sign = activity.sign(result.getCryptoObject(), buffer.toString());
            if (sign != null) {
                msg.arg1 = 2;// 认证响应
                Bundle bundle = new Bundle();
                bundle.putSerializable("signResponse", sign);
                msg.setData(bundle);
            } else {
                msg.what = 22;
            }
        }
        // 发送消息到Handler
        activity.handler.sendMessage(msg);
        activity.finish();
    }

    /**
     * 当输入的指纹有效，但不能识别时被调用
     */
    @Override
    public final void onAuthenticationFailed() {
        // Each unrecognised finger shows the failure views, hides the animation and counts the
        // attempt; on exactly the third one, listening is cancelled, message 24 is sent and the
        // activity finishes.
        ByteUtils.refresh(activity);
        activity.failTipView.setVisibility(View.VISIBLE);
        activity.failIconView.setVisibility(View.VISIBLE);
        activity.animationView.setVisibility(View.INVISIBLE);
        activity.failCount++;
        if (activity.failCount == 3) {
            activity.resetState();
            activity.cancelListening();
            activity.handler.sendEmptyMessage(24);
            activity.finish();
        }
        // Shakes the failure icon through ten keyframes, from its current offset through 50, -100,
        // 80 and on to 3 pixels, spread evenly by the linear interpolator over 500 ms, so each of
        // the nine steps takes about 56 ms; the icon is left at a translationX of 3.
        float oldTranslationX = activity.failIconView.getTranslationX();
        ObjectAnimator mObjectAnimator = ObjectAnimator.ofFloat(activity.failIconView, "translationX", oldTranslationX, 50.0F, -100.0F, 80.0F, -60.0F, -40.0F, 10.0F, 8.0F, -3.0F, 3.0F);
        mObjectAnimator.setInterpolator(new LinearInterpolator());
        mObjectAnimator.setDuration(500L);
        mObjectAnimator.start();
        //获取自定义指纹识别错误信息
        if (activity.operation.equals(OperationType.Auth.name())) {
            // Only Auth shows a custom message, read from PrefsStore under "fido_errorText"; a
            // null or empty value leaves the error views as they were.
            String errorText = PrefsStore.getInstance(activity).get("fido_errorText");
            if (errorText != null && !errorText.equals("")) {
                activity.errorTextView.setText(errorText);
                activity.errorTextView.setVisibility(View.VISIBLE);
                activity.errorTipView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 当验证错误时，onAuthenticationHelp回调函数被调用，返回帮助信息
     */
    @Override
    public final void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
    }

}
