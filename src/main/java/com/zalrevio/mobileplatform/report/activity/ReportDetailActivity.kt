/*
 * Shows work reports one per page in a ViewPager and lets the user step back and forth, asking the
 * server for more reports when the user moves past the first or last loaded page. The starting
 * list comes from the launching intent's FilterBean. Reports opened from a message are fetched
 * with a detail request instead. Every server reply comes back through handleMessage on mHandler,
 * which adds to, replaces or reacts to the adapter's list. The adapter calls bindViewListener to
 * fill each page, and initImgGridView builds each page's image grid, whose taps open a photo
 * preview. A "more" popup offers actions that depend on whether the current report belongs to the
 * stored user. A local broadcast receiver patches the visible page after an edit, and onDestroy
 * shuts down the image executor and unregisters that receiver.
 */
package com.zalrevio.mobileplatform.report.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Message
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.request.RequestOptions
import com.hyphenate.easeui.utils.PinYinUtil
import com.zalrevio.common.http.Constant
import com.zalrevio.common.http.NetWorkUtil
import com.zalrevio.common.http.NewHttpUtil
import com.zalrevio.common.util.DensityUtils
import com.zalrevio.common.util.LogUtil
import com.zalrevio.common.util.SpfUtil
import com.zalrevio.common.util.StringUtils
import com.zalrevio.mobileplatform.MySoftDataManager
import com.zalrevio.mobileplatform.activity.SoftBaseActivity
import com.zalrevio.mobileplatform.analysis.AnalysisUtil
import com.zalrevio.mobileplatform.contact.entity.SubContact
import com.zalrevio.mobileplatform.contact.net.ContactManager
import com.zalrevio.mobileplatform.im.util.ImHelper
import com.zalrevio.mobileplatform.report.LoadReportImgUtil
import com.zalrevio.mobileplatform.report.ReportDateUtil
import com.zalrevio.mobileplatform.report.adapter.ImgGridAdapter
import com.zalrevio.mobileplatform.report.adapter.ReportDetailPageAdapter
import com.zalrevio.mobileplatform.report.entity.FilterBean
import com.zalrevio.mobileplatform.report.entity.FromType
import com.zalrevio.mobileplatform.report.entity.ListType
import com.zalrevio.mobileplatform.report.entity.QueryDirect
import com.zalrevio.mobileplatform.report.entity.ReportBean
import com.zalrevio.mobileplatform.report.http.ReportHttpService
import com.zalrevio.mobileplatform.share.util.ShareUtil
import com.zalrevio.mobileplatform.theme.ThemeUtils
import com.zalrevio.util.DrawableUtil
import com.zalrevio.util.ListUtil
import com.zalrevio.util.ToastUtil
import com.zalrevio.util.ViewUtil
import com.zalrevio.weizhushou.R
import com.zalrevio.widget.MySoftPop
import com.zalrevio.widget.popwindow.EasyPopup
import com.photoselector.model.PhotoModel
import com.photoselector.ui.BasePhotoPreviewActivity
import com.photoselector.ui.PhotoPreviewActivity
import com.photoselector.util.CommonUtils
import com.showToast
import kotlinx.android.synthetic.main.activity_report_detail.*
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ReportDetailActivity : SoftBaseActivity() {
    private val TAG = "ReportDetailActivity"

    /**
     * Created in initData and passed to LoadReportImgUtil.loadImg for every grid image. It is shut
     * down with shutdownNow in onDestroy, and it is lateinit, so it must exist before any page
     * binds; onCreateView calls initData before initView, which makes that hold.
     */
    lateinit var executorService: ExecutorService

    /**
     * Query state that the paging and detail requests build on. It starts as the intent extra and
     * is replaced by the FilterBean returned with each list or detail success. If the extra is
     * missing it stays null, the branches keyed on `from` are skipped, and the paging requests
     * fall back to a new FilterBean().
     */
    private var filterBean: FilterBean? = null
    lateinit var adapter: ReportDetailPageAdapter
    /**
     * Index of the first page to show within the intent's list, defaulting to 0. locateDetail
     * ignores it when it is out of range.
     */
    private var initIndex = 0
    /**
     * Read once, when the activity is constructed, with "" as the default. Each report's wzsUserId
     * is compared against it, ignoring case, to decide whether the report is treated as the user's
     * own.
     */
    val selfWzsUserId: String = SpfUtil.getValue("wzs_user_id", "") as String
    /**
     * Read only in showMoreMenu, to decide whether lookAll is offered on another user's report. It
     * starts false, and nothing in this class sets it.
     */
    var showLookAll = false
    /**
     * One placeholder drawable serves both while loading and on error, and every grid image load
     * shares these options.
     */
    val requestOptions: RequestOptions =
            RequestOptions().placeholder(R.drawable.img_placeholder_6).error(R.drawable.img_placeholder_6)


    /**
     * The order matters. initData reads the intent into filterBean and creates executorService.
     * initView needs both to choose visibilities and seed the pager. getReportDetail runs last, so
     * its reply finds the adapter already attached.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_report_detail)
        initData()
        initView()
        getReportDetail()
    }

    /**
     * A request is made only when the reports came from a message (from equals the MSG ordinal);
     * other sources carry their list in the intent. With no network it shows the error view and
     * stops, otherwise the reply arrives in handleMessage as one of the GET_REPORT_DETAIL_* codes.
     */
    private fun getReportDetail() {
        filterBean?.let {
            if (it.from == FromType.MSG.ordinal) {
                val httpUtil = NewHttpUtil.getInstance()
                if (httpUtil.netStatus == NetWorkUtil.NetType.noneNet) {
                    ToastUtil.showToastDefault(this, R.string.no_net)
                    httpErrorView.visibility = View.VISIBLE
                    return
                }
                ReportHttpService.getReportDetail(this, mHandler, it)
            }
        }
    }

    private fun initData() {
        executorService = Executors.newCachedThreadPool()
        if (intent != null) {
            // Missing extras leave filterBean null and initIndex 0.
            filterBean = intent.getParcelableExtra("filterBean")
            initIndex = intent.getIntExtra("initIndex", 0)
        }
        // Listens for edit broadcasts while this screen lives. The matching unregisterReceiver is
        // in onDestroy, so these two calls must stay paired.
        val filter = IntentFilter()
        filter.addAction("EDIT_WORK_REPORT_ACTION")
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(receiver, filter)
    }

    private fun initView() {
        setDividerVisibility(View.VISIBLE)
        setLeftLableText(R.string.wr_detail)
        setLeftLabelVisibility(View.VISIBLE)
        // For message-sourced reports the "more" button stays hidden until a detail success shows
        // it in handleMessage. With a null filterBean its visibility is left untouched.
        filterBean?.let {
            if (it.from == FromType.MSG.ordinal) {
                setRightTwoVisibility(View.GONE)
            } else {
                setRightTwoVisibility(View.VISIBLE)
            }
        }
        setRightTwoTextColor(ThemeUtils.sPrimaryColor)
        setRightTwoContent(R.string.wr_more)
        // The button is wrap-content wide, 20dp high and has a 12dp right margin, with each dp
        // value converted to pixels.
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DensityUtils.dip2px(20f))
        layoutParams.rightMargin = DensityUtils.dip2px(12f)
        setRightTwoLayoutParams(layoutParams)
        setRightTwoLayoutClickListener(View.OnClickListener {
            showMoreMenu()
        })
        // Both state views start hidden; only getReportDetail and the detail reply branches reveal
        // them.
        emptyView.visibility = View.GONE
        httpErrorView.visibility = View.GONE
        // The bind listener is set before the adapter is attached, so every page the pager creates
        // is filled by bindViewListener.
        adapter = ReportDetailPageAdapter(this)
        adapter.setBinderViewListener(bindViewListener)
        detailPage.adapter = adapter
        // Only onPageSelected does work: it refreshes both labels so they always name the
        // neighbours of the new current page. onPageScrolled only logs.
        detailPage.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                LogUtil.i(
                    TAG,
                    "onPageScrolled... position=$position,positionOffset=$positionOffset,positionOffsetPixels=$positionOffsetPixels"
                )
            }

            override fun onPageSelected(position: Int) {
                LogUtil.i(TAG, "onPageSelected... position=$position")
                setPreText()
                setNextText()
            }

        })

        // On the first page (index 0) a tap asks the server for the batch before the current
        // report. On any other page it just moves one page back locally.
        previousLayout.setOnClickListener {
            if (detailPage.currentItem == 0) {
                val httpUtil = NewHttpUtil.getInstance()
                if (httpUtil.netStatus == NetWorkUtil.NetType.noneNet) {
                    showToast(R.string.no_net)
                    return@setOnClickListener
                }
                showProgressDialog()
                val newFilterBean = filterBean?.copyWith() ?: FilterBean()
                // FORWARD marks a request for earlier reports; handleMessage reads this direction
                // back from the reply to decide where the batch goes and which page to open.
                newFilterBean.queryDirect = QueryDirect.FORWARD.ordinal
                // The current report's queryKey anchors the server query. An empty list or an
                // out-of-range index sends "" instead of indexing into the list.
                if (ListUtil.isEmpty(adapter.data) || !ListUtil.isNotOutOfBounds(adapter.data, detailPage.currentItem)) {
                    newFilterBean.queryKey = ""
                } else {
                    newFilterBean.queryKey =
                            adapter.data[detailPage.currentItem].queryKey
                }
                ReportHttpService.getWorkReportList(this, mHandler, newFilterBean)
            } else {
                locateDetail(detailPage.currentItem - 1)
            }
        }
        // Mirror of the previous button for the last page. With an empty list, size - 1 is -1, so
        // the tap falls to locateDetail(1), which finds no page and only refreshes the labels.
        nextLayout.setOnClickListener {
            if (detailPage.currentItem == adapter.data.size - 1) {
                val httpUtil = NewHttpUtil.getInstance()
                if (httpUtil.netStatus == NetWorkUtil.NetType.noneNet) {
                    ToastUtil.showToastDefault(MySoftDataManager.getInstance().context, R.string.no_net)
                    return@setOnClickListener
                }
                showProgressDialog()
                val newFilterBean = filterBean?.copyWith() ?: FilterBean()
                // BACKWARD marks a request for later reports.
                newFilterBean.queryDirect = QueryDirect.BACKWARD.ordinal
                if (ListUtil.isEmpty(adapter.data) || !ListUtil.isNotOutOfBounds(adapter.data, detailPage.currentItem)) {
                    newFilterBean.queryKey = ""
                } else {
                    newFilterBean.queryKey =
                            adapter.data[detailPage.currentItem].queryKey
                }
                ReportHttpService.getWorkReportList(this, mHandler, newFilterBean)
            } else {
                locateDetail(detailPage.currentItem + 1)
            }
        }

        // Message-sourced reports get no previous/next bar, so they are never paged.
        filterBean?.let {
            if (it.from == FromType.MSG.ordinal) {
                bottomLayout.visibility = View.GONE
            } else {
                bottomLayout.visibility = View.VISIBLE
            }
        }

        // Seeds the pager with the intent's list and jumps to initIndex. For example, a list of 5
        // with initIndex 3 opens on the fourth report, with the labels naming the third and fifth.
        setDataAndLocate(filterBean?.list, 0, initIndex)
    }

    /**
     * Index currentItem - 1 is -1 on the first page, so the bounds check yields "", which hides
     * the label. The label is also hidden when the neighbour's name is null or empty.
     */
    private fun setPreText() {
        val targetPreName = if (ListUtil.isNotOutOfBounds(adapter.data, detailPage.currentItem - 1)) {
            adapter.data[detailPage.currentItem - 1].name
        } else ""
        if (targetPreName.isNullOrEmpty()) {
            previousLabel.visibility = View.GONE
            previousLabel.text = ""
        } else {
            previousLabel.visibility = View.VISIBLE
            previousLabel.text = getString(R.string.wr_who_report, targetPreName)
        }
    }

    /**
     * Past the last page the bounds check yields "", and the label is hidden the same way as in
     * setPreText.
     */
    private fun setNextText() {
        val targetNextName = if (ListUtil.isNotOutOfBounds(adapter.data, detailPage.currentItem + 1)) {
            adapter.data[detailPage.currentItem + 1].name
        } else ""
        if (targetNextName.isNullOrEmpty()) {
            nextLabel.visibility = View.GONE
            nextLabel.text = ""
        } else {
            nextLabel.visibility = View.VISIBLE
            nextLabel.text = getString(R.string.wr_who_report, targetNextName)
        }
    }

    /**
     * newDataPosition is handed to adapter.setData with the batch. handleMessage passes 0 for a
     * FORWARD batch and the current list size for a BACKWARD one, then locatePosition picks the
     * page to open.
     */
    private fun setDataAndLocate(
            newData: ArrayList<ReportBean>?,
            newDataPosition: Int,
            locatePosition: Int
    ) {
        adapter.setData(newData, newDataPosition)
        locateDetail(locatePosition)
    }

    /**
     * An out-of-range position leaves the page unchanged, but the labels are still refreshed and
     * the count event is still sent. Each call therefore counts once, whether or not the page
     * moved.
     */
    private fun locateDetail(locatePosition: Int) {
        if (ListUtil.isNotOutOfBounds(adapter.data, locatePosition)) {
            detailPage.setCurrentItem(locatePosition)
        }
        setPreText()
        setNextText()
        AnalysisUtil.eventTriggered("20000_09_04", AnalysisUtil.EventType.EVENT_TYPE_COUNT)
    }

    override fun handleMessage(msg: Message?) {
        // Runs for every message, because each path that shows the progress dialog (paging and
        // delete) replies here.
        hideProgressDialog()
        msg?.apply {
            when (what) {
                // 上一条/下一条列表结果
                ReportHttpService.GET_WORK_REPORT_LIST_SUCCESS -> {
                    if (obj is FilterBean) {
                        val filter = obj as FilterBean
                        // An empty batch means there are no more reports in that direction: a tip
                        // pops up and the pager is left as it is.
                        if (filter.list?.size ?: 0 == 0) {
                            showFirstOrLastTip(filter.queryDirect)
                        } else {
                            // Worked numbers: on page 0, a FORWARD batch of 3 gives 0 + 3 - 1 = 2
                            // with setData told position 0. On the last page 4 of 5, a BACKWARD
                            // batch gives 4 + 1 = 5 with setData told position 5.
                            val newDataPosition = if (filter.queryDirect == QueryDirect.FORWARD.ordinal) {
                                detailPage.currentItem + (filter.list?.size ?: 0) - 1
                            } else {
                                detailPage.currentItem + 1
                            }
                            val oldDataPosition = if (filter.queryDirect == QueryDirect.FORWARD.ordinal) {
                                0
                            } else {
                                adapter.data.size
                            }
                            setDataAndLocate(filter.list, oldDataPosition, newDataPosition)
                        }
                        // Replaced even when the batch is empty, so the next request starts from
                        // the FilterBean the server returned.
                        filterBean = filter
                    }
                }
                // 删除成功
                ReportHttpService.DELETE_REPORT_SUCCESS -> {
                    ToastUtil.showToastDefault(this@ReportDetailActivity, R.string.wr_delete_success)
                    // The report on the current page is broadcast as "deleteReportBean" under
                    // DELETE_WORK_REPORT_ACTION before the screen closes.
                    val intent = Intent(DELETE_WORK_REPORT_ACTION)
                    intent.putExtra("deleteReportBean", adapter.data[detailPage.currentItem])
                    LocalBroadcastManager.getInstance(this@ReportDetailActivity)
                        .sendBroadcast(intent)
                    this@ReportDetailActivity.finish()
                }
                // 删除失败
                ReportHttpService.DELETE_REPORT_FAIL -> {
                    if (obj is NewHttpUtil.BASE_RESPONSE) {
                        // The server's message is shown when it is not blank, otherwise the
                        // generic delete failure text.
                        val errorMsg =
                                (if ((obj as NewHttpUtil.BASE_RESPONSE).message.isNullOrBlank()) getString(R.string.wr_delete_fail)
                                else (obj as NewHttpUtil.BASE_RESPONSE).message)
                        ToastUtil.showToastDefault(this@ReportDetailActivity, errorMsg)
                    } else {
                        ToastUtil.showToastDefault(this@ReportDetailActivity, R.string.wr_delete_fail)
                    }
                }
                // 详情为空
                ReportHttpService.GET_REPORT_DETAIL_NO_DATA -> {
                    emptyView.visibility = View.VISIBLE
                }
                // 详情请求失败
                ReportHttpService.GET_REPORT_DETAIL_FAIL -> {
                    httpErrorView.visibility = View.VISIBLE
                }
                // 详情请求成功
                ReportHttpService.GET_REPORT_DETAIL_SUCCESS -> {
                    // Clears both state views, replaces the list with the returned one at position
                    // 0, shows the "more" button hidden in initView and stores the returned
                    // filter.
                    emptyView.visibility = View.GONE
                    httpErrorView.visibility = View.GONE
                    // `as?` gives null for any other payload, and then nothing in the apply block
                    // runs; the state views are still hidden.
                    val filter = obj as? FilterBean
                    filter?.apply {
                        adapter.data.clear()
                        adapter.setData(list, 0)
                        setRightTwoVisibility(View.VISIBLE)
                        filterBean = filter
                    }
                }
            }
        }
    }

    /**
     * FORWARD means there is no earlier report and shows the "previous" tip; any other direction
     * shows the "next" tip in a one-button dialog.
     */
    private fun showFirstOrLastTip(queryDirect: Int) {
        val config = MySoftPop.Config()
        config.content =
                if (queryDirect == QueryDirect.FORWARD.ordinal) R.string.wr_previous_already_tip else R.string.wr_next_already_tip
        MySoftPop.showOneBtnDialog(
            this,
            config
        )
    }

    /**
     * The adapter calls this with the whole list and a page position. The bounds check makes a
     * stale position bind nothing.
     */
    private val bindViewListener =
            object : ReportDetailPageAdapter.BinderViewListener {
                override fun onBinderView(
                    holder: ReportDetailPageAdapter.Holder,
                    position: Int,
                    data: ArrayList<ReportBean>
                ) {
                    if (ListUtil.isNotOutOfBounds(data, position)) {
                        val reportBean = data[position]
                        holder.avatarView?.apply {
                            // With no avatar, a round drawable made from the full pinyin of the
                            // name becomes the background behind the default image. Otherwise the
                            // background is cleared, so one from an earlier bind of this view does
                            // not stay behind the thumbnail.
                            if (StringUtils.isNull(reportBean.avatar)) {
                                ViewUtil.setBackground(
                                    this, DrawableUtil.getDefaultRoundIconDrawable(
                                        PinYinUtil.getInstance()
                                            .getFullPinYin(reportBean.name)
                                    )
                                )
                                setImageResource(R.drawable.avatar_default)
                            } else {
                                ViewUtil.setBackground(this, null)
                                ContactManager.showThumbnail(
                                    reportBean.avatar,
                                    this,
                                    R.drawable.avatar_net_default
                                )
                            }
                            // Tapping the avatar opens the author's contact detail. wzsUserId is
                            // filled in only when the report belongs to the stored user, compared
                            // ignoring case.
                            setOnClickListener {
                                val subContact = SubContact()
                                subContact.name = reportBean.name
                                subContact.avatar = reportBean.avatar
                                subContact.userId = reportBean.userId
                                if (selfWzsUserId.equals(reportBean.wzsUserId, true)) {
                                    subContact.wzsUserId = selfWzsUserId
                                }
                                ImHelper.jumpContactDetail(this@ReportDetailActivity, subContact)
                            }
                        }
                        holder.nameView?.apply {
                            // reportTime is put directly in front of the formatted "who report"
                            // string.
                            text = reportBean.reportTime + getString(
                                R.string.wr_who_report, reportBean.name
                            )
                        }
                        holder.timeView?.apply {
                            text = if (context != null) {
                                ReportDateUtil.dateDisplay(context, reportBean.sendTime)
                            } else {
                                ""
                            }
                        }

                        holder.contentView?.apply {
                            // Colour and gravity are set in both branches because a page can be
                            // rebound with another report. Blank content shows the centred "never
                            // reported" text in the not-submitted colour.
                            if (reportBean.content.isNullOrBlank()) {
                                if (context != null) {
                                    setTextColor(ContextCompat.getColor(context, R.color.wr_not_submit))
                                }
                                gravity = Gravity.CENTER
                                text = getString(R.string.wr_never_report)
                            } else {
                                if (context != null) {
                                    setTextColor(ContextCompat.getColor(context, R.color.wr_content))
                                }
                                gravity = Gravity.LEFT
                                text = reportBean.content
                            }
                        }
                        holder.imgGridView?.apply {
                            // Images are kept as one comma-separated string: "a.jpg,b.jpg" yields
                            // two entries, and null or empty yields an empty list.
                            val listData = if (reportBean.images.isNullOrEmpty()) {
                                ArrayList()
                            } else {
                                ArrayList(reportBean.images!!.split(","))
                            }
                            initImgGridView(this, listData)
                        }
                    }
                }
            }

    /**
     * Builds a 5-column grid. The layout manager and adapter are created only the first time for
     * each RecyclerView; later calls, from page binding or from the edit receiver, only pass new
     * data to the existing ImgGridAdapter.
     */
    fun initImgGridView(imgGridView: RecyclerView, listData: ArrayList<String>) {
        if (imgGridView.layoutManager == null) {
            imgGridView.layoutManager = GridLayoutManager(this, 5)
        }
        if (imgGridView.adapter == null) {
            val adapter = ImgGridAdapter(this, listData)
            adapter.setBinderViewListener(object : ImgGridAdapter.BinderViewListener {
                override fun onBinderView(
                        holder: ImgGridAdapter.Holder,
                        position: Int,
                        data: ArrayList<String>
                ) {
                    // Every cell is forced to a square of the GRID_ITEM_WH size that
                    // WriteReportActivity defines.
                    val layoutParams = holder.itemView.layoutParams
                    layoutParams.width = WriteReportActivity.Companion.GRID_ITEM_WH
                    layoutParams.height = WriteReportActivity.Companion.GRID_ITEM_WH
                    if (ListUtil.isNotOutOfBounds(data, position)) {
                        //加载图片
                        LoadReportImgUtil.loadImg(
                                this@ReportDetailActivity,
                                data[position],
                                requestOptions,
                                holder.img,
                                executorService
                        )
                        holder.img?.apply {
                            setOnClickListener {
                                val data = Bundle()
                                val list: ArrayList<PhotoModel> = ArrayList()
                                // Here `adapter` is the local ImgGridAdapter, not the activity's
                                // pager adapter, so the preview gets this grid's images as they
                                // are at tap time.
                                adapter.data.forEach {
                                    val photoModel = PhotoModel()
                                    photoModel.imagePath = it
                                    list.add(photoModel)
                                }
                                data.putSerializable("photos", list)
                                // 记录点击的位置
                                data.putInt(
                                        "position",
                                        position
                                )
                                data.putInt(
                                        "showMode",
                                        BasePhotoPreviewActivity.ShowMode.CHECK.value()
                                )
                                data.putInt(
                                        "previewMode",
                                        BasePhotoPreviewActivity.PreviewMode.PLUGIN.value()
                                )
                                data.putBoolean(
                                        "mapRemoteToLocal",
                                        true
                                )
                                CommonUtils.launchActivity(
                                        this@ReportDetailActivity,
                                        PhotoPreviewActivity::class.java,
                                        data
                                )
                            }
                        }
                        //删除标识
                        holder.delete?.visibility = View.GONE
                    }
                }

            })
            // Attached only after its bind listener is set, so every cell is sized and loaded by
            // it.
            imgGridView.adapter = adapter
        } else {
            (imgGridView.adapter as ImgGridAdapter).setData(listData)
        }
    }

    /**
     * Builds a dimmed popup, centred on baseLayout, that closes on an outside touch. initViews
     * reads the report at currentItem when the popup is built, so each action applies to the
     * report shown when the menu opened.
     */
    private fun showMoreMenu() {
        EasyPopup.create()
            .setContentView(this, R.layout.view_wr_more)
            .setBackgroundDimEnable(true)
            .setFocusAndOutsideEnable(true)
            .setOnViewListener(object : EasyPopup.OnViewListener {
                override fun initViews(view: View?, popup: EasyPopup?) {
                    view!!.apply {
                        val currentReport = adapter.data[detailPage.currentItem]
                        val lookAll = findViewById<TextView>(R.id.lookAll)
                        val lookWho = findViewById<TextView>(R.id.lookWho)
                        val modify = findViewById<TextView>(R.id.modify)
                        val delete = findViewById<TextView>(R.id.delete)
                        val share = findViewById<TextView>(R.id.share)
                        val write = findViewById<TextView>(R.id.write)
                        val cancel = findViewById<TextView>(R.id.cancel)
                        cancel.setTextColor(ThemeUtils.sPrimaryColor)
                        // The user's own report offers modify and delete. Anyone else's offers
                        // lookAll (only when showLookAll is true), lookWho and write.
                        if (selfWzsUserId.equals(currentReport.wzsUserId, true)) {
                            lookAll.visibility = View.GONE
                            lookWho.visibility = View.GONE
                            modify.visibility = View.VISIBLE
                            modify.setOnClickListener {
                                popup!!.dismiss()
                                val intent = Intent(
                                    this@ReportDetailActivity,
                                    WriteReportActivity::class.java
                                )
                                // The current report is handed to WriteReportActivity for editing.
                                intent.putExtra("reportBean", currentReport)
                                startActivity(intent)
                                AnalysisUtil.eventTriggered("20000_09_07", AnalysisUtil.EventType.EVENT_TYPE_COUNT)
                            }
                            delete.visibility = View.VISIBLE
                            delete.setOnClickListener {
                                popup!!.dismiss()
                                AnalysisUtil.eventTriggered("20000_09_08", AnalysisUtil.EventType.EVENT_TYPE_COUNT)
                                showDeleteConfirmDialog(currentReport)
                            }
                            write.visibility = View.GONE
                        } else {
                            if (showLookAll) {
                                lookAll.visibility = View.VISIBLE
                                lookAll.setOnClickListener {
                                    popup!!.dismiss()
                                    val intent = Intent(
                                        this@ReportDetailActivity,
                                        ReportListActivity::class.java
                                    )
                                    startActivity(intent)
                                    // This screen closes after the report list is started.
                                    this@ReportDetailActivity.finish()
                                }
                            } else {
                                lookAll.visibility = View.GONE
                            }
                            lookWho.visibility = View.VISIBLE
                            lookWho.text =
                                    getString(R.string.wr_look_who_all, currentReport.name)
                            lookWho.setOnClickListener {
                                popup!!.dismiss()
                                // A SEARCH filter restricted to the author's wzsUserId opens that
                                // person's reports in ReportFilterResultActivity.
                                val filterBean = FilterBean().apply {
                                    type = ListType.SEARCH.value()
                                    users = arrayListOf(currentReport.wzsUserId!!)
                                }
                                val intent = Intent(
                                    this@ReportDetailActivity,
                                    ReportFilterResultActivity::class.java
                                )
                                intent.putExtra("filterBean", filterBean)
                                startActivity(intent)
                            }
                            modify.visibility = View.GONE
                            delete.visibility = View.GONE
                            write.visibility = View.VISIBLE
                            write.setOnClickListener {
                                popup!!.dismiss()
                                val intent = Intent(
                                    this@ReportDetailActivity,
                                    WriteReportActivity::class.java
                                )
                                // Started without a report, unlike modify.
                                startActivity(intent)
                            }
                        }
                        // Share is offered only for non-blank content.
                        if (currentReport.content.isNullOrBlank()) {
                            share.visibility = View.GONE
                        } else {
                            share.visibility = View.VISIBLE
                        }
                        share.setOnClickListener {
                            popup!!.dismiss()

                            val title = getString(R.string.wr_who_report, currentReport.name)
                            val content = if (currentReport.content.isNullOrBlank()) {
                                ""
                            } else {
                                // The trimmed content is cut to at most 50 characters: a
                                // 120-character body shares its first 50, a 30-character one
                                // shares all of it.
                                currentReport.content!!.trim().let {
                                    if (it.length <= 50) {
                                        it
                                    } else {
                                        it.substring(0, 50)
                                    }
                                }
                            }
                            // The tenant id is read at tap time and goes into the link path
                            // together with the report id.
                            val tenantId = SpfUtil.getValue("tenant_id", "") as String
                            val targetUrl = shareUrl(tenantId, currentReport.reportId)
                            val shareContent = ShareUtil.ShareContent(
                                title, content, targetUrl, R.mipmap.ic_launcher,
                                Constant.getV3AddressURL("/images/yzs_qq_share.png")
                            )
                            // The four share ways are combined with `or` into one bitmask that
                            // selects which targets the panel offers.
                            val shareUtil = ShareUtil(
                                shareContent,
                                ShareUtil.ShareWay.YZS.value() or ShareUtil.ShareWay.WEIXIN.value() or ShareUtil.ShareWay.WEIXINPYQ.value() or ShareUtil.ShareWay.QQ.value(),
                                ShareUtil.PanelType.WORK_REPORT_SHARE
                            )
                            shareUtil.openShare(this@ReportDetailActivity)
                            AnalysisUtil.eventTriggered("20000_09_05", AnalysisUtil.EventType.EVENT_TYPE_COUNT)
                        }
                        cancel.setOnClickListener {
                            popup!!.dismiss()
                        }
                    }
                }
            })
            .apply()
            .showAtLocation(baseLayout, Gravity.CENTER, 0, 0)
    }

    /**
     * The network is checked when the user confirms, not when the dialog opens. Deletion sends a
     * one-element list, and its reply is handled by the DELETE_REPORT_* branches of handleMessage.
     */
    fun showDeleteConfirmDialog(delete: ReportBean) {
        val config = MySoftPop.Config()
        config.leftBtnLabel = R.string.cancel
        config.rightBtnLabel = R.string.wr_confirm
        config.outSideCancel = true
        config.content = R.string.wr_delete_tip
        config.rightClick = {
            val httpUtil = NewHttpUtil.getInstance()
            if (httpUtil.netStatus == NetWorkUtil.NetType.noneNet) {
                ToastUtil.showToastDefault(this, R.string.no_net)
            } else {
                showProgressDialog()
                ReportHttpService.deleteReport(this, mHandler, arrayListOf(delete))
            }
        }
        MySoftPop.showTwoBtnDialog(
            this,
            config
        )
    }

    /**
     * Held as a lambda property. Tenant "t1" with id 42 gives
     * Constant.getV3AddressURL("/t1/home/work-report/show?report_id=42").
     */
    val shareUrl = { tenantId: String, id: Int ->
        Constant.getV3AddressURL("/$tenantId/home/work-report/show?report_id=$id")
    }

    companion object {
        /**
         * Action sent after a successful delete; local receivers get the deleted ReportBean under
         * "deleteReportBean".
         */
        const val DELETE_WORK_REPORT_ACTION = "DELETE_WORK_REPORT_ACTION"
    }

    /**
     * Handles only EDIT_WORK_REPORT_ACTION, and only when the edited report's reportId matches the
     * report on the current page. The matching bean in adapter.data is changed in place, so later
     * binds show the new content, and the visible page's views are updated directly.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                when (it.action) {
                    "EDIT_WORK_REPORT_ACTION" -> {
                        val changeReportBean =
                            it.getParcelableExtra("changeReportBean") as ReportBean?
                        val targetBean = adapter.data[detailPage.currentItem]
                        if (changeReportBean != null
                            && changeReportBean.reportId == targetBean.reportId
                        ) {
                            targetBean.content = changeReportBean.content
                            targetBean.images = changeReportBean.images
                            // When the adapter has no current view, only the data changes, and the
                            // page shows the edit the next time it binds.
                            adapter.getCurrentView()?.run {
                                findViewById<TextView>(R.id.textViewContent)?.text =
                                    targetBean.content
                                findViewById<RecyclerView>(R.id.imgGridView)?.apply {
                                    val listData = if (targetBean.images.isNullOrEmpty()) {
                                        ArrayList()
                                    } else {
                                        ArrayList(targetBean.images!!.split(","))
                                    }
                                    initImgGridView(this, listData)
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdownNow tries to stop image loads still running or queued. The unregister call pairs
        // with the registration in initData.
        executorService.shutdownNow()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    }
}
