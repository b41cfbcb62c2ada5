package cn.com.dalrevex.fidopattern.ui.pattern;

import android.os.Message;

import cn.com.dalrevex.fido.bean.authenticator.command.RegisterResponse;
import cn.com.fidolibrary.R;

import com.lorvatix.mobile.swipelockview.CodeException;
import com.lorvatix.mobile.swipelockview.SwipeLockView;

/**
 * 注册时的确认绘制：与第一次一致则生成注册响应，否则提示并重来
 */
final class ConfirmSwipeListener implements SwipeLockView.SwipeLockListener {
    private final PatternFragement fragment;

    ConfirmSwipeListener(PatternFragement fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSwipeStart() {
    }

    @Override
    public void onSwipeFinish(SwipeLockView view, CodeException e) {
        if (e.getCode() != 0) {
            PatternFragement.showErrorState(fragment, e.getCode(), 1);
            fragment.hintTextView.setText(R.string.fido_pattern_too_short);
            return;
        }
        try {
            if (!view.checkInputValueMatch(fragment.mainLockView)) {
                view.showErrorStatewithColor(0xFFFF0000);
                fragment.hintTextView.setText(R.string.fido_pattern_mismatch);
                fragment.hintTextView.postDelayed(new ConfirmErrorRunnable(fragment), fragment.duration2);
                return;
            }
            String hash = fragment.mainLockView.getPlainDataHashValue().getPlainDataHashValue();
            RegisterResponse response = PatternFragement.createRegisterResponse(fragment, hash);
            fragment.pendingMessage = MainSwipeListener.result(1, "registerResponse", response);
        } catch (CodeException ex) {
            ex.printStackTrace();
            fragment.pendingMessage = Message.obtain(null, 64);
        }
        PatternFragement.resetFragment();
    }
}
