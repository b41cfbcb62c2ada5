/*
 * Wraps a FingerAuthThread for a FingerNActivity and calls its run() directly, so the work runs on
 * this thread, not on a second one.
 */
package cn.com.dalrevex.fido.ui.finger;

/**
 * 验证线程，同 {@link FingerAuthThread}
 */
final class FingerprintInitThread extends Thread {
    private final FingerAuthThread thread;

    FingerprintInitThread(FingerNActivity activity) {
        thread = new FingerAuthThread(activity);
    }

    @Override
    public void run() {
        thread.run();
    }
}
