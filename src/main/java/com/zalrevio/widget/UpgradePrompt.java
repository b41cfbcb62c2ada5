/*
 * Shows a custom upgrade dialog on the given Activity and passes its two button clicks to an
 * optional listener. showPrompt dismisses any dialog already showing, installs view_upgrade in the
 * new dialog's window after show(), fills in the version and notes, and hides the left button when
 * the upgrade is forced. Clicks don't close the dialog, so the listener or caller has to call
 * dismiss().
 */
package com.zalrevio.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.com.fidolibrary.R;

import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.util.DrawableUtil;
import com.zalrevio.util.ViewUtil;

/**
 * 升级弹窗
 */
public class UpgradePrompt {
    private Activity context;
    private AlertDialog upgradeDialog;

    private OnPromptClickListener onPromptClickListener;

    public UpgradePrompt(Activity context) {
        this.context = context;
    }

    public void showPrompt(String version, String content, boolean forceUpgrade) {
        // Nothing is shown for a null or finishing activity.
        if (context == null || context.isFinishing()) return;
        if (upgradeDialog != null && upgradeDialog.isShowing()) upgradeDialog.dismiss();

        upgradeDialog = new AlertDialog.Builder(context, R.style.MyDialogStyle).create();
        // show() comes first because it installs the alert's own layout; setting the window's
        // content view afterwards replaces that layout with view_upgrade.
        upgradeDialog.show();
        // When forced, the back key can't cancel; outside touches never cancel in either mode.
        upgradeDialog.setCancelable(!forceUpgrade);
        upgradeDialog.setCanceledOnTouchOutside(false);
        Window window = upgradeDialog.getWindow();
        window.setContentView(com.zalrevio.weizhushou.R.layout.view_upgrade);
        // Clearing this flag lets the input method interact with views in the custom layout.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        TextView version_tv = upgradeDialog.findViewById(com.zalrevio.weizhushou.R.id.version);
        Drawable drawableByResCorStr = DrawableUtil.getDrawableByResCorStr(context, com.zalrevio.weizhushou.R.drawable.bg_upgrade_version, Color.parseColor("#ff5f3f"));
        if (drawableByResCorStr != null) {
            ViewUtil.setBackground(version_tv, drawableByResCorStr);
        }
        // For example, "2.1" is shown as "V2.1".
        version_tv.setText("V"+version);
        TextView versionContent = upgradeDialog.findViewById(com.lxj.xpopup.R.id.content);
        versionContent.setText(content);
        TextView leftBtn = upgradeDialog.findViewById(com.zalrevio.weizhushou.R.id.btn_left);
        if (forceUpgrade) {
            leftBtn.setVisibility(View.GONE);
        } else {
            leftBtn.setVisibility(View.VISIBLE);
        }
        // The listener is read at click time, so setOnPromptClickListener may be called after
        // showPrompt.
        leftBtn.setOnClickListener(v->{
            if (onPromptClickListener != null) onPromptClickListener.leftBtnClick();
        });
        TextView rightBtn = upgradeDialog.findViewById(com.zalrevio.weizhushou.R.id.btn_right);
        ThemeUtils.getInstance().setButton(rightBtn);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setOnClickListener(v->{
            if (onPromptClickListener != null) onPromptClickListener.rightBtnClick();
        });
    }

    public void setOnPromptClickListener(OnPromptClickListener onPromptClickListener) {
        this.onPromptClickListener = onPromptClickListener;
    }

    public void dismiss() {
        if (upgradeDialog != null && upgradeDialog.isShowing()) {
            upgradeDialog.dismiss();
        }
    }

    public interface OnPromptClickListener {
        void rightBtnClick();

        void leftBtnClick();
    }
}
