/*
 * Click handler for the cancel button on any of the three fingerprint screens; it calls
 * FingerAuthCallback.quit with code 25, which marks the screen cancelled, stops recognition,
 * reports the code and finishes.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.app.Activity;
import android.view.View;

/**
 * 取消按钮：停止识别，报 25（用户取消）并关闭界面
 */
final class CancelClickListener implements View.OnClickListener {
    private final Activity activity;

    CancelClickListener(FingerActivity activity) {
        this.activity = activity;
    }

    CancelClickListener(FingerNActivity activity) {
        this.activity = activity;
    }

    CancelClickListener(FingerOActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        FingerAuthCallback.quit(activity, 25);
    }
}
