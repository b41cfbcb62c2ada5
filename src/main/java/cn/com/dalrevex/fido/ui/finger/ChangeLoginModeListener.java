/*
 * Forwards clicks to a ChangeLoginModeClickListener built for a FingerActivity, so a click ends
 * with the same quit sequence and code 22.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.view.View;

/**
 * 切换登录方式，同 {@link ChangeLoginModeClickListener}
 */
final class ChangeLoginModeListener implements View.OnClickListener {
    private final ChangeLoginModeClickListener listener;

    ChangeLoginModeListener(FingerActivity activity) {
        listener = new ChangeLoginModeClickListener(activity);
    }

    @Override
    public void onClick(View view) {
        listener.onClick(view);
    }
}
