/*
 * Lets the user write a new work report or edit an existing one: text content, a report date, up
 * to ten images and, for new reports, a list of recipients, plus hold-to-talk voice input. On
 * commit, the images go through one of two paths. emitterImg uploads them one after another, while
 * uploadImage saves upload tasks on a background thread and starts UploadService. Both paths post
 * UPLOAD_LOAD_IMG_FINISH to mHandler, and handleMessage then builds the recipient list and calls
 * ReportHttpService.saveReport, whose result comes back to handleMessage. reportBean, calendar and
 * the two adapters' data are the shared state. initData must run before initView, because initView
 * reads pageMode, reportBean and columnCount.
 */
package com.zalrevio.mobileplatform.report.activity

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.text.Editable
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.loge
import com.dp2px
import com.getMyColor
import com.sendLocalBroadcast
import com.showToast
import com.zalrevio.common.http.NetWorkUtil
import com.zalrevio.common.http.NewHttpUtil
import com.zalrevio.common.util.BaseFileUtils
import com.zalrevio.common.util.DensityUtils
import com.zalrevio.common.util.LogUtil
import com.zalrevio.common.util.PermissionUtil
import com.zalrevio.common.util.SpfUtil
import com.zalrevio.db.entity.UploadPhotoTask
import com.zalrevio.gray.GrayUtil
import com.zalrevio.mobileplatform.MySoftDataManager
import com.zalrevio.mobileplatform.activity.SoftBaseActivity
import com.zalrevio.mobileplatform.analysis.AnalysisUtil
import com.zalrevio.mobileplatform.base.SimpleTextWatcher
import com.zalrevio.mobileplatform.contact.entity.CHListener
import com.zalrevio.mobileplatform.contact.entity.CHParam
import com.zalrevio.mobileplatform.contact.entity.CH_TYPE
import com.zalrevio.mobileplatform.contact.entity.SubContact
import com.zalrevio.mobileplatform.contact.entity.TypeContact
import com.zalrevio.mobileplatform.report.adapter.FilterAdapterNew
import com.zalrevio.mobileplatform.report.adapter.WriteImgGridAdapter
import com.zalrevio.mobileplatform.report.entity.PageMode
import com.zalrevio.mobileplatform.report.entity.ReportBean
import com.zalrevio.mobileplatform.report.entity.SendPersonBean
import com.zalrevio.mobileplatform.report.entity.WriteReportImageBean
import com.zalrevio.mobileplatform.report.http.ReportHttpService
import com.zalrevio.mobileplatform.schedule.util.ScheduleHelper
import com.zalrevio.mobileplatform.service.UploadService
import com.zalrevio.mobileplatform.theme.ThemeUtils
import com.zalrevio.mobileplatform.voice.util.XunFeiUtil
import com.zalrevio.pickview.DatePicker
import com.zalrevio.speechrecognitionview.RecognitionProgressView
import com.zalrevio.util.DialogUtil
import com.zalrevio.util.FileUtil
import com.zalrevio.util.JsonUtil
import com.zalrevio.util.ListUtil
import com.zalrevio.util.RxHelper
import com.zalrevio.util.SoftKeyboardUtil
import com.zalrevio.util.ToastUtil
import com.zalrevio.weizhushou.R
import com.zalrevio.widget.DrawableTextView
import com.zalrevio.widget.MySoftPop
import com.photoselector.model.PhotoModel
import com.photoselector.ui.BasePhotoPreviewActivity
import com.photoselector.ui.PhotoPreviewActivity
import com.photoselector.ui.PhotoSelectorActivity
import com.photoselector.util.CommonUtils
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.io.File
import java.util.Calendar
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlin.math.floor

import org.apache.cordova.MAudio.MAudio
import org.apache.cordova.MContact.CHHelper
import org.apache.cordova.MFile.MFile
import org.apache.cordova.YzsCamera.FileUploadUtil
import org.apache.cordova.YzsCamera.PhotoConfig

/**
 * Screen for composing a work report; the submit result and the image-ready signal both arrive
 * through handleMessage.
 */
class WriteReportActivity : SoftBaseActivity() {

    private val TAG = "WriteReportActivity"
    /**
     * Sentinel wzsUserId that marks the trailing "add" tile in the recipient grid. It is skipped
     * when recipients are sent, and tapping it opens the contact chooser.
     */
    private val addId = "jump_to_choose_person"

    /**
     * Comes from the "reportBean" intent extra, or is a fresh ReportBean. A reportId above 0
     * selects edit mode, and commit writes reportTime, content and images into this same object.
     */
    internal var reportBean: ReportBean? = null

    /**
     * Report date shown in timeLabel. It starts as now and is replaced by the parsed reportTime or
     * by the date picker.
     */
    private var calendar = Calendar.getInstance()
    /**
     * Holds a PageMode ordinal, so every check compares against PageMode.X.ordinal rather than the
     * enum itself.
     */
    private var pageMode: Int = PageMode.ADD.ordinal

    private lateinit var mTargetAdapter: FilterAdapterNew
    private lateinit var chParam: CHParam

    private lateinit var datePicker: DatePicker

    /**
     * 工作汇报添加图片
     */
    internal lateinit var mWriteImgGridAdapter: WriteImgGridAdapter
    /**
     * Passed as the app code to the uploader and also used by appendObjectKey to build each object
     * key.
     */
    private val uploadAppCode = "10000"
    /**
     * Set from the picker's "isOriginal" result and sent to both upload paths as 1 or 0.
     */
    private var isOriginal = false
    /**
     * Size limit in K, passed unchanged to appUploadFile and stored on each UploadPhotoTask.
     */
    private val uploadMaxK = 200
    private lateinit var colors: IntArray
    private lateinit var heights: IntArray

    /**
     * Column count of the recipient grid, computed in initData before initView builds the grid.
     */
    private var columnCount = 0
    /**
     * Shared by the image adapter, uploadImage and translateVoice. onDestroy shuts it down and
     * sets it to null, so later execute calls made through ?. are skipped.
     */
    internal var executorService: ExecutorService? = Executors.newCachedThreadPool()
    private var mCountDownDisposable: Disposable? = null
    private var mUploadDisposable: Disposable? = null

    /**
     * Dispatches on msg.what: a save success, the images being ready, or anything else, which is
     * treated as an error response.
     */
    override fun handleMessage(msg: Message?) {
        if (msg == null) {
            return
        }
        @Suppress("CascadeIf")
        if (msg.what == ReportHttpService.SAVE_REPORT_SUCCESS) {
            // 汇报保存成功
            mLoadingDialog?.dismiss()

            // In add mode, the current recipient tiles are saved as JSON under
            // "<userId>_send_person", so the next new report preloads them in initView.
            if (pageMode == PageMode.ADD.ordinal) {
                val key = "${SpfUtil.getValue("wzs_user_id", "")}_send_person"
                SpfUtil.setValue(key, JsonUtil.toJson(mTargetAdapter.data))
                // The left button clears the form via resetUI so another report can be written;
                // the right button closes the screen. Tapping outside does not dismiss the dialog.
                MySoftPop.showTwoBtnDialog(
                    this, MySoftPop.Config().apply {
                        content = R.string.wr_write_success_tip

                        leftBtnLabel = R.string.wr_write_success_left_label
                        outSideCancel = false
                        leftClick = { resetUI() }
                        rightBtnLabel = R.string.wr_write_success_right_label
                        rightClick = {
                            finish()
                        }
                    }
                )
            } else {
                // Edit mode broadcasts the updated bean under EDIT_WORK_REPORT_ACTION so other
                // screens can refresh, then closes.
                val intent = Intent(EDIT_WORK_REPORT_ACTION)
                intent.putExtra("changeReportBean", this.reportBean)
                sendLocalBroadcast(intent)
                ToastUtil.showToastDefault(
                    MySoftDataManager.getInstance().context,
                    R.string.wr_edit_success
                )
                finish()
            }
        } else if (msg.what == ReportHttpService.UPLOAD_LOAD_IMG_FINISH) {
            // 图片处理完成，提交汇报
            val reportBean = msg.obj ?: return
            // The message carries the ReportBean whose images field has already been filled; any
            // other object ends handling here.
            val report = reportBean as? ReportBean ?: return

            // Converts the tiles to SendPersonBean and skips the add tile. A tile with a non-blank
            // wzsUserId or isPerson set becomes a person with user_id = id; any other tile becomes
            // a department with dept_id = id. For example, a tile with a blank wzsUserId and
            // isPerson false is sent as a department.
            val sendPersonList = arrayListOf<SendPersonBean>()
            mTargetAdapter.data.forEach {
                if (it.wzsUserId != addId) {
                    if ((!it.wzsUserId.isNullOrBlank()) || it.isPerson) {
                        sendPersonList.add(SendPersonBean().apply {
                            is_person = true
                            avatar = it.avatar
                            name = it.name
                            user_id = it.id
                        })
                    } else {
                        sendPersonList.add(SendPersonBean().apply {
                            is_person = false
                            name = it.name
                            dept_id = it.id
                        })
                    }
                }
            }

            report.images.loge()
            // saveReport answers through mHandler, which brings control back to this method with
            // SAVE_REPORT_SUCCESS or another what.
            ReportHttpService.saveReport(this, mHandler, report, sendPersonList)
        } else {
            // Any other what is treated as a failed request: the loading dialog closes and, if obj
            // is a BASE_RESPONSE, its message is shown.
            val baseResponse = msg.obj ?: return
            mLoadingDialog?.dismiss()

            val baseResult = baseResponse as? NewHttpUtil.BASE_RESPONSE ?: return
            showToast(baseResult.message)
        }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        // initData has to come first, because initView reads the page mode, the loaded bean and
        // columnCount.
        setContentView(R.layout.activity_write_report)

        initData()
        initView()
    }

    private fun initData() {
        // The number of 70dp tiles that fit across the screen, rounded down. For example, a 1080px
        // screen at density 3 gives 1080 / 210 ≈ 5.14, which becomes 5.
        columnCount = floor(
            (DensityUtils.screenWidth / DensityUtils.dip2px(
                70f
            )).toDouble()
        ).toInt()

        // Sets up the contact chooser for this report type with department selection allowed.
        // releaseSource clears any earlier chooser state before init attaches chListener.
        val chParam = CHHelper.createCHParam(CH_TYPE.FILTER_WORK_REPORT)
        chParam.isEnableSelectDept = true
        this.chParam = chParam

        CHHelper.releaseSource()
        CHHelper.init(this, chParam, chListener)

        val intent = intent
        if (intent != null) {
            this@WriteReportActivity.reportBean =
                intent.getParcelableExtra<ReportBean>("reportBean")
        }

        if (this@WriteReportActivity.reportBean == null) {
            this@WriteReportActivity.reportBean = ReportBean()
        }

        this@WriteReportActivity.reportBean?.let {
            // A positive reportId means the report already exists, so the page opens in edit mode.
            this@WriteReportActivity.pageMode =
                if (it.reportId > 0) PageMode.EDIT.ordinal else PageMode.ADD.ordinal

            val reportTimeStr = it.reportTime
            // A reportTime that cannot be parsed is ignored, and the date stays at today.
            if (!reportTimeStr.isNullOrEmpty()) {
                try {
                    this@WriteReportActivity.calendar.time =
                        ScheduleHelper.format1.parse(this@WriteReportActivity.reportBean?.reportTime)
                } catch (e: Exception) {
                }
            }
        }

        // The analytics count is recorded only when a new report is opened.
        if (this@WriteReportActivity.pageMode == PageMode.ADD.ordinal) {
            AnalysisUtil.eventTriggered("20000_09_03", AnalysisUtil.EventType.EVENT_TYPE_COUNT)
        }
    }

    private fun initView() {
        setLeftLableText(R.string.wr_write_report)
        setLeftLabelVisibility(View.VISIBLE)
        setDividerVisibility(View.VISIBLE)

        initDatePicker()

        // Only new reports may change their date; in edit mode the time row is disabled and has no
        // listener.
        if (pageMode == PageMode.ADD.ordinal) {
            findViewById<RelativeLayout>(R.id.timeLayout).isEnabled = true;

            findViewById<RelativeLayout>(R.id.timeLayout).setOnClickListener {
                if (!datePicker.isShowing) {
                    // Calendar months are zero-based, so 1 is added for the picker. For example,
                    // March is Calendar.MONTH 2 and is passed as 3.
                    datePicker.setSelectedItem(
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DAY_OF_MONTH)
                    )
                    datePicker.show()
                }
            }
        } else {
            findViewById<RelativeLayout>(R.id.timeLayout).isEnabled = false;
        }

        setTimeLabel()

        findViewById<View>(R.id.mic_bg).background = ThemeUtils.getInstance().getShape(6)
        // textCursorDrawable can only be set from Android Q (API 29), so older devices keep the
        // default cursor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            findViewById<EditText>(R.id.contentView).textCursorDrawable =
                ThemeUtils.getInstance().getShapeSize(2, 20)
        }

        reportBean?.let {
            if (!it.content.isNullOrEmpty()) {
                findViewById<EditText>(R.id.contentView).setText(it.content)
            }
        }

        // Styles the button for the prefilled content at once, because the watcher below fires
        // only on later edits.
        toggleCommitBtnColor(findViewById<EditText>(R.id.contentView).text.toString())
        //工作汇报监听编辑内容
        findViewById<EditText>(R.id.contentView).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                s?.apply {
                    toggleCommitBtnColor(this.toString())
                }
            }
        })

        //设置提交按钮的颜色
        ThemeUtils.getInstance().setButton(findViewById(R.id.commit))
        // Commit checks for non-empty content and a network connection, then stamps the chosen
        // date and the trimmed content into reportBean before any image handling.
        findViewById<Button>(R.id.commit).setOnClickListener {
            val content = findViewById<EditText>(R.id.contentView).editableText?.toString()

            if (content.isNullOrEmpty()) {
                ToastUtil.showToastDefault(
                    MySoftDataManager.getInstance().context,
                    R.string.wr_write_content_empty_tip
                )
                return@setOnClickListener
            }

            if (NewHttpUtil.getInstance().netStatus == NetWorkUtil.NetType.noneNet) {
                ToastUtil.showToastDefault(
                    MySoftDataManager.getInstance().context,
                    R.string.no_net
                )
                return@setOnClickListener
            }

            reportBean?.let {
                it.reportTime = ScheduleHelper.format1.format(calendar.time)
                it.content = content.trim()
                initLoadingDialog()

                mWriteImgGridAdapter.data.loge()
                // With no images there is nothing to upload, so images is set to "" and the finish
                // message is posted directly.
                if (mWriteImgGridAdapter.data.isEmpty()) {
                    if (mLoadingDialog == null) {
                        initLoadingDialog()
                    }
                    mLoadingDialog?.show()

                    reportBean?.images = ""
                    mHandler.sendMessage(mHandler.obtainMessage(ReportHttpService.UPLOAD_LOAD_IMG_FINISH, reportBean))
                } else {
                    // The gray flag chooses between queued background uploads (uploadImage) and
                    // uploading each image here with progress (emitterImg).
                    if (GrayUtil.hasGray("WP-UPLOAD-ASYNC")) {
                        uploadImage(it)
                    } else {
                        emitterImg()
                    }
                }
            }
        }

        // scrollView嵌套editText解决上下滑动事件滑动的问题
        findViewById<EditText>(R.id.contentView).setOnTouchListener { v, event ->
            if ((findViewById<EditText>(R.id.contentView).canScrollVertically(1) || findViewById<EditText>(
                    R.id.contentView
                ).canScrollVertically(-1))
            ) {
                v.parent.requestDisallowInterceptTouchEvent(true)
                when (event.action) {
                    MotionEvent.ACTION_UP -> v.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
            false
        }
        //点击选择图片
        val pictureSelectDrawable = ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_image)
        // setCompoundDrawables uses the drawable's own bounds, so they must be set (22×18 dp) or
        // the icon does not show.
        pictureSelectDrawable.setBounds(
            0,
            0,
            DensityUtils.dip2px(22f),
            DensityUtils.dip2px(18f)
        )
        findViewById<TextView>(R.id.toSelectImg).setCompoundDrawables(
            null,
            null,
            pictureSelectDrawable,
            null
        )
        findViewById<TextView>(R.id.toSelectImg).setOnClickListener {
            // Opens the picker only while fewer than 10 images are attached. Each current image is
            // passed as its local path, or as its server URL if it has none, so it shows as
            // already selected. The result comes back in onActivityResult with request code 256.
            if (mWriteImgGridAdapter.data.size < 10) {
                val config = PhotoConfig()
                config.maxCount = 10
                config.isAllowEdit = false

                val selectedList = arrayListOf<String>()
                mWriteImgGridAdapter.data.forEach {
                    if (it.filePath.length > 0) {
                        selectedList.add(it.filePath)
                    } else {
                        selectedList.add(it.serverPath)
                    }
                }

                val intent = Intent(this, PhotoSelectorActivity::class.java)
                intent.putExtra("config", config)
                intent.putExtra("mapRemoteToLocal", true)
                intent.putStringArrayListExtra("passSelect", selectedList)
                startActivityForResult(intent, 256)
            } else {
                ToastUtil.showToastDefault(
                    this,
                    getString(
                        R.string.preview_too_much_tip
                    ) + "10" + getString(R.string.preview_page)
                )
            }
        }

        //初始化图片gridView
        findViewById<RecyclerView>(R.id.imgListView).layoutManager = GridLayoutManager(this, 5)
        val tempList = mutableListOf<WriteReportImageBean>()

        // The images of an existing report are a comma-separated URL string. Each URL becomes a
        // bean with no local path, uploadState 4 and progress 100, which syncUploadImage then
        // skips.
        this.reportBean.let {
            if (!it?.images.isNullOrEmpty()) {
                val arr = reportBean?.images?.split(",")
                arr?.forEach { url ->
                    val bean = WriteReportImageBean()
                    bean.filePath = ""
                    bean.serverPath = url
                    bean.uploadState = 4
                    bean.progress = 100
                    tempList.add(bean)
                }
            }
        }

        mWriteImgGridAdapter = WriteImgGridAdapter(this, executorService)
        findViewById<RecyclerView>(R.id.imgListView).adapter = mWriteImgGridAdapter
        mWriteImgGridAdapter.setNewInstance(tempList)
        // Child click ids must be registered before the listener sees them. Delete removes that
        // image; tapping an image opens a preview of all images at that position, using local
        // paths first.
        mWriteImgGridAdapter.addChildClickViewIds(R.id.img, R.id.delete)
        mWriteImgGridAdapter.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.delete -> {
                    mWriteImgGridAdapter.remove(position)
                }

                R.id.img -> {
                    val bundle = Bundle()
                    val tempList: ArrayList<PhotoModel> = ArrayList()
                    mWriteImgGridAdapter.data.forEach {
                        val model = PhotoModel()
                        model.imagePath = if (it.filePath.length > 0) it.filePath else it.serverPath
                        tempList.add(model)
                    }
                    bundle.putSerializable("photos", tempList)
                    bundle.putInt("position", position)
                    bundle.putInt("showMode", BasePhotoPreviewActivity.ShowMode.CHECK.value())
                    bundle.putInt(
                        "previewMode",
                        BasePhotoPreviewActivity.PreviewMode.PLUGIN.value()
                    )
                    bundle.putBoolean("mapRemoteToLocal", true)
                    CommonUtils.launchActivity(this, PhotoPreviewActivity::class.java, bundle)
                }
            }
        }
        /////////////////////////////////////////////////////////////////接受人
        mTargetAdapter = FilterAdapterNew()
        // Recipients are only shown and editable for new reports. They are preloaded from the last
        // successful submit, or the grid starts with just the add tile.
        if (pageMode == PageMode.ADD.ordinal) {

            findViewById<View>(R.id.send_divider).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_choose_user).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rv_target).visibility = View.VISIBLE

            val value = SpfUtil.getValue(
                "${SpfUtil.getValue("wzs_user_id", "")}_send_person",
                ""
            ) as String
            val tmp = JsonUtil.jsonToList(value, SubContact::class.java)
            if (!tmp.isNullOrEmpty()) {
                mTargetAdapter.data.addAll(tmp)
            } else {
                mTargetAdapter.data.add(SubContact().apply {
                    wzsUserId = addId
                })
            }
        } else {
            // In edit mode the grid is rebuilt read-only from send_person, taking id from user_id
            // or dept_id depending on is_person. The section stays hidden when the list is empty,
            // and no add tile is added.
            val tmpSendPersonObj = reportBean?.send_person ?: ""
            tmpSendPersonObj.loge()

            val tmpSendPerson = reportBean?.send_person
            if (!tmpSendPerson.isNullOrEmpty()) {
                val list = mutableListOf<SubContact>()
                reportBean?.send_person?.forEach {
                    list.add(SubContact().apply {
                        avatar = it.avatar
                        name = it.name
                        isPerson = it.is_person == true
                        id = if (isPerson == true) {
                            it.user_id
                        } else {
                            it.dept_id
                        }
                    })
                }

                findViewById<View>(R.id.send_divider).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_choose_user).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.rv_target).visibility = View.VISIBLE

                mTargetAdapter.setNewInstance(list)
            }
        }

        findViewById<RecyclerView>(R.id.rv_target).apply {
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            layoutManager = GridLayoutManager(this@WriteReportActivity, columnCount)
            adapter = mTargetAdapter
        }

        // Tapping the add tile fills CHHelper with the current choices, not counting the add tile,
        // and opens the chooser; the result arrives in chListener.onFinish. In add mode, tapping
        // any other tile removes it from both the grid and CHHelper. In edit mode, tapping a
        // recipient does nothing.
        mTargetAdapter.setOnItemClickListener { adapter, view, position ->
            val subContact = mTargetAdapter.getItem(position)
            if (addId.equals(subContact?.wzsUserId, true)) {
                //添加人员
                CHHelper.clearContacts()
                mTargetAdapter.data.forEach {
                    if (!addId.equals(it.wzsUserId, true)) {
                        CHHelper.addChoose(it)
                    }
                }
                CHHelper.jumpToChoose()
            } else if (this@WriteReportActivity.pageMode == PageMode.ADD.ordinal) {
                mTargetAdapter.remove(position)
                mTargetAdapter.notifyDataSetChanged()

                CHHelper.removeChoose(subContact)
            }
        }

        // 录音中手指在滚动区域抬起时结束录音
        findViewById<NestedScrollView>(R.id.scroll).setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    if (getString(R.string.search_voice_release_end) == findViewById<DrawableTextView>(
                            R.id.tv_mic
                        ).text.toString()
                    ) {
                        setMicState(false)
                    }
                }
            }
            false
        }

        // Hold to talk: press starts and release stops. A cancelled gesture stops only if the
        // pointer is still inside the button. Returning true consumes the whole gesture.
        findViewById<DrawableTextView>(R.id.tv_mic).setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    setMicState(true)
                }
                MotionEvent.ACTION_UP -> {
                    setMicState(false)
                }
                MotionEvent.ACTION_CANCEL -> {
                    if (inRangeOfView(v, event)) {
                        setMicState(false)
                    }
                }
            }

            return@setOnTouchListener true
        }

        //录音
        heights = intArrayOf(31, 36, 40, 43, 47, 60, 49, 42, 39, 35, 30)
        colors = intArrayOf(
            ContextCompat.getColor(this, R.color.White)
        )
        findViewById<RecognitionProgressView>(R.id.rec_progress_ani).setColors(colors)
        findViewById<RecognitionProgressView>(R.id.rec_progress_ani).setBarMaxHeightsInDp(heights)
    }

    /**
     * onCancel throws away the chooser's selection. onFinish replaces the recipient grid with the
     * chosen contacts and adds the add tile at the end so more can be picked. onSelect always
     * returns false.
     */
    private val chListener: CHListener = object : CHListener {
        override fun onCancel() {
            CHHelper.getContact().clear()
        }

        override fun onFinish() {
            val list = mutableListOf<SubContact>()
            list.addAll(CHHelper.getContact())

            list.add(SubContact().apply {
                wzsUserId = addId
            })

            mTargetAdapter.data.clear()
            mTargetAdapter.setNewInstance(list)
        }

        override fun onSelect(typeContact: TypeContact): Boolean {
            return false
        }
    }

    /*************************************************************
     * 相关弹框
     **************************************************************/
    internal var mLoadingDialog: Dialog? = null
    internal var mTranslateDialog: Dialog? = null

    internal fun initLoadingDialog() {
        mLoadingDialog = DialogUtil.initDialog(this@WriteReportActivity)
    }

    private fun initTranslateDialog() {
        mTranslateDialog = DialogUtil.initDialog(this@WriteReportActivity)
    }

    /**
     * Hides the keyboard and uploads images strictly in order: concatMap waits for one image's
     * Observable to complete before starting the next. Each image emits its index, and its cell is
     * refreshed on the main thread. When the last index arrives, the server paths are joined with
     * commas and the finish message is posted. Any upload error ends the whole chain: the dialog
     * closes and the message is shown.
     */
    internal fun emitterImg() {
        findViewById<EditText>(R.id.contentView).clearFocus()
        SoftKeyboardUtil.hideSoftKeyboard(this)

        if (mWriteImgGridAdapter.data.isEmpty()) {
            return
        }

        if (mLoadingDialog == null) {
            initLoadingDialog()
        }
        mLoadingDialog?.show()

        mUploadDisposable = Observable.fromIterable(mWriteImgGridAdapter.data.withIndex())
            .concatMap {
                Observable.create<Int> { emitter ->
                    syncUploadImage(it.index, it.value, emitter)
                }
            }.observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                mWriteImgGridAdapter.notifyItemChanged(it)

                // 最后一张图片处理完成后拼接图片地址并提交
                if (it == mWriteImgGridAdapter.data.size - 1) {
                    mLoadingDialog?.dismiss()
                    reportBean?.images = ""
                    mWriteImgGridAdapter.data.forEach {
                        reportBean?.images = if (it.serverPath.isEmpty()) {
                            reportBean?.images.plus(if (it == mWriteImgGridAdapter.data.last()) "" else ",")
                        } else {
                            reportBean?.images.plus(it.serverPath).plus(if (it == mWriteImgGridAdapter.data.last()) "" else ",")
                        }
                    }

                    mHandler.sendMessage(mHandler.obtainMessage(ReportHttpService.UPLOAD_LOAD_IMG_FINISH, reportBean))
                }
            }, { error ->
                mLoadingDialog?.dismiss()
                error.message?.let { showToast(it) }
            })
    }

    /**
     * Completes the given emitter exactly once per image. Images in state 4 or with a serverPath
     * finish at once; otherwise the file is uploaded and the callbacks update the bean before
     * emitting. The object key is the file's MD5 plus its suffix, prefixed by appendObjectKey, so
     * identical files get identical keys.
     */
    internal fun syncUploadImage(
        position: Int,
        imageBean: WriteReportImageBean,
        emitter: ObservableEmitter<Int>
    ) {
        imageBean.loge()
        if (imageBean.uploadState == 4) {
            imageBean.progress = 100
            imageBean.uploadState = 4
            emitter.onNext(position)
            emitter.onComplete()
            return
        }

        //判断是否已经上传成功
        if (imageBean.serverPath.isNotEmpty()) {
            imageBean.progress = 100
            imageBean.uploadState = 2
            emitter.onNext(position)
            emitter.onComplete()
        } else {
            val fileUploadUtil = FileUploadUtil()
            var objectKey = "${FileUtil.getFileMD5(File(imageBean.filePath))}.${
                BaseFileUtils.parseFileSuffix(
                    imageBean.filePath
                )
            }"
            objectKey = fileUploadUtil.appendObjectKey(uploadAppCode, objectKey)

            fileUploadUtil.appUploadFile(
                MFile.UPLOAD_TYPE.IMAGE.value(),
                uploadAppCode,
                imageBean.filePath,
                objectKey,
                if (isOriginal) 1 else 0,
                uploadMaxK,
                10,
                object : FileUploadUtil.UpLoadCallback {
                    // Only records the percentage on the bean; the grid shows it when the image's
                    // index is emitted and its cell is refreshed.
                    override fun progress(request: com.alibaba.sdk.android.oss.model.PutObjectRequest?, progress: Int, currentSize: Long, totalSize: Long) {
                        imageBean.progress = progress
                    }

                    override fun onSuccess(request: com.alibaba.sdk.android.oss.model.PutObjectRequest?, result: com.alibaba.sdk.android.oss.model.PutObjectResult?, filePath: String?, url: String?) {
                        imageBean.serverPath = url ?: ""
                        imageBean.progress = 100
                        imageBean.uploadState = 2
                        emitter.onNext(position)
                        emitter.onComplete()
                    }

                    override fun onFailure(msg: String?, filePath: String?) {
                        // onError terminates the concatMap chain in emitterImg, so the images
                        // after this one are not attempted.
                        emitter.onError(Throwable(msg))
                    }
                }
            )
        }
    }

    /**
     * Queues uploads instead of performing them. On the executor, each image keeps its serverPath
     * or gets a precomputed remote URL and a saved UploadPhotoTask; then UploadService is started
     * and the finish message is posted. If the executor is already null, nothing is posted and the
     * dialog stays shown.
     */
    private fun uploadImage(data: ReportBean) {
        if (mLoadingDialog == null) {
            initLoadingDialog()
        }
        mLoadingDialog?.show()
        if (ListUtil.isEmpty(mWriteImgGridAdapter.data)) {
            data.images = ""
            mHandler.sendMessage(mHandler.obtainMessage(ReportHttpService.UPLOAD_LOAD_IMG_FINISH, data))
        } else {
            data.images = ""
            val fileUploadUtil = FileUploadUtil()
            val imgUrls = arrayOfNulls<String>(mWriteImgGridAdapter.data.size)
            executorService?.execute {
                for ((i, j) in mWriteImgGridAdapter.data.withIndex()) {
                    try {
                        if (j.serverPath.isNotEmpty()) {
                            imgUrls[i] = j.serverPath
                            continue
                        }
                        var objectKey = "${FileUtil.getFileMD5(File(j.filePath))}.${
                            BaseFileUtils.parseFileSuffix(
                                j.filePath
                            )
                        }"
                        objectKey = fileUploadUtil.appendObjectKey(uploadAppCode, objectKey)
                        val remoteUrl = FileUploadUtil.getRemoteUrl(objectKey)
                        val uploadPhotoTask = UploadPhotoTask()
                        uploadPhotoTask.appCode = uploadAppCode
                        uploadPhotoTask.maxK = uploadMaxK
                        uploadPhotoTask.objectKey = objectKey
                        uploadPhotoTask.filePath = j.filePath
                        uploadPhotoTask.isOriginal = if (isOriginal) 1 else 0
                        uploadPhotoTask.uploadType =
                            MFile.UPLOAD_TYPE.IMAGE.value()
                        uploadPhotoTask.save()
                        imgUrls[i] = remoteUrl
                    } catch (e: Exception) {
                        LogUtil.i(TAG, e.message)
                    }
                }

                val imgUrlBuilder = StringBuilder()
                // Each non-empty URL gets a comma unless it is in the final slot. For example,
                // [u1, null, u3] builds "u1," + "" + "u3" = "u1,u3".
                for ((i, j) in imgUrls.withIndex()) {
                    val imgUrl = if (j.isNullOrEmpty()) {
                        ""
                    } else {
                        j.plus(if (i == imgUrls.size - 1) "" else ",")
                    }
                    imgUrlBuilder.append(imgUrl)
                }

                val images = imgUrlBuilder.toString()
                data.images = images

                //开启服务
                try {
                    val uploadService = Intent(this, UploadService::class.java)
                    this.startService(uploadService)
                } catch (e: Exception) {
                }
                mHandler.sendMessage(mHandler.obtainMessage(ReportHttpService.UPLOAD_LOAD_IMG_FINISH, data))
            }
        }
    }

    override fun onLeftButtonClick() {
        // Leaves without asking only when there are no images and the content is blank; otherwise
        // a confirmation dialog appears, and its right button finishes.
        if (mWriteImgGridAdapter.data.isEmpty()) {
            val contentStr = findViewById<EditText>(R.id.contentView).text.toString()
            if (contentStr.isBlank()) {
                super.onLeftButtonClick()
                return
            }
        }

        MySoftPop.showTwoBtnDialog(
            this, MySoftPop.Config().apply {
                content = R.string.wr_quit_tip
                outSideCancel = false

                leftBtnLabel = R.string.wr_cancel
                rightBtnLabel = R.string.wr_confirm
                rightClick = {
                    finish()
                }
            }
        )
    }

    override fun onBackPressedSupport() {
        // Same leave rule as onLeftButtonClick, applied to the system back action.
        if (mWriteImgGridAdapter.data.isEmpty()) {
            val contentStr = findViewById<EditText>(R.id.contentView).text.toString()
            if (contentStr.isBlank()) {
                super.onBackPressedSupport()
                return
            }
        }

        MySoftPop.showTwoBtnDialog(
            this, MySoftPop.Config().apply {
                content = R.string.wr_quit_tip
                outSideCancel = false

                leftBtnLabel = R.string.wr_cancel
                rightBtnLabel = R.string.wr_confirm
                rightClick = {
                    finish()
                }
            }
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        // 256 is the request code used when launching the photo picker from toSelectImg.
        if (requestCode == 256) {
            if (data == null) {
                return
            }

            val resultBundle = data.getBundleExtra("result")
            if (resultBundle != null) {
                val paths = resultBundle.getStringArrayList("paths")
                isOriginal = resultBundle.getBoolean("isOriginal", false)
                //回调选中的图片数量、地址集合、是否选中原图，按需使用
                LogUtil.i(TAG, paths?.size.toString())
                (paths ?: "").loge()

                val list = mutableListOf<WriteReportImageBean>()
                mWriteImgGridAdapter.data.loge()
                // Rebuilds the image list in the picker's returned order. A path matching an
                // existing bean's serverPath or filePath keeps that bean's upload state and
                // progress, so finished uploads are not repeated. Unmatched paths become new local
                // images in state 0. Images the picker did not return are dropped.
                paths?.forEach {
                    val bean = WriteReportImageBean()
                    if (mWriteImgGridAdapter.data.isNotEmpty()) {
                        for (localBean in mWriteImgGridAdapter.data) {
                            if (it == localBean.serverPath) {
                                bean.serverPath = it
                                bean.uploadState = localBean.uploadState
                                bean.progress = localBean.progress
                                bean.filePath = localBean.filePath
                                break
                            } else if (it == localBean.filePath) {
                                bean.serverPath = localBean.serverPath
                                bean.uploadState = localBean.uploadState
                                bean.progress = localBean.progress
                                bean.filePath = it
                                break
                            } else {
                                bean.serverPath = ""
                                bean.uploadState = 0
                                bean.progress = 0
                                bean.filePath = it
                            }
                        }
                    } else {
                        bean.filePath = it
                        bean.serverPath = ""
                        bean.uploadState = 0
                        bean.progress = 0
                    }

                    list.add(bean)
                }

                mWriteImgGridAdapter.setNewInstance(list)
            }
        }
    }


    /*************************************************************
     * 录音相关
     **************************************************************/
    private fun inRangeOfView(view: View, ev: MotionEvent): Boolean {
        // Compares the raw screen coordinates of the event with the view's on-screen rectangle;
        // points on the edges count as inside.
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val x = location[0]
        val y = location[1]
        if (ev.rawX < x || ev.rawX > x + view.width || ev.rawY < y || ev.rawY > y + view.height) {
            return false
        }
        return true
    }

    /**
     * true starts listening. false stops recording, which triggers translation only if recording
     * was active, puts the mic button back to idle, hides the animation and countdown, and cancels
     * the countdown timer.
     */
    private fun setMicState(isRecording: Boolean) {
        if (isRecording) {
            startListening()
        } else {
            stopRecord()
            val recordDrawable =
                ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_btn_record)
            recordDrawable.setTint(getMyColor(R.color.main_text_right_color))

            findViewById<DrawableTextView>(R.id.tv_mic).apply {
                setText(R.string.search_voice_click_speak)
                setTextColor(getMyColor(R.color.main_text_right_color))
                setDrawable(
                    0,
                    recordDrawable,
                    dp2px(14f),
                    dp2px(18f)
                )
                setBackgroundResource(R.drawable.bg_gray_border)
            }
            findViewById<View>(R.id.mic_bg).apply {
                visibility = View.GONE
            }
            findViewById<TextView>(R.id.tv_count_down).apply {
                visibility = View.GONE
                text = ""
            }
            findViewById<RecognitionProgressView>(R.id.rec_progress_ani).apply {
                stop()
                visibility = View.GONE
            }

            mCountDownDisposable?.apply {
                if (!this.isDisposed) {
                    this.dispose()
                }
            }
        }
    }

    /**
     * stopRecord translates only when this is true and clears it first, so repeated stop calls
     * from several touch paths translate at most once.
     */
    var mIsRecording = false
    private fun startRecord() {
        // Asks for RECORD_AUDIO and passes the granted flag to StartRecordConsumer.
        RxPermissions(this)
            .request(Manifest.permission.RECORD_AUDIO)
            .subscribe(StartRecordConsumer(this))
    }

    private fun stopRecord() {
        if (mIsRecording) {
            mIsRecording = false
            translateVoice()
        }
    }

    private fun translateVoice() {
        // Shows the translating dialog, resets the default speech parameters and runs the
        // translation on the shared executor.
        if (mTranslateDialog == null) {
            initTranslateDialog()
        }
        mTranslateDialog?.show()

        XunFeiUtil.setDefaultParam()
        executorService?.execute(TranslateVoiceRunnable(this))
    }

    private fun startListening() {
        "startListening".loge()
        // Without the permission, it is only requested, and a tip is shown if it is denied.
        // Recording does not start in this gesture, so the user has to press again after granting.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            RxPermissions(this)
                .request(Manifest.permission.RECORD_AUDIO)
                .subscribe(object : Consumer<Boolean> {
                    override fun accept(aBoolean: Boolean) {
                        if (!aBoolean) {
                            PermissionUtil.showPermissionTip(
                                this@WriteReportActivity,
                                com.zalrevio.common.R.string.p_record,
                                true
                            )
                        }
                    }

                });
        } else {
            findViewById<DrawableTextView>(R.id.tv_mic).apply {
                setText(R.string.search_voice_release_end)
                setTextColor(ThemeUtils.sPrimaryColor)
                setDrawable(
                    0,
                    ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_btn_record),
                    dp2px(14f),
                    dp2px(18f)
                )
                background =
                    ThemeUtils.getInstance().getShape(20, 1, ThemeUtils.sPrimaryColor)
            }
            findViewById<View>(R.id.mic_bg).apply {
                visibility = View.VISIBLE
            }
            findViewById<TextView>(R.id.tv_count_down).apply {
                visibility = View.VISIBLE
                text = ""
            }
            findViewById<RecognitionProgressView>(R.id.rec_progress_ani).apply {
                visibility = View.VISIBLE
                play()
            }

            // The countdown starts before startRecord so the time limit runs from the moment the
            // UI switches to recording.
            countDown()
            startRecord()
        }
    }

    private fun countDown() {
        // Any earlier countdown is cancelled first, so only one timer can stop the recording.
        mCountDownDisposable?.apply {
            if (!this.isDisposed) {
                this.dispose()
            }
        }
        // Emits 0..54 once per second starting immediately, mapped to 54..0 seconds remaining. For
        // example, tick 44 shows 10.
        Observable.interval(
            0,
            1,
            TimeUnit.SECONDS
        )
            .take(55)
            // 换算成剩余秒数
            .map { 54 - it }
            .compose(RxHelper.ioToMain())
            .subscribe(object : Observer<Long> {
                override fun onSubscribe(d: Disposable) {
                    mCountDownDisposable = d
                }

                override fun onNext(second: Long) {
                    // The label appears only for the last ten seconds, values 10 down to 0.
                    if (second < 11) {
                        findViewById<TextView>(R.id.tv_count_down)
                            .text = getString(R.string.wr_count_down, second)
                    }
                }

                override fun onError(e: Throwable) {
                }

                override fun onComplete() {
                    // Completion comes right after the value 0, about 54 seconds after the start,
                    // and automatically ends the recording as if the finger had lifted.
                    setMicState(false)
                }
            })
    }

    /**********************************************************************
     * 时间选择相关
     ***********************************************************************/
    private fun initDatePicker() {
        // The selectable range starts on the first day of the month three months back and ends on
        // 31 December of PICK_VIEW_YEAR_RANGE_END. For example, on 20 May the range starts on 1
        // February.
        datePicker = DatePicker(this)

        val cal = Calendar.getInstance()
        cal.add(Calendar.MONTH, -3)
        datePicker.setResetWhileWheel(false)
        datePicker.setRangeStart(
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            1
        )//开始日期
        datePicker.setRangeEnd(ScheduleHelper.PICK_VIEW_YEAR_RANGE_END, 12, 31)//结束日期
        datePicker.setTopLineColor(ContextCompat.getColor(this, R.color.default_divider))
        datePicker.setLabelTextColor(ContextCompat.getColor(this, R.color.bg_dark))
        datePicker.setDividerColor(ThemeUtils.sPrimaryColor)
        datePicker.setTextColor(ThemeUtils.sPrimaryColor)
        datePicker.setCancelTextColor(ThemeUtils.sPrimaryColor)
        datePicker.setSubmitTextColor(ThemeUtils.sPrimaryColor)
        datePicker.setOnDatePickListener(object : DatePicker.OnYearMonthDayPickListener() {
            override fun onDatePicked(requestCode: Int, year: String, month: String, day: String) {
                LogUtil.i(TAG, "year=$year,month=$month,day=$day")

                // The three picked strings are joined without separators and parsed with format16;
                // the result replaces calendar and refreshes the label and tip.
                val date =
                    ScheduleHelper.format16.parse(
                        StringBuilder(
                            year
                        ).append(month).append(day)
                            .toString()
                    )
                calendar.time = date

                setTimeLabel()
            }
        })
    }

    private fun changeTimeTip() {
        val realTimeCalendar = Calendar.getInstance()

        // In add mode the tip is hidden unless the chosen date, formatted with format1, sorts
        // after today's formatted date in string comparison. In edit mode it is hidden when isSend
        // is non-zero. Any other mode hides it.
        val isHideTipView = when (pageMode) {
            PageMode.ADD.ordinal -> {
                val choiceDate = ScheduleHelper.format1.format(calendar.time)
                val currentDate = ScheduleHelper.format1.format(realTimeCalendar.time)
                choiceDate <= currentDate
            }
            PageMode.EDIT.ordinal -> {
                (reportBean?.isSend ?: 0) != 0
            }
            else -> {
                true
            }
        }

        if (isHideTipView) {
            findViewById<TextView>(R.id.timeSelectTip).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.timeSelectTip).visibility = View.VISIBLE
            findViewById<TextView>(R.id.timeSelectTip).text =
                getString(
                    R.string.wr_write_time_over_current_tip,
                    ScheduleHelper.format1.format(calendar.time)
                )
        }
    }

    private fun setTimeLabel() {
        // Every date change goes through this method, so the label and the date tip stay in step.
        findViewById<TextView>(R.id.timeLabel).text =
            ScheduleHelper.format1.format(calendar.time)

        changeTimeTip()
    }

    private fun resetUI() {
        // Resets the form for another report after a successful submit. Recipients and the
        // reportBean's other fields are kept.
        findViewById<EditText>(R.id.contentView).text.clear()
        calendar.time = Calendar.getInstance().time
        setTimeLabel()

        mWriteImgGridAdapter.data.clear()
        mWriteImgGridAdapter.notifyDataSetChanged()

        reportBean?.images = ""
    }

    private fun toggleCommitBtnColor(text: String) {
        // Changes only the button's look: blank or whitespace-only text gets the plain shape. The
        // click handler still does its own check.
        if (text.trim().isBlank()) {
            findViewById<Button>(R.id.commit).background =
                ThemeUtils.getInstance().getShape(4)
        } else {
            findViewById<Button>(R.id.commit).background =
                ThemeUtils.getInstance().buttonBackground
        }
    }

    /**********************************************************************
     * 生命周期
     ***********************************************************************/
    override fun onDestroy() {
        super.onDestroy()

        // Closes an open picker so it is not left attached to a destroyed activity.
        if (datePicker.isShowing) {
            datePicker.dismiss()
        }

        executorService?.apply {
            if (!this.isShutdown) {
                // shutdownNow interrupts running upload and translation tasks. Setting the field
                // to null makes later executorService?. calls do nothing.
                this.shutdownNow()
            }
        }
        executorService = null

        // Disposes the upload chain and the countdown so their callbacks no longer reach the
        // destroyed views.
        mUploadDisposable?.apply {
            if (!this.isDisposed) {
                this.dispose()
            }
        }

        mCountDownDisposable?.apply {
            if (!this.isDisposed) {
                this.dispose()
            }
        }
    }

    companion object {

        /**
         * Action of the local broadcast sent after an edit is saved, carrying "changeReportBean".
         */
        const val EDIT_WORK_REPORT_ACTION = "EDIT_WORK_REPORT_ACTION"

        const val IMG_COL_COUNT = 5
        /**
         * Computed once when the companion is first used: screen width minus 14dp, divided among 5
         * columns. For example, (1080 − 42) / 5 = 207px at density 3.
         */
        val GRID_ITEM_WH = (DensityUtils.screenWidth - DensityUtils.dip2px(
            14f
        )) / IMG_COL_COUNT

        // 默认的压缩质量
        private const val DEFAULT_LAME_MP3_QUALITY = 4

        // 默认的Mp3压缩比特率
        private const val DEFAULT_LAME_MP3_BIT_RATE = 16 * 8

        private const val DEFAULT_OUT_CHANNEL = 4

        private const val DEFAULT_IN_CHANNEL = 16

        private const val FRAME_COUNT = 160
    }

    internal var mAudioParam = MAudio.AudioParam()
    internal var mPcmPath: String = ""
}
