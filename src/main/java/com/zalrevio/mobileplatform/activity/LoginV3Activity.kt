/*
 * Runs a phone-number and password login screen whose behaviour depends on the mode in the
 * incoming loginParam. onCreateView calls initData, which guarantees a loginParam, before
 * initView, which wires the input fields, prefills the phone, and starts an async country-area
 * lookup. Each phone edit is reformatted with spaces and triggers a timestamped local user lookup.
 * Lookup results come back through mHandler as MSG_REFRESH_LOGO, and results older than
 * lastQueryTimestamp are dropped. A login click snapshots the input, passes the privacy checks,
 * and hands off to LoginUtil with mHandler; handleMessage then turns success or failure codes into
 * navigation or dialogs.
 */
package com.zalrevio.mobileplatform.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.text.Editable
import android.text.Selection
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.github.siyamed.shapeimageview.RoundedImageView
import com.zalrevio.common.aes.MysoftAesCrypt
import com.zalrevio.common.http.Constant
import com.zalrevio.common.http.NewHttpUtil
import com.zalrevio.common.util.Constants
import com.zalrevio.common.util.LogUtil
import com.zalrevio.common.util.SpfUtil
import com.zalrevio.common.util.StringUtils
import com.zalrevio.db.UserInfoUtil
import com.zalrevio.db.entity.UserInfo
import com.zalrevio.mobileplatform.AppProcessControlUtil
import com.zalrevio.mobileplatform.CountryArea
import com.zalrevio.mobileplatform.CountryAreaUtil
import com.zalrevio.mobileplatform.MySoftDataManager
import com.zalrevio.mobileplatform.analysis.AnalysisUtil
import com.zalrevio.mobileplatform.contact.net.ContactManager
import com.zalrevio.mobileplatform.mine.entity.LoginPageMode
import com.zalrevio.mobileplatform.theme.ThemeUtils
import com.zalrevio.mobileplatform.webapp.JumpParam
import com.zalrevio.mobileplatform.webapp.WebAppActivity
import com.zalrevio.util.SoftKeyboardUtil
import com.zalrevio.util.ToastUtil
import com.zalrevio.util.ViewUtil
import com.zalrevio.weizhushou.R
import com.zalrevio.widget.ClearEdit
import com.zalrevio.widget.PrivacyPolicyView
import java.util.concurrent.atomic.AtomicInteger

/**
 * 登录页面、第三版。
 *
 */
class LoginV3Activity : SoftBaseActivity() {
    /**
     * Counts consecutive failures with result code -2. Any other failure message resets it to 0,
     * and so does onStop. Once it reaches 3 on a NORMAL-mode page, showSetPwDialog replaces the
     * plain prompt.
     */
    private val loginFailedCounts = AtomicInteger(0)
    /** 最近一次根据用户输入的手机号，查询数据库里，用户信息的时间。由于有时候查询数据库消耗的时间较长，针对结果的回调，会出现查询结果与当前页面已经不符的情况。根据返回的查询时间戳来判断结果是否也废弃。  */
    private var lastQueryTimestamp: Long = 0
    /**
     * 账号密码登录的入参
     */
    private var loginParam: LoginParam? = null

    /**
     * Created lazily by the first startLogin and reused for later attempts; onDestroy closes its
     * dialog and drops it.
     */
    private var loginUtil: LoginUtil? = null

    /**
     * Null until the async lookup in initView or a picker result in onActivityResult sets it.
     * While it is null, enableLogin uses 0 as the minimum phone length.
     */
    var countryArea: CountryArea? = null

    /**
     * Snapshot taken by getUserInput only when the login button is clicked. Spaces are stripped
     * from it, and startLogin and goToEntCode read it rather than the live field.
     */
    private var phoneNum = ""
    /**
     * Field text as typed, captured together with phoneNum; it is what startLogin and goToEntCode
     * receive.
     */
    private var pw = ""

    /**
     * What handleMessage matches to route user-lookup results to refreshLogo; obj is a UserInfo,
     * or null when nothing matched.
     */
    private val MSG_REFRESH_LOGO = 32769

    /**
     * One handler shared by three views and dispatched on view id; captcha login and the login
     * button are both blocked until the privacy policy is agreed.
     */
    private val myLoginClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            when (view.id) {
                R.id.btn_goto_account_login -> goToAccountLogin()
                R.id.btn_goto_captcha_login -> {
                    if (!PrivacyPolicyView.isAgreePrivacyPolicy()) {
                        PrivacyPolicyView.tipAgreePrivacyPolicy(this@LoginV3Activity)
                    } else {
                        goToCaptchaLogin()
                    }
                }
                R.id.button_login -> {
                    SoftKeyboardUtil.hideSoftKeyboard(this@LoginV3Activity)
                    //获取用户输入
                    getUserInput()
                    // The encrypted form travels inside loginParam wherever it is passed as an
                    // extra, while the plain pw field stays for startLogin.
                    loginParam!!.userPw = MysoftAesCrypt.encrypt(pw)
                    if (!PrivacyPolicyView.isAgreePrivacyPolicy()) {
                        PrivacyPolicyView.tipAgreePrivacyPolicy(this@LoginV3Activity)
                    } else {
                        // When LoginUtil reports the privacy tip was already given, login starts
                        // at once; otherwise the dialog is shown first. onBottomOkCallBack is the
                        // other route into toLogin.
                        if (LoginUtil.haveTipPrivacyPolicy()) {
                            toLogin();
                        } else {
                            showPrivacyPolicyDialog();
                        }
                    }
                }
            }
        }
    }

    override fun getStatusBarView(): View {
        return findViewById(R.id.status_bar)
    }

    /**
     * Order matters: initView dereferences loginParam with !!, so initData must run first.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_v3_login)
        goneHeadView()
        initData()
        initView()
        AppProcessControlUtil.jumpBySplashLookDetail(mHandler, false);
    }

    private fun initData() {
        // After this block loginParam is never null, because a missing intent or extra yields a
        // default LoginParam.
        loginParam = if (intent != null) intent.getParcelableExtra("loginParam")
                     else null
        if (loginParam == null) {
            loginParam = LoginParam()
        }
    }

    private fun initView() {
        baseLayout.setBackgroundResource(R.drawable.bg_login)
        val privacyPolicyView: PrivacyPolicyView = findViewById(R.id.privacyPolicyView)
        // Restores the stored agree state of the privacy checkbox before any click checks it.
        val isAgree = SpfUtil.getValue("IsAgreePrivacy", false) as Boolean
        privacyPolicyView.toggleAgreePrivacyPolicy(isAgree);

        findViewById<ClearEdit>(R.id.phone_number_ce).editText.id = R.id.phone_number
        findViewById<ClearEdit>(R.id.et_pw_ce).editText.id = R.id.et_pw
        findViewById<Button>(R.id.button_login).setOnClickListener(myLoginClickListener)
        findViewById<TextView>(R.id.btn_goto_captcha_login).setOnClickListener(myLoginClickListener)
        ViewUtil.enlargeClickRect(findViewById<TextView>(R.id.btn_goto_captcha_login), 15, 15, 15, 30)
        findViewById<TextView>(R.id.btn_goto_account_login).setOnClickListener(myLoginClickListener)
        ViewUtil.enlargeClickRect(findViewById<TextView>(R.id.btn_goto_account_login), 15, 15, 15, 30)


        // Both watchers are attached to the ClearEdit wrappers but receive the inner EditText,
        // which they reformat or trim directly.
        val phoneNumberTextWatcher = PhoneNumberTextWatcher(findViewById<ClearEdit>(R.id.phone_number_ce).editText)
        findViewById<ClearEdit>(R.id.phone_number_ce).addTextChangedListener(phoneNumberTextWatcher)
        val etPwTextWatcher = EtPwTextWatcher(findViewById<ClearEdit>(R.id.et_pw_ce).editText)
        findViewById<ClearEdit>(R.id.et_pw_ce).addTextChangedListener(etPwTextWatcher)
        //根据入参设置，是、否可以输入手机号
        if (loginParam!!.loginPageMode == LoginPageMode.NORMAL.ordinal) {
            findViewById<ClearEdit>(R.id.phone_number_ce).setText(CountryAreaUtil.splitPhoneNoCode(SpfUtil.getValue("phone", "") as String))
            findViewById<ClearEdit>(R.id.phone_number_ce).requestEtFocus()
            findViewById<TextView>(R.id.btn_goto_account_login).visibility = View.VISIBLE
        } else if (!TextUtils.isEmpty(loginParam!!.unableEditPhone)) {
            findViewById<ClearEdit>(R.id.phone_number_ce).isEnabled = false
            findViewById<ClearEdit>(R.id.phone_number_ce).isFocusableInTouchMode = false
            findViewById<ClearEdit>(R.id.phone_number_ce).isFocusable = false
            findViewById<ClearEdit>(R.id.phone_number_ce).setText(CountryAreaUtil.splitPhoneNoCode(loginParam!!.unableEditPhone))
            findViewById<TextView>(R.id.btn_goto_account_login).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.btn_goto_account_login).visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.help_tip).setOnClickListener { WebAppActivity.jumpToWebPage(JumpParam(this, Constant.getV3AddressURL(true,"/wzshelp/login/list-login.html"))) }

        //请求并显示新手提示框
        val needShowIntroduceTip = SpfUtil.getValue("needShowIntroduceTip", true) as Boolean
        if (needShowIntroduceTip) {
            showIntroduceTip()
        }

        //环境切换
        initEnvironmentLayout()
        findViewById<TextView>(R.id.countryCodeView).isEnabled = true
        // The same three-way choice picks the number whose prefix seeds the area lookup, and
        // locked mode also disables the country picker. The callback hops to the UI thread, sets
        // countryArea, reformats the phone and runs the first user lookup.
        val phoneNumber = if (loginParam!!.loginPageMode == LoginPageMode.NORMAL.ordinal) {
            SpfUtil.getValue("phone", "") as String
        } else if (!TextUtils.isEmpty(loginParam!!.unableEditPhone)) {
            findViewById<TextView>(R.id.countryCodeView).isEnabled = false
            loginParam!!.unableEditPhone
        } else {
            ""
        }
        CountryAreaUtil.getCountryAreaByCodeAsyn(baseContext,CountryAreaUtil.splitCodeByPhone(phoneNumber)){
            runOnUiThread {
                countryArea = it
                setCountryCodeView(countryArea!!.code)
                getUserInfoByPhone()
            }
        }
        // The picker's answer arrives in onActivityResult under GET_COUNTRY_AREA_CODE.
        findViewById<TextView>(R.id.countryCodeView).setOnClickListener { CountryAreaUtil.startCountryAreaActivity(this) }
        //用于切换账号时的关闭页面，默认为关闭逻辑
        findViewById<ImageView>(R.id.switchAccountClose).setOnClickListener { finish() }
        if (loginParam!!.loginPageMode == LoginPageMode.NORMAL.ordinal) {
            findViewById<ImageView>(R.id.switchAccountClose).visibility = View.GONE
        } else {
            ViewUtil.enlargeClickRect(findViewById<ImageView>(R.id.switchAccountClose), 15, 15, 15, 30)
            findViewById<ImageView>(R.id.switchAccountClose).visibility = View.VISIBLE
        }
        ThemeUtils.getInstance().setButton(findViewById(R.id.button_login))
    }

    /**显示国家区号*/
    fun setCountryCodeView(countryCodeViewText: String) {
        // Shows the code, reformats the current phone text for the new countryArea, and puts the
        // caret at the end of the result.
        findViewById<TextView>(R.id.countryCodeView).text = countryCodeViewText
        val formatPhoneWithBlank = CountryAreaUtil.formatPhoneWithBlank(findViewById<ClearEdit>(R.id.phone_number_ce).text.toString(), countryArea)
        findViewById<ClearEdit>(R.id.phone_number_ce).setText(formatPhoneWithBlank)
        findViewById<ClearEdit>(R.id.phone_number_ce).setSelection(formatPhoneWithBlank.length)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is handled. A missing COUNTRY_AREA extra leaves countryArea null and the
        // code view unchanged, but the lookup still reruns.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                CountryAreaUtil.GET_COUNTRY_AREA_CODE -> {
                    countryArea = data?.getParcelableExtra("COUNTRY_AREA")
                    if (countryArea != null) {
                        setCountryCodeView(countryArea!!.code)
                    }
                    getUserInfoByPhone()
                }
            }
        }
    }

    /**根据用户填写的手机号查询该手机号对应的用户信息。*/
    fun getUserInfoByPhone() {
        // Gives every call a strictly larger stamp. Two calls in the same millisecond 1000 get
        // 1000 and 1001, so the first result (1000 < 1001) is ignored.
        lastQueryTimestamp = maxOf(System.currentTimeMillis(), lastQueryTimestamp + 1)
        // The lookup key is the code view text and the phone digits joined, each with every space
        // removed.
        val countryCode = findViewById<TextView>(R.id.countryCodeView).text.toString().replace(" ".toRegex(), "")
        val phoneWithoutCountryCode = findViewById<ClearEdit>(R.id.phone_number_ce).text.toString().replace(" ".toRegex(), "")
        val phone = countryCode + phoneWithoutCountryCode
        // An empty phone resets the avatar and welcome text directly without querying. The stamp
        // was still bumped, so any pending older result is discarded.
        if(TextUtils.isEmpty(phoneWithoutCountryCode)) {
            ViewUtil.setBackground(findViewById<RoundedImageView>(R.id.login_icon_pic), null)
            ContactManager.showThumbnail("", findViewById<RoundedImageView>(R.id.login_icon_pic), R.mipmap.ic_launcher)
            findViewById<TextView>(R.id.name).setText(R.string.login_welcome_1)
        } else {
            val selectorCallback: UserInfoUtil.DbUserInfoSelectInterface = object : UserInfoUtil.DbUserInfoSelectInterface {
                override fun onResult(queryResultUserInfo: UserInfoUtil.QueryResultUserInfo?) {
                    if (queryResultUserInfo != null) {
                        // Stale answers are dropped. Fresh ones go through mHandler, so the view
                        // update happens in handleMessage.
                        if (queryResultUserInfo.queryTimestamp < lastQueryTimestamp) {
                            return
                        }
                        if (queryResultUserInfo.results == null || queryResultUserInfo.results.isEmpty()) {
                            LogUtil.i(this.javaClass,"没有找到任何匹配项")
                            //不存在该用户
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_REFRESH_LOGO, null))
                        } else {
                            //找到的就是当前请求的，则刷新UI。
                            val userInfo = queryResultUserInfo.results[0]
                            LogUtil.i(this.javaClass,userInfo.toString())
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_REFRESH_LOGO, userInfo))
                        }
                    }
                }
            }
            // The query includes productMode, which is why the environment buttons rerun it.
            UserInfoUtil.selectByPhone(phone, Constants.productMode.value(), lastQueryTimestamp, selectorCallback)
        }
    }

    private fun initEnvironmentLayout(){
        // The switch is hidden in PRODUCT mode. Elsewhere QA and DEVELOP behave as a pair, each
        // changing the cloud URL and productMode and then refreshing the lookup.
        if(Constants.productMode == Constants.PRODUCT_MODE.PRODUCT){
            findViewById<View>(R.id.layout_environment).visibility = View.GONE
        }else{
            findViewById<View>(R.id.layout_environment).visibility = View.VISIBLE
            if(Constants.productMode == Constants.PRODUCT_MODE.QA){
                findViewById<Button>(R.id.btn_qa).isSelected = true
                findViewById<Button>(R.id.btn_develop).isSelected = false
            }else{
                findViewById<Button>(R.id.btn_qa).isSelected = false
                findViewById<Button>(R.id.btn_develop).isSelected = true
            }
            findViewById<Button>(R.id.btn_qa).setOnClickListener {
                findViewById<Button>(R.id.btn_qa).isSelected = true
                findViewById<Button>(R.id.btn_develop).isSelected = false
                MySoftDataManager.getInstance().setMySoftCloudUrl(Constant.SERVER_ADDRESS_V3_QA)
                Constants.productMode = Constants.PRODUCT_MODE.QA
                getUserInfoByPhone()
            }
            findViewById<Button>(R.id.btn_develop).setOnClickListener {
                findViewById<Button>(R.id.btn_qa).isSelected = false
                findViewById<Button>(R.id.btn_develop).isSelected = true
                MySoftDataManager.getInstance().setMySoftCloudUrl(Constant.SERVER_ADDRESS_V3_DEV)
                Constants.productMode = Constants.PRODUCT_MODE.DEVELOP
                getUserInfoByPhone()
            }
        }
    }

    private fun enableLogin(){
        val phoneLen = findViewById<ClearEdit>(R.id.phone_number_ce).text.toString().replace(" ".toRegex(), "").length
        // Login is enabled only when the digit count is at least countryArea.maxLength and the
        // password has at least 6 chars. With maxLength 11, "138 0000 000" has 10 digits, so the
        // button stays disabled.
        val bLoginBtnEnable = (phoneLen >= (if(countryArea == null) 0 else countryArea!!.maxLength)) && (findViewById<ClearEdit>(R.id.et_pw_ce).text.toString().length >= 6);
        findViewById<Button>(R.id.button_login).isEnabled = bLoginBtnEnable
    }

    private fun toLogin() {
        // A false return from startLogin is reported as no network.
        if (!startLogin()) {
            ToastUtil.showToastDefault(baseContext, R.string.no_net)
        }
    }

    override fun onBottomOkCallBack() {
        toLogin();
    }

    private fun startLogin(): Boolean {
        if (loginUtil == null) {
            LogUtil.i(javaClass, "new LoginUtil(this)........")
            loginUtil = LoginUtil(this)
        }
        // Logs in with the area code prefixed to the snapshot phone; countryArea must already be
        // set when this runs.
        return loginUtil!!.Login(countryArea!!.code + phoneNum, pw, "", Constant.LOGIN_TYPE_PHONE, mHandler, true, loginParam!!.toAddGroupKey)
    }

    /** 展示描述信息以及理解提示框。
     * @param message 提示信息
     * @param isPasswordError 是否密码错误，如果是，连续3次出现密码错误时，提示找回密码
     */
    private fun showPromptDialog(message: String, isPasswordError: Boolean) {
        // Three -2 failures in a row count 1, 2, 3, and the third opens showSetPwDialog in NORMAL
        // mode. Other modes keep the plain prompt, whose button clears the password and refocuses
        // it.
        if (isPasswordError) {
            loginFailedCounts.incrementAndGet()
        } else {
            loginFailedCounts.set(0)
        }
        if (loginParam!!.loginPageMode == LoginPageMode.NORMAL.ordinal && loginFailedCounts.get() >= 3) {
            showSetPwDialog()
        }else{
            val btnPromptDialog = OneBtnPromptDialog(this@LoginV3Activity)
            btnPromptDialog.setPromptBtnClick(View.OnClickListener {
                 btnPromptDialog.closePromptDialog();
                 findViewById<ClearEdit>(R.id.et_pw_ce).setText("")
                 findViewById<ClearEdit>(R.id.et_pw_ce).setEtFocusable(true);
             })
             btnPromptDialog.showPromptDialog(message)
        }

    }

    /**
     * 连续密码输入错误时，展示找回密码提示信息框。
     */
    private fun showSetPwDialog() {
        // Left button lets the user retry with a cleared password, and right goes to captcha
        // login. The counter is not reset here, so a fourth -2 shows this dialog again.
        val dialog = TwoBtnPromptDialog(this@LoginV3Activity);
        dialog.setPromptLeftBtnClick {
            dialog.closePromptDialog();
            findViewById<ClearEdit>(R.id.et_pw_ce).setText("")
            findViewById<ClearEdit>(R.id.et_pw_ce).setEtFocusable(true)
        };
        dialog.setPromptRightBtnClick {
            dialog.closePromptDialog();
            //去验证码登录页面
            goToCaptchaLogin()
        };
        dialog.showPromptDialog(R.string.phone_login_pw_err);
    }

    private fun goToCaptchaLogin() {
        // Passes the space-stripped phone and current area, and keeps this screen on the stack;
        // goToAccountLogin finishes it instead.
        val intent = Intent(this, CaploginPhoneActivity::class.java)
        intent.putExtra("phone", findViewById<ClearEdit>(R.id.phone_number_ce).text.toString().replace(" ".toRegex(), ""))
        intent.putExtra("COUNTRY_AREA", countryArea)
        intent.putExtra("type", Constant.CAPTCHA_LOGIN)
        intent.putExtra("loginParam", loginParam)
        startActivity(intent)
    }

    private fun goToAccountLogin(){
        val intent = Intent(this, AccountLoginActivity::class.java)
        intent.putExtra("loginParam", loginParam)
        startActivity(intent)
        finish()
    }

    private fun getUserInput(){
        // Spaces are removed from the phone, while the password is kept exactly as typed.
        phoneNum = findViewById<ClearEdit>(R.id.phone_number_ce).text.toString().replace(" ".toRegex(), "")
        pw = findViewById<ClearEdit>(R.id.et_pw_ce).text.toString()
    }

    override fun handleMessage(msg: Message) {
        // Runs for every message, including MSG_REFRESH_LOGO, so any open login dialog is closed.
        if (loginUtil != null) {
            loginUtil!!.closeLoginDialog()
        }
        when (msg.what) {
            LoginUtil.LOGIN_SUCCESS -> {
                LogUtil.i(this.javaClass,"成功登录")
                AnalysisUtil.eventTriggered("20000_00_02", AnalysisUtil.EventType.EVENT_TYPE_COUNT);
                // LoginUtil decides the next screen from loginParam and countryArea.
                LoginUtil.checkLoginReturnValue(this@LoginV3Activity, loginParam, countryArea, "");
            }
            LoginUtil.LOGIN_FAIL -> {
                // Failures carry a BASE_RESPONSE, and one with an empty message shows nothing.
                // Code -2 counts toward the failure limit, -5 opens the enterprise code page with
                // the snapshot credentials, and any other code resets the count.
                val result = msg.obj as NewHttpUtil.BASE_RESPONSE
                if (result != null && !StringUtils.isNull(result.message)) {
                    when(result.code){
                        -2 -> showPromptDialog(result.message, true);
                        -5 -> goToEntCode(phoneNum, pw);
                        else -> showPromptDialog(result.message, false)
                    }
                }
            }
            MSG_REFRESH_LOGO->{
                // A null obj means no stored user matched, and refreshLogo receives that null.
                UserInfoUtil.refreshLogo(msg.obj as UserInfo?, findViewById<RoundedImageView>(R.id.login_icon_pic), findViewById<TextView>(R.id.name))
            }
            else -> {
            }
        }
    }

    /**
     * 跳转到输入企业号页面。
     */
    private fun goToEntCode(phone: String, pw: String) {
        val intent = Intent(this, EnterprisesCodeActivity::class.java)
        // The area code is split off the phone here; countryArea is passed separately.
        intent.putExtra("phone", CountryAreaUtil.splitPhoneNoCode(phone))
        intent.putExtra("login_type", Constant.LOGIN_TYPE_PHONE)
        intent.putExtra("COUNTRY_AREA", countryArea)
        intent.putExtra("pw", pw)
        intent.putExtra("loginParam", loginParam)
        startActivity(intent)
    }


    /**第一次登录，提示查看新手指引*/
    private var popupWindow: AlertDialog? = null

    private fun showIntroduceTip() {
        // Any previous tip still showing is dismissed before a new dialog replaces the reference.
        if (popupWindow != null) {
            if (popupWindow!!.isShowing) {
                popupWindow!!.dismiss()
            }
        }
        popupWindow = AlertDialog.Builder(this).create()
        if(popupWindow!=null){popupWindow!!.show()}
        // The layout is set after show() so it replaces the content the dialog installs when
        // shown.
        popupWindow?.window?.setContentView(R.layout.view_show_intrduce_tip)
        popupWindow?.findViewById<TextView>(androidx.media.R.id.title)?.setTextColor(ThemeUtils.sPrimaryColor)
        popupWindow?.findViewById<View>(R.id.divider_enterprise)?. setBackgroundColor(ThemeUtils.sPrimaryColor)
        popupWindow?.findViewById<TextView>(R.id.btn_confirm)?.setTextColor(ThemeUtils.sPrimaryColor)
        popupWindow?.findViewById<TextView>(R.id.btn_confirm)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                popupWindow?.dismiss()
            }
        })
        // Cleared as soon as the tip is displayed, whether or not it is confirmed.
        SpfUtil.setValue("needShowIntroduceTip",false)
    }

    override fun onBackPressedSupport() {
        // Back sends the task to the background instead of finishing this screen.
        moveTaskToBack(true)
    }

    override fun onStop() {
        // Leaving the screen, for example to captcha login, restarts the failure count.
        loginFailedCounts.set(0)
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (loginUtil != null) {
            loginUtil!!.closeLoginDialog()
            loginUtil = null
            LogUtil.i(this.javaClass,"loginUtil=null")
        }
    }

    /**
     * 手机号码格式化
     */
    inner class PhoneNumberTextWatcher(private val mEditText: EditText?) : TextWatcher {

        /**
         * Text before the edit, used only to detect deletions.
         */
        private var beforeString: String? = null
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            beforeString = s.toString()
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable) {
            if(mEditText == null){
                return
            }
            // In AUTO_TEST and TESTIN user modes nothing is reformatted, but the lookup and button
            // state still update.
            if(Constants.USER_MODE.AUTO_TEST != Constants.userMode && Constants.USER_MODE.TESTIN != Constants.userMode){
                /*删除移动空格*/
                var deleteColumn = false
                //如果新文本比原文本短，说明是删除操作
                if (s.toString().length < beforeString!!.length) {
                    if (beforeString!![mEditText.selectionStart] == ' ') {
                        deleteColumn = true
                    }
                }
                val location = mEditText.selectionEnd
                //获取处理过的字符串
                val after = CountryAreaUtil.formatPhoneWithBlank(s.toString(), countryArea)
                // The watcher is detached around setText so its own rewrite does not re-enter this
                // method; it is reattached below.
                mEditText.removeTextChangedListener(this)
                mEditText.setText(after)
                var selection = StringUtils.getSelection(s.toString(), after, location)
                LogUtil.i(TAG, "befor:$s after:$after location=$location selection:$selection")
                if (deleteColumn) {
                    selection -= 1
                }
                // Out-of-range caret values are skipped rather than passed to setSelection.
                if (selection in 0..after.length) {
                    mEditText.setSelection(selection)
                }
                mEditText.addTextChangedListener(this)
            }
            getUserInfoByPhone()
            enableLogin()
        }
    }

    inner class EtPwTextWatcher(private val mEditText: EditText?) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }

        /**
         * The button state is checked before trimming. Input of 21 or more chars is cut to 20, the
         * caret moves to the end, and a too-long toast is shown.
         */
        override fun afterTextChanged(s: Editable) {
            if(mEditText == null){
                return;
            }
            enableLogin()
            if (s.length >= 21){
                findViewById<ClearEdit>(R.id.et_pw_ce).setText(s.toString().substring(0, 20))
                Selection.setSelection(findViewById<ClearEdit>(R.id.et_pw_ce).spannableText, findViewById<ClearEdit>(R.id.et_pw_ce).text.length);
                ToastUtil.showToastDefault(baseContext, R.string.login_pw_very_long);
            }
        }
    }

    companion object {
        /**
         * The tag used by the phone watcher's log line.
         */
        val TAG: String = LoginV3Activity::class.java.simpleName
    }
}
