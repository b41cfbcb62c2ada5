/*
 * Shows one custom-layout dialog over an Activity. show() first dismisses any dialog still on
 * screen, then builds a styled AlertDialog, puts the given layout into its window and hands the
 * dialog to the optional BindViewListener so the caller can wire up its views. Set the listener
 * before calling show(), because show() is the only place it is called.
 */
package org.apache.cordova.UIControl;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import cn.com.fidolibrary.R;

public class PluginDialog {

    private AlertDialog dialog;

    private BindViewListener bindViewListener;


    public void show(Activity context, int resId) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Nothing is built for a null or finishing Activity, and dialog then still refers to the
        // earlier instance.
        if (context != null && !context.isFinishing()) {
            dialog = new AlertDialog.Builder(context, R.style.MyDialogStyle).create();
            dialog.show();
            Window window = dialog.getWindow();
            // This runs after show(), so the layout replaces the content that AlertDialog installs
            // when it is first shown.
            window.setContentView(resId);
            // Clearing this flag lets the soft keyboard open for text fields in the custom layout.
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            if (bindViewListener != null) {
                bindViewListener.onBindView(dialog);
            }
        }
    }


    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }



    /**
     * 绑定 view 的监听事件
     */
    public interface BindViewListener {
        void onBindView(AlertDialog dialog);
    }

    public void setBindViewListener(BindViewListener bindViewListener) {
        this.bindViewListener = bindViewListener;
    }
}
