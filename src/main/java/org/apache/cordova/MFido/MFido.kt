/*
 * Exposes two Cordova actions: one reports whether FIDO is enabled, the other runs a FIDO
 * authentication that walks through UAF registration, authentication and deregistration. Each step
 * runs on the Cordova thread pool and follows the same pattern. FidoSettingUtil fetches a
 * uafRequest from the server, and processUAFOperation passes it to the SDK together with one
 * success Handler and the shared error Handler. That success Handler then sends the SDK's response
 * back to the server. Registration success leads straight into authentication, deregistration
 * success offers to register again, and authentication success resolves the JavaScript callback.
 * Every Handler and dialog reads the callbackContext field and the userverification method when it
 * fires.
 */
package org.apache.cordova.MFido

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Message

import cn.com.dalrevex.fido.FidoSDK
import cn.com.dalrevex.fido.bean.uafclient.UAFMessage

import com.zalrevio.common.http.NewHttpUtil
import com.zalrevio.common.util.LogUtil
import com.zalrevio.common.util.SpfUtil
import com.zalrevio.gray.GrayUtil
import com.zalrevio.mobileplatform.activity.SoftBaseActivity
import com.zalrevio.mobileplatform.fido.activity.FidoSettingActivity
import com.zalrevio.mobileplatform.fido.entity.StatusTag
import com.zalrevio.mobileplatform.fido.entity.UserVerify
import com.zalrevio.mobileplatform.fido.util.FidoSettingUtil
import com.zalrevio.util.PwVerifyUtil
import com.zalrevio.util.ToastUtil
import com.zalrevio.weizhushou.R
import com.zalrevio.widget.MySoftPop

import java.lang.ref.WeakReference

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.yzs.PluginUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * fido
 */

class MFido : CordovaPlugin() {
    // 认证方式
    private var userverification: Int = UserVerify.FINGERPRINT.value()

    /**
     * Set in pluginInitialize. Any request or response method that runs before then fails with an
     * uninitialized lateinit access.
     */
    private lateinit var fidoSDK: FidoSDK

    /**
     * Replaced on every execute call. The Handlers and dialog buttons read this field when they
     * fire, not when the request started, so a newer execute call takes over any result that is
     * still pending.
     */
    private var callbackContext: CallbackContext? = null

    /**
     * The three success Handlers take their payload from msg.obj. The error Handler instead reads
     * a short stored under "ERROR" in msg.data. All four are built once in initProcessUAFHandler.
     */
    private lateinit var authSuccess: Handler
    private lateinit var regSuccess: Handler
    private lateinit var deregSuccess: Handler
    private lateinit var error: Handler

    /**
     * The Handlers must exist before any processUAFOperation call, because each request passes
     * them to the SDK for its result.
     */
    override fun pluginInitialize() {
        super.pluginInitialize()
        initUserVerification()
        fidoSDK = FidoSDK.getInstance(cordova.activity)
        // 初始化认证回调
        initProcessUAFHandler()
    }

    /**
     * 初始化用户认证方式
     */
    private fun initUserVerification() {
        // A stored choice other than NONE wins. With NONE, the first device-supported way is used.
        // If that list is null or empty, userverification keeps its current value, which is
        // FINGERPRINT on first run.
        val configUserVerify = FidoSettingUtil.getLocalUserVerify()
        if (configUserVerify == UserVerify.NONE.value()) {
            val supportWays = FidoSettingUtil.deviceSupportAuthWays()
            if (!supportWays.isNullOrEmpty()) {
                userverification = supportWays[0]
            }
        } else {
            userverification = configUserVerify
        }

        // 初始化手势相关操作
        if (userverification == UserVerify.GESTURE.value()) {
            // Gesture setup runs only when gesture is the chosen method. onActivityResult calls
            // this method again, so switching to gesture in the settings screen also runs it.
            FidoSettingUtil.initGesture(cordova.activity)
        }
    }

    /**
     * 初始化认证回调
     */
    private fun initProcessUAFHandler() {
        // A message with a null obj is only skipped, so no callback is completed for it. A
        // non-null obj must be a UAFMessage, or the cast throws.
        authSuccess = object : StaticHandler(cordova.activity) {
            override fun handleMessage(msg: Message?) {
                if (msg?.obj != null) {
                    LogUtil.i(TAG, msg.obj.toString())
                    val uafResponse: UAFMessage = msg.obj as UAFMessage
                    authFidoResponse(callbackContext, uafResponse)
                }
            }
        }

        // Registration success sends the SDK response to the server through openFidoResponse.
        regSuccess = object : StaticHandler(cordova.activity) {
            override fun handleMessage(msg: Message?) {
                if (msg?.obj != null) {
                    LogUtil.i(TAG, msg.obj.toString())
                    val uafResponse: UAFMessage = msg.obj as UAFMessage
                    openFidoResponse(callbackContext, uafResponse)
                }
            }
        }

        // Deregistration success only logs msg.obj and then asks the user whether to register
        // again.
        deregSuccess = object : StaticHandler(cordova.activity) {
            override fun handleMessage(msg: Message?) {
                if (msg?.obj != null) {
                    LogUtil.i(TAG, msg.obj.toString())
                    fingerPrintChangeReOpenDialog(callbackContext)
                }
            }
        }

        error = object : StaticHandler(cordova.activity) {
            override fun handleMessage(msg: Message?) {
                if (msg?.data != null) {
                    LogUtil.i(TAG, msg.data?.toString() ?: "")
                    val errorCode = msg.data!!.getShort("ERROR").toInt()
                    // SDK code 16 leads to lock handling and 18 to deregistration, which ends in
                    // the re-open dialog. Codes 23, 29 and 30 are dropped without completing the
                    // callback. Code 5 prompts the user to open FIDO, and every other code shows
                    // an error pop.
                    when (errorCode) {
                        16 -> { // 认证方式被锁定
                            showToggleUserVerify(errorCode)
                        }
                        18 -> { // 指纹集发生变化,请重新开启Fido
                            closeFidoReq(callbackContext)
                        }
                        23, 29, 30 -> { // 不处理
                        }
                        5 -> { // 获取认证设备失败,提示开启fido
                            notOpenToOpen(errorCode)
                        }
                        else -> {
                            // Codes missing from SDK_CODE_MAP, such as 20 or 31, fall back to the
                            // generic plugin_fido_tip7 text.
                            val errorDesc = SDK_CODE_MAP[errorCode] ?: cordova.activity.getString(R.string.plugin_fido_tip7) // 未知错误
                            FidoSettingUtil.showFidoErrorPop(cordova.activity, callbackContext, errorCode, errorDesc)
                        }
                    }
                }
            }
        }
    }

    /**
     * 指纹集发生变化,注销后提示重新开启fido
     */
    private fun fingerPrintChangeReOpenDialog(callbackContext: CallbackContext?) {
        val config = MySoftPop.Config()
        // The dialog cannot be dismissed by tapping outside, so the user must choose a button.
        // Cancel reports code 18 through success rather than error.
        config.setOutSideCancel(false)
        config.setTitle(R.string.plugin_fido_tip)
        config.setContent(R.string.plugin_fido_tip4)
        config.setLeftBtnLabel(R.string.cancel)
        config.setLeftClick { // 取消
            val jsonObject = JSONObject()
            jsonObject.put("code", 18)
            jsonObject.put("message", cordova.activity.getString(R.string.plugin_fido_tip4))
            callbackContext?.success(jsonObject)
        }
        config.setRightBtnLabel(R.string.plugin_fido_retry_open) // 重新打开指纹登录
        config.setRightClick { // 确定
            // Retrying starts registration again, and registration success then also runs an
            // authentication.
            openFidoRequest(callbackContext)
        }
        MySoftPop.showTwoBtnDialog(cordova.activity, config)
    }

    /**
     * 向服务器请求认证方式注册请求
     */
    private fun openFidoRequest(callbackContext: CallbackContext?) {
        // The server call runs off the main thread, and the progress dialog spans only that call.
        // A response without a statusCode defaults to 0 and so goes to the error pop.
        cordova.threadPool.execute {
            (cordova.activity as SoftBaseActivity).showProgressDialog()
            val result = FidoSettingUtil.regReq(userverification)
            (cordova.activity as SoftBaseActivity).hideProgressDialog()
            val statusCode = result.optInt("statusCode", 0)
            val description = result.optString("description", "")
            if (statusCode == 1200) {
                val uafRequest = result.optString("uafRequest", "")
                val uafMessagr = UAFMessage()
                uafMessagr.uafProtocolMessage = uafRequest
                // The server challenge goes to the SDK, and the outcome arrives later on
                // regSuccess or error.
                fidoSDK.processUAFOperation(uafMessagr, regSuccess, error)
            } else {
                FidoSettingUtil.showFidoErrorPop(cordova.activity, callbackContext, statusCode, description)
            }
        }
    }

    /**
     * 向fidoSDK以及服务器返回注册结果
     */
    private fun openFidoResponse(callbackContext: CallbackContext?, uafResponse: UAFMessage) {
        cordova.threadPool.execute {
            (cordova.activity as SoftBaseActivity).showProgressDialog()
            // Sends the SDK's registration response to the server for checking.
            val result = FidoSettingUtil.regResp(uafResponse.uafProtocolMessage)
            (cordova.activity as SoftBaseActivity).hideProgressDialog()
            val statusCode = result.optInt("statusCode", 0)
            val description = result.optString("description", "")
            if (statusCode == 1200) {
                val uafMessagr = UAFMessage()
                uafMessagr.uafProtocolMessage = result.optString("uafRequest", "")
                // On 1200 the server's uafRequest field is passed to notifyUAFResult. The chosen
                // method is then stored as opened before the follow-up authentication starts.
                fidoSDK.notifyUAFResult(uafMessagr)
                // 设置用户成功开启fido
                FidoSettingUtil.setLocalUserVerify(userverification)
                // 用于判断用户当前手机的fido开启状态
                FidoSettingUtil.setLocalUserVerifyOpenStatus(userverification, StatusTag.ONE.ordinal)
                // 开启fido结束后顺势则进行一次认证操作
                authFidoRequest(callbackContext)
            } else {
                FidoSettingUtil.showFidoErrorPop(cordova.activity, callbackContext, statusCode, description)
            }
        }
    }

    /**
     * 校验等重要操作用户发起fido认证请求
     */
    private fun authFidoRequest(callbackContext: CallbackContext?) {
        cordova.threadPool.execute {
            (cordova.activity as SoftBaseActivity).showProgressDialog()
            // The method stored in userverification decides which verification method the server
            // challenge is for.
            val result = FidoSettingUtil.authReq(userverification, true)
            (cordova.activity as SoftBaseActivity).hideProgressDialog()
            val statusCode = result.optInt("statusCode", 0)
            val description = result.optString("description", "")
            // 1200 starts SDK authentication. 1500 shows the same open-FIDO prompt as SDK code 5,
            // and any other code goes to the error pop.
            when (statusCode) {
                1200 -> {
                    val uafMessagr = UAFMessage()
                    uafMessagr.uafProtocolMessage = result.optString("uafRequest", "")
                    fidoSDK.processUAFOperation(uafMessagr, authSuccess, error)
                }
                1500 -> {
                    notOpenToOpen(statusCode)
                }
                else -> {
                    FidoSettingUtil.showFidoErrorPop(cordova.activity, callbackContext, statusCode, description)
                }
            }
        }
    }

    /**
     * 提示用户开启fido
     */
    private fun notOpenToOpen(statusCode: Int) {
        // statusCode is used only as the code the cancel button reports, so cancel returns 5 or
        // 1500 depending on the caller. Confirm starts registration with the callbackContext
        // field.
        val config = MySoftPop.Config()
        config.setOutSideCancel(false)
        config.setTitle(R.string.plugin_fido_tip)
        config.setContent(R.string.plugin_fido_tip1)
        config.setLeftBtnLabel(R.string.cancel) // 取消
        config.setLeftClick { // 取消
            val jsonObject = JSONObject()
            jsonObject.put("code", statusCode)
            jsonObject.put("message", cordova.activity.getString(R.string.plugin_fido_tip1))
            callbackContext?.success(jsonObject)
        }
        config.setRightBtnLabel(R.string.plugin_fido_confirm_open) // 确认打开
        config.setRightClick { // 确认
            openFidoRequest(callbackContext)
        }
        MySoftPop.showTwoBtnDialog(cordova.activity, config)
    }

    /**
     * 校验等重要操作向fidoSDK以及服务器返回认证结果
     */
    private fun authFidoResponse(callbackContext: CallbackContext?, uafResponse: UAFMessage) {
        cordova.threadPool.execute {
            (cordova.activity as SoftBaseActivity).showProgressDialog()
            // Sends the SDK's authentication response to the server.
            val result = FidoSettingUtil.authResp(uafResponse.uafProtocolMessage)
            (cordova.activity as SoftBaseActivity).hideProgressDialog()
            val statusCode = result.optInt("statusCode", 0)
            val description = result.optString("description", "")
            // 1200 stores the method as opened and resolves with code 0 and the server's
            // base64content as resBase64. 1452 starts deregistration, and any other code goes to
            // the error pop.
            when (statusCode) {
                1200 -> {
                    // 设置用户成功开启fido
                    FidoSettingUtil.setLocalUserVerify(userverification)
                    // 用于判断用户当前手机的fido开启状态
                    FidoSettingUtil.setLocalUserVerifyOpenStatus(userverification, StatusTag.ONE.ordinal)
                    // authBase64Hash
                    val resJsonObject = JSONObject()
                    // A missing base64content field yields an empty resBase64 rather than an
                    // error.
                    val authHash = result.optString("base64content", "")
                    resJsonObject.put("code", 0)
                    resJsonObject.put("message", cordova.activity.getString(R.string.plugin_fido_auth_success))
                    resJsonObject.put("resBase64", authHash)
                    callbackContext?.success(resJsonObject)
                }
                1452 -> {
                    closeFidoReq(callbackContext)
                }
                else -> {
                    FidoSettingUtil.showFidoErrorPop(cordova.activity, callbackContext, statusCode, description)
                }
            }
        }
    }

    /**
     * 向服务请求取消注册
     */
    private fun closeFidoReq(callbackContext: CallbackContext?) {
        // Reached from SDK error 18 and server status 1452. On success the SDK reports to
        // deregSuccess, which then offers to register again.
        cordova.threadPool.execute {
            (cordova.activity as SoftBaseActivity).showProgressDialog()
            val result = FidoSettingUtil.deregReq(userverification)
            (cordova.activity as SoftBaseActivity).hideProgressDialog()
            val statusCode = result.optInt("statusCode", 0)
            val description = result.optString("description", "")
            when (statusCode) {
                1200 -> {
                    val uafMessagr = UAFMessage()
                    uafMessagr.uafProtocolMessage = result.optString("uafRequest", "")
                    fidoSDK.processUAFOperation(uafMessagr, deregSuccess, error)
                }
                else -> {
                    FidoSettingUtil.showFidoErrorPop(cordova.activity, callbackContext, statusCode, description)
                }
            }
        }
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates it, so
     * handleMessage runs on that thread.
     */
    open class StaticHandler(activity: Activity) : Handler() {
        // 用WeakReference弱引用持有Activity实例
        private var weakReference: WeakReference<Activity> = WeakReference(activity)
    }

    /**
     * 认证方式锁定,
     * 设备支持多种认证方式时提示切换认证方式,否则提示错误
     */
    private fun showToggleUserVerify(errorCode: Int) {

        // 手势密码方式被锁
        if (userverification == UserVerify.GESTURE.value()) {
            val currentTime = System.currentTimeMillis()
            // INVALID_TIME marks "no lock time cached". Only the first lock writes its time, so repeated
            // locks keep the earliest one. The countdown service, however, is always started with
            // the current time.
            val gestureLockTime = SpfUtil.getValue(FidoSettingUtil.getFidoGestureLockTimeCacheKey(), FidoSettingUtil.INVALID_TIME) as Long
            if (gestureLockTime == FidoSettingUtil.INVALID_TIME) {
                SpfUtil.setValue(FidoSettingUtil.getFidoGestureLockTimeCacheKey(), currentTime)
            }
            FidoSettingUtil.startGestureLockCountDowService(cordova.activity, currentTime)
        }

        // Switching is offered only when the device supports more than one way. With a single way,
        // an error pop with a lock message is shown instead.
        if (FidoSettingUtil.deviceSupportAuthWays().size > 1) { // 只有设备支持两种以上认证方式才弹切换认证方式提示
            // Fingerprint gets plugin_fido_lock_tip1, and every other method, including gesture,
            // gets plugin_fido_lock_tip2.
            val whichErrorRes: Int = if (userverification == UserVerify.FINGERPRINT.value()) {
                R.string.plugin_fido_lock_tip1
            } else {
                R.string.plugin_fido_lock_tip2
            }

            // 提示是否切换认证方式
            val config = MySoftPop.Config()
            config.setOutSideCancel(false)
            config.setTitle(R.string.plugin_fido_tip)
            config.setContent(whichErrorRes)
            config.setLeftBtnLabel(R.string.cancel) // 取消
            config.setLeftClick { // 取消
                val jsonObject = JSONObject()
                jsonObject.put("code", errorCode)
                jsonObject.put("message", cordova.activity.getString(R.string.plugin_fido_error_tip1))
                // Cancel reports the SDK lock code, for example 16, through success with a generic
                // error message.
                callbackContext?.success(jsonObject)
            }
            config.setRightBtnLabel(R.string.plugin_fido_toggle_user_verify) // 切换认证方式
            config.setRightClick { // 切换认证方式
                // 进行身份验证,验证后进入设置页面
                val listener = object : PwVerifyUtil.PwVerify {
                    // The user must pass a login-way password check before reaching the settings
                    // screen. A failed check only shows a toast and leaves the callback open.
                    override fun onResult(result: Boolean, response: NewHttpUtil.BASE_RESPONSE?) {
                        (cordova.activity as SoftBaseActivity).hideProgressDialog()
                        if (result) {
                            // 认证成功,跳转至认证方式切换界面
                            val intent = Intent(cordova.activity, FidoSettingActivity::class.java)
                            // Passing this@MFido sends the settings screen's result back to this
                            // plugin's onActivityResult.
                            cordova.startActivityForResult(this@MFido, intent, TOGGLE_VERIFY_REPUEST_CODE)
                        } else {
                            ToastUtil.showToastDefault(cordova.activity, R.string.pw_verify_error)
                        }
                    }
                }
                PwVerifyUtil.showPwVerifyDialogByLoginWay(cordova.activity as SoftBaseActivity, listener)
            }
            MySoftPop.showTwoBtnDialog(cordova.activity, config)
        } else { // 设备只支持一种认证方式的话
            // With a single supported way, fingerprint gets plugin_fido_lock_tip3 and every other
            // method gets plugin_fido_lock_tip4.
            val errorDesc: String = if (userverification == UserVerify.FINGERPRINT.value()) {
                cordova.activity.getString(R.string.plugin_fido_lock_tip3)
            } else {
                cordova.activity.getString(R.string.plugin_fido_lock_tip4)
            }
            FidoSettingUtil.showFidoErrorPop(cordova.activity, callbackContext, errorCode, errorDesc)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // The method is re-read whatever the resultCode is, so leaving the settings screen without
        // saving keeps the stored choice.
        if (requestCode == TOGGLE_VERIFY_REPUEST_CODE) {
            initUserVerification()
        }
    }

    /**
     * Action names match case-insensitively. The method returns true for every action, including
     * names it does not handle.
     */
    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext?): Boolean {

        this.callbackContext = callbackContext

        when {
            action.equals("checkFidoStatus", ignoreCase = true) -> {
                try {
                    // The status comes from checkFidoStatus. Only OPEN gets the opened text, and
                    // any other value gets the not-opened text.
                    val uafStatusCode = checkFidoStatus()
                    val message = when (uafStatusCode) {
                        FidoStatus.OPEN.value() -> {
                            cordova.activity.getString(R.string.plugin_fido_open)
                        }
                        else -> {
                            cordova.activity.getString(R.string.plugin_fido_not_open)
                        }
                    }
                    callbackContext?.success(PluginUtils.jsonObectWithCodeAndMessage(uafStatusCode, message))
                } catch (e: Exception) {
                    // An exception is reported through error with code -3 and the exception
                    // message.
                    callbackContext?.error(PluginUtils.jsonObectWithCodeAndMessage(-3, e.message))
                }
            }

            action.equals("fidoAuth", ignoreCase = true) -> {
                try {
                    val uafStatusCode = checkFidoStatus()
                    // Authentication starts only when the status is OPEN. Otherwise the call
                    // resolves through success with the status as code, so callers must inspect
                    // the code field.
                    if (uafStatusCode == FidoStatus.OPEN.value()) {
                        authFidoRequest(callbackContext)
                    } else {
                        val jsonObject = JSONObject()
                        jsonObject.put("code", uafStatusCode)
                        jsonObject.put("message", cordova.activity.getString(R.string.plugin_fido_not_open))
                        callbackContext?.success(jsonObject)
                    }
                } catch (e: Exception) {
                    callbackContext?.error(PluginUtils.jsonObectWithCodeAndMessage(-3, e.message))
                }
            }
        }
        return true
    }

    companion object {
        const val FIDO = "FIDO"
        const val TAG = "MFido"

        /**
         * onActivityResult matches this value to recognise a return from the settings screen.
         */
        const val TOGGLE_VERIFY_REPUEST_CODE: Int = 1 // 切换认证方式请求码

        /**
         * The result depends only on the gray flag named FIDO, not on whether this device has
         * registered. A device can therefore report OPEN before any registration, and fidoAuth
         * then relies on the server's 1500 status to prompt for opening.
         */
        fun checkFidoStatus(): Int {
            val status =  if (GrayUtil.hasGray(FIDO)) {
                FidoStatus.OPEN
            } else {
                FidoStatus.NOT_OPEN
            }
            return status.value()
        }

        // SDK错误码-Android
        val SDK_CODE_MAP: Map<Int, String> = mapOf(
            0 to "成功返回",
            1 to "等待用户错误",
            2 to "不安全的传输",
            3 to "用户取消",
            4 to "协议版本不支持",
            5 to "获取认证设备失败",
            6 to "协议错误",
            7 to "没有注册的FACED_ID",
            8 to "生物识别验证失败",
            9 to "获取不到facetID",
            16 to "指纹验证次数超过限制,指纹被锁",
            17 to "硬件不可用，请稍候再试",
            18 to "指纹集发生变化",
            19 to "指纹三次错误",
            21 to "安全环境变化",
            22 to "切换登录方式（输入密码）",
            23 to "非TA指纹界面弹出",
            24 to "锁屏密码取消，或者发生改变",
            25 to "手势关闭",
            26 to "忘记PIN码",
            27 to "手势初始化错误",
            28 to "密钥超时",
            30 to "TA指纹UI界面出现",
            32 to "Android 版本< 6.0",
            33 to "没有指纹权限",
            34 to "没有指纹模块",
            35 to "没有设置锁屏密码",
            36 to "没有录入指纹",
            37 to "TA证书卸载",
            256 to "未知错误"
        )

        // 错误码转换Map-Android
        val errorMap: Map<String, String> = mapOf(
            "Internal Server Error" to "网络错误，请稍后重试"
        )

    }
}
