/*
 * Retry button handler for SigFingerNActivity: it resets state, stops listening and finishes,
 * sending 18, the code the fingerprint callback uses for hardware-unavailable or canceled errors.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.view.View;

/**
 * 点击事件
 */
final class SigFingerNRetryListener implements View.OnClickListener {
    private SigFingerNActivity activity = null;

    SigFingerNRetryListener(SigFingerNActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.resetState();
        activity.cancelListening();
        activity.handler.sendEmptyMessage(18);
        activity.finish();
    }
}
