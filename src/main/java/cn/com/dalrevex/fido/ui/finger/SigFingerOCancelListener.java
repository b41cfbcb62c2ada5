/*
 * Cancel button handler for SigFingerOActivity, matching the SigFingerN one: it resets state,
 * stops listening, sends 25 and finishes the activity.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.view.View;

/**
 * 点击事件
 */
final class SigFingerOCancelListener implements View.OnClickListener {
    private SigFingerOActivity activity = null;

    SigFingerOCancelListener(SigFingerOActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.resetState();
        activity.cancelListening();
        activity.handler.sendEmptyMessage(25);
        activity.finish();
    }
}
