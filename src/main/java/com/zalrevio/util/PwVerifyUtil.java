/*
 * Collects the app's password and captcha helpers: two password prompts, a password change
 * request, and requests to fetch and check a captcha. Both prompts read the stored login_type to
 * decide how many characters enable Confirm and cut input at 20 characters. On Confirm they pass
 * the typed text to verifyPassword, which picks the user name and login mode from stored settings
 * and hands them to LoginUtil. modifyPw, getCaptcha and verifyCaptcha each encrypt a JSON body
 * built on NewHttpUtil.defaultPost, send it with the access token as a request parameter, and
 * forward the raw HTTP result to their listener interface.
 */
package com.zalrevio.util;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.aes.MysoftAesCrypt;
import com.zalrevio.common.http.Constant;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.DeviceUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.CountryAreaUtil;
import com.zalrevio.mobileplatform.activity.LoginUtil;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.fido.util.FidoSettingUtil;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.weizhushou.R;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class PwVerifyUtil {
    /**
     * Passed unchanged to LoginUtil.verifyPassword, which decides when onResult is called and with
     * what result.
     */
    public interface PwVerify {
        void onResult(boolean result, NewHttpUtil.BASE_RESPONSE response);
    }

    /**
     * Mirrors TextHttpResponseHandler's two callbacks, so modifyPw can forward status, headers and
     * body untouched and the listener parses them itself.
     */
    public interface PwModify {
        void onSuccess(int statusCode, Header[] headers, String responseBody);

        void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error);
    }

    /**
     * getCaptcha calls onSuccess for every response the HTTP handler treats as success, including
     * ones whose body reports an error already shown as a toast, so implementers must check
     * statusCode and the body.
     */
    public interface CaptchaGet {
        void onSuccess(int statusCode, Header[] headers, String responseBody);

        void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error);
    }

    public interface CaptchaVerify {
        void onSuccess(int statusCode, Header[] headers, String responseBody);

        void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error);
    }

    /*
     * 弹出密码验证框，根据登录类型决定确认按钮可用所需的最短输入长度
     * */
    public static AlertDialog showPwVerifyDialog(final SoftBaseActivity activity, final Handler handler, String title, String summary, final PwVerify
            pwVerify) {

        // Read once when the dialog opens; the watcher uses this snapshot, so a change of login
        // type while the dialog is up does not change the length rule.
        int loginType = (Integer) SpfUtil.getValue("login_type", Constant.LOGIN_TYPE_PHONE);
        final AlertDialog chooseDialog = new AlertDialog.Builder(activity).create();

        //设置样式
        chooseDialog.show();
        // The content view is replaced only after show(), because AlertDialog installs its own
        // layout on first show; every findViewById below depends on this custom layout being in
        // place.
        Window window = chooseDialog.getWindow();
        window.setContentView(R.layout.view_edit_pw_pop_up_window);
        // AlertDialog sets FLAG_ALT_FOCUSABLE_IM when its own content has no text field; clearing
        // it lets the EditText from the custom layout bring up the soft keyboard.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        //分割线
        chooseDialog.findViewById(R.id.divider_enterprise).setBackgroundColor(ThemeUtils.sPrimaryColor);
        chooseDialog.findViewById(R.id.divider).setBackgroundColor(ThemeUtils.sPrimaryColor);
        //设置标题等静态资源
        TextView title_view = (TextView) chooseDialog.findViewById(R.id.title);
        title_view.setText(title);
        title_view.setTextColor(ThemeUtils.sPrimaryColor);

        TextView summary_view = (TextView) chooseDialog.findViewById(R.id.summary);
        summary_view.setText(summary);

        //设置控件
        final EditText pre_pw = (EditText) chooseDialog.findViewById(R.id.et_name);
        TextView btn_cancel = (TextView) chooseDialog.findViewById(R.id.btn_cancel);
        final TextView btn_confirm = (TextView) chooseDialog.findViewById(R.id.btn_confirm);

        pre_pw.setHint(R.string.pw);
        // Confirm starts disabled and greyed, and only the watcher enables it.
        btn_confirm.setEnabled(false);
        btn_confirm.setTextColor(ContextCompat.getColor(activity, R.color.msg_send_button_down));

        //设置EditText的变化监听Watcher
        pre_pw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Phone and captcha logins need at least 6 characters, account login at least 1;
                // with phone login the fifth character leaves Confirm grey and the sixth enables
                // it. Any other login_type matches neither branch and leaves the button disabled.
                if (loginType == Constant.LOGIN_TYPE_PHONE || loginType == Constant.LOGIN_TYPE_CAPTCHA) {
                    if (pre_pw.getText().toString().length() >= 6) {
                        btn_confirm.setEnabled(true);
                        btn_confirm.setTextColor(ContextCompat.getColor(activity, R.color.Black));
                    } else {
                        btn_confirm.setEnabled(false);
                        btn_confirm.setTextColor(ContextCompat.getColor(activity, R.color.msg_send_button_down));
                    }
                } else if (loginType == Constant.LOGIN_TYPE_ACCOUNT) {
                    if (pre_pw.getText().toString().length() >= 1) {
                        btn_confirm.setEnabled(true);
                        btn_confirm.setTextColor(ContextCompat.getColor(activity, R.color.Black));
                    } else {
                        btn_confirm.setEnabled(false);
                        btn_confirm.setTextColor(ContextCompat.getColor(activity, R.color.msg_send_button_down));
                    }
                }
                // Pasting 25 characters keeps the first 20 and moves the cursor to the end.
                // setText re-enters this watcher, but the text is then exactly 20 long, so the cut
                // and the toast happen only once.
                if (editable.length() > 20) {
                    pre_pw.setText(editable.toString().substring(0, 20));
                    Editable etext = pre_pw.getText();
                    Selection.setSelection(etext, pre_pw.getText().length());
                    ToastUtil.showToastDefault(activity, R.string.login_pw_very_long);
                }
            }
        });

        //设置AlertDialog的监听方法
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (chooseDialog.isShowing()) {
                    chooseDialog.dismiss();
                }
            }
        });

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A false return is shown as a no-network toast; on true the activity's progress
                // dialog is shown while the result comes back through pwVerify.
                if (!verifyPassword(activity, pre_pw.getText().toString(), handler, pwVerify)) {
                    ToastUtil.showToastDefault(activity, R.string.no_net);
                } else {
                    activity.showProgressDialog();
                }
                //隐藏密码输入框
                if (chooseDialog.isShowing()) {
                    chooseDialog.dismiss();
                }
            }
        });

        return chooseDialog;
    }

    /**
     * Returns LoginUtil's result unchanged. The user name is the stored erp_user_code for account
     * login and the stored phone otherwise, each an empty string when unset.
     */
    public static Boolean verifyPassword(final Context context, final String userpassword, final Handler handler, final PwVerify pwVerify) {

        int login_type = (Integer) SpfUtil.getValue("login_type", Constant.LOGIN_TYPE_PHONE);
        String user_name;
        if (login_type == Constant.LOGIN_TYPE_ACCOUNT) {
            user_name = (String) SpfUtil.getValue("erp_user_code", "");
        } else {
            user_name = (String) SpfUtil.getValue("phone", "");
        }

        //判断登录方式
        int login_mode = Constant.LOGIN_TYPE_PHONE;
        if (login_type == Constant.LOGIN_TYPE_CAPTCHA) {
            login_mode = Constant.LOGIN_TYPE_PHONE;
        } else {
            login_mode = login_type;
        }

        return LoginUtil.verifyPassword(context, handler, login_mode, user_name, userpassword, pwVerify);
    }

    /**
     * Fills the title and summary itself from the login type and forces the soft keyboard open; it
     * returns nothing, so the caller cannot dismiss the dialog.
     */
    public static void showPwVerifyDialogByLoginWay(final SoftBaseActivity activity, final PwVerify pwVerify) {

        int loginType = (Integer) SpfUtil.getValue("login_type", Constant.LOGIN_TYPE_PHONE);
        boolean setPw = (Boolean) SpfUtil.getValue("setting_tel_password", false);
        // A non-account login can only be checked with a phone password the user has set. If
        // setting_tel_password is false, the FIDO error popup is shown and no dialog is built.
        // Account login always gets the dialog.
        if (loginType != Constant.LOGIN_TYPE_ACCOUNT && ! setPw) {
            FidoSettingUtil.showFidoErrorPop(activity, null, 0, activity.getString(R.string.pw_verify_summary3));
            return;
        }
        final AlertDialog chooseDialog = new AlertDialog.Builder(activity).create();

        //设置样式
        chooseDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                SoftKeyboardUtil.showSoftInput(activity);
            }
        });

        chooseDialog.show();

        Window window = chooseDialog.getWindow();
        window.setContentView(R.layout.view_edit_pw_pop_up_window);
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        //SOFT_INPUT_STATE_ALWAYS_VISIBLE，强制弹出输入法
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        //分割线
        chooseDialog.findViewById(R.id.divider_enterprise).setBackgroundColor(ThemeUtils.sPrimaryColor);
        chooseDialog.findViewById(R.id.divider).setBackgroundColor(ThemeUtils.sPrimaryColor);

        //设置标题等静态资源
        TextView title_view = (TextView) chooseDialog.findViewById(R.id.title);
        title_view.setText(R.string.pw_verify_title);
        title_view.setTextColor(ThemeUtils.sPrimaryColor);

        TextView summary_view = (TextView) chooseDialog.findViewById(R.id.summary);
        summary_view.setVisibility(View.VISIBLE);
        // Account login shows summary1, any other type summary2.
        summary_view.setText(loginType == Constant.LOGIN_TYPE_ACCOUNT ? R.string.pw_verify_summary1 : R.string.pw_verify_summary2);

        //设置控件
        final EditText pre_pw = (EditText) chooseDialog.findViewById(R.id.et_name);
        TextView btn_cancel = (TextView) chooseDialog.findViewById(R.id.btn_cancel);
        final TextView btn_confirm = (TextView) chooseDialog.findViewById(R.id.btn_confirm);

        pre_pw.setHint(R.string.pw);
        btn_confirm.setEnabled(false);
        btn_confirm.setTextColor(ContextCompat.getColor(activity, R.color.msg_send_button_down));

        //设置EditText的变化监听Watcher
        pre_pw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (loginType == Constant.LOGIN_TYPE_PHONE || loginType == Constant.LOGIN_TYPE_CAPTCHA) {
                    if (pre_pw.getText().toString().length() >= 6) {
                        btn_confirm.setEnabled(true);
                        btn_confirm.setTextColor(ContextCompat.getColor(activity, R.color.Black));
                    } else {
                        btn_confirm.setEnabled(false);
                        btn_confirm.setTextColor(ContextCompat.getColor(activity, R.color.msg_send_button_down));
                    }
                } else if (loginType == Constant.LOGIN_TYPE_ACCOUNT) {
                    if (pre_pw.getText().toString().length() >= 1) {
                        btn_confirm.setEnabled(true);
                        btn_confirm.setTextColor(ContextCompat.getColor(activity, R.color.Black));
                    } else {
                        btn_confirm.setEnabled(false);
                        btn_confirm.setTextColor(ContextCompat.getColor(activity, R.color.msg_send_button_down));
                    }
                }
                // Same 20-character cut as in showPwVerifyDialog; the call that re-enters after
                // setText sees exactly 20 characters and stops there.
                if (s.length() > 20) {
                    pre_pw.setText(s.toString().substring(0, 20));
                    Editable etext = pre_pw.getText();
                    Selection.setSelection(etext, pre_pw.getText().length());
                    ToastUtil.showToastDefault(activity, R.string.login_pw_very_long);
                }
            }
        });

        //设置AlertDialog的监听方法
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoftKeyboardUtil.hideSoftKeyboard(activity);
                if (chooseDialog.isShowing()) {
                    chooseDialog.dismiss();
                }
            }
        });

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoftKeyboardUtil.hideSoftKeyboard(activity);
                // No Handler is passed to LoginUtil on this path, so pwVerify is the only channel
                // given for the result.
                if (!verifyPassword(activity, pre_pw.getText().toString(), null, pwVerify)) {
                    ToastUtil.showToastDefault(activity, R.string.no_net);
                } else {
                    activity.showProgressDialog();
                }
                //隐藏密码输入框
                if (chooseDialog.isShowing()) {
                    chooseDialog.dismiss();
                }
            }
        });
    }

    /**
     * Sends the new password with LoginUtil.getPwType as its type. The whole JSON text is
     * encrypted into one string and sent as the UTF-8 body, while access_token goes as a request
     * parameter. Callbacks are skipped when pwModify is null.
     */
    public static void modifyPw(Context context, String new_password, final PwModify pwModify) {
        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());

        try {
            JSONObject base = NewHttpUtil.defaultPost();
            base.put("password", new_password);
            base.put("password_type", LoginUtil.getPwType());
            String data = MysoftAesCrypt.encrypt(base.toString());
            StringEntity entity = new StringEntity(data, "utf-8");

            final String url =
                    Constant.getV3AddressURL("/api/wzs/set-password");
            NewHttpUtil.getInstance().post(context, url, params, entity, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                    if (pwModify != null) {
                        pwModify.onSuccess(statusCode, headers, responseBody);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable
                        error) {
                    if (pwModify != null) {
                        pwModify.onFailure(statusCode, headers, responseBody, error);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Returns what NewHttpUtil's post returns. type only chooses the address: getV3AddressURL gets
     * true when it equals CAPTCHA_LOGIN.
     */
    public static boolean getCaptcha(final Context context, int type, final String phone, final CaptchaGet captchaGet) {
        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());

        StringEntity entity = null;
        try {
            JSONObject base = NewHttpUtil.defaultPost(false, false);
            base.put("phone", phone);
            base.put("device_id", DeviceUtil.getDeviceIdWithMD5());
            String data = MysoftAesCrypt.encrypt(base.toString());
            entity = new StringEntity(data, "utf-8");
        } catch (Exception e) {
        }

        final String url =
                Constant.getV3AddressURL(type == Constant.CAPTCHA_LOGIN, "/api/wzs/get-captcha");
        return NewHttpUtil.getInstance().post(context, url, params, entity, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                // Only a 200 with a non-empty body is parsed. A server error shows its message
                // when it has one. Success raises today's counter for this phone, for example from
                // the default 0 to 1 on the first success of the day. The caller is notified
                // afterwards in every case.
                if (statusCode == 200 && !StringUtils.isNull(responseBody)) {
                    //请求成功，先预处理响应
                    NewHttpUtil.BASE_RESPONSE response = NewHttpUtil.preProcessResponse
                            (responseBody);
                    if (response.type != NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                        if (!StringUtils.isNull(response.message)) {
                            ToastUtil.showToastDefault(context, response.message);
                        }
                    } else {
                        //获取验证码成功
                        int count = (int) SpfUtil.getValue(getCaptchaCacheKey(phone), 0);
                        SpfUtil.setValue(getCaptchaCacheKey(phone), count + 1);
                    }
                }
                if (captchaGet != null) {
                    captchaGet.onSuccess(statusCode, headers, responseBody);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable
                    error) {
                // Transport failures show the service-unavailable toast before the caller's
                // handler runs.
                ToastUtil.showToastDefault(context, R.string.login_info_error_service_unavailable);
                if (captchaGet != null) {
                    captchaGet.onFailure(statusCode, headers, responseBody, error);
                }
            }
        });
    }


    /**
     * Joins the phone without its country code to today's date in the device's default time zone.
     * Because the date is part of the key, each calendar day starts a new count at 0.
     */
    public static String getCaptchaCacheKey(String phone) {
        String dateString = new SimpleDateFormat ("yyyy年MM月dd日").format(new Date(System.currentTimeMillis()));
        return CountryAreaUtil.splitPhoneNoCode(phone) + "_" + dateString;
    }

    /**
     * Besides phone, captcha and action, the body carries the device model, the Android release,
     * the push registration id and the push channel. Both callbacks are forwarded unchanged.
     */
    public static boolean verifyCaptcha(final Context context, final String phone, final String captcha,final int action, final CaptchaVerify captchaVerify) {
        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());
        JSONObject base = null;
        try {
            base = NewHttpUtil.defaultPost();
            base.put("phone", phone);
            base.put("captcha", captcha);
            base.put("device_id", DeviceUtil.getDeviceIdWithMD5());
            base.put("device_name", android.os.Build.MODEL);
            base.put("os_version", android.os.Build.VERSION.RELEASE);
            base.put("device_token", DeviceUtil.getPushRegistrationId(context));
            base.put("push_channel", com.zalrevio.common.util.Constants.pushChannel);
            base.put("action", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = MysoftAesCrypt.encrypt(base.toString());
        StringEntity entity = null;
        try {
            entity = new StringEntity(data, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        final String url =
                Constant.getV3AddressURL("/api/wzs/verify-captcha");
        return NewHttpUtil.getInstance().post(context, url, params, entity, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                if (captchaVerify != null) {
                    captchaVerify.onSuccess(statusCode, headers, responseBody);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable
                    error) {
                if (captchaVerify != null) {
                    captchaVerify.onFailure(statusCode, headers, responseBody, error);
                }
            }
        });
    }
}
