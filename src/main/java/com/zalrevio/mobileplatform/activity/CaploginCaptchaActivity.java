/*
 * Screen where the user types a four-character verification code sent for a phone number, then
 * binds that number to the account, verifies the code, or logs in with it, depending on the "type"
 * intent extra. onCreateView reads the intent, builds the header and views, then requests a code
 * unless the stored request count for that full number has reached MAX_CAPTCHA_TIMES. When the
 * request is issued, a 30-second TimeCount shows the remaining seconds and then swaps in a resend
 * link. Entering four characters submits through dealCaptcha, and each branch hands mHandler to
 * its request. handleMessage switches on the same message codes, hides the progress dialog and
 * either opens the next screen or shows a prompt dialog.
 */
package com.zalrevio.mobileplatform.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.aes.MysoftAesCrypt;
import com.zalrevio.common.http.Constant;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.Constants;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.db.UserInfoUtil;
import com.zalrevio.mobileplatform.CountryArea;
import com.zalrevio.mobileplatform.CountryAreaUtil;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.analysis.AnalysisUtil;
import com.zalrevio.mobileplatform.mine.AccountSecurityActivity;
import com.zalrevio.mobileplatform.mine.RedDotUtil;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.util.PwVerifyUtil;
import com.zalrevio.util.SoftKeyboardUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.MyClickableSpan;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class CaploginCaptchaActivity extends SoftBaseActivity {
    private EditText etCaptcha = null;
    private Button button_to_do;
    private TimeCount timeCount;
    private final String TAG = "CaploginCaptchaActivity";
    /**
     * Countdown length in milliseconds; with the 1000 ms interval used for TimeCount, the timer
     * label changes about once a second.
     */
    private final int timer_count = 30000;

    private String phoneString;
    private String direction = "";
    private LoginUtil loginUtil;
    /**
     * initData replaces this with the intent's value, or CAPTCHA_LOGIN when the extra is absent;
     * any value other than CAPTCHA_BIND or CAPTCHA_VERIFY takes the login branch in dealCaptcha.
     */
    private int type = -1;
    private LoginParam loginParam;
    private CountryArea countryArea;

    /**
     * Private message codes, 353 and 354, handled in the same switch as LoginUtil's codes; a clash
     * with one of those constant case labels would stop the switch from compiling.
     */
    private static final int BIND_PHONE_SUCCESS = 353;
    private static final int BIND_PHONE_FAIL = BIND_PHONE_SUCCESS + 1;

    /**
     * Four display boxes, filled from positions 0 to 3 of the typed code by refreshCaptchaLabel.
     */
    private TextView tv_phone1, tv_phone2, tv_phone3, tv_phone4;

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.layout_caplogin_captcha);
        // Order matters: initData must run first because initView and the request below read
        // countryArea and phoneString, and initView creates the timeCount started below.
        initData();
        inithead();
        initView();
        // The request count is stored under a key derived from the country code plus the number,
        // defaulting to 0 when nothing is stored yet.
        int reqTimes = (int) SpfUtil.getValue(PwVerifyUtil.getCaptchaCacheKey(countryArea.getCode() + phoneString), 0);
        // The limit applies in every user mode except AUTO_TEST.
        if (reqTimes >= MAX_CAPTCHA_TIMES && Constants.USER_MODE.AUTO_TEST != Constants.userMode) {
            ToastUtil.showToastDefault(getBaseContext(), getString(R.string.captcha_login_captcha_counts_limit));
        } else {
            // The return value only says whether the request could be sent; on false the resend
            // link is shown at once and no countdown runs.
            boolean isNetConnect = getCaptchaRequest(countryArea.getCode() + phoneString);
            if (!isNetConnect) {
                ToastUtil.showToastDefault(getBaseContext(), getString(R.string.captcha_login_captcha_network_unavailable));
                tv_retry.setVisibility(View.VISIBLE);
                tv_timer.setVisibility(View.GONE);
            } else {
                timeCount.start();
            }
        }
    }

    public void inithead() {
        setDividerVisibility(View.VISIBLE);
        setLeftLayoutVisibility(View.VISIBLE);
        visibleHeadView();
        setLeftEnableClick(true);
        setLeftLabelVisibility(View.VISIBLE);
        // The left label is made visible but given empty text.
        setLeftLableText("");
    }

    private TextView tv_retry, tv_timer;
    public static final int MAX_CAPTCHA_TIMES = 10;

    private void initView() {
        String phone = countryArea.getCode() + phoneString;
        String tips = getResources().getString(R.string.captcha_login_captcha_tips);
        SpannableString spannableString = new SpannableString(tips + phone);
        // Example: with a 12-character tip and a 14-character number, characters 0 to 11 are grey
        // and 12 to 25 take the theme's primary colour.
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF888888")), 0, tips.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(ThemeUtils.sPrimaryColor), tips.length(), spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ((TextView) findViewById(R.id.label_phone_tips)).setText(spannableString);

        // Tapping the code area refocuses etCaptcha and raises the keyboard; see clickListener.
        findViewById(R.id.layout_captcha).setOnClickListener(clickListener);

        tv_retry = (TextView) findViewById(R.id.tv_retry);
        // tv_retry must be assigned just above, because initRetryLabel configures it directly.
        initRetryLabel();
        tv_timer = (TextView) findViewById(R.id.tv_timer);

        tv_phone1 = (TextView) findViewById(R.id.tv_phone1);
        tv_phone2 = (TextView) findViewById(R.id.tv_phone2);
        tv_phone3 = (TextView) findViewById(R.id.tv_phone3);
        tv_phone4 = (TextView) findViewById(R.id.tv_phone4);

        etCaptcha = (EditText) findViewById(R.id.et_captcha);
        etCaptcha.setFocusable(true);
        etCaptcha.setFocusableInTouchMode(true);
        etCaptcha.requestFocus();
        // The keyboard is requested 500 ms later through the EditText's post queue, not in the
        // same pass as requestFocus.
        etCaptcha.postDelayed(new Runnable() {
            @Override
            public void run() {
                SoftKeyboardUtil.showSoftInput(CaploginCaptchaActivity.this);
            }
        }, 500);

        // Created here, before onCreateView calls start, and reused by the resend link; one
        // instance serves every restart.
        timeCount = new TimeCount(timer_count, 1000);
        etCaptcha.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Exactly four characters after trimming enables the button and submits
                // immediately. button_to_do is assigned further down, but this watcher only runs
                // on later edits, after it is set.
                if (etCaptcha.getText().toString().trim().length() == 4) {
                    button_to_do.setEnabled(true);
                    dealCaptcha();
                } else {
                    button_to_do.setEnabled(false);
                }
                // Runs for every length, so deleting characters also updates the boxes.
                refreshCaptchaLabel(etCaptcha.getText().toString());
            }
        });

        button_to_do = (Button) findViewById(R.id.button_to_do);
        ThemeUtils.getInstance().setButtonPrimary(button_to_do);
        button_to_do.setOnClickListener(clickListener);

        // Sets the initial button state: disabled for empty input, enabled for exactly four
        // characters, and left unchanged for any other length.
        enableClickBtnNext();
    }

    private void initRetryLabel() {
        String retry_tips = getString(R.string.captcha_resend_msg);
        SpannableString dynamicSpannable = new SpannableString(retry_tips);
        MyClickableSpan userDynamicClickableSpan = new MyClickableSpan(retry_tips, this);
        tv_retry.setClickable(true);
        // A transparent highlight colour means tapping the link shows no selection flash.
        tv_retry.setHighlightColor(ContextCompat.getColor(getBaseContext(), android.R.color.transparent));
        userDynamicClickableSpan.setInterface(new MyClickableSpan.MySpanInterface() {
            @Override
            public void onClick() {
                int reqTimes = (int) SpfUtil.getValue(PwVerifyUtil.getCaptchaCacheKey(countryArea.getCode() + phoneString), 0);
                // The resend path repeats the same stored-count limit and AUTO_TEST exemption as
                // onCreateView.
                if (reqTimes >= MAX_CAPTCHA_TIMES && Constants.USER_MODE.AUTO_TEST != Constants.userMode) {
                    ToastUtil.showToastDefault(getBaseContext(), getString(R.string.captcha_login_captcha_counts_limit));
                } else {
                    boolean isNetConnect = getCaptchaRequest(countryArea.getCode() + phoneString);
                    if (!isNetConnect) {
                        ToastUtil.showToastDefault(getBaseContext(), getString(R.string.captcha_login_captcha_network_unavailable));
                    } else {
                        timeCount.start();
                    }
                }
            }

            @Override
            public int getColor() {
                return ThemeUtils.sPrimaryColor;
            }
        });
        // The clickable span covers the whole resend text, so the link reads as "not received"
        // plus the tappable resend text plus the "get" text.
        dynamicSpannable.setSpan(userDynamicClickableSpan, 0, retry_tips.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tv_retry.setText(R.string.captcha_not_receive);
        tv_retry.append(dynamicSpannable);
        tv_retry.append(getString(R.string.captcha_get));
        // LinkMovementMethod is what delivers taps on a TextView to its ClickableSpan; without it
        // the resend link would not respond.
        tv_retry.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void refreshCaptchaLabel(String captcha) {
        tv_phone1.setText(StringUtils.indexOf(captcha, 0));
        tv_phone2.setText(StringUtils.indexOf(captcha, 1));
        tv_phone3.setText(StringUtils.indexOf(captcha, 2));
        tv_phone4.setText(StringUtils.indexOf(captcha, 3));
    }

    private void enableClickBtnNext() {
        if (TextUtils.isEmpty(etCaptcha.getText().toString().trim())) {
            button_to_do.setEnabled(false);
        } else {
            if (etCaptcha.getText().toString().trim().length() == 4) {
                button_to_do.setEnabled(true);
            }
        }
    }

    /**
     * CountDownTimer subclass that hides the resend link and shows the remaining whole seconds
     * while running, then restores the link when it finishes.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            tv_retry.setVisibility(View.VISIBLE);
            tv_timer.setVisibility(View.GONE);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            tv_retry.setVisibility(View.GONE);
            tv_timer.setVisibility(View.VISIBLE);
            // Integer division truncates, so 4999 ms remaining is shown as 4.
            tv_timer.setText(getString(R.string.captcha_login_captcha_timer,millisUntilFinished / 1000));
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_to_do:
                    // A button tap resubmits the current input through the same dealCaptcha path
                    // that the four-character auto-submit uses.
                    dealCaptcha();
                    break;
                case R.id.layout_captcha:
                    etCaptcha.requestFocus();
                    SoftKeyboardUtil.showSoftInput(CaploginCaptchaActivity.this);
                    break;
            }
        }
    };

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            phoneString = intent.getStringExtra("phone");
            // direction is passed through getNoneNullString because handleMessage calls
            // equalsIgnoreCase on it.
            direction = StringUtils.getNoneNullString(intent.getStringExtra("direction"));
            type = intent.getIntExtra("type", Constant.CAPTCHA_LOGIN);
            countryArea = intent.getParcelableExtra("COUNTRY_AREA");
            loginParam = intent.getParcelableExtra("loginParam");
        }
        // Fallbacks apply whether the intent was null or simply lacked these extras, so later code
        // can use loginParam and countryArea without null checks.
        if (loginParam == null) {
            loginParam = new LoginParam();
        }
        if (countryArea == null) {
            countryArea = CountryAreaUtil.defaultCountryArea(getBaseContext());
        }
    }

    private void dealCaptcha() {
        // The keyboard is hidden before any branch runs, including when the request cannot be
        // sent.
        SoftKeyboardUtil.hideSoftKeyboard(this);
        if (type == Constant.CAPTCHA_BIND) {
            boolean isNetConnect = doBind();
            if (!isNetConnect) {
                ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
            } else {
                // A progress dialog is shown only once a request was actually issued;
                // handleMessage hides it for every message.
                showProgressDialog();
            }
        } else if (type == Constant.CAPTCHA_VERIFY) {
            // Verification uses the OFTEN_DEVICE action, and its result arrives as
            // VERIFY_CAPTCHA_SUCCESS or VERIFY_CAPTCHA_FAIL.
            boolean isNetConnect = LoginUtil.verifyCaptcha(this, mHandler, countryArea.getCode() + phoneString, etCaptcha.getText().toString(), LoginUtil.VERIFY_CAPTCHA_ACTION.OFTEN_DEVICE.value());
            if (!isNetConnect) {
                ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
            } else {
                showProgressDialog();
            }
        } else {
            // In the login branch the code is encrypted into loginParam.userPw before the login
            // call; this branch shows no progress dialog of its own, and the LOGIN handlers close
            // loginUtil's dialog.
            loginParam.userPw = MysoftAesCrypt.encrypt(etCaptcha.getText().toString());
            boolean isNetConnect = doLogin("",true) ;
            if (!isNetConnect) {
                ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
            }
        }
    }

    /**
     * Creates one LoginUtil lazily and reuses it for later attempts; onDestroy closes its dialog
     * and drops it. The code argument is "" when called from dealCaptcha.
     */
    private Boolean doLogin(String code, Boolean auto) {
        if (loginUtil == null) {
            LogUtil.i(getClass(), "new LoginUtil(this)........");
            loginUtil = new LoginUtil(this);
        }
        return loginUtil.Login(countryArea.getCode() + phoneString, etCaptcha.getText().toString(), code, Constant.LOGIN_TYPE_CAPTCHA, mHandler, auto, loginParam.toAddGroupKey);
    }

    /**
     * The access token travels as a request parameter, while the phone and the typed code are
     * added to the defaultPost JSON. That whole JSON is AES-encrypted and sent as a UTF-8 body,
     * and the method returns only whether the post was issued.
     */
    private boolean doBind() {
        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());

        JSONObject jsonObject = null;
        try {
            jsonObject = NewHttpUtil.defaultPost();
            jsonObject.put("phone", countryArea.getCode() + phoneString);
            jsonObject.put("password", etCaptcha.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String encrypt = MysoftAesCrypt.encrypt(jsonObject.toString());

        StringEntity entity = null;
        try {
            entity = new StringEntity(encrypt, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        boolean isSuccess = NewHttpUtil.getInstance().post(this, Constant.getV3AddressURL("/api/wzs/bind-phone"), params, entity, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String responseString) {
                // Success requires HTTP 200, a non-empty body and an OK type from
                // preProcessResponse; any other outcome posts BIND_PHONE_FAIL, carrying the parsed
                // response when one exists or an empty BASE_RESPONSE otherwise.
                if (i == 200 && !StringUtils.isNull(responseString)) {
                    NewHttpUtil.BASE_RESPONSE response = NewHttpUtil.preProcessResponse(responseString);
                    LogUtil.i(TAG, "responseString=" + responseString);
                    if (response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                        // The full number is saved and the user info refreshed before the success
                        // message is posted.
                        SpfUtil.setValue("phone", countryArea.getCode() + phoneString);
                        UserInfoUtil.updateUserInfo();
                        mHandler.sendEmptyMessage(BIND_PHONE_SUCCESS);
                    } else {
                        onFailed(mHandler, BIND_PHONE_FAIL, response);
                    }
                } else {
                    onFailed(mHandler, BIND_PHONE_FAIL, new NewHttpUtil.BASE_RESPONSE());
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String responseString, Throwable throwable) {
                onFailed(mHandler, BIND_PHONE_FAIL, new NewHttpUtil.BASE_RESPONSE());
            }
        });

        return isSuccess;
    }

    /**
     * Wraps the response as msg.obj so handleMessage can show its message.
     */
    private void onFailed(Handler handler, int what, NewHttpUtil.BASE_RESPONSE response) {
        handler.sendMessage(handler.obtainMessage(what, response));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void handleMessage(Message msg) {
        LogUtil.i(getClass(), "handleMessage");
        // Called for every message, including login results where this screen showed no progress
        // dialog.
        hideProgressDialog();
        switch (msg.what) {
            // login succeeded
            case LoginUtil.LOGIN_SUCCESS:
                LogUtil.i(getClass(), "成功登录");
                if (loginUtil != null) {
                    loginUtil.closeLoginDialog();
                }
                AnalysisUtil.eventTriggered("20000_00_03", AnalysisUtil.EventType.EVENT_TYPE_COUNT);
                LoginUtil.checkLoginReturnValue(this,loginParam,countryArea,phoneString);
                break;
            // login failed
            case LoginUtil.LOGIN_FAIL:
                if (loginUtil != null) {
                    loginUtil.closeLoginDialog();
                }
                NewHttpUtil.BASE_RESPONSE loginResponseFailed = (NewHttpUtil.BASE_RESPONSE) msg.obj;
                if (loginResponseFailed != null && !StringUtils.isNull(loginResponseFailed.message)) {
                    // Server code -5 sends the user to the enterprise code screen with the number
                    // and the typed code; other failures show the server's message, and a failure
                    // without a message shows nothing.
                    if (loginResponseFailed.code == -5) {
                        goToEntCode(countryArea.getCode() + phoneString, etCaptcha.getText().toString());
                    } else {
                        showPromptDialog(loginResponseFailed.message);
                    }
                }
                break;
            case LoginUtil.VERIFY_CAPTCHA_SUCCESS:
                // After a successful verification, the last login and multi-user records are
                // written with toAddGroupKey before going to the main screen.
                LoginUtil.writeLastLoginAndMultiUser(loginParam.toAddGroupKey);
                LoginUtil.goToMain(this,loginParam);
                break;
            // captcha verification failed
            case LoginUtil.VERIFY_CAPTCHA_FAIL:
                String msgError = getString(R.string.captcha_verify_fail);
                // The instanceof test also excludes null, so the default text is kept when no
                // response object came with the message.
                if (msg.obj != null && msg.obj instanceof NewHttpUtil.BASE_RESPONSE) {
                    msgError = ((NewHttpUtil.BASE_RESPONSE) msg.obj).message;
                }
                showPromptDialog(msgError);
                break;
            case BIND_PHONE_FAIL:
                NewHttpUtil.BASE_RESPONSE responseFailed = (NewHttpUtil.BASE_RESPONSE) msg.obj;
                if (responseFailed != null && !StringUtils.isNull(responseFailed.message)) {
                    showPromptDialog(responseFailed.message);
                }
                break;
            case BIND_PHONE_SUCCESS:
                // Both flags are stored here again, so the state holds even though onSuccess
                // already saved the phone.
                SpfUtil.setValue("protected", true);
                SpfUtil.setValue("phone", countryArea.getCode() + phoneString);
                // These four direction values lead back into the account-protection flow after the
                // red-dot flag is cleared; any other value goes to the main screen.
                if (direction.equalsIgnoreCase("AccountProtectActivity")
                        || direction.equalsIgnoreCase("SecuritySettingActivity")
                        || direction.equalsIgnoreCase("PhoneBindActivity")
                        || direction.equalsIgnoreCase("back")) {
                    RedDotUtil.getInstance().setBaseOnProtectFlag(false);
                    RedDotUtil.getInstance().notifyUIChange();
                    Intent intent_105 = null;
                    // "back" returns to the class of forcedProtectBackActivity only when one is
                    // set; otherwise, and for the other three values, AccountSecurityActivity is
                    // opened.
                    if (direction.equalsIgnoreCase("back") && MySoftDataManager.getInstance().forcedProtectBackActivity != null) {
                        intent_105 = new Intent(CaploginCaptchaActivity.this, MySoftDataManager.getInstance().forcedProtectBackActivity.getClass());
                    } else {
                        intent_105 = new Intent(CaploginCaptchaActivity.this, AccountSecurityActivity.class);
                    }
                    // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target in the
                    // task and finishes the activities above it, instead of stacking a new copy.
                    intent_105.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent_105.putExtra("loginParam", loginParam);
                    startActivity(intent_105);
                } else {
                    LoginUtil.goToMain(this,loginParam);
                }
                break;
        }
    }

    private void goToEntCode(String phone, String pw) {
        Intent intent = new Intent(CaploginCaptchaActivity.this, EnterprisesCodeActivity.class);
        // The country code is stripped from the number and the CountryArea is passed separately,
        // matching how this screen itself receives them.
        intent.putExtra("phone", CountryAreaUtil.splitPhoneNoCode(phone));
        intent.putExtra("COUNTRY_AREA", countryArea);
        intent.putExtra("login_type", Constant.LOGIN_TYPE_CAPTCHA);
        intent.putExtra("pw", pw);
        intent.putExtra("loginParam", loginParam);
        startActivity(intent);
    }

    private void showPromptDialog(final String msg) {
        // No dialog is shown for an activity that is already finishing.
        if (!isFinishing()) {
            final OneBtnPromptDialog oneBtnPromptDialog = new OneBtnPromptDialog(this);
            oneBtnPromptDialog.setPromptBtnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    oneBtnPromptDialog.closePromptDialog();
                    // Clearing the field fires the watcher, which empties the boxes and disables
                    // the button so the user can type a new code.
                    etCaptcha.setText("");
                    etCaptcha.requestFocus();
                    etCaptcha.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SoftKeyboardUtil.showSoftInput(CaploginCaptchaActivity.this);
                        }
                    }, 500);
                }
            });
            oneBtnPromptDialog.showPromptDialog(msg);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // loginUtil's dialog is closed and the reference dropped so later login callbacks cannot
        // touch it.
        if (loginUtil != null) {
            loginUtil.closeLoginDialog();
            loginUtil = null;
            LogUtil.i(getClass(), "loginUtil=null");
        }
        if (timeCount != null) {
            // Cancelling stops further onTick and onFinish calls, which would otherwise update
            // views after the activity is destroyed.
            timeCount.cancel();
            timeCount = null;
        }
    }

    private boolean getCaptchaRequest(String phone) {
        // Both callbacks are empty, so the request's outcome is not handled here; callers only see
        // whether it was issued.
        return PwVerifyUtil.getCaptcha(this, type, phone, new PwVerifyUtil.CaptchaGet() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {

            }

            @Override
            public void onFailure(int i, Header[] headers, String responseString, Throwable throwable) {

            }
        });
    }
}
