/*
 * Background thread that prepares the fingerprint crypto object for a SigFingerNActivity and
 * starts listening. About 300 ms after listening starts, it posts onListeningStarted to the UI
 * thread. Each failure to set up ends the activity after sending a code chosen by the exception
 * type.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import cn.com.dalrevex.fido.common.FidoException;

/**
 * 验证线程
 */
final class SigFingerNAuthThread extends Thread {

    final SigFingerNActivity activity;

    SigFingerNAuthThread(SigFingerNActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Prepares a Looper for this thread, so that anything created here that needs one, such as
        // a Handler built without an explicit Looper, does not throw.
        Looper.prepare();
        try {
            FingerprintManager.CryptoObject crypto = activity.createCryptoObject();
            activity.startListening(crypto);
            // Waits 300 ms after startListening before the UI change; an interrupt here lands in
            // the generic catch and sends 17.
            Thread.sleep(300L);
            activity.runOnUiThread(new SigFingerNUiRunnable(this));
        } catch (FidoException e) {
            // The catch order matters: FidoException sends 22 and a permanently invalidated key
            // sends 21, and only then does any other exception fall through to 17.
            activity.handler.sendEmptyMessage(22);
            activity.finish();
        } catch (KeyPermanentlyInvalidatedException e) {
            activity.handler.sendEmptyMessage(21);
            activity.finish();
        } catch (Exception ex) {
            activity.handler.sendEmptyMessage(17);
            activity.finish();
        }
    }
}
