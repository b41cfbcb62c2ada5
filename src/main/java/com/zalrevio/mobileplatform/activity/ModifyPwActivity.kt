/*
 * Lets the signed-in user change their login password in one of three modes picked by the
 * launching intent: stored phone plus old password, SMS captcha, or account with old password.
 * initData reads the phone and mode. initView then shows the matching fields, attaches shared
 * watchers to every input and, in captcha mode, requests a code and starts a resend countdown. The
 * header Finish button is enabled only while the visible fields pass length checks. Tapping it
 * verifies the old password or captcha on the server before pwModify submits the new password;
 * failed old-password checks are counted in shared preferences.
 */
package com.zalrevio.mobileplatform.activity

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Message
import android.text.Editable
import android.text.InputFilter
import android.text.Selection
import android.text.Spannable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrevio.common.http.Constant
import com.zalrevio.common.http.NetWorkUtil
import com.zalrevio.common.http.NewHttpUtil
import com.zalrevio.common.util.DensityUtils
import com.zalrevio.common.util.SpfUtil
import com.zalrevio.common.util.StringUtils
import com.zalrevio.mobileplatform.schedule.util.ScheduleHelper
import com.zalrevio.mobileplatform.theme.ThemeUtils
import com.zalrevio.util.PwVerifyUtil
import com.zalrevio.util.ToastUtil
import com.zalrevio.weizhushou.R
import com.zalrevio.widget.MySoftPop

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_modify_pw.*

import org.apache.http.Header

class ModifyPwActivity: SoftBaseActivity(){
    /**
     * Created only in CAPTCHA mode by initTimeCount, so every use goes through a null-safe call;
     * cancelled and cleared in onDestroy.
     */
    private var timeCount:TimeCount? = null
    /**
     * Stored as the enum ordinal, not the enum itself, because it travels as an int intent extra
     * and is compared against ordinals everywhere below.
     */
    private var modifyPwWay = ModifyPwWay.PHONE_OLD_PW.ordinal
    private lateinit var phone:String
    /**
     * Shared ceiling: it blocks sending captchas in getCaptcha and blocks submitting in
     * executePwModify once the matching stored count reaches 10.
     */
    private val countLimit = 10 //错误次数上限
    /**
     * Countdown of 30000 ms ticking every 1000 ms, so the resend button stays disabled for about
     * 30 seconds.
     */
    private val millisInFuture:Long = 30000
    private val countDownInterval:Long = 1000

    /**
     * Attached to all four inputs, including hidden ones, so any edit re-evaluates the whole form
     * for the current mode and enables or disables the Finish button.
     */
    private val rightTwoEnableListener = object :TextWatcher{
        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }

        // Each mode block returns early when its fields pass; reaching the end means the active
        // mode failed its checks, so the button is disabled.
        override fun afterTextChanged(s: Editable?) {
            if(modifyPwWay == ModifyPwWay.PHONE_OLD_PW.ordinal){
                // Only PHONE_OLD_PW demands a 6–20 character original password; ACCOUNT below only
                // requires it to be non-empty, matching the removal of its input filters in
                // toggleViewMode.
                if(originalPwEt.text.toString().length >= 6 &&
                        originalPwEt.text.toString().length <= 20 &&
                        newPwEt.text.toString().length >= 6 &&
                        newPwEt.text.toString().length <= 20 &&
                        confirmPwEt.text.toString().length >= 6 &&
                        confirmPwEt.text.toString().length <= 20){
                    setRightLayoutEnable(true)
                    return
                }
            }

            if(modifyPwWay == ModifyPwWay.CAPTCHA.ordinal){
                if(captchaEt.text.toString().isNotEmpty() &&
                        newPwEt.text.toString().length >= 6 &&
                        newPwEt.text.toString().length <= 20 &&
                        confirmPwEt.text.toString().length >= 6 &&
                        confirmPwEt.text.toString().length <= 20){
                    setRightLayoutEnable(true)
                    return
                }
            }

            if(modifyPwWay == ModifyPwWay.ACCOUNT.ordinal){
                if(originalPwEt.text.toString().isNotEmpty() &&
                        newPwEt.text.toString().length >= 6 &&
                        newPwEt.text.toString().length <= 20 &&
                        confirmPwEt.text.toString().length >= 6 &&
                        confirmPwEt.text.toString().length <= 20){
                    setRightLayoutEnable(true)
                    return
                }
            }

            setRightLayoutEnable(false)
        }
    }


    override fun onCreateView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_modify_pw)

        // initData must run first: initView reads phone and modifyPwWay, and the text watchers
        // copy modifyPwWay when they are constructed.
        initData()
        initView()
    }

    private fun initData(){
        // lateinit field; assigned here before any captcha request or label update uses it.
        phone = SpfUtil.getValue("phone","") as String
        intent?.run {
            // A missing extra or absent intent leaves the PHONE_OLD_PW default.
            modifyPwWay = getIntExtra("modifyPwWay",ModifyPwWay.PHONE_OLD_PW.ordinal)
        }
    }

    private fun initView(){
        setLeftLabelVisibility(View.VISIBLE)
        setLeftLableText(R.string.pw_modify)

        setRightTwoVisibility(View.VISIBLE)
        setRightTwoContent(R.string.finish)
        val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                DensityUtils.dip2px(20f)
        )
        lp.rightMargin = DensityUtils.dip2px(12f)
        setRightTwoLayoutParams(lp)
        setRightTwoLayoutClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                executePwModify()
            }
        })

        phoneLabel.text = phone

        // Each input gets its own focus listener and clear-icon watcher, plus the shared
        // rightTwoEnableListener that drives the Finish button.
        captchaEt.onFocusChangeListener = EtOnFocusChangeListener(captchaEt,captchaClear)
        captchaEt.addTextChangedListener(EtTextChangedListener(baseContext,captchaEt,captchaClear,modifyPwWay))
        captchaEt.addTextChangedListener(rightTwoEnableListener)
        captchaClear.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                captchaEt.setText("")
            }
        })
        // Must run before the getCaptcha call at the end of initView; otherwise timeCount is still
        // null and the first countdown silently never starts.
        initTimeCount()
        sendCode.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                getCaptcha()
            }
        })
        ThemeUtils.getInstance().setButton(sendCode)

        originalPwEt.onFocusChangeListener = EtOnFocusChangeListener(originalPwEt,originalPwClear)
        originalPwEt.addTextChangedListener(EtTextChangedListener(baseContext,originalPwEt,originalPwClear,modifyPwWay))
        originalPwEt.addTextChangedListener(rightTwoEnableListener)
        originalPwClear.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                originalPwEt.setText("")
            }

        })


        newPwEt.onFocusChangeListener = EtOnFocusChangeListener(newPwEt,newPwClear)
        newPwEt.addTextChangedListener(EtTextChangedListener(baseContext,newPwEt,newPwClear,modifyPwWay))
        newPwEt.addTextChangedListener(rightTwoEnableListener)
        newPwClear.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                newPwEt.setText("")
            }
        })

        confirmPwEt.onFocusChangeListener = EtOnFocusChangeListener(confirmPwEt,confirmPwClear)
        confirmPwEt.addTextChangedListener(EtTextChangedListener(baseContext,confirmPwEt,confirmPwClear,modifyPwWay))
        confirmPwEt.addTextChangedListener(rightTwoEnableListener)
        confirmPwClear.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                confirmPwEt.setText("")
            }

        })

        toggleViewMode()
        // Also seeds showPw.tag with false, which the click handler below casts to Boolean;
        // clicking before this ran would fail the cast on a null tag.
        togglePwShow(false)
        showPw.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                val isShowPw = p0?.tag as Boolean
                togglePwShow(!isShowPw)
            }
        })

        // Start disabled because every field is empty when the screen opens.
        setRightLayoutEnable(false)

        //验证码方式，进入页面即发送验证码
        getCaptcha()
    }

    /**
     * Drives the resend button: disabled and showing whole seconds left while running, re-enabled
     * with its label restored on finish.
     */
    class TimeCount(var sendCode:TextView,millisInFuture:Long,countDownInterval:Long)
        :CountDownTimer(millisInFuture,countDownInterval){

        override fun onFinish() {
            sendCode.isEnabled = true
            sendCode.setText(R.string.pw_send_code)
        }

        override fun onTick(millisUntilFinished: Long) {
            sendCode.isEnabled = false
            // Integer division truncates, e.g. 29500 ms left shows "29s".
            sendCode.setText("${millisUntilFinished/1000}s")
        }
    }

    private fun initTimeCount(){
        if(modifyPwWay == ModifyPwWay.CAPTCHA.ordinal){
            timeCount = TimeCount(sendCode,millisInFuture,countDownInterval)
        }
    }

    private fun getCaptcha() {
        // Outside CAPTCHA mode this method does nothing, so the unconditional call at the end of
        // initView has no effect in the other modes.
        if(modifyPwWay == ModifyPwWay.CAPTCHA.ordinal){//[用户输入 当前登录用户手机号 修改登录密码] 需要验证 验证码、新密码
            // Reads the count stored under PwVerifyUtil's per-phone captcha key; this activity
            // never writes that key itself.
            val errorCount = SpfUtil.getValue(PwVerifyUtil.getCaptchaCacheKey(phone), 0) as Int
            if(errorCount >= countLimit){
                showTip(getString(R.string.captcha_login_captcha_counts_limit), null)
                return
            }
            // When the request cannot be sent, a toast appears and the countdown is not started,
            // so the button stays usable for a retry.
            if(!PwVerifyUtil.getCaptcha(this, Constant.CAPTCHA_VERIFY, phone, null)){
                ToastUtil.showToastDefault(baseContext, getString(R.string.captcha_login_captcha_network_unavailable))
                return
            }

            timeCount?.start()
        }
    }

    private fun toggleViewMode(){
        //根据密码修改方式，展示相应ui
        if(modifyPwWay == ModifyPwWay.PHONE_OLD_PW.ordinal){//[用户输入 当前登录用户手机号 修改登录密码] 需要验证 原密码、新密码
            captchaTipLayout.visibility = View.GONE
            captchaLayout.visibility = View.GONE
            originalPwLayout.visibility = View.VISIBLE
            newPwLayout.visibility = View.VISIBLE
            confirmPwLayout.visibility = View.VISIBLE
        }else if(modifyPwWay == ModifyPwWay.CAPTCHA.ordinal){//[用户输入 当前登录用户手机号 修改登录密码] 需要验证 验证码、新密码
            captchaTipLayout.visibility = View.VISIBLE
            captchaLayout.visibility = View.VISIBLE
            originalPwLayout.visibility = View.GONE
            newPwLayout.visibility = View.VISIBLE
            confirmPwLayout.visibility = View.VISIBLE
        }else{//账号方式，需要验证 原密码、新密码
            captchaTipLayout.visibility = View.GONE
            captchaLayout.visibility = View.GONE
            originalPwLayout.visibility = View.VISIBLE
            originalPwEt.setHint(R.string.pw_original_account_hint)
            //清除原密码输入框的输入过滤器
            originalPwEt.filters = arrayOf<InputFilter>()
            newPwLayout.visibility = View.VISIBLE
            confirmPwLayout.visibility = View.VISIBLE
        }
    }

    private fun executePwModify(){
        //手机号+验证码+新密码方式，可忽略错误次数
        //旧密码次数超过限制不能再次提交修改
        if(modifyPwWay == ModifyPwWay.PHONE_OLD_PW.ordinal || modifyPwWay == ModifyPwWay.ACCOUNT.ordinal){
            val errorCount = getCurrentErrorCountValue()
            if(errorCount >= countLimit){
                showTip(getString(R.string.pw_old_error_too_much), null)
                return
            }

            // Old-password modes compare new, confirm and original fields only after the server
            // accepts the old password.
            pwVerify()
        }else if(modifyPwWay == ModifyPwWay.CAPTCHA.ordinal){
            pwVerifyByCaptcha()
        }
    }

    private fun pwVerify(){
        // Without a network, return before showing the progress dialog so nothing is left
        // spinning.
        val mNsr = NewHttpUtil.getInstance().netStatus
        if (mNsr === NetWorkUtil.NetType.noneNet) {
            ToastUtil.showToastDefault(baseContext, R.string.no_net)
            return
        }
        showProgressDialog()
        PwVerifyUtil.verifyPassword(this,originalPwEt.text.toString().trim(),null, object : PwVerifyUtil.PwVerify {
            override fun onResult(success: Boolean, response: NewHttpUtil.BASE_RESPONSE?) {
                if(success){
                    // All comparisons use trimmed text, matching the trimmed values sent to the
                    // server.
                    if(newPwEt.text.toString().trim() != confirmPwEt.text.toString().trim()){
                        showTip(getString(R.string.pw_new_confirm_diff), null)
                        return
                    }
                    if(newPwEt.text.toString().trim() == originalPwEt.text.toString().trim()){
                        showTip(getString(R.string.pw_new_old_same), null)
                        return
                    }

                    // pwModify reads the EditTexts, so it is posted to the UI thread because this
                    // callback's thread is not guaranteed.
                    runOnUiThread { pwModify() }
                }else{
                    //旧密码错误，增加错误次数
                    if(response != null &&  (response.code == -2 || response.code == -4)){
                        showTip(getString(R.string.pw_old_error_tip), null)
                        pwVerifyErrorCountIncrease()
                    }else{
                        if(response != null && response.message.isNotEmpty()){
                            showTip(response.message, null)
                        }else{
                            showTip(getString(R.string.pw_old_error_tip), null)
                            pwVerifyErrorCountIncrease()
                        }
                    }
                }
            }
        })
    }

    private fun pwVerifyByCaptcha(){
        val mNsr = NewHttpUtil.getInstance().netStatus
        if (mNsr === NetWorkUtil.NetType.noneNet) {
            ToastUtil.showToastDefault(baseContext, R.string.no_net)
            return
        }
        showProgressDialog()
        // Unlike pwVerify, a wrong captcha never touches an error count, and there is no
        // old-password comparison because that field is hidden in this mode.
        PwVerifyUtil.verifyCaptcha(this, phone, captchaEt.text.toString().trim(),
            LoginUtil.VERIFY_CAPTCHA_ACTION.DEFAULT.value(), object : PwVerifyUtil.CaptchaVerify{
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseString: String?) {
                    if(statusCode == 200 && !StringUtils.isNull(responseString)){
                        val response = NewHttpUtil.preProcessResponse(responseString)
                        if (response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                            if(newPwEt.text.toString().trim() != confirmPwEt.text.toString().trim()){
                                showTip(getString(R.string.pw_new_confirm_diff), null)
                                return
                            }

                            // Called directly from the callback, unlike pwVerify, which wraps the
                            // same call in runOnUiThread.
                            pwModify()
                        } else {
                            if (response.message.isNotEmpty()) {
                                showTip(response.message, null)
                            } else {
                                showTip(getString(R.string.pw_captcha_error), null)
                            }
                        }
                    }else{
                        showTip(getString(R.string.pw_captcha_error), null)
                    }
                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String?, throwable: Throwable?) {
                    showTip(getString(R.string.pw_captcha_error), null)
                }
            })
    }

    /**
     * Expects the progress dialog from the verify step to still be showing. Every branch either
     * hides it or calls showTip, which hides it.
     */
    fun pwModify() {
        val mNsr = NewHttpUtil.getInstance().netStatus
        if (mNsr === NetWorkUtil.NetType.noneNet) {
            hideProgressDialog()
            ToastUtil.showToastDefault(baseContext, R.string.no_net)
        } else {
            PwVerifyUtil.modifyPw(this, newPwEt.text.toString().trim(), object : PwVerifyUtil.PwModify {
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseString: String?) {
                    if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                        val response = NewHttpUtil.preProcessResponse(responseString)
                        if (response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                            // Logout runs only when the user taps the dialog button, after the
                            // success message has been read.
                            showTip(getString(R.string.pw_modify_success)) {
                                LoginUtil.logout(this@ModifyPwActivity)
                            }
                        } else if (!TextUtils.isEmpty(response.message)) {
                            showTip(response.message, null)
                        } else {
                            showTip(getString(R.string.pw_modify_fail), null)
                        }
                    } else {
                        //修改失败
                        showTip(getString(R.string.pw_modify_fail), null)
                    }
                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String?, throwable: Throwable?) {
                    //修改失败
                    showTip(getString(R.string.pw_modify_fail), null)
                }
            })
        }
    }

    private fun togglePwShow(isShowPw:Boolean){
        if(isShowPw){
            // The on state takes its drawable from ThemeUtils, so it follows the theme; the off
            // state uses a fixed resource.
            showPw.background = ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_switch_on)
        }else{
            showPw.setBackgroundResource(R.drawable.ic_svg_switch_off)
        }

        //显示或隐藏 新密码 、原密码
        setPwVisibility(originalPwEt,isShowPw)
        setPwVisibility(newPwEt,isShowPw)
        setPwVisibility(confirmPwEt,isShowPw)
        //记录当前 密码显示
        showPw.tag = isShowPw
    }

    private fun setPwVisibility(view: EditText,visibility:Boolean){
        if(visibility){
            view.transformationMethod = HideReturnsTransformationMethod.getInstance()
        }else{
            view.transformationMethod = PasswordTransformationMethod.getInstance()
        }
        // Moves the cursor to the end, so it stays after the last character once the display mode
        // changes.
        Selection.setSelection(view.text as Spannable, view.text.length)
    }

    private fun setRightLayoutEnable(b:Boolean){
        // Enabling and recolouring are done together: primary theme colour when enabled, the
        // disabled text colour otherwise.
        mHeadView.setRightTwoLayoutEnable(b)
        mHeadView.getRightTwo()?.setTextColor(if (b) ThemeUtils.sPrimaryColor else ContextCompat.getColor(this, R.color.text_disable))
    }

    fun pwVerifyErrorCountIncrease(){
        // Read-modify-write on today's key; the next failure after a count of 9 stores 10, which
        // executePwModify then rejects.
        SpfUtil.setValue(errorCacheKey(), getCurrentErrorCountValue() + 1)
    }



    /**
     * Key is the stored user id, the current date formatted by ScheduleHelper.format1, and the
     * mode ordinal joined by "-". Counts therefore start again at zero once the formatted date
     * changes, and each mode counts separately for each user.
     */
    private fun errorCacheKey(): String {
        val ca = Calendar.getInstance()
        val nowDate = ScheduleHelper.format1.format(ca.time)
        val key = SpfUtil.getValue("wzs_user_id", "") as String + "-" + nowDate + "-" + modifyPwWay
        return key
    }

    private fun getCurrentErrorCountValue(): Int {
        val errorCount = SpfUtil.getValue(errorCacheKey(), 0) as Int
        return errorCount
    }

    /**
     * Safe to call from network callbacks: the dialog is built on the UI thread. Tapping outside
     * cannot dismiss it, and a null callBack gives a button that only closes it.
     */
    fun showTip(error: String,callBack: (() -> Unit)?) {
        hideProgressDialog()
        runOnUiThread {
            val config = MySoftPop.Config()
            config.setOutSideCancel(false)
            config.setContentStr(error)
            config.setOneClick(callBack)
            MySoftPop.showOneBtnDialog(this@ModifyPwActivity, config)
        }
    }

    override fun handleMessage(msg: Message?) {
    }

    /**
     * Uses INVISIBLE rather than GONE, so the input keeps its width whether or not the clear icon
     * shows.
     */
    class EtOnFocusChangeListener(var editText: EditText,var clear:ImageView):View.OnFocusChangeListener{
        override fun onFocusChange(p0: View?, hasFocus: Boolean) {
            if (hasFocus && editText.text.isNotEmpty()) {
                clear.visibility = View.VISIBLE
            } else {
                clear.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * modifyPwWay is copied at construction, so it only matters that initData ran before initView
     * created these watchers.
     */
    class EtTextChangedListener(var context:Context,var editText: EditText,var clear:ImageView,var modifyPwWay:Int):TextWatcher{
        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }

        override fun afterTextChanged(p0: Editable?) {
            //以空格开头时，去除前后空白字符
            val input = p0.toString()
            // Trimming runs only when the text begins with a space; trailing blanks alone are
            // kept.
            if(input.startsWith(" ")){
                val text = p0.toString()
                var s = 0
                var e = text.length-1
                var start = false
                // Two-phase scan treating every char <= ' ' as blank: first advance s to the first
                // non-blank, then pull e back to the last non-blank. "  ab " gives s=2, e=3 and
                // yields "ab". An all-blank input ends with s past e, so subSequence(s, e + 1) is
                // empty.
                while(s<=e){
                    val blank = text[if (start) e else s] <= ' '
                    if(!start){
                        if(!blank){
                            start = true
                        }else{
                            s ++
                        }
                    }else{
                        if(!blank){
                            break
                        }
                        e --
                    }
                }
                // setText re-enters this watcher, but the new text no longer starts with a space,
                // so this branch is not repeated.
                editText.setText(text.subSequence(s, e + 1).toString())
            }
            //密码长度大于20无法继续输入，并且toast提示：密码长度不能超过20位！
            if(((editText.id == R.id.originalPwEt && modifyPwWay == ModifyPwWay.PHONE_OLD_PW.ordinal) || editText.id == R.id.newPwEt || editText.id == R.id.confirmPwEt) && p0.toString().length > 20){
                val s = p0.toString().substring(0,20)
                editText.setText(s)
                Selection.setSelection(editText.text as Spannable, editText.text.length)
                ToastUtil.showToastDefault(context, R.string.login_pw_very_long)
            }

            // Only flips between INVISIBLE and VISIBLE, so a clear icon set to GONE is never
            // changed here.
            if (clear.visibility == View.INVISIBLE && p0.toString().isNotEmpty()) {
                clear.visibility = View.VISIBLE
            } else if (clear.visibility == View.VISIBLE && p0.toString().isEmpty()) {
                clear.visibility = View.INVISIBLE
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops pending ticks so the timer no longer updates sendCode once the activity is
        // destroyed.
        timeCount?.cancel()
        timeCount = null
    }
}
