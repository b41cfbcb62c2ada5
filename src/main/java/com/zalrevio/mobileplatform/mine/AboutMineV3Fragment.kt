/*
 * Builds the profile tab's HeaderItem rows and shows them in a RecyclerView through
 * MainMineAdapter. The list starts with a head row from stored profile values, followed by menu
 * rows gated by GrayUtil flags; clicking a row opens an activity, a web page or the message list.
 * A broadcast receiver and a RedDotObserver, both registered in onCreate, call initPageItem(true),
 * which rebuilds the rows and posts BUILD_PAGE_ITEM_SUCCESS so that handleMessage calls refreshUI.
 * initPageItem reads mRootView, so onCreateView assigns it before the first build. onDestroy
 * unregisters both listeners.
 */
package com.zalrevio.mobileplatform.mine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.os.Message
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.registerContentObserver
import com.registerReceiver
import com.unregisterContentObserver
import com.unregisterReceiver
import com.zalrevio.common.http.Constant
import com.zalrevio.common.util.Constants
import com.zalrevio.common.util.DensityUtils
import com.zalrevio.common.util.SpfUtil
import com.zalrevio.gray.GrayUtil
import com.zalrevio.mobileplatform.MySoftDataManager
import com.zalrevio.mobileplatform.activity.RedDotObserver
import com.zalrevio.mobileplatform.analysis.AnalysisUtil
import com.zalrevio.mobileplatform.collect.activity.CollectActivity
import com.zalrevio.mobileplatform.enums.AvoidDisturbMode
import com.zalrevio.mobileplatform.fragment.BaseFragment
import com.zalrevio.mobileplatform.graffiti.util.GraffitiUtil
import com.zalrevio.mobileplatform.mine.activity.AboutMeInfoEditActivity
import com.zalrevio.mobileplatform.mine.activity.SettingActivity
import com.zalrevio.mobileplatform.mine.adapter.MainMineAdapter
import com.zalrevio.mobileplatform.mine.entity.HeaderItem
import com.zalrevio.mobileplatform.mine.entity.MineItemType
import com.zalrevio.mobileplatform.share.util.ShareActivityUtil
import com.zalrevio.mobileplatform.share.util.ShareType
import com.zalrevio.mobileplatform.webapp.JumpParam
import com.zalrevio.mobileplatform.webapp.WebAppActivity
import com.zalrevio.mobileplatform.work.activity.MsgDetailListActivity
import com.zalrevio.mobileplatform.work.entity.MessageItem
import com.zalrevio.mobileplatform.workbench.entity.IsAppType
import com.zalrevio.util.ContentUrl
import com.zalrevio.util.ListUtil
import com.zalrevio.util.ToastUtil
import com.zalrevio.weizhushou.R
import com.zalrevio.widget.SoftHeadView

/**
 * 我的主界面
 */
class AboutMineV3Fragment : BaseFragment() {
    private lateinit var mRootView: View
    /**
     * The row list is created on the first build, then cleared and refilled on every later one, so
     * refreshUI keeps handing the same list object to the adapter.
     */
    private var headerItems: ArrayList<HeaderItem>? = null
    private var mAdapter: MainMineAdapter? = null
    /**
     * Message code posted by initPageItem(true) and matched in handleMessage to trigger refreshUI.
     */
    private val BUILD_PAGE_ITEM_SUCCESS = 800
    /**
     * Rebuilds the rows when MIME_INFO_CHANGED_ACTION arrives, matching the action regardless of
     * case. Broadcasts that come in while the fragment is being removed are ignored. The field is
     * set to null in onDestroy after unregistering.
     */
    private var myReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (isRemoving) {
                return
            }
            when {
                "MIME_INFO_CHANGED_ACTION".equals(intent.action, ignoreCase = true) -> initPageItem(true)
            }
        }
    }
    //小红点监听
    private var mDotObserver: RedDotObserver? = null

    /**
     * Registers the receiver for the one action it handles, plus a content observer on
     * MINE_RED_DOT_CHANGED with descendants included. The observer's callback rebuilds the rows.
     * Both stay registered until onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intentFilter = IntentFilter()
        intentFilter.addAction("MIME_INFO_CHANGED_ACTION")
        registerReceiver(myReceiver!!, intentFilter)

        mDotObserver = RedDotObserver(
            mHandler,
            object : RedDotObserver.ActionListener {
                override fun doAction() {
                    initPageItem(true)
                }
            })
        registerContentObserver(ContentUrl.MINE_RED_DOT_CHANGED, true, mDotObserver!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(R.layout.layout_about_mine, container, false)
        // Passing false builds the rows without posting a refresh message, because the adapter
        // installed here already holds the fresh list.
        initPageItem(false)
        mHeadView = mRootView.findViewById(R.id.headview)
        updateHeadView()
        return mRootView
    }

    /**
     * 设置标题栏
     */
    private fun updateHeadView() {
        if (isRemoving) {
            return
        }
        // Hides the left area and the second right area, then shows a bold title of size 20
        // aligned left with a 16 dp offset on a white bar.
        setLeftLayoutVisibility(View.GONE)
        mHeadView.setTitleSize(20)
        mHeadView.setTitleTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
        setRightTwoVisibility(View.GONE)
        setHeadViewColor(ContextCompat.getColor(activity!!, R.color.White))
        mHeadView.setTitle(SoftHeadView.TitlePosition.LEFT, DensityUtils.dip2px(16f), R.string.tab_mine)
        setTitleColor(ContextCompat.getColor(activity!!, R.color.main_text_color))
    }

    /**
     * Rebuilds the rows in this order: head; my project when MY_PROJECT is set; collect; customer
     * service unless HIDE-SERVICE; share unless HIDE-RECOMMEND-APP; feedback unless
     * HIDE-HELP-FEEDBACK; then settings. With no flags set this gives six rows. With MY_PROJECT
     * and all three HIDE flags set it gives four: head, my project, collect, settings. Every call
     * installs a new adapter and a new click listener.
     */
    private fun initPageItem(notifyItem: Boolean) {
        if (headerItems == null) {
            headerItems = ArrayList()
        }
        headerItems!!.clear()
        var headerItem: HeaderItem? = HeaderItem()
        headerItem!!.type = MineItemType.HEAD.value()
        headerItem.targetActivity = AboutMeInfoEditActivity::class.java
        // Head row values come from SpfUtil, with empty or -1 defaults. The casts rely on avatar
        // and name being stored as strings and sex as an Int.
        headerItem.imgPath = SpfUtil.getValue("avatar", "") as String
        headerItem.title = SpfUtil.getValue("name", "") as String
        headerItem.sex = SpfUtil.getValue("sex", -1) as Int
        headerItem.summary = ""
        headerItems!!.add(headerItem)
        //我的项目
        if (GrayUtil.hasGray("MY_PROJECT")) {
            headerItem = HeaderItem(MineItemType.MENU.value(), R.string.mine_my_project, R.drawable.icon_my_project, null)
            headerItems!!.add(headerItem)
        }
        //收藏功能
        headerItem = HeaderItem(MineItemType.MENU.value(), R.string.collect, R.drawable.icon_mine_collect, CollectActivity::class.java)
        headerItems!!.add(headerItem)
        if (!GrayUtil.hasGray("HIDE-SERVICE")) {
            headerItem = HeaderItem(MineItemType.MENU.value(), R.string.mine_customer_service, R.drawable.icon_customer_service, null)
            headerItems!!.add(headerItem)
        }
        if (!GrayUtil.hasGray("HIDE-RECOMMEND-APP")) {
            headerItem = HeaderItem(
                    MineItemType.MENU.value(),
                    R.string.mine_share,
                    R.drawable.icon_share,
                RecommendActivity::class.java
            )
            headerItems!!.add(headerItem)
        }
        if (!GrayUtil.hasGray("HIDE-HELP-FEEDBACK")) {
            headerItem = HeaderItem(MineItemType.MENU.value(), R.string.mine_feedback, R.drawable.feedback_icon, null)
            headerItems!!.add(headerItem)
        }
        headerItem =
            HeaderItem(MineItemType.MENU.value(), R.string.mine_settings, R.drawable.icon_setting, SettingActivity::class.java)
        headerItems!!.add(headerItem)

        // mHandler handles the message later, and refreshUI then hands headerItems to whatever
        // adapter mAdapter holds at that time.
        if (notifyItem) {
            mHandler.sendEmptyMessage(BUILD_PAGE_ITEM_SUCCESS)
        }
        mAdapter = MainMineAdapter(activity)
        val recycleView = mRootView.findViewById<RecyclerView>(R.id.recyclerView)
        recycleView.adapter = mAdapter
        mAdapter?.setNewInstance(headerItems)

        // A row with a target activity opens it, except that in TESTIN mode the share row takes a
        // screenshot and opens the screenshot share if that succeeds. A row without a target is
        // routed by its title resource.
        mAdapter?.setOnItemClickListener { _, _, position ->
            val headerItem = mAdapter!!.data[position] as HeaderItem
            if (headerItem.targetActivity != null) {
                if (activity != null && headerItem.targetActivity != null) {
                    if (Constants.USER_MODE.TESTIN == Constants.userMode && headerItem.titleSrcId == R.string.mine_share) {
                        GraffitiUtil.screenShot(activity,
                            GraffitiUtil.relativePath(), false,
                            object : GraffitiUtil.ResultCallBack {
                                override fun onResult(success: Boolean, path: String?) {
                                    if (success) {
                                        ShareActivityUtil.openScreenShotShare(activity, path)
                                    }
                                }
                            })
                    } else {
                        if (headerItem.titleSrcId == R.string.collect) {
                            //收藏功能的点击
                            AnalysisUtil.eventTriggered(
                                "20000_04_05",
                                AnalysisUtil.EventType.EVENT_TYPE_COUNT
                            )
                        }
                        // SINGLE_TOP reuses the target activity if it is already on top of the
                        // task instead of stacking a second copy.
                        val intent = Intent(activity, headerItem.targetActivity!!)
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        startActivity(intent)
                    }
                }
            } else {
                // The my project, customer service and feedback rows all have a null target, so
                // they are handled here. Any other row without a target shows the develop_tips
                // toast.
                if (headerItem.titleSrcId == R.string.mine_feedback) {
                    jumpWeiXiaoMi()
                } else if (headerItem.titleSrcId == R.string.mine_customer_service) {
                    //客服中心的点击
                    AnalysisUtil.eventTriggered(
                        "20000_02_04",
                        AnalysisUtil.EventType.EVENT_TYPE_COUNT
                    )
                    val url = Constant.getCustomerServiceURL()
                    WebAppActivity.jumpToWebPage(
                        JumpParam(
                            activity!!,
                            url
                        )
                    )
                } else if (headerItem.titleSrcId == R.string.mine_my_project) {
                    val param = JumpParam(
                        activity!!,
                        "https://project.example/PROJECT_APP_ID?agent_id=20101"
                    )
                    // The project page is opened with ShareType.ALL set on its JumpParam, unlike
                    // the customer service page.
                    param.shareType = ShareType.ALL.value()
                    WebAppActivity.jumpToWebPage(param)
                } else {
                    ToastUtil.showToastDefault(activity!!, R.string.develop_tips)
                }
            }
        }

    }

    /**
     * Resets the adapter to headerItems unless the fragment is being removed; only handleMessage
     * calls it.
     */
    private fun refreshUI() {
        if (isRemoving) {
            return
        }
        mAdapter?.setNewInstance(headerItems)
    }

    /**
     * 微小秘   跳转
     */
    fun jumpWeiXiaoMi() {
        // Takes the first non-null item in MySoftDataManager's msgList whose app_code equals
        // 20001, ignoring case. If the list is empty or has no match, it builds a MessageItem from
        // fixed values plus the stored tenant_id. Either item is passed to MsgDetailListActivity
        // as the Parcelable extra named MessageItem.
        var messageItem: MessageItem? = null
        val dataManager = MySoftDataManager.getInstance()
        val list = dataManager.msgList
        if (!ListUtil.isEmpty(list)) {
            for (item in list) {
                if (item != null && "20001".equals(item.app_code, true)) {
                    messageItem = item
                    break
                }
            }
        }
        if (messageItem == null) {
            //说明服务器数据没有，手动构造一个
            messageItem = MessageItem()
            messageItem.setApp(IsAppType.MSG.ordinal)
            messageItem.openurl = ""
            messageItem.app_name = context!!.getString(R.string.yzs_team)
            messageItem.app_code = "20001"
            messageItem.app_logo_url = Constant.getV3AddressURL("/images/mPubNotice_640.png")
            messageItem.setAvoidDisturb(AvoidDisturbMode.EXCEPTION.value())
            messageItem.tenant_id = SpfUtil.getValue("tenant_id", "") as String
        }
        val intent = Intent(activity, MsgDetailListActivity::class.java)
        intent.putExtra("MessageItem", messageItem as Parcelable?)
        startActivity(intent)
    }

    /**
     * A null message is ignored, and codes other than BUILD_PAGE_ITEM_SUCCESS do nothing.
     */
    override fun handleMessage(msg: Message?) {
        if (msg == null) {
            return
        }
        when (msg.what) {
            BUILD_PAGE_ITEM_SUCCESS -> refreshUI()
        }
    }

    override fun onDestroy() {
        // Each field is set to null after unregistering, so a second pass through onDestroy skips
        // the unregister calls.
        if (myReceiver != null) {
            unregisterReceiver(myReceiver!!)
            myReceiver = null
        }
        if (mDotObserver != null) {
            unregisterContentObserver(mDotObserver!!)
            mDotObserver = null
        }
        super.onDestroy()
    }

    /**
     * Rebinds the current rows when the fragment becomes visible, and likewise on resume, without
     * rebuilding headerItems. Values read at the last build are therefore shown again.
     */
    override fun onVisible() {
        mAdapter?.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        mAdapter?.notifyDataSetChanged()
    }
}
