/*
 * Collects a phone number for captcha login or phone binding, reformats it with spaces as the user
 * types according to the selected country area, and posts it encrypted to a check-phone endpoint;
 * success opens CaploginCaptchaActivity with the phone, type, direction, country area and
 * loginParam. onCreateView runs initData (intent extras with defaults), then inithead (title and
 * skip button), then initView (phone field, country picker, back behaviour). A country picked in
 * CountryAreaCodeActivity returns through onActivityResult and reformats the field. The next
 * button depends on the digit count reaching the area's maximum length. Back either does nothing,
 * logs out or finishes, depending on canBack and the forced-protection state.
 */
package com.zalrevio.mobileplatform.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.zalrevio.mobileplatform.AppProcessControlUtil;
import com.zalrevio.mobileplatform.CountryArea;
import com.zalrevio.mobileplatform.CountryAreaUtil;
import com.zalrevio.mobileplatform.mine.entity.LoginPageMode;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.util.SoftKeyboardUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class CaploginPhoneActivity extends SoftBaseActivity {
    private EditText etPhone = null; // 电话号码

    private final String TAG = "CaploginPhoneActivity";

    private String direction = ""; // direction of the page

    private int type = -1; //CAPTCHA_LOGIN,CAPTCHA_BIND
    private TextView tips;
    private TextView bind_tip;
    private View divider;

    private TextView titleLabel;
    private Button button_to_do;
    private TextView countryCodeView;
    private ImageView phone_number_clear;

    /**
     * Read once from shared preferences when the activity is constructed, defaulting to false; it
     * hides the skip button and, in bind mode, turns back into logout.
     */
    private boolean forcedProtected =
            (boolean) SpfUtil.getValue("forced_protected", false);

    /**
     * Normalised to "" in initData so the later setText never receives null.
     */
    private String transferPhone = "";
    /**
     * Current country area; it drives formatting, the maximum digit count and the code prefix sent
     * to the server, and is replaced by the picker result.
     */
    private CountryArea transferCountryArea;

    /**
     * Never null after initData; forwarded to LoginUtil.goToMain and to the captcha screen.
     */
    private LoginParam loginParam;
    /**
     * When false, the left button is hidden, the swipe-back gesture is disabled and back presses
     * are ignored.
     */
    private boolean canBack = true;

    /**
     * Toggles the clear icon and the divider, acting only when the watched field is et_phone.
     */
    class MyOnFocusChangeListener implements View.OnFocusChangeListener {
        private EditText mEditText = null;

        public MyOnFocusChangeListener(EditText editText) {
            mEditText = editText;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (mEditText == null) {
                return;
            }
            if (mEditText.getId() == R.id.et_phone) {
                // Only VISIBLE and INVISIBLE are switched, so an icon set to GONE in
                // switch-account mode stays gone; it reappears on focus only when the field has
                // text.
                if (phone_number_clear != null && phone_number_clear.getVisibility() == View.VISIBLE && !hasFocus) {
                    phone_number_clear.setVisibility(View.INVISIBLE);
                } else if (phone_number_clear != null && phone_number_clear.getVisibility() == View.INVISIBLE && hasFocus && mEditText.getText().length() > 0) {
                    phone_number_clear.setVisibility(View.VISIBLE);
                }
                if (hasFocus) {
                    divider.setVisibility(View.VISIBLE);
                } else {
                    divider.setVisibility(View.INVISIBLE);
                }
            }

        }
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        // initData must come first because inithead and initView read type, direction, loginParam
        // and transferCountryArea.
        setContentView(R.layout.layout_caplogin_phone);
        initData();
        inithead();
        initView();
    }

    private void initData() {
        Intent intent = getIntent();
        if(intent != null){
            direction = StringUtils.getNoneNullString(intent.getStringExtra("direction"));
            // An absent extra means captcha login.
            type = intent.getIntExtra("type", Constant.CAPTCHA_LOGIN);
            transferPhone =  intent.getStringExtra("phone");
            transferCountryArea = intent.getParcelableExtra("COUNTRY_AREA");
            loginParam = intent.getParcelableExtra("loginParam");
            canBack = intent.getBooleanExtra("can_back", true);
        }
        if(loginParam == null){
            loginParam = new LoginParam();
        }
        if(TextUtils.isEmpty(transferPhone)){
            transferPhone = "";
        }

        if(transferCountryArea == null){
            transferCountryArea = CountryAreaUtil.defaultCountryArea(getBaseContext());
        }
    }

    public void inithead() {
        setLeftLayoutVisibility(View.VISIBLE);
        visibleHeadView();
        setLeftEnableClick(true);
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText("");
        titleLabel = (TextView) findViewById(R.id.titleLabel);

        if (type == Constant.CAPTCHA_BIND) {
            titleLabel.setText(R.string.captcha_bind_phone);
        } else {
            titleLabel.setText(R.string.captcha_login_phone_title);
        }

        //绑定手机号 跳过按钮
        setRightTwoVisibility(View.VISIBLE);
        setRightTwoContent(R.string.captcha_next);
        // Skip hides the keyboard and shows a prompt whose button goes straight to the main
        // screen.
        getHeadView().getRightTwoLayout().setOnClickListener(view -> {
            SoftKeyboardUtil.hideSoftKeyboard(CaploginPhoneActivity.this);
            showBindPhonePrompt();
        });
        // Overrides the VISIBLE set just above: skip is kept only for non-login types when not
        // forced-protected and not opened from the three named screens.
        if (type != Constant.CAPTCHA_LOGIN && !forcedProtected && !direction.equalsIgnoreCase("AccountProtectActivity")
                && !direction.equalsIgnoreCase("SecuritySettingActivity") && !direction.equalsIgnoreCase("PhoneBindActivity")) {
            setRightTwoVisibility(View.VISIBLE);
        } else {
            setRightTwoVisibility(View.GONE);
        }
    }

    private void showBindPhonePrompt() {
        final OneBtnPromptDialog promptDialog = new OneBtnPromptDialog(CaploginPhoneActivity.this);
        promptDialog.setPromptBtnText(R.string.captcha_know);
        promptDialog.setPromptBtnClick(v -> {
            promptDialog.closePromptDialog();
            LoginUtil.goToMain(CaploginPhoneActivity.this, loginParam);
        });
        promptDialog.showPromptDialog(R.string.captcha_bind_prompt);
    }

    private void initView() {
        divider = findViewById(com.huawei.updatesdk.R.id.divider);

        button_to_do = (Button) findViewById(R.id.button_to_do);
        ThemeUtils.getInstance().setButtonPrimary(button_to_do);
        button_to_do.setOnClickListener(clickListener);

        phone_number_clear = (ImageView) findViewById(R.id.phone_number_clear);
        // Widens the clear icon's touch area by 15 on each side.
        ViewUtil.enlargeClickRect(phone_number_clear, 15, 15, 15, 15);
        etPhone = (EditText) findViewById(R.id.et_phone);
        etPhone.setFocusable(true);
        etPhone.setFocusableInTouchMode(true);
        etPhone.setOnFocusChangeListener(new MyOnFocusChangeListener(etPhone));
        phone_number_clear.setOnClickListener(view -> {
            etPhone.setText("");
        });

        // Switch-account mode with a fixed phone locks the field, shows the number without its
        // country code and removes the clear icon; no text watcher is attached, so nothing is
        // reformatted here.
        if (loginParam.loginPageMode == LoginPageMode.SWITCH_ACCOUNT.ordinal() && !TextUtils.isEmpty(loginParam.unableEditPhone)) {
            etPhone.setEnabled(false);
            etPhone.setFocusableInTouchMode(false);
            etPhone.setFocusable(false);
            etPhone.setText(CountryAreaUtil.splitPhoneNoCode(loginParam.unableEditPhone));
            phone_number_clear.setVisibility(View.GONE);
        } else {
            etPhone.addTextChangedListener(new TextWatcher() {
                private String beforeString;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Snapshot of the old text, used in afterTextChanged to detect a deletion.
                    beforeString = s.toString();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Formatting is skipped in the AUTO_TEST and TESTIN user modes; the button and
                    // clear icon below are still updated.
                    if (!(Constants.USER_MODE.AUTO_TEST == Constants.userMode || Constants.USER_MODE.TESTIN == Constants.userMode)) {
                        int keyCode = 0;
                        // A shorter text means a deletion; if the removed character was a
                        // separator space, the cursor is moved one extra step left. Example:
                        // deleting the space in "138 1234" leaves cursor 3, where
                        // beforeString.charAt(3) is ' '.
                        if (s.toString().length() < beforeString.length()) {
                            // 删除操作
                            int location = etPhone.getSelectionStart();
                            char deletedChar = beforeString.charAt(location);
                            if (deletedChar == ' ') {
                                keyCode = KeyEvent.KEYCODE_DEL;
                            }
                        }
                        int location = etPhone.getSelectionEnd();
                        String newPhone = CountryAreaUtil.formatPhoneWithBlank(s.toString(), transferCountryArea);
                        // The listener is detached so that setText does not re-enter
                        // afterTextChanged; it is re-attached at the end.
                        etPhone.removeTextChangedListener(this);
                        etPhone.setText(newPhone);
                        // The new cursor position comes from StringUtils.getSelection, given the
                        // raw text, the formatted text and the old selection end.
                        int pos = StringUtils.getSelection(s.toString(), newPhone, location);
                        LogUtil.i(TAG, "befor:" + s.toString() + " after:" + newPhone + " location=" + location + " selection:" + pos);
                        if (keyCode == KeyEvent.KEYCODE_DEL) {
                            pos -= 1;
                        }
                        // setSelection rejects positions outside 0..length, so an out-of-range
                        // result leaves the cursor where setText put it.
                        if (pos >= 0 && pos <= newPhone.length()) {
                            etPhone.setSelection(pos);
                        }
                        etPhone.addTextChangedListener(this);
                    }

                    // Spaces are stripped before counting. Example: with a maximum of 11, "138
                    // 1234 5678" counts 11, which enables the button. A null area gives a maximum
                    // of 0, so any text enables it.
                    int length = etPhone.getText().toString().replaceAll(" ", "").length();
                    int maxPhoneLen = transferCountryArea == null ? 0 : transferCountryArea.getMaxLength();
                    if (length >= maxPhoneLen) {
                        button_to_do.setEnabled(true);
                    } else {
                        button_to_do.setEnabled(false);
                    }

                    if (etPhone.getText().toString().length() > 0 &&
                            phone_number_clear.getVisibility() == View.INVISIBLE) {
                        phone_number_clear.setVisibility(View.VISIBLE);
                    } else if (etPhone.getText().toString().length() == 0) {
                        phone_number_clear.setVisibility(View.INVISIBLE);
                    }
                }
            });
            etPhone.requestFocus();
            // Set after the watcher is attached, so a transferred phone is formatted and the
            // button state is computed.
            etPhone.setText(transferPhone);
            // The keyboard is shown after a 500 ms delay on the field's handler.
            etPhone.postDelayed(() -> SoftKeyboardUtil.showSoftInput(this), 500);
        }

        // Sets the initial button state for text that is already present, such as the locked
        // switch-account phone.
        enableClickBtnNext();

        tips = (TextView) findViewById(R.id.tips);
        String rt = this.getResources().getString(R.string.captcha_login_captcha_btn_tips);

        // The tip string is rendered as HTML markup.
        tips.setText(Html.fromHtml(rt));

        divider.setVisibility(View.VISIBLE);

        bind_tip = (TextView) findViewById(R.id.bind_tip);
        if (type == Constant.CAPTCHA_BIND) {
            bind_tip.setVisibility(View.VISIBLE);
        } else {
            bind_tip.setVisibility(View.GONE);
        }

        countryCodeView = (TextView) findViewById(R.id.country_area_code);
        if (loginParam.loginPageMode == LoginPageMode.SWITCH_ACCOUNT.ordinal() && !TextUtils.isEmpty(loginParam.unableEditPhone)) {
            countryCodeView.setEnabled(false);
        } else {
            countryCodeView.setEnabled(true);
        }

        // Also reformats any text already in the field for the area's rules.
        setCountryCodeView(transferCountryArea.getCode());
        countryCodeView.setOnClickListener(v -> {
            CountryAreaUtil.startCountryAreaActivity(CaploginPhoneActivity.this);
        });

        setLeftEnableClick(canBack);
        setLeftLayoutVisibility(canBack ? View.VISIBLE : View.GONE);
        getSwipeBackLayout().setEnableGesture(canBack);
        // In forced-protected bind mode after a successful login, swipe-back stays off even if
        // canBack is true, because back then means logout.
        if (isForcedProtectedAndBackToLogout()) {
            getSwipeBackLayout().setEnableGesture(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful country-picker result is handled; with null data the previous area is
        // kept.
        if(resultCode == RESULT_OK){
            // result of the country area picker
            if(requestCode == CountryAreaUtil.GET_COUNTRY_AREA_CODE){
                if(data != null){
                    transferCountryArea = data.getParcelableExtra("COUNTRY_AREA");
                }
                if(transferCountryArea != null){
                    setCountryCodeView(transferCountryArea.getCode());
                }
            }
        }
    }

    /**
     * setText also triggers the watcher when it is attached; the cursor is then placed at the end.
     */
    private void setCountryCodeView(String code) {
        countryCodeView.setText(code);
        String newPhone = CountryAreaUtil.formatPhoneWithBlank(etPhone.getText().toString(), transferCountryArea);
        etPhone.setText(newPhone);
        etPhone.setSelection(newPhone.length());
    }


    private void enableClickBtnNext() {
        // Empty input disables the button. Otherwise it is only enabled once the length reaches
        // the maximum, so short input keeps its current state.
        if (StringUtils.isNull(etPhone.getText().toString().replaceAll(" ", ""))) {
            button_to_do.setEnabled(false);
        } else {
            int length = etPhone.getText().toString().replaceAll(" ", "").length();
            int maxPhoneLen = transferCountryArea == null ? 0 : transferCountryArea.getMaxLength();
            if (length >= maxPhoneLen) {
                button_to_do.setEnabled(true);
            }
        }
    }

    private void toCheckPhoneRequest() {
        // The server gets the country code joined to the digits, e.g. code C with "138 1234 5678"
        // becomes C followed by "13812345678". A false return from the post means the no-network
        // toast; true shows progress, which the response callbacks hide.
        if (!checkPhoneRequest(transferCountryArea.getCode() + etPhone.getText().toString().replaceAll(" ", ""))) {
            ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
        } else {
            showProgressDialog();
        }
    }

    @Override
    public void onBottomOkCallBack() {
        // This override runs the phone check directly, without the privacy-policy test made in
        // clickListener.
        toCheckPhoneRequest();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.button_to_do) {
                SoftKeyboardUtil.hideSoftKeyboard(CaploginPhoneActivity.this);
                // Captcha login requires the privacy policy tip to have been shown first; other
                // types go straight to the check.
                if (type == Constant.CAPTCHA_LOGIN) {
                    if (LoginUtil.haveTipPrivacyPolicy()) {
                        toCheckPhoneRequest();
                    } else {
                        //展示隐私政策
                        showPrivacyPolicyDialog();
                    }
                } else {
                    toCheckPhoneRequest();
                }
            }
        }
    };

    private boolean checkPhoneRequest(String phone) {
        RequestParams params = new RequestParams();
        // The access token travels as a request parameter, while the JSON body is AES-encrypted
        // into the entity.
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());

        StringEntity entity = null;

        try {
            // The second argument is true only for the bind type.
            JSONObject object = NewHttpUtil.defaultPost(true, type == Constant.CAPTCHA_BIND);
            object.put("phone", phone);
            object.put("type", type);

            String encodeStr = MysoftAesCrypt.encrypt(object.toString());
            // If building or encrypting throws, entity stays null and the post is still attempted.
            entity = new StringEntity(encodeStr, "utf-8");
        }catch (Exception e ){
        }

        boolean forceTestFlag = false;
        // forceTestFlag is true only for captcha login and is passed to getV3AddressURL when
        // building the URL.
        if (type == Constant.CAPTCHA_LOGIN) {
            forceTestFlag = true;
        }

        return NewHttpUtil.getInstance().post(this,
                Constant.getV3AddressURL(forceTestFlag, "/api/wzs/check-phone"),
                params, entity,
                new TextHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        hideProgressDialog();
                        NewHttpUtil.BASE_RESPONSE response;

                        // Only status 200 with a non-empty body is processed; otherwise the dialog
                        // is hidden silently.
                        if (statusCode == 200) {
                            if (!StringUtils.isNull(responseString)) {
                                LogUtil.i(TAG, responseString);
                                response = NewHttpUtil.preProcessResponse(responseString);
                                if (response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                                    Intent intent = new Intent(CaploginPhoneActivity.this, CaploginCaptchaActivity.class);
                                    // The captcha screen receives the digits without the country
                                    // code; the area is passed separately under COUNTRY_AREA.
                                    intent.putExtra("phone", etPhone.getText().toString().replaceAll(" ", ""));
                                    intent.putExtra("type", type);
                                    if (!TextUtils.isEmpty(direction))
                                        intent.putExtra("direction", direction);
                                    intent.putExtra("COUNTRY_AREA", transferCountryArea);
                                    intent.putExtra("loginParam", loginParam);
                                    startActivity(intent);
                                } else {
                                    // Server errors are shown only when a message is present.
                                    if (!StringUtils.isNull(response.message)) {
                                        ToastUtil.showToastDefault(getBaseContext(), response.message);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                        hideProgressDialog();
                        LogUtil.i(getClass(), "statusCode=" + statusCode);
                        // Any failed request shows the generic service-unavailable toast.
                        ToastUtil.showToastDefault(getBaseContext(), R.string.login_info_error_service_unavailable);
                    }
                });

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
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onLeftButtonClick() {
        if (!canBack) {
            return;
        }
        // In forced-protected bind mode after a successful login, leaving means logout rather than
        // returning to the previous screen.
        if (isForcedProtectedAndBackToLogout()) {
            LoginUtil.logout(CaploginPhoneActivity.this);
        } else {
            finish();
        }
    }

    private boolean isForcedProtectedAndBackToLogout() {
        // True only for the bind type with forced protection and a previous successful login,
        // unless the screen was opened from PhoneBindActivity.
        return type == Constant.CAPTCHA_BIND &&
                forcedProtected && AppProcessControlUtil.isLoginSuccessLast()
                && !direction.equalsIgnoreCase("PhoneBindActivity");
    }

    @Override
    public void onBackPressedSupport() {
        // System back goes through the same canBack and logout rules as the left button.
        onLeftButtonClick();
    }

}
