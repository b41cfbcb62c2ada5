/*
 * Shows a remote file's details, downloads it into a directory derived from its URL, and then
 * opens it in the inline X5 reader, in the photo previewer, or through another app. Files whose
 * extension is "txt" download through the system DownloadManager, watched by a 200 ms polling task
 * and a completion broadcast. All other files download through an OkDownload task, whose listener
 * updates progress and calls openFileByMultiWay when the task completes. resetViewStatus switches
 * the visible panels, and filePath is re-read from the directory once a download has produced a
 * file. A lost network or destroying the activity cancels an unfinished download and deletes its
 * directory.
 */
package com.zalrevio.mobileplatform.file.activity

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.showToast
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.OkDownload
import com.liulishuo.okdownload.SpeedCalculator
import com.liulishuo.okdownload.StatusUtil
import com.liulishuo.okdownload.core.breakpoint.BlockInfo
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.exception.ServerCanceledException
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend
import com.zalrevio.common.http.NetChangeObserver
import com.zalrevio.common.http.NetWorkUtil
import com.zalrevio.common.http.NetworkStateReceiver
import com.zalrevio.common.util.BaseFileUtils
import com.zalrevio.common.util.DensityUtils
import com.zalrevio.common.util.LogUtil
import com.zalrevio.common.util.MD5Util
import com.zalrevio.gray.GrayUtil
import com.zalrevio.mobileplatform.MyApplication
import com.zalrevio.mobileplatform.MySoftDataManager
import com.zalrevio.mobileplatform.activity.SoftBaseActivity
import com.zalrevio.mobileplatform.file.entity.FileInfo
import com.zalrevio.mobileplatform.file.util.FileReaderHelper
import com.zalrevio.mobileplatform.theme.ThemeUtils
import com.zalrevio.mobileplatform.webapp.JumpParam
import com.zalrevio.mobileplatform.webapp.WebAppActivity
import com.zalrevio.util.FileUriUtil
import com.zalrevio.util.FileUtil
import com.zalrevio.util.IntentUtil
import com.zalrevio.util.ToastUtil
import com.zalrevio.weizhushou.R
import com.zalrevio.widget.FileReaderView
import com.photoselector.model.PhotoModel
import com.photoselector.ui.BasePhotoPreviewActivity
import com.photoselector.ui.PhotoPreviewActivity
import com.photoselector.util.CommonUtils
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.TbsReaderView
import kotlinx.android.synthetic.main.activity_file_reader_pre.*
import kotlinx.android.synthetic.main.view_file_read_pre_drop_menu.view.*

import java.io.File
import java.net.URLDecoder
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class FileReaderPreActivity : SoftBaseActivity(), TbsReaderView.ReaderCallback, NetChangeObserver {
    /**
     * Comes from the "fileInfo" intent extra, or is an empty placeholder; readFileInfoFromLocal
     * later fills a missing name or extension and sets the size from the downloaded file.
     */
    private lateinit var fileInfo: FileInfo
    /**
     * Per-URL download folder; failed, cancelled or incomplete downloads delete the whole folder,
     * not just the file.
     */
    private lateinit var fileDirectory: String
    /**
     * DownloadManager id of the txt download; it stays 0 when downloadTxt returns early.
     */
    private var downloadId = 0L
    private var receiver: BroadcastReceiver? = null
    private var pollFuture: ScheduledFuture<*>? = null
    /**
     * Format pattern passed to FileUtil.FormatFileSize for every size shown on screen.
     */
    private val pattern = "#.00"
    private var manager: DownloadManager? = null
    /**
     * Last status read by getDownloadStatus, which the polling task checks; -10 marks that the
     * task has already redirected to the web page, so later ticks do nothing.
     */
    private var tempStatues = 0
    private var viewStatus: STATUS? = null
    /**
     * Ordinal of FileReaderView.OpenWay, as returned by fileReader.preOpen.
     */
    private var openWay = FileReaderView.OpenWay.X5.ordinal
    /**
     * Result of FileUtil.haveFileInDirectory(fileDirectory); it is refreshed on the first progress
     * callback and on txt completion, because the file only appears once downloading starts.
     */
    private lateinit var filePath: String
    /**
     * Starts true, so a disconnect before any OkDownload task starts cancels nothing; taskStart
     * sets it false, and only a progress offset equal to the total length sets it true again.
     */
    private var fullDownload = true //为文件下载完整才会缓存到本地

    /**
     * Width is 180dp to match the x offset used in toggleDropMenu; the last argument makes the
     * window focusable.
     */
    private val dropMenu: PopupWindow by lazy {
        PopupWindow(
            popView,
            DensityUtils.dip2px(180F),
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        )
    }
    private lateinit var fileName: String
    private lateinit var networkStateReceiver: NetworkStateReceiver
    private val popView: View by lazy {
        LayoutInflater.from(this@FileReaderPreActivity)
            .inflate(R.layout.view_file_read_pre_drop_menu, null)
    }

    /**
     * Lazy, and it reads fileDirectory and fileName, so it must not be touched before initData. It
     * keeps fileName instead of the server's name, reports progress at most every 300 ms, and
     * downloads again even if a completed copy exists.
     */
    private val downloadTask: DownloadTask by lazy {
        val builder = DownloadTask.Builder(fileInfo.fileUrl, fileDirectory, fileName)
            .setFilenameFromResponse(false)
            .setMinIntervalMillisCallbackProcess(300)
            .setPassIfAlreadyCompleted(false)
        builder.build()
    }

    /**
     * Calling it creates downloadTask if it does not exist yet.
     */
    private val taskStatus: () -> StatusUtil.Status = { StatusUtil.getStatus(downloadTask) }

    private val downloadListener: DownloadListener4WithSpeed =
        object : DownloadListener4WithSpeed() {
            // Set by infoReady; it stays 0 until then, so progress cannot compute a percentage
            // before infoReady runs.
            var totalLength = 0L
            // Makes progress read the file details only once per run; taskStart resets it to true.
            var firstReadFileInfo = true
            override fun taskStart(task: DownloadTask) {
                LogUtil.i("FileReaderPreActivity", "taskStart...")
                fullDownload = false
                totalLength = 0L
                progressBar.progress = 0
                firstReadFileInfo = true
            }

            override fun infoReady(
                task: DownloadTask,
                info: BreakpointInfo,
                fromBreakpoint: Boolean,
                model: Listener4SpeedAssistExtend.Listener4SpeedModel
            ) {
                LogUtil.i("FileReaderPreActivity", "infoReady... fileName=${info.filename}")
                totalLength = info.totalLength
            }

            override fun connectStart(
                task: DownloadTask,
                blockIndex: Int,
                requestHeaderFields: MutableMap<String, MutableList<String>>
            ) {
                LogUtil.i("FileReaderPreActivity", "connectStart... blockIndex=$blockIndex")
            }

            override fun connectEnd(
                task: DownloadTask,
                blockIndex: Int,
                responseCode: Int,
                responseHeaderFields: MutableMap<String, MutableList<String>>
            ) {
                LogUtil.i("FileReaderPreActivity", "connectEnd... blockIndex=$blockIndex")
            }

            override fun progressBlock(
                task: DownloadTask,
                blockIndex: Int,
                currentBlockOffset: Long,
                blockSpeed: SpeedCalculator
            ) {
                LogUtil.i("FileReaderPreActivity", "progressBlock... blockIndex=$blockIndex")
            }

            override fun progress(
                task: DownloadTask,
                currentOffset: Long,
                taskSpeed: SpeedCalculator
            ) {
                LogUtil.i("FileReaderPreActivity", "progress... currentOffset=$currentOffset")
                // By the first progress callback the file exists in fileDirectory, so filePath is
                // refreshed here and the name and size are shown before the download ends.
                if (firstReadFileInfo) {
                    filePath = FileUtil.haveFileInDirectory(fileDirectory)
                    readFileInfoFromLocal()
                    showFileInfo()
                    firstReadFileInfo = false
                }
                downloadTip.text = this@FileReaderPreActivity.getString(
                    R.string.fd_downloading,
                    FileUtil.FormatFileSize(currentOffset, pattern),
                    FileUtil.FormatFileSize(totalLength, pattern)
                )
                // fullDownload is true only at the exact end; for example, 2048 of 2048 bytes
                // gives true, and 2047 of 2048 gives false.
                fullDownload = currentOffset == totalLength
                // Example: 512 KB of 2048 KB gives 0.25, which becomes progress 25 when
                // progressBar.max is 100.
                val percent = currentOffset.toFloat() / totalLength
                progressBar.progress = (percent * progressBar.max).toInt()
            }

            override fun blockEnd(
                task: DownloadTask,
                blockIndex: Int,
                info: BlockInfo,
                blockSpeed: SpeedCalculator
            ) {
                LogUtil.i("FileReaderPreActivity", "blockEnd... blockIndex=$blockIndex")
            }

            override fun taskEnd(
                task: DownloadTask,
                cause: EndCause,
                realCause: Exception?,
                taskSpeed: SpeedCalculator
            ) {
                LogUtil.i(
                    "FileReaderPreActivity",
                    "taskEnd... cause=${cause.name} realCause=${realCause?.message ?: ""}"
                )
                // Only COMPLETED opens the file. Any other cause shows a toast, returns to the
                // start button and deletes the folder, so a partial file is never opened later.
                if (cause == EndCause.COMPLETED) {
                    openFileByMultiWay()
                } else {
                    if (cause == EndCause.CANCELED) {
                        ToastUtil.showToastDefault(baseContext, R.string.fd_download_cancel)
                    } else {
                        ToastUtil.showToastDefault(
                            baseContext,
                            getString(
                                R.string.fd_download_fail,
                                if (realCause is ServerCanceledException) realCause.responseCode else 0
                            )
                        )
                    }
                    resetViewStatus(STATUS.START_DOWNLOAD)
                    FileUtil.deleteFile(File(fileDirectory))
                }
            }
        }
    /**
     * Single worker thread used only by the txt polling task in downloadTxt; onDestroy shuts it
     * down.
     */
    private val scheduledExecutorService: ScheduledExecutorService by lazy {
        Executors.newScheduledThreadPool(1)
    }

    /**
     * The screen is locked to portrait until openFileByX5 releases it. initData must run before
     * initView, because initView reads filePath and fileInfo.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_file_reader_pre)
        initData()
        initView()
    }

    /**
     * Registers this activity as a network observer; onDestroy removes the observer and the
     * receiver in the same pairing.
     */
    private fun initData() {
        networkStateReceiver = NetworkStateReceiver()
        networkStateReceiver.registerNetworkStateReceiver(this)
        networkStateReceiver.registerObserver(this)
        fileInfo = if (null != intent && intent.getParcelableExtra<Parcelable>("fileInfo") != null) {
            intent.getParcelableExtra<Parcelable>("fileInfo") as FileInfo
        } else {
            // Placeholder with empty fields; fileName then falls back to the MD5 of an empty URL.
            FileInfo("", "", "", 0, "")
        }
        fileDirectory = FileReaderHelper.urlToDirectory(fileInfo.fileUrl)
        filePath = FileUtil.haveFileInDirectory(fileDirectory)
        initFileName()
    }

    /**
     * Builds the on-disk name. A name longer than 200 characters keeps its last 200, so its
     * extension survives; for example, 250 characters become characters 51 to 250. An empty name
     * becomes the MD5 of the URL. The stored extension is appended when the name has no suffix, so
     * "report" with "pdf" becomes "report.pdf".
     */
    private fun initFileName() {
        fileName = if (fileInfo.fileName.isNotEmpty()) {
            if (fileInfo.fileName.length > 200) {
                fileInfo.fileName.substring(
                    fileInfo.fileName.length - 200,
                    fileInfo.fileName.length
                )
            } else {
                fileInfo.fileName
            }
        } else {
            MD5Util.getMD5String(fileInfo.fileUrl)
        }
        if (fileInfo.fileExtension.isNotEmpty() && BaseFileUtils.parseFileSuffix(fileName)
                .isNullOrBlank()
        ) {
            fileName = StringBuilder(fileName).append('.').append(fileInfo.fileExtension)
                .toString()
        }
    }

    private fun initView() {
        setLeftLabelVisibility(View.VISIBLE)
        setLeftLableText(R.string.fd_file_detail)
        setRightTwoVisibility(View.VISIBLE)
        setRightTwoBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_menu))
        setRightTwoLayoutClickListener { toggleDropMenu() }

        // A custom button caption from the caller replaces the default text only when it is not
        // blank.
        if (!fileInfo.downloadBtnName.isNullOrBlank()) {
            startDownload.text = fileInfo.downloadBtnName
        }
        ThemeUtils.getInstance().setButton(startDownload)
        setDividerVisibility(View.VISIBLE)
        // A file already on disk opens at once. Otherwise the start button is shown, and the
        // download starts by itself unless the "UNAUTO-DOWNLOAD-ATTACHMENT" gray flag is present.
        if (FileUtil.isFileExists(filePath)) {
            readFileInfoFromLocal()
            showFileInfo()
            openFileByMultiWay()
        } else {
            showFileInfo()
            resetViewStatus(STATUS.START_DOWNLOAD)
            if (!GrayUtil.hasGray("UNAUTO-DOWNLOAD-ATTACHMENT")) {
                startDownload()
            }
        }
        startDownload.setOnClickListener { startDownload() }
        // The txt path removes the DownloadManager entry and stops polling. The other path only
        // cancels the task; its taskEnd with CANCELED then shows the toast, resets the view and
        // deletes the folder.
        cancel.setOnClickListener {
            if ("txt" == fileInfo.fileExtension) {
                showToast(R.string.fd_download_cancel)
                manager?.remove(downloadId)
                pollFuture?.cancel(false)
                resetViewStatus(STATUS.START_DOWNLOAD)
            } else {
                downloadTask.cancel()
            }
        }
        ThemeUtils.getInstance().setButton(otherAppOpen)
        otherAppOpen.setOnClickListener { openFileByOther() }
    }

    /**
     * Only the txt path checks the network first. The OkDownload path clears the stored breakpoint
     * info, so each start downloads from byte 0 instead of resuming.
     */
    private fun startDownload() {
        if ("txt" == fileInfo.fileExtension) {
            if (NetWorkUtil.isNetworkAvailable(this)) {
                resetViewStatus(STATUS.DOWNLOADING)
                downloadId = downloadTxt()
            } else {
                showToast(R.string.no_net)
            }
        } else {
            resetViewStatus(STATUS.DOWNLOADING)
            OkDownload.with().breakpointStore().remove(downloadTask.id)
            downloadTask.enqueue(downloadListener)
        }
    }

    /**
     * Fills only a blank name, URL-decoded from the file name, and a blank extension from the file
     * itself; the size is always replaced with the real file length.
     */
    private fun readFileInfoFromLocal() {
        if (FileUtil.isFileExists(filePath)) {
            val file = File(filePath)
            if (null == fileInfo.fileName || fileInfo.fileName.isBlank()) {
                fileInfo.fileName = URLDecoder.decode(file.name, "utf-8")
            }
            if (null == fileInfo.fileExtension || fileInfo.fileExtension.isBlank()) {
                fileInfo.fileExtension = file.extension
            }
            fileInfo.fileSize = file.length()
        }
    }

    /**
     * The icon is chosen from the extension; the name and size are made INVISIBLE rather than
     * GONE, so the layout keeps its space while they are unknown.
     */
    private fun showFileInfo() {
        fileIcon.setBackgroundResource(FileReaderHelper.iconMapper(fileInfo.fileExtension))

        if (fileInfo.fileName.isNullOrBlank()) {
            tv_fileName.visibility = View.INVISIBLE
        } else {
            tv_fileName.visibility = View.VISIBLE
            tv_fileName.text = fileInfo.fileName
        }
        if (fileInfo.fileSize <= 0) {
            fileSize.visibility = View.INVISIBLE
        } else {
            fileSize.visibility = View.VISIBLE
            fileSize.text = FileUtil.FormatFileSize(fileInfo.fileSize, pattern)
        }
    }

    /**
     * Each time the menu is about to show, it sets the two buttons' texts and listeners again.
     * Both actions close the menu first and need the downloaded file to exist.
     */
    private fun toggleDropMenu() {
        dropMenu.setBackgroundDrawable(
            ContextCompat.getDrawable(
                baseContext,
                R.drawable.bg_contact_detail_drop_menu
            )
        )
        dropMenu.isOutsideTouchable = true

        if (!dropMenu.isShowing) {

            popView.run {
                button_one.run {
                    setText(R.string.fd_open_file_by_other)
                    setOnClickListener {
                        if (dropMenu.isShowing) {
                            dropMenu.dismiss()
                        }
                        if (FileUtil.isFileExists(filePath)) {
                            openFileByOther()
                        } else {
                            ToastUtil.showToastDefault(baseContext, R.string.fd_please_download)
                        }
                    }
                }
                button_two.run {
                    setText(R.string.fd_file_send)
                    setOnClickListener {
                        if (dropMenu.isShowing) {
                            dropMenu.dismiss()
                        }
                        if (FileUtil.isFileExists(filePath)) {
                            // Shares the file with ACTION_SEND; the MIME type comes from the
                            // stored extension, not from the file's contents.
                            val intent = Intent(Intent.ACTION_SEND).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                type = IntentUtil.getMIMEType(fileInfo.fileExtension)
                            }
                            val uri = FileUriUtil.getUriForFile(
                                this@FileReaderPreActivity,
                                File(filePath)
                            )

                            // When FileUriUtil returns no Uri, the intent is still checked and
                            // started, but without EXTRA_STREAM.
                            uri?.let {
                                intent.putExtra(Intent.EXTRA_STREAM, it)
                                FileUriUtil.grantUriPermission(
                                    this@FileReaderPreActivity,
                                    it,
                                    intent
                                )
                            }

                            // Checking for a handler first avoids starting an intent that no app
                            // can take; if none exists, a toast is shown instead.
                            if (intent.resolveActivity(packageManager) != null) {
                                startActivity(intent)
                            } else {
                                ToastUtil.showToastDefault(baseContext, R.string.fd_download_no_app)
                            }

                        } else {
                            ToastUtil.showToastDefault(baseContext, R.string.fd_please_download)
                        }
                    }
                }
            }
        }
        if (dropMenu.isShowing) {
            dropMenu.dismiss()
        } else {
            // x offset is the screen width minus the 180dp menu width, so the menu lines up with
            // the right edge under the header.
            dropMenu.showAsDropDown(
                mHeadView,
                DensityUtils.screenWidth - DensityUtils.dip2px(180f),
                DensityUtils.dip2px(-0.7f)
            )
        }
    }

    /**
     * IMG_PLUGIN closes this screen and opens the photo previewer; X5 shows the inline reader; any
     * other way leaves the "open with other app" button.
     */
    private fun openFileByMultiWay() {
        openWay = fileReader.preOpen(fileInfo.fileExtension)
        LogUtil.i("FileReaderPreActivity", "isTbsCoreInited..." + QbSdk.isTbsCoreInited())
        if (openWay == FileReaderView.OpenWay.IMG_PLUGIN.ordinal) {
            finish()
            openFileByPlugin()
        } else if (openWay == FileReaderView.OpenWay.X5.ordinal) {
            resetViewStatus(STATUS.OPENING_AT_ONCE)
            openFileByX5()
        } else {
            resetViewStatus(STATUS.OPEN_FILE_BY_OTHER)
        }

    }

    /**
     * Sends a one-item photo list opened at position 0, in CHECK show mode and PLUGIN preview
     * mode.
     */
    private fun openFileByPlugin() {
        val photos = arrayListOf<PhotoModel>()
        photos.add(PhotoModel().apply { imagePath = filePath })
        val bundle = Bundle()
        bundle.putSerializable("photos", photos)
        bundle.putInt("position", 0)
        bundle.putInt("showMode", BasePhotoPreviewActivity.ShowMode.CHECK.value())
        bundle.putInt("previewMode", BasePhotoPreviewActivity.PreviewMode.PLUGIN.value())
        CommonUtils.launchActivity(this, PhotoPreviewActivity::class.java, bundle)
    }

    /**
     * Passes the X5 reader a scratch folder under the reader root and creates the folder if it is
     * missing.
     */
    private fun openFileByX5() {
        val tmpDir = FileReaderHelper.fileReaderRoot() + "/tempPath"
        val dir = File(tmpDir)
        if (!dir.exists()) dir.mkdirs()

        // In every case this ends with SCREEN_ORIENTATION_USER, which lifts the portrait lock set
        // in onCreateView so the document can rotate.
        if (MyApplication.instance.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_USER) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        }
        fileReader.openFile(filePath, tmpDir)
        // Once the reader is visible, the header shows the file name instead of the detail label.
        setLeftLableText(fileInfo.fileName)
    }

    /**
     * Opens the file with ACTION_VIEW and a MIME type taken from the extension; any exception is
     * only logged.
     */
    private fun openFileByOther() {
        try {
            val intent = Intent()
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.action = Intent.ACTION_VIEW
            val uri = FileUriUtil.getUriForFile(this, File(filePath))

            uri?.let {
                intent.setDataAndType(it, IntentUtil.getMIMEType(fileInfo.fileExtension))
                FileUriUtil.grantUriPermission(this, it, intent)
            }

            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            } else {
                Toast.makeText(
                    this,
                    com.zalrevio.weizhushou.R.string.fd_download_no_app,
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        } catch (e: Exception) {
            LogUtil.i("FileReaderPreActivity", e.message)
        }

    }

    /**
     * Stores the state and sets the panels for it. OPENING_AT_ONCE changes only operateView and
     * the reader, and leaves the buttons and progress row as they were.
     */
    private fun resetViewStatus(status: STATUS) {
        viewStatus = status
        when (status) {
            FileReaderPreActivity.STATUS.START_DOWNLOAD -> {
                operateView.visibility = View.VISIBLE
                fileReader.visibility = View.GONE
                startDownload.visibility = View.VISIBLE
                otherAppOpen.visibility = View.GONE
                progressLayout.visibility = View.GONE
            }
            FileReaderPreActivity.STATUS.DOWNLOADING -> {
                operateView.visibility = View.VISIBLE
                fileReader.visibility = View.GONE
                startDownload.visibility = View.GONE
                otherAppOpen.visibility = View.GONE
                progressLayout.visibility = View.VISIBLE
            }
            FileReaderPreActivity.STATUS.OPEN_FILE -> {
                operateView.visibility = View.VISIBLE
                fileReader.visibility = View.GONE
                startDownload.visibility = View.GONE
                otherAppOpen.visibility = View.GONE
                progressLayout.visibility = View.GONE
            }
            FileReaderPreActivity.STATUS.OPENING_AT_ONCE -> {
                operateView.visibility = View.GONE
                fileReader.visibility = View.VISIBLE
            }
            FileReaderPreActivity.STATUS.OPEN_FILE_BY_OTHER -> {
                operateView.visibility = View.VISIBLE
                fileReader.visibility = View.GONE
                startDownload.visibility = View.GONE
                otherAppOpen.visibility = View.VISIBLE
                progressLayout.visibility = View.GONE
            }
        }
    }

    override fun onNetworkConnect(type: NetWorkUtil.NetType) {
    }

    override fun onCallBackAction(action: Int?, first: Any?, second: Any?) {}
    /**
     * The OkDownload branch acts only while fullDownload is false, and the txt branch acts
     * whatever its progress; view changes go through runOnUiThread.
     */
    override fun onNetworkDisConnect() {
        if (!fullDownload) {
            downloadTask.cancel()
            runOnUiThread {
                resetViewStatus(STATUS.START_DOWNLOAD)
            }
            // The DownloadManager entry is removed here, but the polling future is left as it is.
            FileUtil.deleteFile(File(fileDirectory)) //处理文件下载不完整
        }
        if ("txt" == fileInfo.fileExtension) {
            runOnUiThread {
                resetViewStatus(STATUS.START_DOWNLOAD)
            }
            manager?.remove(downloadId)
        }
    }

    /**
     * A task that is RUNNING or PENDING is cancelled and its folder deleted, so an unfinished file
     * is not found as cached next time.
     */
    override fun onDestroy() {
        super.onDestroy()
        networkStateReceiver.removeRegisterObserver(this)
        networkStateReceiver.unRegisterNetworkStateReceiver(this)
        fileReader.onStop()
        if (taskStatus() == StatusUtil.Status.RUNNING || taskStatus() == StatusUtil.Status.PENDING) {
            downloadTask.cancel()
            FileUtil.deleteFile(File(fileDirectory))
        } //处理文件下载不完整
        // Shuts down the polling scheduler so no further status checks are scheduled after
        // destroy.
        if (!scheduledExecutorService.isShutdown) {
            scheduledExecutorService.shutdown()
        }
        if (null != receiver) {
            unregisterReceiver(receiver)
        }
    }

    override fun handleMessage(msg: Message?) {}

    /**
     * Returns 0 without enqueueing when the URL is empty, or when the first pending or running
     * system download has the same URL. Otherwise it returns the new id and starts both polling
     * and a completion receiver.
     */
    private fun downloadTxt(): Long {
        if (TextUtils.isEmpty(fileInfo.fileUrl)) return 0
        manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().apply {
            setFilterByStatus(DownloadManager.STATUS_PENDING or DownloadManager.STATUS_RUNNING)
        }
        val cursor: Cursor = manager!!.query(query)
        if (cursor.moveToFirst()) {
            val uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI)
            val url = cursor.getString(uriIndex)
            if (url == fileInfo.fileUrl) {
                cursor.close()
                return 0
            }
        }
        cursor.close()
        val uri = Uri.parse(fileInfo.fileUrl)
        val request = DownloadManager.Request(uri).apply {
            // The storage root in fileDirectory is replaced with "/", so the path becomes relative
            // to the app's external files directory and ends with fileName.
            setDestinationInExternalFilesDir(
                this@FileReaderPreActivity,
                null,
                fileDirectory
                    .replace(FileUtil.getStoragePath(MySoftDataManager.getInstance().context), "/")
                        + File.separator + fileName
            )
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
        }
        val thisDownloadId: Long = manager!!.enqueue(request)
        // Runs at once and then every 200 ms. When the last status read was FAILED or PENDING, it
        // opens the URL in WebAppActivity, sets the -10 marker and finishes. A download still
        // pending at one tick is therefore redirected at the next.
        pollFuture = scheduledExecutorService.scheduleAtFixedRate({
            if (tempStatues == DownloadManager.STATUS_FAILED || tempStatues == DownloadManager.STATUS_PENDING) {
                val fileUrl = fileInfo.fileUrl
                val param = JumpParam(this@FileReaderPreActivity, fileUrl).apply {
                    source = fileInfo.fileName
                }
                tempStatues = -10
                WebAppActivity.jumpToWebPageSetLaunchMode(
                    param,
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
                finish()
            } else if (tempStatues != -10) {
                getDownloadStatus(manager!!, thisDownloadId)
            }

        }, 0, 200, TimeUnit.MILLISECONDS)

        val intentFilter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // Any receiver from an earlier call is unregistered first, so only one completion receiver
        // is registered at a time.
        receiver?.let { unregisterReceiver(it) }
        receiver = object : BroadcastReceiver() {
            override fun onReceive(mContext: Context, intent: Intent) {
                val extraId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                // Broadcasts for other download ids are ignored. On success filePath is refreshed,
                // polling stops and the file is opened.
                if (extraId == thisDownloadId) {
                    val status = getDownloadStatus(manager!!, thisDownloadId)
                    if (status == DownloadManager.STATUS_SUCCESSFUL) { //下载成功
                        filePath = FileUtil.haveFileInDirectory(fileDirectory)
                        pollFuture?.cancel(false)
                        openFileByMultiWay()
                    }
                }
            }
        }
        registerReceiver(receiver, intentFilter)
        return thisDownloadId
    }


    /**
     * Reads bytes so far, total bytes and status for one id, with all three left at -1 when no row
     * matches. It updates the progress UI on the main thread and stores the status in tempStatues
     * for the polling task.
     */
    fun getDownloadStatus(manager: DownloadManager, downloadId: Long): Int {
        var bytesDownloaded: Long = -1
        var bytesTotal: Long = -1
        var downloadStatus = -1
        val query = DownloadManager.Query().setFilterById(downloadId)
        var cursor: Cursor? = null
        try {
            cursor = manager.query(query)
            if (cursor != null && cursor.moveToFirst()) {
                bytesDownloaded =
                    cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                bytesTotal =
                    cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
            }
        } finally {
            cursor?.close()
        }
        runOnUiThread {
            downloadTip.text = this@FileReaderPreActivity.getString(
                R.string.fd_downloading,
                FileUtil.FormatFileSize(bytesDownloaded, pattern),
                FileUtil.FormatFileSize(bytesTotal, pattern)
            )
            // Example: 300 of 1200 bytes gives 0.25. With both values still at -1, the result is
            // 1.0 and the bar shows full.
            val percent: Float = bytesDownloaded.toFloat() / bytesTotal
            progressBar.progress = (percent * progressBar.max).toInt()
            // FAILED or PENDING returns to the start button and deletes the folder, in the same
            // step in which the polling task will redirect.
            if (downloadStatus == DownloadManager.STATUS_FAILED || downloadStatus == DownloadManager.STATUS_PENDING) {
                resetViewStatus(STATUS.START_DOWNLOAD)
                FileUtil.deleteFile(File(fileDirectory)) //处理文件下载不完整
            }
        }
        tempStatues = downloadStatus
        return downloadStatus
    }

    /**
     * Screen states passed to resetViewStatus; OPEN_FILE hides everything except the operate
     * panel.
     */
    enum class STATUS {
        START_DOWNLOAD, DOWNLOADING, OPEN_FILE, OPENING_AT_ONCE, OPEN_FILE_BY_OTHER
    }
}
