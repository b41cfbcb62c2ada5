/*
 * Shows a pull-to-refresh list of work reports and keeps it in step with edits and deletions made
 * on other screens. Page requests go out through ReportHttpService with mHandler, and each reply
 * comes back through handleMessage. The reply's FilterBean replaces the stored one, so later
 * requests copy their type, paging total and last page from it. Pull-down starts a new list and
 * pull-up appends the next page, using the last row's queryKey as the cursor. A local broadcast
 * receiver, registered in initData, patches or removes rows by reportId.
 */
package com.zalrevio.mobileplatform.report.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.showToast
import com.unregisterReceiver
import com.zalrevio.common.http.NetWorkUtil
import com.zalrevio.common.http.NewHttpUtil
import com.zalrevio.mobileplatform.MySoftDataManager
import com.zalrevio.mobileplatform.fragment.BaseFragment
import com.zalrevio.mobileplatform.report.activity.ReportDetailActivity
import com.zalrevio.mobileplatform.report.adapter.ReportListAdapterNew
import com.zalrevio.mobileplatform.report.entity.FilterBean
import com.zalrevio.mobileplatform.report.entity.ListType
import com.zalrevio.mobileplatform.report.entity.PullWay
import com.zalrevio.mobileplatform.report.entity.QueryDirect
import com.zalrevio.mobileplatform.report.entity.ReportBean
import com.zalrevio.mobileplatform.report.http.ReportHttpService
import com.zalrevio.util.ListUtil
import com.zalrevio.util.ToastUtil
import com.zalrevio.weizhushou.R
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import java.util.Calendar

/**
 * Every network result and every offline attempt ends in resetUI, which stops both pull spinners
 * and decides whether load-more is offered.
 */
class ReportListFragment : BaseFragment() {
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var mAdapter: ReportListAdapterNew

    private lateinit var listView: View
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: TextView
    private lateinit var refreshLayout: SmartRefreshLayout
    private lateinit var pullHeader: ClassicsHeader

    private var filterBean: FilterBean = FilterBean()
    /**
     * Holds the wzsUserId values that already show the unwritten tag. It is cleared only on
     * pull-down, so it spans every page appended after a refresh.
     */
    private val writeTagList: MutableList<String> = ArrayList()

    override fun handleMessage(msg: Message?) {
        msg?.apply {
            when (what) {
                ReportHttpService.GET_WORK_REPORT_LIST_SUCCESS -> {
                    //成功的
                    if (obj != null && obj is FilterBean) {
                       // From here on the stored filter is the server's reply, so resetUI and the
                       // next copyWith see its list and totalCount.
                       filterBean = obj as FilterBean
                       if (filterBean.pullWay == PullWay.PULL_DOWN) {
                           //刷新
                           writeTagList.clear()
                           // A refresh drops old rows and tags before the new ones are tagged, so
                           // tags are worked out again from the first row.
                           mAdapter.data.clear()
                       }
                       filterBean.list?.forEach {
                           // Only the first unwritten report per user gets the tag. For example,
                           // if user A has isWrite 0 on rows 1 and 3, row 1 gets showWriteTip 1
                           // and row 3 gets 0. This also holds across pages, because writeTagList
                           // is kept.
                           if (it.isWrite == 0 && !writeTagList.contains(it.wzsUserId)) {
                               //显示未填写标签
                               it.showWriteTip = 1
                               writeTagList.add(it.wzsUserId)
                           } else {
                               it.showWriteTip = 0
                           }
                       }
                       if (filterBean.pullWay == PullWay.PULL_DOWN) {
                           // Replaces the adapter's whole list, even when the reply's list is
                           // null.
                           mAdapter.setNewInstance(filterBean.list)
                       } else {
                           //上拉加载更多
                           if (!filterBean.list.isNullOrEmpty()) {
                               // Appends only a non-empty page. An empty page leaves the rows
                               // alone, and resetUI then turns load-more off.
                               mAdapter.addData(filterBean.list!!)
                           }
                       }
                    }
                }
                else -> {
                    ToastUtil.showToastDefault(
                        MySoftDataManager.getInstance().context,R.string.wr_get_work_reports_error
                    )
                }
            }
        }
        // Runs for success and error replies alike, and also when a success carries no FilterBean.
        resetUI()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Must run before initView, because the refresh flag and the adapter's report type are
        // read from filterBean. If arguments exist but lack "filterBean", the non-null assertion
        // throws.
        initData()

        listView = inflater.inflate(R.layout.fragment_report_list, container, false)
        initView()
        // Loads the first page right after the views are built, in the same way as a pull-down.
        refresh()
        return listView
    }

    private fun initData() {
        writeTagList.clear()
        arguments?.apply {
            filterBean = getParcelable("filterBean")!!
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction("EDIT_WORK_REPORT_ACTION")
        intentFilter.addAction("DELETE_WORK_REPORT_ACTION")
        LocalBroadcastManager.getInstance(MySoftDataManager.getInstance().context)
            .registerReceiver(receiver, intentFilter)
    }

    private fun initView() {
        emptyView = listView.findViewById(R.id.emptyView)

        refreshLayout = listView.findViewById(R.id.refreshLayout)
        refreshLayout.setEnableRefresh(filterBean.type != ListType.SEARCH.value()) //搜索不能刷新
        // Load-more starts off. Only resetUI turns it on, once a reply shows more rows remain.
        refreshLayout.setEnableLoadMore(false)

        refreshLayout.setOnRefreshListener {
            refresh()
        }

        refreshLayout.setOnLoadMoreListener {
            loadMore()
        }

        pullHeader = listView.findViewById(R.id.pullHeader)
        pullHeader.setLastUpdateTime(Calendar.getInstance().time)

        recyclerView = listView.findViewById(com.zalrevio.common.R.id.recyclerView)

        linearLayoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = linearLayoutManager
        mAdapter = ReportListAdapterNew()
        mAdapter.setReportType(filterBean.type)
        recyclerView.adapter = mAdapter
        mAdapter.addChildClickViewIds(R.id.clickLayout)
        // Opens the detail screen with a snapshot of every loaded row and the tapped position. A
        // copy of the filter is sent, so the detail screen cannot change this fragment's state.
        mAdapter.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.clickLayout) {
                val intent = Intent(activity, ReportDetailActivity::class.java)
                val filterBean = filterBean.copyWith()
                filterBean.list = ArrayList<ReportBean>().apply { addAll(mAdapter.data) }
                intent.putExtra("filterBean", filterBean)
                intent.putExtra("initIndex", position)
                startActivity(intent)
            }
        }
    }

    private fun refresh() {
        // When offline, no request is sent, but resetUI still runs so a pull spinner does not stay
        // open.
        if (NewHttpUtil.getInstance().netStatus == NetWorkUtil.NetType.noneNet) {
            //网络不佳
            resetUI()
            showToast(R.string.no_net)
        } else {
            // Works on a copy so the stored filter stays as the last reply until a new reply
            // arrives. The empty queryKey asks for the list from its start.
            val filterBean = filterBean.copyWith()
            filterBean.queryKey = ""
            filterBean.queryDirect = QueryDirect.BACKWARD.ordinal
            filterBean.list = null
            filterBean.pullWay = PullWay.PULL_DOWN
            ReportHttpService.getWorkReportList(
                context,
                mHandler,
                filterBean
            )
        }
    }

    private fun loadMore() {
        if (NewHttpUtil.getInstance().netStatus == NetWorkUtil.NetType.noneNet) {
            //网络不佳
            resetUI()
            showToast(R.string.no_net)
        } else {
            val filterBean = filterBean.copyWith()
            // The last loaded row's queryKey is the cursor for the next page. For example, with 20
            // rows loaded, row index 19's key is sent. With no rows, the key is empty, the same as
            // a refresh.
            filterBean.queryKey =
                if (!ListUtil.isEmpty(mAdapter.data)) {
                    mAdapter.data[mAdapter.data.size - 1].queryKey
                } else {
                    ""
                }
            filterBean.queryDirect = QueryDirect.BACKWARD.ordinal
            filterBean.list = null
            filterBean.pullWay = PullWay.PULL_UP
            ReportHttpService.getWorkReportList(
                context,
                mHandler,
                filterBean
            )
        }
    }

    private fun resetUI() {
        // Load-more follows the last reply's list, not the adapter, so an empty page ends paging
        // even when the adapter still has fewer rows than totalCount.
        emptyView.visibility = if (mAdapter.itemCount > 0) View.GONE else View.VISIBLE
        // Load more stays on while the loaded rows are fewer than totalCount, e.g. 20 rows of 35
        // enables it; an empty or null last list turns it off.
        refreshLayout.setEnableLoadMore(!filterBean.list.isNullOrEmpty() && mAdapter.data.size < filterBean.totalCount)
        refreshLayout.finishRefresh()
        refreshLayout.finishLoadMore()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration made in initData.
        unregisterReceiver(receiver)
    }

    /**
     * Handles edit and delete notices sent from other screens, matching rows by reportId. Only the
     * first match is used.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.apply {
                when (action) {
                    "EDIT_WORK_REPORT_ACTION" -> {
                        //编辑报告
                        val reportBean = getParcelableExtra<ReportBean>("changeReportBean")
                        reportBean?.apply {
                            var foundBean: ReportBean? = null
                            var index = 0
                            if (!ListUtil.isEmpty(mAdapter.data)) {
                                for (i in mAdapter.data.indices) {
                                    val bean = mAdapter.data[i]
                                    if (reportId == bean.reportId) {
                                        foundBean = bean
                                        index = i
                                        break
                                    }
                                }
                            }
                            if (foundBean != null) {
                                //改内容和图片
                                foundBean.content = content
                                foundBean.images = images
                                if (ListUtil.isNotOutOfBounds(mAdapter.data, index)) {
                                    val firstPosition =
                                        linearLayoutManager.findFirstVisibleItemPosition()
                                    // Turns the data index into a child index of the visible
                                    // window. For example, index 12 with first visible 10 gives
                                    // child 2. A negative result or one past childCount means the
                                    // row is off screen and is skipped.
                                    val childPos = index - firstPosition
                                    if (childPos >= 0 && childPos < recyclerView.childCount) {
                                        val childView: View? = recyclerView.getChildAt(childPos)
                                        childView?.apply {
                                            val tvContent: TextView? = findViewById(com.lxj.xpopup.R.id.content)
                                            tvContent?.text = foundBean!!.content
                                        }
                                    }
                                }
                            }
                        }
                    }
                    "DELETE_WORK_REPORT_ACTION" -> {
                        //删除
                        val reportBean = getParcelableExtra<ReportBean>("deleteReportBean")
                        reportBean?.apply {
                            var foundBean: ReportBean? = null
                            if (!ListUtil.isEmpty(mAdapter.data)) {
                                for (i in mAdapter.data.indices) {
                                    val bean = mAdapter.data[i]
                                    if (reportId == bean.reportId) {
                                        foundBean = bean
                                        break
                                    }
                                }
                            }
                            foundBean?.apply {
                                // Removes the matched row, then rebinds the whole list. Load-more
                                // state is left as it was.
                                mAdapter.data.remove(this)
                            }
                            mAdapter.notifyDataSetChanged()
                            // Shows the empty view when the last row has been deleted.
                            emptyView.visibility =
                                if (mAdapter.itemCount > 0) View.GONE else View.VISIBLE
                        }
                    }
                }
            }
        }
    }
}
