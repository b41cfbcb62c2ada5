/*
 * Moves key setup and the start of recognition off the caller's thread: run() delegates to
 * FingerAuthCallback.startAuthentication. On failure it logs the exception, sends one code to the
 * screen's handler and finishes the screen, with no retry.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.app.Activity;
import android.security.keystore.KeyPermanentlyInvalidatedException;

/**
 * 验证线程：创建签名对象（注册时生成密钥）并开始指纹识别；密钥失效报 21，其他异常报 17
 */
final class FingerAuthThread extends Thread {
    private final Activity activity;

    FingerAuthThread(FingerActivity activity) {
        this.activity = activity;
    }

    FingerAuthThread(FingerOActivity activity) {
        this.activity = activity;
    }

    FingerAuthThread(FingerNActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            FingerAuthCallback.startAuthentication(activity);
        } catch (Exception e) {
            e.printStackTrace();
            // The message is posted from this worker thread and handled on the handler's own
            // looper.
            FingerAuthCallback.handler(activity).sendEmptyMessage(e instanceof KeyPermanentlyInvalidatedException ? 21 : 17);
            activity.finish();
        }
    }
}
