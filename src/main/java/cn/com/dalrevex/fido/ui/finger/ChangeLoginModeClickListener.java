/*
 * Click handler for switching login mode on the three fingerprint screens; it calls
 * FingerAuthCallback.quit with code 22, so the screen is marked cancelled before recognition
 * stops, then reports 22 and closes.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.app.Activity;
import android.view.View;

/**
 * 切换登录方式：停止识别，报 22 并关闭界面
 */
final class ChangeLoginModeClickListener implements View.OnClickListener {
    private final Activity activity;

    ChangeLoginModeClickListener(FingerNActivity activity) {
        this.activity = activity;
    }

    ChangeLoginModeClickListener(FingerOActivity activity) {
        this.activity = activity;
    }

    ChangeLoginModeClickListener(FingerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        FingerAuthCallback.quit(activity, 22);
    }
}
