/*
 * Wraps a Dialog that shows a message between a left and a right button. The constructor inflates
 * view_two_btn_prompt once, sizes it, and caches the two buttons and the content TextView. Callers
 * set button texts, colours and listeners, then call a showPromptDialog overload. Each overload
 * shows the dialog only when it is not already showing, and sets the message through a shared
 * LayoutParams whose gravity picks the alignment. closePromptDialog dismisses and drops the
 * Dialog, so the same instance cannot be shown again afterwards.
 */
package com.zalrevio.mobileplatform.activity;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.fidolibrary.R;

import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.LogUtil;

/**
 * 仿IOS创建对话框
 */
public class TwoBtnPromptDialog {

    /**
     * Shared by every show overload, with 25dp top and bottom margins; only its gravity changes
     * between calls.
     */
    private LinearLayout.LayoutParams lp;
    private TextView btn_cancel;
    private TextView btn_confirm;
    private TextView content;
    private Dialog dialog;
    private View view;

    private Context context;

    public TwoBtnPromptDialog(Context context) {
        this.context = context;
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = DensityUtils.dip2px(25);
        lp.bottomMargin = DensityUtils.dip2px(25);
        if (dialog == null) {
            dialog = new Dialog(context, R.style.MyDialogStyle);
        }
        view = LayoutInflater.from(context).inflate(com.zalrevio.weizhushou.R.layout.view_two_btn_prompt, null);

        ViewGroup.LayoutParams lpParent = new ViewGroup.LayoutParams(DensityUtils.px2dip(900),
                ViewGroup.LayoutParams.WRAP_CONTENT);

        LogUtil.i(context.getClass(),DensityUtils.px2dip(900)+"");
        view.setLayoutParams(lpParent);
        dialog.setContentView(view);
        btn_cancel = (TextView) view.findViewById(com.zhihu.matisse.R.id.btn_cancel);
        btn_confirm = (TextView) view.findViewById(com.zalrevio.weizhushou.R.id.btn_confirm);
        content = (TextView) view.findViewById(com.lxj.xpopup.R.id.content);
    }

    /**
     * 显示对话框内容（文字居中）
     *
     * @param str 要显示的文字
     */
    public void showPromptDialog(String str) {
        // Does nothing while already showing. A null or empty string still shows the dialog but
        // leaves the content text as it was.
        if (!isDialogShowing()) {
            if (null != dialog) {
                dialog.show();
                if (null == str || str.equalsIgnoreCase("")) {
                } else {
                    if (content != null) {
                        lp.gravity = Gravity.CENTER;
                        content.setLayoutParams(lp);
                        content.setText(str);
                    }
                }
            }
        }
    }

    /**
     * 显示对话框内容
     *
     * @param str 对话框显示内容
     * @param pos 对话框显示内容对齐方式
     */
    public void showPromptDialog(String str, ContentPosition pos) {
        if (!isDialogShowing()) {
            if (null != dialog) {
                dialog.show();
                if (null == str || str.equalsIgnoreCase("")) {
                } else {
                    if (content != null) {

                        // A null pos keeps whatever gravity an earlier call set.
                        if (pos == ContentPosition.CENTER) {
                            lp.gravity = Gravity.CENTER;
                        } else if (pos == ContentPosition.LEFT) {
                            lp.gravity = Gravity.LEFT;
                        } else if (pos == ContentPosition.RIGHT) {
                            lp.gravity = Gravity.RIGHT;
                        }
                        content.setLayoutParams(lp);
                        content.setText(str);
                    }

                }
            }
        }
    }

    /**
     * 显示对话框内容
     *
     * @param resId 对话框显示内容字符串id
     */
    public void showPromptDialog(int resId) {
        if (!isDialogShowing()) {
            if (null != context) {
                // Resources.getString throws for an unknown id, before the dialog is shown.
                String str = context.getResources().getString(resId);
                if (null != dialog) {
                    dialog.show();
                    if (null == str || str.equalsIgnoreCase("")) {
                    } else {
                        if (content != null) {
                            lp.gravity = Gravity.CENTER;
                            content.setLayoutParams(lp);
                            content.setText(str);
                        }
                    }
                }
            }
        }
    }

    /**
     * 显示对话框内容
     *
     * @param resId 对话框显示内容字符串id
     * @param pos   对话框显示内容对齐方式
     */
    public void showPromptDialog(int resId, ContentPosition pos) {
        if (!isDialogShowing()) {
            if (null != context) {
                // Same as the string overload with an alignment, except the text is resolved from
                // resId first.
                String str = context.getResources().getString(resId);
                if (null != dialog) {
                    dialog.show();
                    if (null == str || str.equalsIgnoreCase("")) {
                    } else {
                        if (content != null) {
                            if (pos == ContentPosition.CENTER) {
                                lp.gravity = Gravity.CENTER;
                            } else if (pos == ContentPosition.LEFT) {
                                lp.gravity = Gravity.LEFT;
                            } else if (pos == ContentPosition.RIGHT) {
                                lp.gravity = Gravity.RIGHT;
                            }
                            content.setLayoutParams(lp);
                            content.setText(str);
                        }
                    }
                }
            }
        }
    }

    /**
     * 关闭对话框
     */
    public void closePromptDialog() {
        // A dialog that is not showing is kept; a dismissed one is released, after which every
        // show overload does nothing.
        if (null != dialog && isDialogShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * 对话框是否在显示
     */
    public Boolean isDialogShowing() {
        // Returns false once closePromptDialog has released the Dialog.
        if (null != dialog) {
            return dialog.isShowing();
        } else {
            return false;
        }
    }


    /**
     * Button setters work on the cached views, so they can be called before or after showing.
     */
    public void setPromptRightBtnClick(View.OnClickListener listener) {
        btn_confirm.setOnClickListener(listener);
    }

    public void setPromptRightBtnText(String str) {
        btn_confirm.setText(str);
    }
    public void setPromptRightBtnText(int id) { btn_confirm.setText(id); }
    public void setPromptLeftBtnClick(View.OnClickListener listener) {
        btn_cancel.setOnClickListener(listener);
    }

    public void setPromptLeftBtnText(String str) {
        btn_cancel.setText(str);
    }
    public void setPromptLeftBtnText(int id) {
        btn_cancel.setText(id);
    }
    public void setPromptLeftBtnTextColor(int id) {
        // The argument goes straight to setTextColor, so it is a colour value.
        btn_cancel.setTextColor(id);
    }
    public void setPromptRightBtnTextColor(int id) {
        btn_confirm.setTextColor(id);
    }

    /**
     * 设置是否能够取消dialog(不做声明，默认为true)
     *
     * @param canceled
     */
    public void setCancelable(boolean canceled) {
        // Has no effect after closePromptDialog has released the dialog.
        if (null != dialog) {
            dialog.setCancelable(canceled);
        }
    }

    /**
     * The show overloads map these values to Gravity.LEFT, RIGHT and CENTER.
     */
    public enum ContentPosition {
        LEFT,
        RIGHT,
        CENTER
    }
}
