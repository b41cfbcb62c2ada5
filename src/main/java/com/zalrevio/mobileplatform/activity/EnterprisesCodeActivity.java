/*
 * Screen where the user types an enterprise code to finish a phone or captcha login. initData
 * reads the intent extras (country area, phone, pw, login type, loginParam) and fills in defaults.
 * initView then sets up the code field, its clear icon and the login button. Pressing the button
 * copies the trimmed text into tenant_code and calls LoginUtil.Login with mHandler. The result
 * comes back to handleMessage, which closes the login dialog and then either hands success to
 * LoginUtil.checkLoginReturnValue or shows a one-button error dialog. Back navigation returns to a
 * login activity already on the stack, or else reopens the last-used login page.
 */
package com.zalrevio.mobileplatform.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalrevio.common.http.Constant;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.MyActivityManager;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.CountryArea;
import com.zalrevio.mobileplatform.CountryAreaUtil;
import com.zalrevio.mobileplatform.mine.entity.LoginPageMode;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.util.SoftKeyboardUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.weizhushou.R;

/**
 * Add EntCode
 */
public class EnterprisesCodeActivity extends com.zalrevio.mobileplatform.activity.SoftBaseActivity {
    private Button button_to_do;
    private EditText ent_code;
    private ImageView ent_code_clear;
    /**
     * Phone number as passed in the "phone" extra, without the country prefix; startLogin prepends
     * countryArea.getCode() to it.
     */
    private String user_code = "";
    private String pw = "";
    private String tenant_code = "";
    /**
     * The -1 here is always overwritten in initData, which starts from
     * Constant.LOGIN_TYPE_INVALID.
     */
    private int login_type = -1;
    /**
     * Created lazily on the first login attempt and reused for later attempts; until then
     * handleMessage has no dialog to close.
     */
    private LoginUtil loginUtil;
    private CountryArea countryArea;
    /**
     * Never null once initData has run, because a fresh LoginParam replaces a missing extra.
     */
    private LoginParam loginParam;

    @Override
    public void handleMessage(android.os.Message msg) {
        // The dialog is closed before the switch, so it goes away for every message type,
        // including ones that are not handled.
        if (loginUtil != null) {
            loginUtil.closeLoginDialog();
        }
        switch (msg.what) {
            case LoginUtil.LOGIN_SUCCESS:
                LoginUtil.checkLoginReturnValue(this, loginParam, countryArea,user_code);
                break;
            case LoginUtil.LOGIN_FAIL:
                // msg.obj is expected to be a BASE_RESPONSE; when it is null no prompt is shown at
                // all.
                NewHttpUtil.BASE_RESPONSE fail = (NewHttpUtil.BASE_RESPONSE) msg.obj;
                if (fail != null) {
                    // The server's message is preferred, and R.string.login_fail is used only when
                    // that message is null or empty.
                    if (!StringUtils.isNull(fail.message)) {
                        showErrOnePrompt(fail.message);
                    }else {
                        showErrOnePrompt(getString(R.string.login_fail));
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onLeftButtonClick() {
        Intent intent = new Intent();
        // 需要回到的页面 stays empty unless one of the two login activities is found among the managed
        // activities.
        String 需要回到的页面 = "";

        // Stops at the first activity whose local class name matches either login activity,
        // ignoring case.
        for (Activity activity : MyActivityManager.getActivityManager().getActivities()) {
            LogUtil.i("EnterprisesCodeActivity",activity.getLocalClassName());
            if(StringUtils.getNoneNullString(activity.getLocalClassName()).equalsIgnoreCase("com.zalrevio.mobileplatform.activity.LoginV3Activity")||
                StringUtils.getNoneNullString(activity.getLocalClassName()).equalsIgnoreCase("com.zalrevio.mobileplatform.activity.AccountLoginActivity")){
                需要回到的页面 = StringUtils.getNoneNullString(activity.getLocalClassName());
                break;
            }
        }

        // No login activity is on the stack, so every managed activity is finished and the page
        // saved under last_login_page is started fresh; the ACCOUNT value is the default.
        if(TextUtils.isEmpty(需要回到的页面)) {
            MyActivityManager.getActivityManager().finishAllActivitys();
            String page = (String)SpfUtil.getValue("last_login_page",LoginUtil.LOGIN_PAGE.ACCOUNT.value());
            String className="";
            // Any saved value other than ACCOUNT's leads to LoginV3Activity.
            if(page.equalsIgnoreCase(LoginUtil.LOGIN_PAGE.ACCOUNT.value())){
                className = "com.zalrevio.mobileplatform.activity.AccountLoginActivity";
            }else{
                className = "com.zalrevio.mobileplatform.activity.LoginV3Activity";
            }
            intent.setClassName(this, className);
            // loginParam is passed to the login page in both branches.
            intent.putExtra("loginParam",loginParam);
            startActivity(intent);
            finish();
        }else{
            intent.setClassName(this, 需要回到的页面);
            intent.putExtra("loginParam",loginParam);
            // FLAG_ACTIVITY_CLEAR_TOP reuses the existing login activity instance and finishes the
            // activities above it in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
        // Hardware back runs the same return path as the header's left button.
        onLeftButtonClick();

    }


    private void showErrOnePrompt(String msg){
        // Skips the dialog while the activity is finishing, so nothing is attached to a window
        // that is going away.
        if (!isFinishing()){
            final OneBtnPromptDialog mBtnPromptDialog = new OneBtnPromptDialog(this);
            mBtnPromptDialog.setPromptBtnText(R.string.ok);
            mBtnPromptDialog.setPromptBtnClick(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The only button just closes the dialog, leaving the user on this screen to
                    // edit the code and try again.
                    mBtnPromptDialog.closePromptDialog();
                }
            });
            mBtnPromptDialog.showPromptDialog(msg);
        }
    }


    @Override
    protected void onCreateView(Bundle savedInstanceState) {

        setContentView(R.layout.activity_enterprises_code);

        // initData must run before initView, which reads loginParam.loginPageMode.
        initData();
        initView();
    }

    private void initData() {
        Intent intent = this.getIntent();
        // Reset to invalid so that a null intent makes the check at the end of this method finish
        // the activity.
        login_type = Constant.LOGIN_TYPE_INVALID;
        if (intent != null) {
            countryArea = (CountryArea) intent.getParcelableExtra("COUNTRY_AREA");
            user_code = StringUtils.getNoneNullString(intent.getStringExtra("phone"));
            pw = StringUtils.getNoneNullString(intent.getStringExtra("pw"));
            login_type = intent.getIntExtra("login_type",
                    Constant.LOGIN_TYPE_INVALID);
            loginParam = (LoginParam) intent.getParcelableExtra("loginParam");
        }

        // Later code reads loginPageMode, unableEditTenantCode and toAddGroupKey without null
        // checks.
        if (loginParam == null) {
            loginParam = new LoginParam();
        }

        // Guarantees a country code for the number that startLogin builds.
        if (countryArea == null) {
            countryArea = CountryAreaUtil.defaultCountryArea(getBaseContext());
        }
        // Only phone and captcha logins are accepted here; finish() does not return early, so
        // onCreateView still goes on to initView.
        if (login_type != Constant.LOGIN_TYPE_PHONE && login_type != Constant.LOGIN_TYPE_CAPTCHA) {
            finish();
        }
    }

    private void initView() {
        initHeadView();
        button_to_do = (Button) findViewById(R.id.button_to_do);
        ThemeUtils.getInstance().setButton(button_to_do);
        button_to_do.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                SoftKeyboardUtil.hideSoftKeyboard(EnterprisesCodeActivity.this);
                getUserInput();
                // A false result from startLogin is reported as the no_net toast.
                if (!startLogin()) {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
                }
            }
        });
        ent_code_clear = (ImageView) findViewById(R.id.ent_code_clear);

        ent_code = (EditText) findViewById(R.id.ent_code);
        // NORMAL mode prefills the saved tenant_code and puts the cursor after it. Otherwise a
        // non-empty unableEditTenantCode is shown in a disabled, unfocusable field. In any other
        // case the field starts editable.
        if(loginParam.loginPageMode == LoginPageMode.NORMAL.ordinal()) {
            ent_code.setText((String) SpfUtil.getValue("tenant_code", ""));
            ent_code.setSelection(((String) SpfUtil.getValue("tenant_code", "")).length());
            ent_code.setFocusable(true);
            ent_code.setFocusableInTouchMode(true);
        }else if(!TextUtils.isEmpty(loginParam.unableEditTenantCode)){
            ent_code.setText(loginParam.unableEditTenantCode);
            ent_code.setEnabled(false);
            ent_code.setFocusableInTouchMode(false);
            ent_code.setFocusable(false);
        }else{
            ent_code.setFocusable(true);
            ent_code.setFocusableInTouchMode(true);
        }


        // The field's text is set before controllView registers the watcher, so enableClickBtn is
        // called directly to set the button state for any prefilled code.
        controllView();
        enableClickBtn();
        ent_code.requestFocus();
        // 显示键盘
        ent_code.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 500 ms after initView, through postDelayed, rather than right away.
                SoftKeyboardUtil.showSoftInput(EnterprisesCodeActivity.this);
            }
        }, 500);

    }

    private void enableClickBtn() {
        // Whitespace-only input counts as empty: "  " trims to "" and disables the button.
        if (TextUtils.isEmpty(ent_code.getText().toString().trim())) {
            button_to_do.setEnabled(false);
        } else {
            button_to_do.setEnabled(true);
        }
    }


    private void controllView() {
        ent_code.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The clear icon is shown only while the field has focus and holds text.
                if (!hasFocus) {
                    ent_code_clear.setVisibility(View.GONE);
                } else {
                    if (ent_code.getText().length() > 0) {
                        ent_code_clear.setVisibility(View.VISIBLE);
                    } else {
                        ent_code_clear.setVisibility(View.GONE);
                    }
                }
            }
        });
        ent_code.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputes the button state on every edit, including the clear icon's
                // setText("").
                enableClickBtn();
                if (ent_code.isFocused()) {
                    if (s.length() > 0) {
                        ent_code_clear.setVisibility(View.VISIBLE);
                    } else {
                        ent_code_clear.setVisibility(View.GONE);
                    }
                } else {
                    ent_code_clear.setVisibility(View.GONE);
                }
            }
        });

        ent_code_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text triggers afterTextChanged, which disables the button and hides
                // this icon.
                ent_code.setText("");
            }
        });
    }

    private Boolean startLogin() {
        if (loginUtil == null) {
            LogUtil.i(getClass(), "new LoginUtil(this)........");
            loginUtil = new LoginUtil(this);
        }
        // The number is a plain concatenation: a country code "X" and user_code "123" give "X123".
        // Results are posted to mHandler and end up in handleMessage.
        return loginUtil.Login(countryArea.getCode() + user_code, pw,tenant_code,
                login_type, mHandler, true,loginParam.toAddGroupKey);
    }

    private void getUserInput() {
        // Trimmed the same way enableClickBtn checks it, so a non-empty code is what gets sent.
        tenant_code = ent_code.getText().toString().trim();
    }

    private void initHeadView() {
        // The header's left side is clickable and labelled with the enter-code prompt; clicking it
        // calls onLeftButtonClick.
        setLeftEnableClick(true);
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(R.string.ent_input_ent_code);
    }
}
