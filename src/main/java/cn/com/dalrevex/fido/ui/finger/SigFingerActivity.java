/*
 * Reuses the whole SigFingerNActivity flow, changing only the AAID, which also feeds key aliases
 * and counter rows, and the recognition callback class.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.hardware.fingerprint.FingerprintManager;

/**
 * 指纹认证界面（认证器 004B#0001），同 {@link SigFingerNActivity}
 */
public class SigFingerActivity extends SigFingerNActivity {

    @Override
    String aaid() {
        return "004B#0001";
    }

    @Override
    FingerprintManager.AuthenticationCallback authCallback() {
        return new SigFingerAuthCallback(this);
    }
}
