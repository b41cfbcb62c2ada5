package cn.com.dalrevex.fido.ui.finger;

import android.view.View;

/**
 * 指纹认证界面（认证器 004B#0202），同 {@link SigFingerNActivity}
 */
public class SigFingerOActivity extends SigFingerNActivity {

    @Override
    String aaid() {
        return "004B#0202";
    }

    @Override
    View.OnClickListener cancelListener() {
        return new SigFingerOCancelListener(this);
    }
}
