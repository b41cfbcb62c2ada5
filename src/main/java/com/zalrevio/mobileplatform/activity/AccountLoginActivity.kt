/*
 * Runs the account login screen, where the user logs in with a tenant code, an account and a
 * password. onCreateView calls initData to read or default the LoginParam, then initView to
 * prefill and lock fields by page mode and to wire the watchers and buttons. The login button
 * copies the fields into user_code, pw and ent_code_str, checks privacy consent and calls
 * LoginUtil.Login with mHandler, so the outcome comes back through handleMessage. Text watchers
 * keep the button's enabled state current and look up a matching local user for each edit.
 * lastQueryTimestamp makes sure only the newest lookup result updates the avatar and name.
 */
package com.zalrevio.mobileplatform.activity

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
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
import com.zalrevio.mobileplatform.CountryAreaUtil
import com.zalrevio.mobileplatform.MySoftDataManager
import com.zalrevio.mobileplatform.ThirdPartyServicesUtil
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
import java.util.Locale

/**
 * Login screen reached with an optional LoginParam extra; its loginPageMode decides whether fields
 * are editable and which links show.
 */
class AccountLoginActivity : SoftBaseActivity() {

    /**
     * Gives the base activity the view used as the status bar area.
     */
    override fun getStatusBarView(): View {
        return findViewById<View>(R.id.status_bar)
    }

    /**
     * Set once by initData before initView, so every later loginParam!! depends on onCreateView
     * keeping that order.
     */
    private var loginParam: LoginParam? = null

    /**
     * Snapshot of the form taken by getUserInput on each login click and read by startLogin;
     * account and tenant code are trimmed, the password is not.
     */
    private var user_code = ""
    private var pw = ""
    private var ent_code_str = ""

    /**
     * Created lazily on the first startLogin and then reused, so the same dialog is the one closed
     * in handleMessage.
     */
    private var loginUtil: LoginUtil? = null

    /**
     * Stamp of the newest user lookup; it only grows, so a result carrying a smaller stamp is
     * known to be stale.
     */
    private var lastQueryTimestamp: Long = 0

    /**
     * Local message code for avatar refreshes; msg.obj carries the matched UserInfo, or null when
     * nothing matched.
     */
    private val MSG_REFRESH_LOGO = 32769

    /**
     * Every message closes the login dialog first, including avatar refreshes, then it is
     * dispatched on msg.what.
     */
    override fun handleMessage(msg: Message) {
        if (loginUtil != null) {
            loginUtil!!.closeLoginDialog()
        }
        if (msg.what == LoginUtil.LOGIN_SUCCESS) {
            AnalysisUtil.eventTriggered(
                "20000_00_01",
                AnalysisUtil.EventType.EVENT_TYPE_COUNT
            )

            // The login outcome check gets the current loginParam and the device's own country
            // area, with an empty last argument.
            val selfCountryArea = CountryAreaUtil.getSelfCountryArea(this)
            LoginUtil.checkLoginReturnValue(this, loginParam, selfCountryArea, "")
        } else if (msg.what == LoginUtil.LOGIN_FAIL) {
            // A null response object shows nothing; otherwise the server message is shown, or the
            // generic login_fail text when that message is blank.
            val message: NewHttpUtil.BASE_RESPONSE? = msg.obj as NewHttpUtil.BASE_RESPONSE?
            if (message != null) {
                var msgStr = ""
                if (!StringUtils.isNull(message.message)) {
                    msgStr = message.message
                    showErrOnePrompt(msgStr)
                } else {
                    msgStr = getString(R.string.login_fail)
                    showErrOnePrompt(msgStr)
                }
            }

        } else if (msg.what == MSG_REFRESH_LOGO) {
            // Runs on the handler, so the lookup callback never touches the avatar and name views
            // directly.
            UserInfoUtil.refreshLogo(
                msg.obj as UserInfo?,
                findViewById<RoundedImageView>(R.id.login_icon_pic),
                findViewById<TextView>(R.id.name)
            )
        }
    }

    /**
     * The layout must be set before initView looks up views, and initData must run before initView
     * dereferences loginParam.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {

        setContentView(R.layout.activity_account_login)
        initData()
        initView()

        AppProcessControlUtil.jumpBySplashLookDetail(mHandler, false)
    }

    private fun initData() {
        // A missing or null extra falls back to a default LoginParam, so the rest of the screen
        // never handles a null one.
        loginParam = intent?.getParcelableExtra("loginParam")
        if (loginParam == null) {
            loginParam = LoginParam()
        }
    }

    private fun initView() {
        baseLayout.setBackgroundResource(R.drawable.bg_login)
        initHeadView()

        // 帐号/密码
        findViewById<ClearEdit>(R.id.account_ce)!!.editText!!.id = R.id.account
        findViewById<ClearEdit>(R.id.et_pw_ce)!!.editText!!.id = R.id.et_pw

        val privacyPolicyView = findViewById<PrivacyPolicyView>(R.id.privacyPolicyView)
        // Restores the consent checkbox from the stored IsAgreePrivacy flag, which defaults to
        // false.
        privacyPolicyView.toggleAgreePrivacyPolicy(SpfUtil.getValue("IsAgreePrivacy", false) as Boolean)

        // 测试模式下预填帐号和密码
        if (loginParam!!.loginPageMode == LoginPageMode.NORMAL.ordinal && Constants.userMode == Constants.USER_MODE.TESTIN) {
            // These prefills run before the watchers are attached, so they trigger no lookup; the
            // account may still be replaced below by a stored erp_user_code.
            findViewById<ClearEdit>(R.id.account_ce).setText("testuser01")
            findViewById<ClearEdit>(R.id.et_pw_ce).setText("1")
        }

        findViewById<ClearEdit>(R.id.ent_code_ce)!!.editText!!.id = R.id.ent_code

        // button
        ThemeUtils.getInstance().setButton(findViewById<Button>(R.id.button_login))
        // Flow is: hide the keyboard, snapshot the input, store the encrypted password, then pass
        // the consent gate. No consent shows a tip; consent already prompted logs in; otherwise
        // the privacy dialog is shown first.
        findViewById<Button>(R.id.button_login).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                //隐藏软键盘
                SoftKeyboardUtil.hideSoftKeyboard(this@AccountLoginActivity)

                getUserInput()
                // Set before the consent checks, so loginParam holds the encrypted password even
                // when this click does not start a login.
                loginParam!!.userPw = MysoftAesCrypt.encrypt(pw)

                if (!PrivacyPolicyView.isAgreePrivacyPolicy()) {
                    PrivacyPolicyView.tipAgreePrivacyPolicy(this@AccountLoginActivity)
                } else if (LoginUtil.haveTipPrivacyPolicy()) {
                    toLogin()
                } else {
                    showPrivacyPolicyDialog()
                }
            }
        })

        // Hands the same loginParam to the phone login screen and closes this one.
        findViewById<TextView>(R.id.btn_goto_phone_login).setOnClickListener {
            goToLoginV3Activity()
            finish()
        }
        ViewUtil.enlargeClickRect(findViewById<TextView>(R.id.btn_goto_phone_login), 15, 15, 15, 30)

        // 监听输入
        addTextChangeListener()
        // NORMAL mode restores the last saved account. Other modes lock the field to
        // unableEditUserCode and hide the phone login link, or clear the field when no code is
        // given.
        if (loginParam!!.loginPageMode == LoginPageMode.NORMAL.ordinal) {
            val userCode = SpfUtil.getValue("erp_user_code", "") as String
            if (!StringUtils.isNull(userCode)) {
                findViewById<ClearEdit>(R.id.account_ce).setText(userCode)
            }
            findViewById<TextView>(R.id.btn_goto_phone_login).visibility = View.VISIBLE
        } else {
            // Disabled and non-focusable together, so the locked account can be neither typed into
            // nor focused.
            if (!TextUtils.isEmpty(loginParam!!.unableEditUserCode)) {
                findViewById<ClearEdit>(R.id.account_ce).setText(loginParam!!.unableEditUserCode)
                findViewById<ClearEdit>(R.id.account_ce).setEnabled(false)
                findViewById<ClearEdit>(R.id.account_ce).setFocusableInTouchMode(false);
                findViewById<ClearEdit>(R.id.account_ce).setFocusable(false);
                findViewById<TextView>(R.id.btn_goto_phone_login).visibility = View.GONE
            } else {
                findViewById<ClearEdit>(R.id.account_ce).setText("")
                findViewById<TextView>(R.id.btn_goto_phone_login).visibility = View.VISIBLE
            }
        }

        // The tenant code follows the same mode split. TESTIN uses a fixed value, otherwise the
        // stored tenant_code is used, and the cursor is put at the end of the text.
        if (loginParam!!.loginPageMode == LoginPageMode.NORMAL.ordinal) {
            if (Constants.userMode == Constants.USER_MODE.TESTIN) {
                findViewById<ClearEdit>(R.id.ent_code_ce).setText("tenant_ci");
                findViewById<ClearEdit>(R.id.ent_code_ce)
                    .setSelection("tenant_ci".length);
            } else {
                // The same preference key is read three times here; all three reads return the
                // stored tenant code.
                if ((SpfUtil.getValue("tenant_code", "") as String).isNotEmpty()) {
                    findViewById<ClearEdit>(R.id.ent_code_ce).setText(
                        (SpfUtil.getValue(
                            "tenant_code",
                            ""
                        ) as String)
                    )
                    findViewById<ClearEdit>(R.id.ent_code_ce).setSelection(
                        (SpfUtil.getValue(
                            "tenant_code",
                            ""
                        ) as String).length
                    )
                } else {
                    findViewById<ClearEdit>(R.id.ent_code_ce).setText("")
                    findViewById<ClearEdit>(R.id.ent_code_ce).setSelection(0)
                }
            }
        } else {
            // Locks the tenant code just as the account is locked above when the caller supplies
            // one.
            if (!TextUtils.isEmpty(loginParam!!.unableEditTenantCode)) {
                findViewById<ClearEdit>(R.id.ent_code_ce)
                    .setText(loginParam!!.unableEditTenantCode)
                findViewById<ClearEdit>(R.id.ent_code_ce).setEnabled(false)
                findViewById<ClearEdit>(R.id.ent_code_ce).setFocusableInTouchMode(false);
                findViewById<ClearEdit>(R.id.ent_code_ce).setFocusable(false);
            } else {
                findViewById<ClearEdit>(R.id.ent_code_ce).setText("")
                findViewById<ClearEdit>(R.id.ent_code_ce).setSelection(0)
            }
        }

        findViewById<TextView>(R.id.help_tip).setOnClickListener {
            // Opens the login help page at a path on the V3 server address.
            val urlPath = Constant.getV3AddressURL(true, "/wzshelp/login/list-login.html")
            WebAppActivity.jumpToWebPage(JumpParam(this@AccountLoginActivity, urlPath))
        };

        // Evaluated once after all prefills, so the button is correct even when no setText call
        // fired a watcher, e.g. disabled when all fields are empty.
        enableLogin()
        initEnvironmentLayout()
        // The close icon appears only outside NORMAL mode, where it just finishes this screen.
        if (loginParam!!.loginPageMode == LoginPageMode.NORMAL.ordinal) {
            findViewById<ImageView>(R.id.switchAccountClose).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.switchAccountClose).visibility = View.VISIBLE
            ViewUtil.enlargeClickRect(
                findViewById<ImageView>(R.id.switchAccountClose),
                15,
                15,
                15,
                30
            )
            findViewById<ImageView>(R.id.switchAccountClose).setOnClickListener {
                finish()
            }
        }
    }

    // 开始登录
    override fun onBottomOkCallBack() {
        // The base activity's OK callback starts the third-party services before the login that
        // the click handler would otherwise start directly.
        ThirdPartyServicesUtil.initAll()
        toLogin()
    }

    private fun toLogin() {
        if (!startLogin()) {
            // 网络异常或没有网络
            ToastUtil.showToastDefault(baseContext, R.string.no_net)
        }
    }

    /**
     * A single-button dialog whose button only dismisses it; used for login failure text.
     */
    private fun showErrOnePrompt(str: String) {
        val dialog = OneBtnPromptDialog(this)
        dialog.setPromptBtnText(R.string.account_login_ok)
        dialog.setPromptBtnClick(object : View.OnClickListener {

            override fun onClick(v: View?) {
                dialog.closePromptDialog()
            }
        })
        dialog.showPromptDialog(str)
    }

    /**
     * The environment switcher is hidden in PRODUCT mode. Otherwise its selected button mirrors
     * Constants.productMode. A click changes the cloud URL and the global mode, then repeats the
     * user lookup, because that lookup is keyed by productMode.
     */
    private fun initEnvironmentLayout() {
        if (Constants.PRODUCT_MODE.PRODUCT == Constants.productMode) {
            findViewById<View>(R.id.layout_environment).visibility = View.GONE
        } else {
            findViewById<View>(R.id.layout_environment).visibility = View.VISIBLE
            if (Constants.PRODUCT_MODE.QA == Constants.productMode) {
                findViewById<Button>(R.id.btn_qa).isSelected = true
                findViewById<Button>(R.id.btn_develop).isSelected = false
            } else {
                findViewById<Button>(R.id.btn_qa).isSelected = false
                findViewById<Button>(R.id.btn_develop).isSelected = true
            }

            findViewById<Button>(R.id.btn_qa).setOnClickListener {
                findViewById<Button>(R.id.btn_qa).isSelected = true
                findViewById<Button>(R.id.btn_develop).isSelected = false
                MySoftDataManager.getInstance().setMySoftCloudUrl(Constant.SERVER_ADDRESS_V3_QA)
                Constants.productMode = Constants.PRODUCT_MODE.QA
                getUserInfoByEntCodeAndUserCode()
            }

            findViewById<Button>(R.id.btn_develop).setOnClickListener {
                findViewById<Button>(R.id.btn_qa).isSelected = false
                findViewById<Button>(R.id.btn_develop).isSelected = true
                MySoftDataManager.getInstance().setMySoftCloudUrl(Constant.SERVER_ADDRESS_V3_DEV)
                Constants.productMode = Constants.PRODUCT_MODE.DEVELOP
                getUserInfoByEntCodeAndUserCode()
            }

            if (Constants.userMode == Constants.USER_MODE.TESTIN) {
                // performClick runs the develop listener, so TESTIN builds also switch the URL and
                // mode, not just the button state.
                findViewById<Button>(R.id.btn_develop).performClick()
            }
        }

    }

    /**
     * Called only from the login click; the password keeps its spaces while the two codes are
     * trimmed.
     */
    private fun getUserInput() {
        ent_code_str = findViewById<ClearEdit>(R.id.ent_code_ce).text.toString().trim()

        user_code = findViewById<ClearEdit>(R.id.account_ce).text.toString().trim()
        pw = findViewById<ClearEdit>(R.id.et_pw_ce).text.toString()
    }

    /**
     * Returns LoginUtil.Login's boolean, which toLogin treats as network trouble when false; the
     * real result arrives later on mHandler.
     */
    private fun startLogin(): Boolean {
        if (loginUtil == null) {
            LogUtil.i(javaClass, "new LoginUtil(this)........")
            loginUtil = LoginUtil(this)
        }

        // 启动登录
        return loginUtil!!.Login(
            user_code,
            pw,
            ent_code_str,
            Constant.LOGIN_TYPE_ACCOUNT,
            mHandler,
            true,
            loginParam!!.toAddGroupKey
        )
    }

    /**
     * Watcher for the tenant code (filterSpace true) and the account (false). It strips blanks
     * except in AUTO_TEST and TESTIN modes, then updates the button and repeats the user lookup.
     */
    inner class MyTextWatcher(private val filterSpace: Boolean, private val editText: EditText) :
        TextWatcher {

        override fun afterTextChanged(s: Editable) {

            if (filterSpace && Constants.USER_MODE.AUTO_TEST != Constants.userMode
                && Constants.USER_MODE.TESTIN != Constants.userMode
            ) {
                if (s.toString().contains(" ")) {
                    val selectionEnd = editText.selectionEnd
                    val afterString = StringUtils.replaceAllBlank(s.toString())
                    // Detached around setText so the rewrite does not re-enter afterTextChanged,
                    // then reattached.
                    editText.removeTextChangedListener(this)
                    editText.setText(afterString)
                    val selection =
                        StringUtils.getSelection(s.toString(), afterString, selectionEnd)
                    // The computed caret is applied only when it lies within the new text, since
                    // setSelection rejects positions past its end.
                    if (selection in 0..afterString.length) {
                        editText.setSelection(selection)
                    }
                    editText.addTextChangedListener(this)
                    LogUtil.i(javaClass, "afterString=$afterString beforString=$s")
                }
            }
            // Runs for every edit, whether or not blanks were removed, and also for setText calls
            // made after the watchers are attached.
            enableLogin()
            getUserInfoByEntCodeAndUserCode()
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }
    }

    private fun addTextChangeListener() {
        findViewById<ClearEdit>(R.id.ent_code_ce).addTextChangedListener(
            MyTextWatcher(
                true,
                findViewById<ClearEdit>(R.id.ent_code_ce).editText!!
            )
        )
        findViewById<ClearEdit>(R.id.account_ce).addTextChangedListener(
            MyTextWatcher(
                false,
                findViewById<ClearEdit>(R.id.account_ce).editText!!
            )
        )
        // The password watcher only toggles the button; the lookup keys on tenant and account
        // alone.
        findViewById<ClearEdit>(R.id.et_pw_ce).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                enableLogin()
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
    }

    /**
     * Lowercases both codes with the default locale and queries local users for the current
     * productMode. The fresh stamp goes with the query and comes back in the result. Both fields
     * must be non-empty, or the avatar is reset instead.
     */
    private fun getUserInfoByEntCodeAndUserCode() {
        // maxOf keeps stamps strictly increasing within one millisecond, e.g. now 1000 and last
        // 1000 gives 1001.
        lastQueryTimestamp = maxOf(System.currentTimeMillis(), lastQueryTimestamp + 1)

        val entCode = findViewById<ClearEdit>(R.id.ent_code_ce).text.toString().trim()
        val erpUserCode = findViewById<ClearEdit>(R.id.account_ce).text.toString().trim()
        if (!TextUtils.isEmpty(entCode) && !TextUtils.isEmpty(erpUserCode)) {
            UserInfoUtil.selectByTenantCodeAndErpUserCode(
                entCode.toLowerCase(Locale.getDefault()),
                erpUserCode.toLowerCase(Locale.getDefault()),
                Constants.productMode.value(),
                lastQueryTimestamp,
                object : UserInfoUtil.DbUserInfoSelectInterface {
                    override fun onResult(result: UserInfoUtil.QueryResultUserInfo?) {
                        if (result != null) {
                            // Drops out-of-order answers, e.g. typing "a" then "ab" issues stamps
                            // 1001 and 1002, and a late answer stamped 1001 is ignored.
                            if (result.queryTimestamp < lastQueryTimestamp) {
                                return
                            }
                            if (result.results == null || result.results.isEmpty()) {
                                LogUtil.i(javaClass, "没有找到任何匹配项");
                                // An empty result posts a null user, so the refresh handles the
                                // no-match case.
                                mHandler.sendMessage(
                                    mHandler.obtainMessage(
                                        MSG_REFRESH_LOGO,
                                        null
                                    )
                                );
                            } else {
                                // Only the first match is used when several users share the codes.
                                val matchUser = result.results[0];
                                LogUtil.i(javaClass, matchUser.toString());
                                mHandler.sendMessage(
                                    mHandler.obtainMessage(
                                        MSG_REFRESH_LOGO,
                                        matchUser
                                    )
                                );
                            }
                        }
                    }
                })
        } else {
            // Without both codes, the background is cleared, the launcher icon is shown as the
            // thumbnail and the default welcome text is restored.
            ViewUtil.setBackground(findViewById<RoundedImageView>(R.id.login_icon_pic), null)
            ContactManager.showThumbnail(
                "",
                findViewById<RoundedImageView>(R.id.login_icon_pic),
                com.zhihu.matisse.R.mipmap.ic_launcher
            )
            findViewById<TextView>(R.id.name).setText(R.string.login_welcome_1)
        }
    }

    private fun enableLogin() {
        // Account and tenant code count only when non-blank after trimming, but a password of
        // spaces alone counts as filled.
        val enable = !TextUtils.isEmpty(findViewById<ClearEdit>(R.id.account_ce).text.toString().trim())
                && !TextUtils.isEmpty(findViewById<ClearEdit>(R.id.et_pw_ce).text.toString())
                && !TextUtils.isEmpty(findViewById<ClearEdit>(R.id.ent_code_ce).text.toString().trim())
        findViewById<Button>(R.id.button_login).isEnabled = enable
    }

    private fun goToLoginV3Activity() {
        val intent = Intent(this, LoginV3Activity::class.java)
        intent.putExtra("loginParam", loginParam)
        startActivity(intent)
    }

    private fun initHeadView() {
        goneHeadView()
    }

    /**
     * Back moves the whole task to the background instead of finishing this screen.
     */
    override fun onBackPressedSupport() {
        moveTaskToBack(true);
    }

}
