/*
 * Shows the user's FIDO verification methods in a list and lets the user turn each one on or off,
 * or make it the default. The list is built on a single background thread, posted back through the
 * base class handler, and then matched against the policy map from FidoSettingUtil. Turning a
 * method on calls regReq and hands the UAF request to FidoSDK. The regSuccess callback then sends
 * the response with regResp and makes the method the default. Turning a method off calls deregReq,
 * and deregSuccess then leads to setClose; each change is written to both the adapter rows and
 * FidoSettingUtil's local store.
 */
package com.zalrevio.mobileplatform.fido.activity

import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.com.dalrevex.fido.FidoSDK
import cn.com.dalrevex.fido.bean.uafclient.UAFMessage

import com.zalrevio.common.util.LogUtil
import com.zalrevio.mobileplatform.activity.SoftBaseActivity
import com.zalrevio.mobileplatform.fido.adapter.FidoSettingAdapter
import com.zalrevio.mobileplatform.fido.entity.FidoSetting
import com.zalrevio.mobileplatform.fido.entity.StatusTag
import com.zalrevio.mobileplatform.fido.entity.UserVerify
import com.zalrevio.mobileplatform.fido.util.FidoSettingUtil
import com.zalrevio.mobileplatform.theme.ThemeUtils
import com.zalrevio.util.ListUtil
import com.zalrevio.weizhushou.R
import com.zalrevio.widget.popwindow.EasyPopup

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.apache.cordova.MFido.MFido
import org.json.JSONObject

class FidoSettingActivity: SoftBaseActivity() {

    /**
     * There is one worker thread, so the policy check, registration and deregistration jobs run
     * one after another in the order they are submitted.
     */
    private lateinit var executorService: ExecutorService
    private lateinit var fidoSDK: FidoSDK
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var adapter: FidoSettingAdapter
    /**
     * Holds the row being registered or deregistered. It is set inside the worker job before the
     * SDK call and read later by regSuccess and deregSuccess. A later tap overwrites it, so a
     * callback acts on the most recently chosen row.
     */
    private var operateSetting: FidoSetting? = null

    /**
     * Binds one row and decides what tapping it does, based on the row's isOpen and isDefault
     * flags.
     */
    private val binderViewListener = object : FidoSettingAdapter.BinderViewListener {
        override fun onBinderView(
            holder: FidoSettingAdapter.Holder,
            position: Int,
            data: ArrayList<FidoSetting>
        ) {
            if (ListUtil.isNotOutOfBounds(data, position)) {
                // Only the last row shows its bottom divider; with 3 rows, position 2 gets VISIBLE
                // and positions 0 and 1 get GONE.
                holder.bottomDivider?.visibility = if (position == data.size - 1) View.VISIBLE else View.GONE
                val setting = data[position]
                holder.leftLabel?.text = getString(setting.labelResId)
                holder.rightLabel?.let {
                    // There are three label states: not open shows the to-open text, open but not
                    // default shows the turned-on text, and open and default adds the default
                    // suffix after a space.
                    it.text = if (setting.isOpen == StatusTag.ZERO.ordinal) {
                        getString(R.string.fido_to_open)
                    } else if (setting.isDefault == StatusTag.ZERO.ordinal) {
                        getString(R.string.fido_turned_on)
                    } else {
                        getString(R.string.fido_turned_on) + " " + getString(R.string.fido_default_way)
                    }
                    if (setting.isOpen == StatusTag.ZERO.ordinal) {
                        it.setTextColor(ContextCompat.getColor(this@FidoSettingActivity, R.color.left_label_text_color))
                    } else {
                        it.setTextColor(ThemeUtils.sPrimaryColor)
                    }
                }
                // A closed row starts registration at once, while an open row opens the menu to
                // close it or make it the default.
                holder.itemView?.setOnClickListener {
                    if (setting.isOpen == StatusTag.ZERO.ordinal) {
                        openFidoRequest(setting)
                    } else {
                        showToggleMenu(setting)
                    }
                }
            }
        }
    }

    /**
     * Receives the SDK's result after registration. The message object is cast to UAFMessage and
     * passed on to the server step in openFidoResponse.
     */
    private val regSuccess = object : MFido.StaticHandler(this) {
        override fun handleMessage(msg: Message?) {
            msg?.obj?.let {
                LogUtil.i("MFido", it.toString())
                openFidoResponse(it as UAFMessage)
            }
        }
    }

    /**
     * Shared failure handler for both processUAFOperation calls, registration and deregistration.
     * It reads a short code stored under the ERROR key.
     */
    private val error = object : MFido.StaticHandler(this) {
        override fun handleMessage(msg: Message?) {
            msg?.data?.let {
                LogUtil.i("MFido", it.toString())
                val errorCode = it.getShort("ERROR")
                // Error codes 23, 29 and 30 get no error popup
                if (errorCode.toInt() != 23 && errorCode.toInt() != 29 && errorCode.toInt() != 30) {
                    // Looks up the text by code in MFido.SDK_CODE_MAP and falls back to a generic
                    // tip string when the map has no entry.
                    var message = MFido.SDK_CODE_MAP[errorCode.toInt()]
                    if (message == null) {
                        message = getString(R.string.plugin_fido_tip7)
                    }
                    FidoSettingUtil.showFidoErrorPop(
                        this@FidoSettingActivity,
                        null,
                        errorCode.toInt(),
                        message
                    )
                }
            }
        }
    }

    /**
     * Deregistration success needs only a non-null obj, which is logged. The row held in
     * operateSetting is then closed.
     */
    private val deregSuccess = object : MFido.StaticHandler(this) {
        override fun handleMessage(msg: Message?) {
            msg?.obj?.let {
                LogUtil.i("MFido", it.toString())
                operateSetting?.let { setting ->
                    setClose(setting)
                }
            }
        }
    }

    /**
     * Main-thread handler for the list-load result. It fills the adapter first and then starts
     * checkPolicy, so the policy is matched only after the rows exist.
     */
    override fun handleMessage(msg: Message?) {
        hideProgressDialog()
        if (msg?.what == FidoSettingUtil.GET_SETTING_FINISH) {
            (msg.obj as? ArrayList<*>)?.let {
                adapter.setData(it as ArrayList<FidoSetting>)
            }
            checkPolicy()
        }
    }

    /**
     * Order matters here: initData creates the executor that getUserAuthSettingList uses, and
     * initView creates the adapter that handleMessage fills.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_fido_setting)
        initData()
        initView()
        getUserAuthSettingList()
    }

    private fun initData() {
        fidoSDK = FidoSDK.getInstance(this)
        executorService = Executors.newSingleThreadExecutor()
    }

    private fun initView() {
        setDividerVisibility(View.VISIBLE)
        setLeftLabelVisibility(View.VISIBLE)
        setLeftLableText(R.string.mine_fido_setting)
        layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        adapter = FidoSettingAdapter(this).apply {
            setBinderViewListener(binderViewListener)
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    /**
     * Builds the list of supported methods off the main thread and returns it through mHandler
     * tagged GET_SETTING_FINISH.
     */
    private fun getUserAuthSettingList() {
        executorService.execute {
            val list = FidoSettingUtil.initSupportAuthList()
            val msg = Message()
            msg.what = FidoSettingUtil.GET_SETTING_FINISH
            msg.obj = list
            mHandler.sendMessage(msg)
        }
    }

    /**
     * Sets each row's open flag from the map, keyed by userVerification. A method missing from the
     * map counts as not open. Each flag is also saved locally, and the first open row is
     * remembered.
     */
    private fun checkPolicy() {
        executorService.execute {
            showProgressDialog()
            val map = FidoSettingUtil.checkPolicy(this)
            hideProgressDialog()
            var enableSetting: FidoSetting? = null
            // Read before the loop. If the stored default is NONE, the first open row becomes the
            // default, or local state is cleared when no row is open.
            val localUserVerify = FidoSettingUtil.getLocalUserVerify()
            for (i in 0 until adapter.data.size) {
                val setting = adapter.data[i]
                setting.isOpen = map[setting.userVerification] ?: StatusTag.ZERO.ordinal
                FidoSettingUtil.setLocalUserVerifyOpenStatus(setting.userVerification, setting.isOpen)
                if (enableSetting == null && setting.isOpen == StatusTag.ONE.ordinal) {
                    enableSetting = setting
                }
            }
            if (localUserVerify == UserVerify.NONE.value()) {
                setDefaultByFirstOpen(enableSetting)
            } else {
                runOnUiThread {
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * First half of registration, run on the worker thread. It records the row, gets a UAF request
     * from the server helper and starts the authenticator through FidoSDK.
     */
    fun openFidoRequest(setting: FidoSetting) {
        executorService.execute {
            operateSetting = setting
            showProgressDialog()
            if (setting.userVerification == UserVerify.GESTURE.value()) {
                // The gesture method is set up before regReq is called for it.
                FidoSettingUtil.initGesture(this)
            }
            val result = FidoSettingUtil.regReq(setting.userVerification)
            hideProgressDialog()
            // Missing keys fall back to 0 and an empty string, so a reply without statusCode goes
            // to the error popup. Only 1200 is treated as success.
            val statusCode = result.optInt("statusCode", 0)
            val msg = result.optString("description", "")
            if (statusCode == 1200) {
                val uafrequst = result.optString("uafRequest", "")
                var uafMessage = UAFMessage()
                uafMessage.uafProtocolMessage = uafrequst
                fidoSDK.processUAFOperation(uafMessage, regSuccess, error)
            } else {
                FidoSettingUtil.showFidoErrorPop(this, null, statusCode, msg)
            }
        }
    }

    /**
     * Second half of registration, run on the worker thread. It sends the authenticator's response
     * through regResp, passes the returned uafRequest to notifyUAFResult, and makes the operated
     * row the default.
     */
    private fun openFidoResponse(uafResponse: UAFMessage) {
        executorService.execute {
            showProgressDialog()
            val result = FidoSettingUtil.regResp(uafResponse.uafProtocolMessage)
            hideProgressDialog()
            val statusCode = result.optInt("statusCode", 0)
            val msg = result.optString("description", "")
            if (statusCode == 1200) {
                var uafMessage = UAFMessage()
                uafMessage.uafProtocolMessage = result.optString("uafRequest", "")
                fidoSDK.notifyUAFResult(uafMessage)
                operateSetting?.let {
                    setDefault(it)
                }
            } else {
                FidoSettingUtil.showFidoErrorPop(this, null, statusCode, msg)
            }
        }
    }

    /**
     * Makes one method the stored default and marks it open. Every other row loses default but
     * keeps its open flag; for rows A (open, default) and B (open), setDefault(B) leaves A open
     * but not default, and B open and default.
     */
    fun setDefault(setting: FidoSetting) {
        FidoSettingUtil.setLocalUserVerify(setting.userVerification)
        FidoSettingUtil.setLocalUserVerifyOpenStatus(setting.userVerification, StatusTag.ONE.ordinal)
        for (i in 0 until adapter.data.size) {
            val item = adapter.data[i]
            if (setting.userVerification == item.userVerification) {
                item.isOpen = StatusTag.ONE.ordinal
                item.isDefault = StatusTag.ONE.ordinal
            } else {
                item.isDefault = StatusTag.ZERO.ordinal
            }
        }
        // This can be called from the worker thread, so the list refresh is posted to the UI
        // thread.
        runOnUiThread {
            adapter.notifyDataSetChanged()
        }
    }


    /**
     * Popup for an open row. button01 closes the method, and button02 makes it the default.
     */
    fun showToggleMenu(setting: FidoSetting) {
        EasyPopup.create()
            .setContentView(this, R.layout.view_fido_setting_menu)
            .setFocusAndOutsideEnable(true)
            .setBackgroundDimEnable(true)
            .setOnViewListener(object : EasyPopup.OnViewListener {

                override fun initViews(view: View?, popup: EasyPopup?) {
                    val button01 = view?.findViewById<TextView>(R.id.button01)
                    val divider = view?.findViewById<View>(com.huawei.updatesdk.R.id.divider)
                    val button02 = view?.findViewById<TextView>(R.id.button02)
                    // The make-default button and its divider appear only for rows that are not
                    // already the default.
                    if (setting.isDefault == StatusTag.ZERO.ordinal) {
                        divider?.visibility = View.VISIBLE
                        button02?.visibility = View.VISIBLE
                    } else {
                        divider?.visibility = View.GONE
                        button02?.visibility = View.GONE
                    }
                    button01?.setOnClickListener {
                        popup?.dismiss()
                        closeFidoReq(setting)
                    }
                    button02?.setOnClickListener {
                        popup?.dismiss()
                        setDefault(setting)
                    }
                }
            }).apply()
            .showAtAnchorView(baseLayout, 0, 0)
    }

    /**
     * Deregistration, run on the worker thread, following the same request, status check and SDK
     * handoff as openFidoRequest but with deregSuccess as the success handler.
     */
    fun closeFidoReq(setting: FidoSetting) {
        executorService.execute {
            operateSetting = setting
            showProgressDialog()
            val result = FidoSettingUtil.deregReq(setting.userVerification)
            hideProgressDialog()
            val statusCode = result.optInt("statusCode", 0)
            val msg = result.optString("description", "")
            if (statusCode == 1200) {
                var uafMessage = UAFMessage()
                uafMessage.uafProtocolMessage = result.optString("uafRequest", "")
                fidoSDK.processUAFOperation(uafMessage, deregSuccess, error)
            } else {
                FidoSettingUtil.showFidoErrorPop(this, null, statusCode, msg)
            }
        }
    }

    /**
     * Closes the matching row locally and finds the first row still open in the same pass. Because
     * the matching row is closed before it is checked, it is never picked.
     */
    private fun setClose(setting: FidoSetting) {
        var enableSetting: FidoSetting? = null
        for (i in 0 until adapter.data.size) {
            val item = adapter.data[i]
            if (item.userVerification == setting.userVerification) {
                item.isOpen = StatusTag.ZERO.ordinal
                FidoSettingUtil.setLocalUserVerifyOpenStatus(setting.userVerification, StatusTag.ZERO.ordinal)
            }
            if (enableSetting == null && item.isOpen == StatusTag.ONE.ordinal) {
                enableSetting = item
            }
        }

        // A new default is picked only when the closed row was the default. Closing default A with
        // B still open makes B the default, and closing the last open method clears the stored
        // default.
        if (setting.isDefault == StatusTag.ONE.ordinal) {
            setDefaultByFirstOpen(enableSetting)
        } else {
            runOnUiThread {
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * With no open method, the stored default is set to NONE and all saved open flags are cleared.
     * Otherwise the given row goes through setDefault.
     */
    fun setDefaultByFirstOpen(firstOpenSetting: FidoSetting?) {
        if (firstOpenSetting == null) {
            FidoSettingUtil.setLocalUserVerify(UserVerify.NONE.value())
            FidoSettingUtil.clearLocalUserVerifyOpenStatus()
            runOnUiThread {
                adapter.notifyDataSetChanged()
            }
        } else {
            setDefault(firstOpenSetting)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the worker, interrupting a running job and dropping any queued ones.
        executorService.shutdownNow()
    }
}
