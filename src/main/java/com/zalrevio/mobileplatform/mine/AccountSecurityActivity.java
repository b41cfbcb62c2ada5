/*
 * Shows the account-security settings screen as a list of menu rows. initData builds the rows from
 * the login mode, saved preferences and a gray-release flag, and iBindViewlistener fills each
 * row's right-hand text and click routing as the adapter binds it. The list is rebuilt and redrawn
 * on resume and whenever the red-dot content URI reports a change. A separate path asks for the
 * current password in a dialog, and handleMessage takes the verification result posted to mHandler
 * to open the set-password screen or count failed attempts.
 */
package com.zalrevio.mobileplatform.mine;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.zalrevio.common.http.Constant;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.gray.GrayUtil;
import com.zalrevio.mobileplatform.activity.CaploginPhoneActivity;
import com.zalrevio.mobileplatform.activity.LoginUtil;
import com.zalrevio.mobileplatform.activity.ModifyPwActivity;
import com.zalrevio.mobileplatform.activity.ModifyPwWay;
import com.zalrevio.mobileplatform.activity.OneBtnPromptDialog;
import com.zalrevio.mobileplatform.activity.PhoneBindActivity;
import com.zalrevio.mobileplatform.activity.RedDotObserver;
import com.zalrevio.mobileplatform.activity.SetPwActivity;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.activity.TwoBtnPromptDialog;
import com.zalrevio.mobileplatform.activity.VerifyWayActivity;
import com.zalrevio.mobileplatform.base.SimpleTextWatcher;
import com.zalrevio.mobileplatform.fido.activity.FidoSettingActivity;
import com.zalrevio.mobileplatform.fido.entity.StatusTag;
import com.zalrevio.mobileplatform.fido.entity.UserVerify;
import com.zalrevio.mobileplatform.fido.util.FidoSettingUtil;
import com.zalrevio.mobileplatform.mine.activity.AccountProtectActivity;
import com.zalrevio.mobileplatform.mine.activity.DeviceManageActivity;
import com.zalrevio.mobileplatform.mine.activity.GesturePwLockActivity;
import com.zalrevio.mobileplatform.mine.adapter.AccountSecurityAdapter;
import com.zalrevio.mobileplatform.mine.entity.MineMenuItem;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.mobileplatform.webapp.JumpParam;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.util.ContentUrl;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.PwVerifyUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

public class AccountSecurityActivity extends SoftBaseActivity {
    /**
     * Log tag; its value is also the "direction" extra sent to CaploginPhoneActivity and the
     * "from" extra sent to SetPwActivity.
     */
    public static final String TAG = "SecuritySettingActivity";

    private ListView listView;
    private AccountSecurityAdapter adapter = null;
    private ArrayList<MineMenuItem> items = null;
    /**
     * Counts consecutive wrong current-password attempts; reset on success and in onStop.
     */
    private int inputPwError = 0;
    private AlertDialog editPwPopupWindow;
    private boolean isAccountLogin = false;
    private RedDotObserver mDotObserver;

    /**
     * Called by the adapter for each visible row; the holder may come from a recycled row, so
     * every field set for one row type has to be reset for the others.
     */
    private AccountSecurityAdapter.IbinderViewListener<MineMenuItem> iBindViewlistener = (position, view, parent, holder, list) -> {
        if (!ListUtil.isNotOutOfBounds(list, position)) {
            return;
        }

        MineMenuItem item = list.get(position);
        int type = item.getType();
        // Divider and summary rows lack these views' content, so only other row types get the
        // reset to blank label, hidden dot and image, and a visible expand arrow.
        if (type != AccountSecurityAdapter.ItemType.DIVIDER.value() && type != AccountSecurityAdapter.ItemType.SUMMARY.value()) {
            holder.left_label.setText(item.getStrRscId());
            holder.redDot.setVisibility(View.GONE);
            ViewUtil.setBackground(holder.right_img, null);
            holder.right_img.setVisibility(View.GONE);
            holder.right_label.setText("");
            setExpandImageVisibility(holder, true);
        }

        // Rows are told apart by their string resource id, not by position, so reordering initData
        // does not break binding.
        if (item.getStrRscId() == R.string.security_account_protect) {
            holder.right_img.setVisibility(View.VISIBLE);
            if (RedDotUtil.getInstance().isOpenAccountProtect()) {
                holder.right_img.setBackgroundResource(R.drawable.icon_protect);
                holder.right_label.setText(R.string.security_protected);
            } else {
                holder.right_img.setBackgroundResource(R.drawable.icon_no_protect);
                holder.right_label.setText(R.string.security_no_protect);
            }

            if (RedDotUtil.getInstance().isShowOpenProtectDot()) {
                holder.redDot.setVisibility(View.VISIBLE);
            } else {
                holder.redDot.setVisibility(View.GONE);
            }
        } else if (item.getStrRscId() == R.string.account_login_account) {
            // The login account and login phone rows have no click target, so the expand arrow is
            // hidden and the value is pinned to the right edge.
            setExpandImageVisibility(holder, false);
            String erpUserCode = (String) SpfUtil.getValue("erp_user_code", "");
            holder.right_label.setText(erpUserCode);
        } else if (item.getStrRscId() == R.string.security_login_phone) {
            setExpandImageVisibility(holder, false);
            String phone = (String) SpfUtil.getValue("phone", "");
            holder.right_label.setText(phone);
        } else if (item.getStrRscId() == R.string.security_phone) {
            String phone = (String) SpfUtil.getValue("phone", "");
            if (TextUtils.isEmpty(phone)) {
                holder.right_label.setText(R.string.security_no_bind);
            } else {
                holder.right_label.setText(phone);
            }
        } else if (item.getStrRscId() == R.string.mine_login_pw) {
            holder.right_label.setText("");
        } else if (item.getStrRscId() == R.string.mine_security_pw_summary) {
            holder.summary.setText(item.getStrRscId());//总结文本
        } else if (item.getStrRscId() == R.string.mine_fido_setting) {
            // A verification label is shown only when a local method is set and its open status
            // equals StatusTag.ONE's ordinal; every other case leaves the label blank.
            int localUserVerify = FidoSettingUtil.getLocalUserVerify();
            int localUserVerifyOpenStatus = FidoSettingUtil.getLocalUserVerifyOpenStatus(localUserVerify);

            if (localUserVerify == UserVerify.NONE.value()) {
                holder.right_label.setText("");
            } else if (localUserVerifyOpenStatus == StatusTag.ONE.ordinal()) {
                holder.right_label.setText(FidoSettingUtil.userVerificationToLabelResId(localUserVerify));
            } else {
                holder.right_label.setText("");
            }
        }

        if (type != AccountSecurityAdapter.ItemType.DIVIDER.value() && type != AccountSecurityAdapter.ItemType.SUMMARY.value()) {
            // Captured per row so the click listener opens the target of the row bound here, even
            // after the view is recycled for another position.
            Class targetActivity = item.getTargetActivity();
            view.setOnClickListener(v -> {
                // Rows built with a null target, such as the login account and login phone rows,
                // ignore clicks.
                if (targetActivity == null) {
                    return;
                }

                // Opening account protection while its red dot shows clears the dot flag and
                // notifies observers, which also triggers this screen's own rebuild through
                // mDotObserver.
                if (targetActivity == AccountProtectActivity.class && RedDotUtil.getInstance().isShowOpenProtectDot()) {
                    RedDotUtil.getInstance().setBaseOnProtectFlag(false);
                    RedDotUtil.getInstance().notifyUIChange();
                }

                if (targetActivity == SetPwActivity.class) {
                    // Read for every password click but used only on the phone-login branch below.
                    boolean smsPassword = (boolean) SpfUtil.getValue("setting_tel_password", false);
                    if (isAccountLogin) {
                        boolean canChangeAccountPassword = (boolean) SpfUtil.getValue("can_change_account_password", false);
                        String passwordTip = (String) SpfUtil.getValue("change_account_password_tip", "");
                        String passwordUrl = (String) SpfUtil.getValue("change_account_password_url", "");
                        // Account login: in-app change if allowed, otherwise the configured web
                        // page, otherwise the tip as a toast; with neither URL nor tip the click
                        // does nothing.
                        if (canChangeAccountPassword) {
                            Intent intent = new Intent(AccountSecurityActivity.this, ModifyPwActivity.class);
                            intent.putExtra("modifyPwWay", ModifyPwWay.ACCOUNT.ordinal());
                            startActivity(intent);
                        } else {
                            if (!TextUtils.isEmpty(passwordUrl)) {
                                WebAppActivity.jumpToWebPage(new JumpParam(AccountSecurityActivity.this, passwordUrl));
                            } else if (!TextUtils.isEmpty(passwordTip)) {
                                ToastUtil.showToastDefault(getBaseContext(), passwordTip);
                            }
                        }
                    } else {
                        // Phone login: when the SMS-password setting is on, go through the
                        // verification-way screen; otherwise use the captcha flavour of
                        // ModifyPwActivity.
                        if (smsPassword) {
                            //短信登录验证手机方式
                            Intent intent = new Intent(AccountSecurityActivity.this, VerifyWayActivity.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(AccountSecurityActivity.this, ModifyPwActivity.class);
                            intent.putExtra("modifyPwWay", ModifyPwWay.CAPTCHA.ordinal());
                            startActivity(intent);
                        }
                    }
                } else if (targetActivity == FidoSettingActivity.class) {
                    // FIDO settings open only after the user passes a password check chosen by
                    // login mode; the result is switched onto the UI thread before starting the
                    // activity or showing the error toast.
                    PwVerifyUtil.showPwVerifyDialogByLoginWay(this, (isPassed, u2fResponse) -> {
                        hideProgressDialog();
                        runOnUiThread(() -> {
                            if (isPassed) {
                                startActivity(new Intent(this, targetActivity));
                            } else {
                                ToastUtil.showToastDefault(this, R.string.pw_verify_error);
                            }
                        });
                    });
                } else {

                    Intent intent = new Intent(AccountSecurityActivity.this, targetActivity);
                    // The phone row targets CaploginPhoneActivity only when no phone is stored,
                    // and then needs the bind-captcha type and the caller marker.
                    if (targetActivity == CaploginPhoneActivity.class) {
                        //绑定手机
                        intent.putExtra("direction", "SecuritySettingActivity");
                        intent.putExtra("type", Constant.CAPTCHA_BIND);
                    }
                    // SINGLE_TOP keeps a repeated tap from stacking a second copy when the target
                    // is already on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);

                }
            });
        }

    };

    /**
     * initData runs before initView, but initView replaces items with a new empty list; the rows
     * the adapter shows are filled by the initData call in onResume.
     */
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.layout_common_setting);
        this.initHead();
        this.initData();
        this.initView();
    }

    public void initHead() {
        //设置左侧视图可见
        setLeftLayoutVisibility(View.VISIBLE);
        setLeftLabelVisibility(View.VISIBLE);
        //设置左侧标题文本
        setLeftLableText(R.string.mine_account);
    }

    /**
     * The adapter keeps a reference to this items list, so later refreshes must refill it in place
     * rather than assign a new list.
     */
    private void initView() {
        items = new ArrayList<>();
        listView = findViewById(R.id.listView_setting);
        adapter = new AccountSecurityAdapter(this, items);
        adapter.setIbinderViewListener(iBindViewlistener);
        listView.setAdapter(adapter);
        // The observer callback reuses the onResume refresh: rebuild rows, then redraw.
        mDotObserver = new RedDotObserver(mHandler, () -> {
            initData();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        });
        this.getContentResolver().registerContentObserver(ContentUrl.MINE_RED_DOT_CHANGED, true, mDotObserver);
    }

    /**
     * Clears and refills the existing list so the adapter's reference stays valid; the row set and
     * order depend on isAccountLogin, the stored phone and the FIDO gray flag.
     */
    private void initData() {
        isAccountLogin = LoginUtil.isAccountLogin();
        if (items == null) {
            items = new ArrayList<>();
        }
        items.clear();
        //账号保护:设备管理
        items.add(new MineMenuItem(AccountSecurityAdapter.ItemType.TOP.value(), R.string.security_account_protect, false, AccountProtectActivity.class));
        items.add(new MineMenuItem(AccountSecurityAdapter.ItemType.BOTTOM.value(), R.string.device_login_device_manage, false, DeviceManageActivity.class));
        items.add(new MineMenuItem(AccountSecurityAdapter.ItemType.DIVIDER.value(), -1, false, null));
        if (isAccountLogin) {
            //用户账号
            items.add(new MineMenuItem(AccountSecurityAdapter.ItemType.TOP.value(), R.string.account_login_account, false, null));
            //登录密码
            items.add(new MineMenuItem(AccountSecurityAdapter.ItemType.BOTTOM.value(), R.string.mine_login_pw, false, SetPwActivity.class));
            items.add(new MineMenuItem(AccountSecurityAdapter.ItemType.DIVIDER.value(), -1, false, null));
            //判断是否已经绑过手机
            String phone = (String) SpfUtil.getValue("phone", "");
            Class toClass;
            if (TextUtils.isEmpty(phone)) {
                toClass = CaploginPhoneActivity.class;
            } else {
                toClass = PhoneBindActivity.class;
            }
            items.add(new MineMenuItem(AccountSecurityAdapter.ItemType.SINGLE.value(), R.string.security_phone, false, toClass));
        } else {
            //登录手机号
            items.add(new MineMenuItem(AccountSecurityAdapter.ItemType.TOP.value(), R.string.security_login_phone, false, null));
            //登录密码
            items.add(new MineMenuItem(AccountSecurityAdapter.ItemType.BOTTOM.value(), R.string.mine_login_pw, false, SetPwActivity.class));
        }

        items.add(new MineMenuItem(AccountSecurityAdapter.ItemType.DIVIDER.value(), -1, false, null));
        items.add(new MineMenuItem(AccountSecurityAdapter.ItemType.SINGLE.value(), R.string.mine_security_pw, false, GesturePwLockActivity.class));
        // The FIDO divider and row are added only when the gray-release check for "FIDO" passes.
        if (GrayUtil.hasGray("FIDO")) {
            items.add(new MineMenuItem(AccountSecurityAdapter.ItemType.DIVIDER.value(), -1, false, null));

            //设置指纹或面容登录
            items.add(new MineMenuItem(AccountSecurityAdapter.ItemType.SINGLE.value(), R.string.mine_fido_setting, false, FidoSettingActivity.class));
        }


    }

    /**
     * With the arrow shown the label sits left of it; without it the label is pinned to the
     * parent's right edge.
     */
    private void setExpandImageVisibility(AccountSecurityAdapter.Holder holder, boolean shouldShow) {
        RelativeLayout.LayoutParams rightLabelLP = (RelativeLayout.LayoutParams) holder.right_label.getLayoutParams();
        if (shouldShow) {
            holder.expandImage.setVisibility(View.VISIBLE);
            // The opposite rule must be removed because recycled holders keep their layout params,
            // and both rules together would misplace the label.
            removeRule(rightLabelLP, RelativeLayout.ALIGN_PARENT_RIGHT);
            rightLabelLP.addRule(RelativeLayout.LEFT_OF, holder.expandImage.getId());
        } else {
            holder.expandImage.setVisibility(View.GONE);
            rightLabelLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            removeRule(rightLabelLP, RelativeLayout.LEFT_OF);
        }

        // Setting the params back applies the changed rules to the view.
        holder.right_label.setLayoutParams(rightLabelLP);
    }

    private void removeRule(RelativeLayout.LayoutParams rightLabelLP, int ruleDisentangled) {
        rightLabelLP.removeRule(ruleDisentangled);
    }

    protected void onResume() {
        super.onResume();
        // Rebuilds rows on every return to the screen so changes made in the opened screens (bound
        // phone, FIDO status, protection) show up.
        initData();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    protected void onDestroy() {
        // The dialog is dismissed before the activity is destroyed so its window is not left
        // attached.
        if (editPwPopupWindow != null) {
            if (editPwPopupWindow.isShowing()) {
                editPwPopupWindow.dismiss();
            }
        }
        if (mDotObserver != null) {
            // Unregistering stops the observer from calling initData and notifyDataSetChanged
            // after destroy.
            getContentResolver().unregisterContentObserver(mDotObserver);
            mDotObserver = null;
        }
        super.onDestroy();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Any earlier dialog is closed first, so at most one current-password dialog is showing.
     */
    private void showPwPopWindow() {
        if (editPwPopupWindow != null) {
            if (editPwPopupWindow.isShowing()) {
                editPwPopupWindow.dismiss();
            }
        }

        editPwPopupWindow = new AlertDialog.Builder(this).create();
        // The dialog is shown before its window content is set; clearing FLAG_ALT_FOCUSABLE_IM
        // lets the soft keyboard open for the EditText inside an AlertDialog.
        editPwPopupWindow.show();
        Window window = editPwPopupWindow.getWindow();
        window.setContentView(R.layout.view_edit_pw_pop_up_window);
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        TextView btn_confirm;
        TextView btn_cancel;
        View divider_enterprise = editPwPopupWindow.findViewById(R.id.divider_enterprise);
        divider_enterprise.setBackgroundColor(ThemeUtils.sPrimaryColor);
        View divider = editPwPopupWindow.findViewById(R.id.divider);
        divider.setBackgroundColor(ThemeUtils.sPrimaryColor);
        TextView title = editPwPopupWindow.findViewById(R.id.title);
        title.setText(R.string.security_original_pw_tip);
        title.setTextColor(ThemeUtils.sPrimaryColor);
        TextView summary = editPwPopupWindow.findViewById(R.id.summary);
        summary.setVisibility(View.VISIBLE);
        // Account login swaps the summary text for the forgot-account-password hint.
        if (isAccountLogin) {
            summary.setText(R.string.security_forget_account_pw);
        }

        final EditText pre_pw = editPwPopupWindow.findViewById(R.id.et_name);
        btn_cancel = editPwPopupWindow.findViewById(R.id.btn_cancel);
        btn_confirm = editPwPopupWindow.findViewById(R.id.btn_confirm);
        pre_pw.setHint(R.string.security_original_pw);
        // Confirm starts disabled and greyed, and the watcher enables it once at least one
        // character is entered.
        btn_confirm.setEnabled(false);
        btn_confirm.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.msg_send_button_down));
        pre_pw.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                if (pre_pw.getText().toString().length() >= 1) {
                    btn_confirm.setEnabled(true);
                    btn_confirm.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Black));
                } else {
                    btn_confirm.setEnabled(false);
                    btn_confirm.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.msg_send_button_down));
                }
                // passwords are limited to 20 characters
                if (s != null && s.length() > 20) {
                    // Pasting 25 characters keeps the first 20, moves the cursor to the end and
                    // shows a toast; the setText call runs this watcher again with length 20,
                    // which does not truncate.
                    pre_pw.setText(s.toString().substring(0, 20));
                    Selection.setSelection(pre_pw.getText(), pre_pw.getText().length());
                    ToastUtil.showToastDefault(getBaseContext(), R.string.login_pw_very_long);
                }
            }
        });

        btn_cancel.setOnClickListener(v -> {
            if (editPwPopupWindow != null) {
                if (editPwPopupWindow.isShowing()) {
                    editPwPopupWindow.dismiss();
                }
            }
        });

        btn_confirm.setOnClickListener(v -> {
            // A false return from the verification call is reported with the no-network toast; on
            // true a progress dialog stays up until handleMessage receives the result. The dialog
            // is closed either way.
            if (!verifyPassword(pre_pw.getText().toString())) {
                ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
            } else {
                showProgressDialog();
            }
            if (editPwPopupWindow != null) {
                if (editPwPopupWindow.isShowing()) {
                    editPwPopupWindow.dismiss();
                }
            }

        });
    }

    /**
     * Account login verifies against the stored ERP user code, other modes against the stored
     * phone; captcha login is verified as phone login.
     */
    private Boolean verifyPassword(String password) {
        Integer loginType = (Integer) SpfUtil.getValue("login_type", Constant.LOGIN_TYPE_PHONE);
        String phone;
        if (loginType == Constant.LOGIN_TYPE_ACCOUNT) {
            phone = (String) SpfUtil.getValue("erp_user_code", "");
        } else {
            phone = (String) SpfUtil.getValue("phone", "");
        }

        if (loginType == Constant.LOGIN_TYPE_CAPTCHA) {
            loginType = Constant.LOGIN_TYPE_PHONE;
        }
        return LoginUtil.verifyPassword(this, mHandler, loginType, phone, password, null);
    }

    /**
     * Opens the set-password screen with the stored phone and the caller marker; called only after
     * a successful current-password check.
     */
    private void goToSetPassword() {
        Intent intent = new Intent();
        intent.setClass(this, SetPwActivity.class);
        String phone = (String) SpfUtil.getValue("phone", "");
        intent.putExtra("phone", phone);
        intent.putExtra("from", "SecuritySettingActivity");
        startActivity(intent);
    }

    @Override
    public void handleMessage(android.os.Message msg) {
        // Hides the progress dialog shown on confirm whatever message arrives.
        hideProgressDialog();
        switch (msg.what) {
            case LoginUtil.VERIFY_PASSWORD_SUCCESS:
                // password verified
                inputPwError = 0;
                LogUtil.i(getClass(), "成功登录");
                goToSetPassword();
                break;
            case LoginUtil.VERIFY_PASSWORD_FAIL:
                // wrong password
                inputPwError++;
                final OneBtnPromptDialog dialog = new OneBtnPromptDialog(this);
                // The prompt's button reopens the password dialog so the user can try again.
                dialog.setPromptBtnClick(v -> {
                    dialog.closePromptDialog();
                    showPwPopWindow();
                });
                // Attempts 1 to 3 show the plain wrong-password prompt; from the fourth
                // (inputPwError 4) account login shows the forgot-password hint and phone login
                // shows the too-many-errors text.
                if (inputPwError <= 3) {
                    dialog.showPromptDialog(R.string.security_pw_error, TwoBtnPromptDialog.ContentPosition.LEFT);
                } else {
                    if (isAccountLogin) {
                        dialog.showPromptDialog(R.string.security_forget_account_pw, TwoBtnPromptDialog.ContentPosition.LEFT);
                    } else {
                        dialog.showPromptDialog(R.string.security_pw_error_too_much, TwoBtnPromptDialog.ContentPosition.LEFT);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen resets the attempt count, so the next visit starts at the plain error
        // prompt.
        inputPwError = 0;
    }
}
