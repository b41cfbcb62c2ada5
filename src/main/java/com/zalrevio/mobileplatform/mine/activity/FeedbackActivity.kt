/*
 * Collects a feedback report, made of a module name, up to nine screenshots, a description and an
 * optional phone number, and posts it as one multipart request together with device and app
 * details. Started without extras, it lets the user choose the module from a picker whose
 * workbench entries are built on a background thread. Started with a module name and log path, it
 * fixes the module and shows the log file if it exists. The grid of image tiles and selectImages
 * are kept in matching order, and a trailing add tile is present while fewer than nine images are
 * chosen. onActivityResult adds the photos that come back from the selector, submit validates the
 * form and sends it, and onDestroy cancels any request tagged with this activity.
 */
package com.zalrevio.mobileplatform.mine.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.gridlayout.widget.GridLayout
import com.bumptech.glide.Glide
import com.forlong401.log.transaction.utils.Utils
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.AbsCallback
import com.lzy.okgo.request.base.Request
import com.zalrevio.common.MySoftCommonDataManager
import com.zalrevio.common.entity.OnlineBean
import com.zalrevio.common.http.Constant
import com.zalrevio.common.http.NewHttpUtil
import com.zalrevio.common.util.DensityUtils
import com.zalrevio.common.util.SpfUtil
import com.zalrevio.mobileplatform.MySoftDataManager
import com.zalrevio.mobileplatform.activity.ImageActivity
import com.zalrevio.mobileplatform.activity.SoftBaseActivity
import com.zalrevio.mobileplatform.theme.ThemeUtils
import com.zalrevio.mobileplatform.workbench.entity.GridBean
import com.zalrevio.pickview.ModulePicker
import com.zalrevio.weizhushou.R
import com.photoselector.ui.PhotoSelectorActivity
import com.photoselector.util.CommonUtils
import com.showToast
import java.io.File
import kotlin.concurrent.thread
import okhttp3.Response
import org.apache.cordova.YzsCamera.PhotoConfig
import org.json.JSONObject

class FeedbackActivity : SoftBaseActivity() {
    companion object {
        /**
         * Total image limit for the grid; the picker is only ever asked for the number still free
         * below it.
         */
        private const val PHOTO_MAX_COUNT = 9
        /**
         * Matched in onActivityResult to recognise results coming back from PhotoSelectorActivity.
         */
        private const val REQUEST_CODE_TAKE_PHOTO = 1

        /**
         * These keys are read twice: in initView to set up the module and log rows, and in submit
         * to attach the log file.
         */
        private const val EXTRA_MODULE_NAME = "extra_module_name"
        private const val EXTRA_LOG_FILE_PATH = "extra_log_file_path"

        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, FeedbackActivity::class.java))
        }

        @JvmStatic
        fun start(context: Context, moduleName: String, logFilePath: String) {
            context.startActivity(
                Intent(context, FeedbackActivity::class.java)
                    .putExtra(EXTRA_MODULE_NAME, moduleName)
                    .putExtra(EXTRA_LOG_FILE_PATH, logFilePath)
            )
        }
    }

    /**
     * Entry i is the path shown by grid child i; the add tile is never stored here, so its size is
     * the number of chosen images.
     */
    private val selectImages = mutableListOf<String>() // data:img path

    /**
     * Created on first use; choosing a value writes it into tv_module, which submit later requires
     * to be non-empty.
     */
    private val modulePicker by lazy {
        ModulePicker(this@FeedbackActivity).apply {
            onSubmitListener = {
                this@FeedbackActivity.findViewById<TextView>(R.id.tv_module).text = it
            }
        }
    }

    /**
     * The content view must be set before initView, because initView looks up every row through
     * findViewById.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        setLeftLabelVisibility(View.VISIBLE)
        setLeftLableText("意见反馈")
        setContentView(R.layout.activity_feedback)

        initView()
    }

    override fun handleMessage(msg: Message?) {

    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancels the feedback upload if it is still running, since that request is tagged with
        // this activity.
        OkGo.getInstance().cancelTag(this)
    }

    private fun initView() {
        val moduleName = intent.getStringExtra(EXTRA_MODULE_NAME)
        if (moduleName.isNullOrEmpty()) {
            hideLogItem()

            // The app list is built off the main thread, and only the picker update is posted back
            // through runOnUiThread.
            thread {
                // Keeps workbench entries whose data is a List, flattens them and takes appName
                // from each GridBean holding an OnlineBean. For example, groups [A, B] and [C,
                // other] give [A, B, C].
                val mAppList = MySoftDataManager.getInstance()
                    .workBenchData
                    .asSequence()
                    .filter {
                        it.data != null && it.data is List<*>
                    }.map { it.data as List<*> }
                    .flatMap { it.asSequence() }
                    .filter {
                        it is GridBean && it.data is OnlineBean
                    }.map { ((it as GridBean).data as OnlineBean).appName }
                    .toList()

                runOnUiThread {
                    // Only the workbench key gets a sub-list; the other three top-level choices
                    // map to null.
                    modulePicker.setData(
                        mapOf(
                            "消息" to null,
                            "通讯录" to null,
                            "工作台" to mAppList,
                            "我的" to null
                        )
                    )
                }
            }
        } else {
            findViewById<TextView>(R.id.tv_module).text = moduleName
            hideModuleItem()

            val logFilePath = intent.getStringExtra(EXTRA_LOG_FILE_PATH)
            logFilePath?.run {
                val file = File(this)
                // If a path is given but no file exists there, the log row and its divider are
                // hidden.
                if (file.exists()) {
                    findViewById<TextView>(R.id.tv_log).text = file.name
                } else {
                    hideLogItem()
                }
            }
        }


        // setTextCursorDrawable is available only from API 29, so older devices keep the default
        // cursor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val shapeSize = ThemeUtils.getInstance().getShapeSize(2, 20)
            val editQuestion = findViewById<EditText>(R.id.edit_question)
            editQuestion.setTextCursorDrawable(shapeSize)
            val editPhone = findViewById<EditText>(R.id.edit_phone)
            editPhone.setTextCursorDrawable(shapeSize)
        }

        // add default image item
        findViewById<GridLayout>(R.id.img_group).addView(generateImageItem())

        findViewById<LinearLayout>(R.id.item_module).setOnClickListener {
            modulePicker.show()
        }

        ThemeUtils.getInstance().setButton(findViewById<Button>(R.id.btn_submit))
        findViewById<Button>(R.id.btn_submit).setOnClickListener {
            submit()
        }
    }

    /**
     * Relies on the layout placing the module row's divider as the very next child of container;
     * if the layout order changes, the wrong view is hidden.
     */
    private fun hideModuleItem() {
        val moduleItem = findViewById<LinearLayout>(R.id.item_module)
        moduleItem.visibility = View.GONE

        val divider = findViewById<LinearLayout>(R.id.container)
        val dividerView =
            divider.getChildAt(divider.indexOfChild(findViewById<LinearLayout>(R.id.item_module)) + 1)
        dividerView.visibility = View.GONE
    }

    /**
     * Here the divider is expected to be the child just before the log row in container.
     */
    private fun hideLogItem() {
        val logItem = findViewById<LinearLayout>(R.id.item_log)
        logItem.visibility = View.GONE

        val divider = findViewById<LinearLayout>(R.id.container)
        val dividerView =
            divider.getChildAt(divider.indexOfChild(findViewById<LinearLayout>(R.id.item_log)) - 1)
        dividerView.visibility = View.GONE
    }

    /**
     * Builds one 90dp tile: a FrameLayout holding an image that fills it and an 18dp delete icon
     * at its top right. A null or empty path gives the add tile, with a camera background, a
     * hidden delete icon and a click that opens the picker. A real path gives a thumbnail whose
     * click opens ImageActivity.
     */
    private fun generateImageItem(imgPath: String? = null): View {
        val delImgHeight = DensityUtils.dip2px(18f)
        val delImgViewParams = FrameLayout.LayoutParams(
            delImgHeight, delImgHeight
        ).apply {
            gravity = Gravity.RIGHT
        }
        val delImg = ImageView(this@FeedbackActivity).apply {
            setImageResource(R.drawable.icon_feedback_del_image)
            layoutParams = delImgViewParams
            // INVISIBLE rather than GONE keeps the add tile laid out the same way as image tiles.
            visibility = if (imgPath.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
            setOnClickListener {
                findViewById<GridLayout>(R.id.img_group).apply {
                    val parent: View? = ((it.parent) as? View)
                    // Because the add tile is always last, a tile's grid index equals its path's
                    // index in selectImages.
                    indexOfChild(parent).let { index ->
                        if (index >= 0) {
                            // grid is full and has no add item -> add one back
                            if (selectImages.size == 9) {
                                // When nine images are chosen, no add tile exists. One is appended
                                // first, so it ends up after the images and the index removed next
                                // still points at the tapped tile.
                                findViewById<GridLayout>(R.id.img_group).addView(
                                    generateImageItem()
                                )
                            }

                            findViewById<GridLayout>(R.id.img_group).removeViewAt(index)
                            selectImages.removeAt(index)
                        }
                    }
                }
            }
        }
        val addImgViewParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ).apply {
            // The image is inset so the delete icon overlaps its corner. For example, at 3x
            // density 18dp is 54px, and 54 * 12 / 32 = 20px with integer division.
            topMargin = delImgHeight * 12 / 32
            rightMargin = topMargin
        }
        val addImg = ImageView(this@FeedbackActivity).apply {
            if (imgPath.isNullOrEmpty()) {
                setBackgroundResource(R.drawable.icon_feedback_camera)
            } else {
                Glide.with(this)
                    .load(imgPath)
                    .centerCrop()
                    .into(this)
            }
            layoutParams = addImgViewParams
            setOnClickListener {
                if (imgPath.isNullOrEmpty()) {
                    val bundle = Bundle()
                    //剩余可选数量(总共最多九张)
                    val config = PhotoConfig()
                    config.isAllowEdit = false
                    // For example, with 3 images already chosen the picker allows 6 more.
                    config.maxCount = PHOTO_MAX_COUNT - selectImages.size
                    bundle.putParcelable("config", config)
                    CommonUtils.launchActivityForResult(
                        this@FeedbackActivity,
                        PhotoSelectorActivity::class.java, bundle,
                        REQUEST_CODE_TAKE_PHOTO
                    )
                } else {
                    // The image viewer receives a file URI string under the localUrl extra.
                    val url = Uri.fromFile(File(imgPath)).toString()
                    startActivity(
                        Intent(
                            this@FeedbackActivity,
                            ImageActivity::class.java
                        )
                            .putExtra("localUrl", url)
                    )
                }
            }
        }
        return FrameLayout(this@FeedbackActivity).apply {
            val width = DensityUtils.dip2px(90f)
            val margin = DensityUtils.dip2px(4f)
            // Sets each tile to 90dp square with a 4dp gap on the top and right.
            layoutParams = android.widget.GridLayout.LayoutParams(
                ViewGroup.LayoutParams(width, width)
            ).apply {
                topMargin = margin
                rightMargin = margin
            }
            addView(addImg)
            addView(delImg)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Ignores other request codes, cancelled picks and results without data.
        if (requestCode == REQUEST_CODE_TAKE_PHOTO && resultCode == RESULT_OK && data != null) {
            val bundle = data.getBundleExtra("result")
            bundle?.getStringArrayList("paths")?.let {
                if (it.isNotEmpty() && selectImages.size < PHOTO_MAX_COUNT) {
                    // Removes the last child, which is the add tile: the size check above
                    // guarantees that one exists.
                    findViewById<GridLayout>(R.id.img_group).getChildAt(findViewById<GridLayout>(R.id.img_group).childCount - 1)
                        ?.let {
                            findViewById<GridLayout>(R.id.img_group).removeView(it)
                        }

                    // Trims the returned paths to the free slots. With 7 chosen and 4 returned,
                    // only 2 are added, reaching 9, so no add tile is put back.
                    it.take(PHOTO_MAX_COUNT - selectImages.size)
                        .forEach { imagePath ->
                            findViewById<GridLayout>(R.id.img_group).addView(
                                generateImageItem(imagePath)
                            )
                            selectImages.add(imagePath)
                        }

                    if (selectImages.size < PHOTO_MAX_COUNT) {
                        findViewById<GridLayout>(R.id.img_group).addView(generateImageItem())
                    }
                }
            }
        }
    }

    /**
     * Checks the module, the images, the description and then the phone number; each failure shows
     * a toast and returns before any network call.
     */
    private fun submit() {
        if (findViewById<TextView>(R.id.tv_module).text.isNullOrEmpty()) {
            showToast("请选择应用模块")
            return
        }

        if (selectImages.isEmpty()) {
            showToast("请添加图片")
            return
        }

        val question = findViewById<EditText>(R.id.edit_question).text
        if (question.isNullOrEmpty()) {
            showToast("请输入意见反馈")
            return
        }

        val phone = findViewById<EditText>(R.id.edit_phone).text
        if (!phone.isNullOrEmpty()) {
            // The whole text must be 11 digits: a 1, then a digit from 3 to 9, then nine more
            // digits. For example, 13812345678 passes and 12812345678 fails.
            if (!Regex("[1][3456789]\\d{9}").matches(phone)) {
                showToast("请输入正确的联系电话")
                return
            }
        }

        val deviceInfo = JSONObject()
            .put("platform", "android")
            .put("os_version", Build.VERSION.RELEASE)
            .put("device_model", Build.MODEL)
            .put("network", NewHttpUtil.getInstance().netStatus.name)

        val appInfo = JSONObject()
            .put("app_version", Utils.getVersionName(this))
            .put("app_identify", packageName)

        // The access token goes in the query string, while the form fields and every selected
        // image, sent as screenshots[], go in the multipart body.
        val request = OkGo.post<JSONObject>(
            "${Constant.getV3AddressURL(
                true,
                "/api/feedback/store"
            )}?access_token=${MySoftCommonDataManager.getInstance().accessToken}"
        )
            .tag(this)
            .isMultipart(true)
            .params("tenant_code", SpfUtil.getValue("tenant_code", "") as String)
            .params("user_code", SpfUtil.getValue("erp_user_code", "") as String)
            .params("module_name", findViewById<TextView>(R.id.tv_module).text?.toString())
            .params("content", question?.toString())
            .params("tel", phone?.toString())
            .params("device_info", deviceInfo.toString())
            .params("app_info", appInfo.toString())
            .addFileParams("screenshots[]", selectImages.map { File(it) })

        // 日志文件
        intent.getStringExtra(EXTRA_LOG_FILE_PATH)?.let {
            // The log is attached only when the extra names an existing regular file.
            if (it.isNotEmpty()) {
                val file = File(it)
                if (file.exists() && file.isFile) {
                    request.params("log_file", file)
                }
            }
        }

        request.execute(object : AbsCallback<JSONObject>() {

            // The dialog can't be dismissed by tapping outside it; cancelling it with back cancels
            // the upload through the activity tag.
            override fun onStart(request: Request<JSONObject, out Request<Any, Request<*, *>>>?) {
                showProgressDialog("提交中...")
                progressDialog?.run {
                    setCanceledOnTouchOutside(false)
                    setOnCancelListener {
                        OkGo.getInstance().cancelTag(this@FeedbackActivity)
                    }
                }
            }

            // A failed status, a missing body or unparseable JSON all become an empty object,
            // which then fails the success check below.
            override fun convertResponse(response: Response?): JSONObject {
                return if (response != null && response.isSuccessful && response.body != null) {
                    try {
                        JSONObject(
                            response.body!!.string()
                        )
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        JSONObject()
                    }
                } else {
                    JSONObject()
                }
            }

            override fun onSuccess(response: com.lzy.okgo.model.Response<JSONObject>?) {
                hideProgressDialog()
                val jsonObj: JSONObject = response?.body() ?: JSONObject()
                // Only a success value of 1 counts as accepted; the screen then closes, and any
                // other value shows the failure toast.
                if (jsonObj.optInt("success", 0) == 1) {
                    showToast("提交成功")
                    finish()
                } else {
                    showToast("提交失败")
                }
            }

            // Network and conversion errors show the same failure toast, and the dialog is closed
            // so the user can try again.
            override fun onError(response: com.lzy.okgo.model.Response<JSONObject>?) {
                response?.exception?.printStackTrace()
                showToast("提交失败")
                hideProgressDialog()
            }
        })
    }

}
