/*
 * Handles FingerprintManager results for a SigFingerNActivity in the same way
 * SigFingerAuthCallback does for its activity. A success is turned into a register or sign call
 * plus a handler message, and errors or the third failed match into a terminating message. Each
 * terminating path sends its message to the activity's handler and then calls finish. The
 * callbacks share the activity's cancelled flag, failCount, views, handler and operation name, so
 * the activity passed to the constructor must be non-null.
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
final class SigFingerNAuthCallback extends FingerprintManager.AuthenticationCallback {
    /**
     * Activity that supplies the shared state and handler; it is set once, in the constructor.
     */
    private SigFingerNActivity activity = null;

    SigFingerNAuthCallback(SigFingerNActivity activity) {
        this.activity = activity;
    }

    /**
     * 不可恢复的错误时被调用
     * <p>不可恢复的错误，errorCode指示了已触发错误的性质
     */
    @Override
    public final void onAuthenticationError(int errorCode, CharSequence charSequence) {
        ByteUtils.refresh(activity);
        // Default code 17 covers any error other than hardware-unavailable or canceled (18) and
        // lockout (19); for lockout, handleLockout runs before the code is chosen.
        int warn = 17;
        if (errorCode == FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE
                || errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            warn = 18;
        } else if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
            activity.handleLockout();
            warn = 19;
        }
        // When the activity's cancelled flag is set, the error produces no reset, no message and
        // no finish, though handleLockout may already have run.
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
        // The identifier passed to register or sign is every enrolled finger id concatenated
        // without separators, followed by ANDROID_ID; for ids 1, 2 and 5 it is "125" plus the
        // ANDROID_ID.
        StringBuffer buffer = new StringBuffer();
        //获取指纹Id

        try {
            // Hidden framework methods are called by reflection; if any of them throws, the
            // exception is printed and the ids collected so far stay in the buffer.
            @SuppressWarnings("unchecked")
            List<Object> getFingerintIndex = (List<Object>) FingerprintManager.class.getDeclaredMethod("getEnrolledFingerprints").invoke(activity.fingerprintManager);
            if (getFingerintIndex != null) {
                //通过Class.forName方式获取android.hardware.fingerprint.Fingerprint
                Method getFingerId = Class.forName("android.hardware.fingerprint.Fingerprint").getDeclaredMethod("getFingerId");
                for (int i = 0; i < getFingerintIndex.size(); i++) {
                    //获取指纹id
                    Object fp = getFingerintIndex.get(i);
                    Object fingerId = getFingerId.invoke(fp);
                    buffer.append(fingerId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        buffer.append(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        ByteUtils.refresh(activity);
        // 构造一个Message对象
        Message msg = Message.obtain();
        // 16 is the success code; it becomes 22 if the chosen register or sign call returns null.
        msg.what = 16;
        if (activity.operation.equals(OperationType.Reg.name())) {
            // A non-null RegisterResponse is put in the bundle under "registerResponse" and marked
            // with arg1 1.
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
            // A non-null SignResponse is put under "signResponse" and marked with arg1 2; both
            // checks run in turn, but an operation name can match only one of them.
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
        // 发送到Handler
        activity.handler.sendMessage(msg);
        activity.finish();
    }

    /**
     * 当指纹验证失败的时候会回调此函数，失败之后当前的扫描并没有停止，还可以进行扫描
     * <p>如果输入的指纹有效，但不能识别的时候也会被调用
     */
    @Override
    public final void onAuthenticationFailed() {
        // The platform keeps scanning after this callback; the count ends the attempt only when it
        // reaches exactly 3, which cancels listening, sends 24 and finishes the activity.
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
        //创建动画
        //先获取当前View的位置
        float oldTranslationX = activity.failIconView.getTranslationX();
        // Ten translationX keyframes start at the current offset and play over 500 ms with a
        // linear interpolator, about 56 ms per step, ending at an offset of 3 pixels.
        ObjectAnimator mObjectAnimator = ObjectAnimator.ofFloat(activity.failIconView, "translationX", oldTranslationX, 50.0F, -100.0F, 80.0F, -60.0F, -40.0F, 10.0F, 8.0F, -3.0F, 3.0F);
        mObjectAnimator.setInterpolator(new LinearInterpolator());
        mObjectAnimator.setDuration(500L);
        mObjectAnimator.start();
        //获取自定义指纹识别错误信息
        if (activity.operation.equals(OperationType.Auth.name())) {
            // The custom error text applies only to Auth and is shown only when the stored
            // "fido_errorText" value is non-null and non-empty.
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
