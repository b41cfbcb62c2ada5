/*
 * Wraps a styled Dialog that shows one text message and one confirm button, which closes the
 * dialog by default. The showPromptDialog variants do nothing while the dialog is already showing.
 * Otherwise they show it first, then set the text and its gravity through one shared LayoutParams.
 * closePromptDialog dismisses the dialog and drops the reference, so afterwards every show,
 * cancelable and dismiss-listener call on that instance has no effect, and callers create a new
 * instance for each prompt.
 */
package com.zalrevio.mobileplatform.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.fidolibrary.R;

import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.LogUtil;

public class OneBtnPromptDialog {

    private Context context;
    private Dialog dialog;
    private TextView btn_confirm;
    private TextView content;
    private LinearLayout.LayoutParams lp;
    private View view;

    public OneBtnPromptDialog(Context context) {
        this.context = context;
        // Shared by every show call: width and height wrap the text, with 25dp above and below.
        // Only gravity changes per call.
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = DensityUtils.dip2px(25);
        lp.bottomMargin = DensityUtils.dip2px(25);
        if (dialog == null) {
            dialog = new Dialog(context, R.style.MyDialogStyle);
        }
        view = LayoutInflater.from(context).inflate(com.zalrevio.weizhushou.R.layout.view_one_btn_prompt, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(DensityUtils.px2dip(900), ViewGroup.LayoutParams.WRAP_CONTENT);
        LogUtil.i(context.getClass(), DensityUtils.px2dip(900) + "");
        view.setLayoutParams(params);
        dialog.setContentView(view);
        // The default click only closes the dialog. setPromptBtnClick replaces this listener
        // rather than adding to it, so a replacement has to close the dialog itself.
        btn_confirm = view.findViewById(com.zalrevio.weizhushou.R.id.btn_confirm);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePromptDialog();
            }
        });
        content = (TextView) view.findViewById(com.lxj.xpopup.R.id.content);
    }

    public void setCancelable(boolean cancelable) {
        if (dialog != null)
            dialog.setCancelable(cancelable);
    }

    public void showPromptDialog(String prompt) {
        if (!isDialogShowing()) {
            if (dialog != null) {
                dialog.show();
                // A null or empty prompt still shows the dialog but leaves the text view as
                // inflated.
                if (prompt != null && !prompt.equalsIgnoreCase("") && null != content) {
                    lp.gravity = Gravity.CENTER;
                    content.setLayoutParams(lp);
                    content.setText(prompt);
                }
            }
        }
    }

    public void showPromptDialog(String prompt, TwoBtnPromptDialog.ContentPosition position) {
        if (!isDialogShowing()) {
            if (dialog != null) {
                dialog.show();
                if (prompt != null && !prompt.equalsIgnoreCase("") && null != content) {
                    // A null position or any other value keeps whatever gravity lp held from an
                    // earlier call, such as CENTER after a call to the plain form.
                    if (position == TwoBtnPromptDialog.ContentPosition.CENTER) {
                        lp.gravity = Gravity.CENTER;
                    } else if (position == TwoBtnPromptDialog.ContentPosition.LEFT) {
                        lp.gravity = Gravity.LEFT;
                    } else if (position == TwoBtnPromptDialog.ContentPosition.RIGHT) {
                        lp.gravity = Gravity.RIGHT;
                    }
                    content.setLayoutParams(lp);
                    content.setText(prompt);
                }
            }
        }
    }

    public void showPromptDialog(int promptResId, TwoBtnPromptDialog.ContentPosition position) {
        if (!isDialogShowing()) {
            if (context != null) {
                // The resource is resolved before showing, so an unknown id throws from getString.
                String prompt = context.getResources().getString(promptResId);
                if (dialog != null) {
                    dialog.show();
                    if (prompt != null && !prompt.equalsIgnoreCase("") && null != content) {
                        if (position == TwoBtnPromptDialog.ContentPosition.CENTER) {
                            lp.gravity = Gravity.CENTER;
                        } else if (position == TwoBtnPromptDialog.ContentPosition.LEFT) {
                            lp.gravity = Gravity.LEFT;
                        } else if (position == TwoBtnPromptDialog.ContentPosition.RIGHT) {
                            lp.gravity = Gravity.RIGHT;
                        }
                        content.setLayoutParams(lp);
                        content.setText(prompt);
                    }
                }
            }
        }
    }

    /**
     * Works like the string form with CENTER, except the text comes from resources and nothing
     * happens without a context.
     */
    public void showPromptDialog(int promptResId) {
        if (!isDialogShowing()) {
            if (context != null) {
                String prompt = context.getResources().getString(promptResId);
                if (dialog != null) {
                    dialog.show();
                    if (prompt != null && !prompt.equalsIgnoreCase("") && null != content) {
                        lp.gravity = Gravity.CENTER;
                        content.setLayoutParams(lp);
                        content.setText(prompt);
                    }
                }
            }
        }
    }

    public void closePromptDialog() {
        // Dismisses only when showing. A dialog created but never shown is kept, so the instance
        // can still be shown later.
        if (dialog != null && isDialogShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Reports false once the dialog has been closed and dropped.
     */
    public Boolean isDialogShowing() {
        if (dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }

    public void setPromptBtnClick(View.OnClickListener onClickListener) {
        // Unlike the dialog calls, these use btn_confirm directly, which stays set after closing.
        btn_confirm.setOnClickListener(onClickListener);
    }

    public void setPromptBtnText(String text) {
        btn_confirm.setText(text);
    }

    public void setPromptBtnText(int text) {
        btn_confirm.setText(text);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        // Ignored after closePromptDialog, since the dialog is gone by then.
        if (dialog != null) {
            dialog.setOnDismissListener(onDismissListener);
        }
    }
}
