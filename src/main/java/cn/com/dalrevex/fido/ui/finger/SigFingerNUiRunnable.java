/*
 * Runnable posted to the UI thread by SigFingerNAuthThread once listening has started; it reaches
 * the activity through the thread and calls onListeningStarted.
 */
package cn.com.dalrevex.fido.ui.finger;

/**
 * 处理UI
 */
final class SigFingerNUiRunnable implements Runnable {
    private SigFingerNAuthThread thread = null;

    SigFingerNUiRunnable(SigFingerNAuthThread thread) {
        this.thread = thread;
    }

    @Override
    public final void run() {
        thread.activity.onListeningStarted();
    }
}
