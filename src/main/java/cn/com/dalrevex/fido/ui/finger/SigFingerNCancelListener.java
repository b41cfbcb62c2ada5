/*
 * Cancel button handler for SigFingerNActivity: it resets state, stops listening, sends message 25
 * to the handler and finishes the activity, in that order.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.view.View;

/**
 * 点击事件
 */
final class SigFingerNCancelListener implements View.OnClickListener {
    private SigFingerNActivity activity = null;

    SigFingerNCancelListener(SigFingerNActivity activity) {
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
