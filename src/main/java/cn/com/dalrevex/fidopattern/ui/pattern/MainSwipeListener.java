package cn.com.dalrevex.fidopattern.ui.pattern;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import cn.com.dalrevex.fido.bean.authenticator.command.SignResponse;
import cn.com.dalrevex.fido.util.CryptoTools;
import cn.com.dalrevex.fidopattern.operation.OperationType;
import cn.com.dalrevex.fidopattern.security.CodecUtils;
import cn.com.fidolibrary.R;

import com.lorvatix.mobile.swipelockview.CodeException;
import com.lorvatix.mobile.swipelockview.SwipeLockView;

import java.io.Serializable;

/**
 * 第一次绘制：注册时转到确认绘制；认证时校验手势，通过则签名，五次错误锁定
 */
final class MainSwipeListener implements SwipeLockView.SwipeLockListener {
    static final int MAX_ERROR = 5;
    private final PatternFragement fragment;

    MainSwipeListener(PatternFragement fragment) {
        this.fragment = fragment;
        fragment.confirmLockView.setVisibility(View.GONE);
    }

    /** 界面结果消息：what=16，arg1=1 注册 / 2 认证；无响应时为 22 */
    static Message result(int arg1, String key, Serializable response) {
        Message message = Message.obtain();
        message.what = response == null ? 22 : 16;
        message.arg1 = arg1;
        Bundle bundle = new Bundle();
        bundle.putSerializable(key, response);
        message.setData(bundle);
        return message;
    }

    @Override
    public void onSwipeStart() {
    }

    @Override
    public void onSwipeFinish(SwipeLockView view, CodeException e) {
        if (e.getCode() != 0) {
            PatternFragement.showErrorState(fragment, e.getCode(), 0);
            fragment.hintTextView.setText(R.string.fido_pattern_too_short);
            return;
        }
        if (OperationType.Reg.name().equals(fragment.operationType)) {
            fragment.mainLockView.setVisibility(View.GONE);
            fragment.confirmLockView.setVisibility(View.VISIBLE);
            fragment.hintTextView.setText(R.string.fido_pattern_draw_again);
            return;
        }
        try {
            String hash = view.getPlainDataHashValue().getPlainDataHashValue();
            String userName = fragment.signCommand.userName;
            String alias = userName + "004B#0004";
            String stored = fragment.secureStore.getString(userName);
            if (stored != null && stored.equals(CodecUtils.encodePassword(CryptoTools.patternPassword(alias, hash)))) {
                PatternFragement.resetErrorCount(fragment);
                SignResponse response = fragment.buildSignResponse(hash, CodecUtils.getPrivateKey(alias));
                fragment.pendingMessage = result(2, "signResponse", response);
                PatternFragement.resetFragment();
                return;
            }
            fragment.errorCount++;
            view.showErrorStatewithColor(0xFFFF0000);
            if (fragment.errorCount >= MAX_ERROR) {
                fragment.hintTextView.setText(fragment.errorCountHint);
                fragment.pendingMessage = Message.obtain(null, 19);
                PatternFragement.resetFragment();
            } else {
                fragment.hintTextView.setText(fragment.getString(R.string.fido_pattern_wrong, MAX_ERROR - fragment.errorCount));
            }
        } catch (CodeException ex) {
            ex.printStackTrace();
            fragment.pendingMessage = Message.obtain(null, 64);
            PatternFragement.resetFragment();
        }
    }
}
