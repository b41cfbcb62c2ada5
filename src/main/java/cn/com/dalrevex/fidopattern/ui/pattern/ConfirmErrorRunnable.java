package cn.com.dalrevex.fidopattern.ui.pattern;

import android.view.View;

import com.lorvatix.mobile.swipelockview.CodeException;

/**
 * 确认绘制出错后回到第一次绘制
 */
final class ConfirmErrorRunnable implements Runnable {
    private final PatternFragement fragment;

    ConfirmErrorRunnable(PatternFragement fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.mainLockView == null) {
            return;
        }
        try {
            fragment.mainLockView.clear();
            fragment.confirmLockView.clear();
        } catch (CodeException e) {
            e.printStackTrace();
        }
        fragment.confirmLockView.setVisibility(View.GONE);
        fragment.mainLockView.setVisibility(View.VISIBLE);
    }
}
