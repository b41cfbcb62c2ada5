package com.zalrevio.mobileplatform.work.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.os.Message
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.loge
import com.sendLocalBroadcast
import com.showToast
import com.toActivity
import com.unregisterReceiver
import com.zalrevio.common.MySoftCommonDataManager
import com.zalrevio.common.http.NetChangeObserver
import com.zalrevio.common.http.NetWorkUtil
import com.zalrevio.common.http.NewHttpUtil
import com.zalrevio.common.util.DensityUtils
import com.zalrevio.common.util.LogUtil
import com.zalrevio.common.util.SpfUtil
import com.zalrevio.common.util.StringUtils
import com.zalrevio.gray.GrayListener
import com.zalrevio.gray.GrayUtil
import com.zalrevio.libqrcode.QRCodeActivity
import com.zalrevio.libqrcode.QRCodeStater
import com.zalrevio.libqrcode.bean.QRCodeConfig
import com.zalrevio.mobileplatform.MySoftDataManager
import com.zalrevio.mobileplatform.activity.MainActivity
import com.zalrevio.mobileplatform.activity.SupperActivity
import com.zalrevio.mobileplatform.analysis.AnalysisUtil
import com.zalrevio.mobileplatform.analysis.EventIdConstant
import com.zalrevio.mobileplatform.enums.AvoidDisturbMode
import com.zalrevio.mobileplatform.enums.MsgMode
import com.zalrevio.mobileplatform.fragment.BaseFragment
import com.zalrevio.mobileplatform.im.entity.ImMessage
import com.zalrevio.mobileplatform.im.receiver.ImUserInfoChangeObserver
import com.zalrevio.mobileplatform.im.util.ImHelper
import com.zalrevio.mobileplatform.im.util.ImUserProviderUtil
import com.zalrevio.mobileplatform.im.util.MessageMergeUtil
import com.zalrevio.mobileplatform.im.util.MsgListComparator
import com.zalrevio.mobileplatform.mine.activity.MainPageSettingActivity
import com.zalrevio.mobileplatform.schedule.activity.ScheduleActivity
import com.zalrevio.mobileplatform.search.SearchActivity
import com.zalrevio.mobileplatform.theme.ThemeUtils
import com.zalrevio.mobileplatform.voice.activity.VoiceListenActivity
import com.zalrevio.mobileplatform.webapp.JumpParam
import com.zalrevio.mobileplatform.webapp.WebAppActivity
import com.zalrevio.mobileplatform.work.activity.MsgDetailListActivity
import com.zalrevio.mobileplatform.work.activity.WorkGroupActivity
import com.zalrevio.mobileplatform.work.adapter.WorkListV3Adapter
import com.zalrevio.mobileplatform.work.entity.ConversationListEntity
import com.zalrevio.mobileplatform.work.entity.MessageItem
import com.zalrevio.mobileplatform.work.entity.MessageTip
import com.zalrevio.mobileplatform.work.http.MsgV3HttpService
import com.zalrevio.mobileplatform.workbench.entity.GridType
import com.zalrevio.util.BadgeUtil
import com.zalrevio.util.FileUtil
import com.zalrevio.util.ListUtil
import com.zalrevio.util.NetWorkListener
import com.zalrevio.util.ViewUtil
import com.zalrevio.weizhushou.R
import com.zalrevio.widget.MainMenuDialog
import com.zalrevio.widget.MultiStateListView
import com.zalrevio.widget.SearchView
import com.zalrevio.widget.SoftHeadView

import java.nio.charset.Charset
import java.util.Collections

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements NetChangeObserver so NetWorkListener can call onNetworkConnect and
 * onNetworkDisConnect; the fragment adds itself in onCreate and removes itself in onDestroy.
 */
class WorkListV3Fragment: BaseFragment(), NetChangeObserver {
    private lateinit var mView: View
    private lateinit var mNetView: View
    private lateinit var mMsgTipView: View
    private lateinit var mTodoView: View
    /**
     * Set to true in onResume and back to false in onDestroy. onCreateView reads it to choose
     * between a full cache-plus-server load and a re-merge from the global times when only the
     * view is rebuilt.
     */
    private var isFragmentCreated = false
    private var mSearchPanel: SearchView? = null
    /**
     * The broadcast actions are the decimal strings of the constants below, so
     * UPDATE_WORK_LIST_SUCCESS (0x101) arrives as action "257" and UPDATE_WORK_LIST_FAIL (0x102)
     * as "258".
     */
    private var myReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Broadcasts that arrive while the fragment is being removed are ignored, so no list
            // or view work starts on a fragment on its way out.
            if (isRemoving) {
                return
            }
            if (intent != null && intent.action != null) {
                if (intent.action.equals(
                        UPDATE_WORK_LIST_SUCCESS.toString(),
                        true
                    )
                ) {
                    // A missing extra gives dataSource 0; if 0 matches neither APP nor IM, the
                    // success broadcast changes nothing.
                    val dataSource = intent.getIntExtra(
                        "dataSource",
                        0
                    )
                    val updateTime: Long = intent.getLongExtra(
                        "time",
                        0
                    )
                    // The incoming time replaces only the side that sent it. An APP broadcast with
                    // time 5000, while the global IM time is 3000, calls
                    // updateWorkListSuccess(5000, 3000); an IM broadcast keeps the global app time
                    // as t1 instead.
                    if (dataSource == MessageMergeUtil.DataSource.APP.value()) {
                        updateWorkListSuccess(
                            updateTime,
                            MessageMergeUtil.getGlobalT2()
                        )
                    } else if (dataSource == MessageMergeUtil.DataSource.IM.value()) {
                        updateWorkListSuccess(
                            MessageMergeUtil.getGlobalT1(),
                            updateTime
                        )
                    }
                } else if (intent.action.equals(
                        UPDATE_WORK_LIST_FAIL.toString(),
                        true
                    )
                ) {
                    // The failure broadcast only re-checks the empty state. The handler path for
                    // the same code also shows a toast.
                    checkEmptyUI()
                }
            }
        }
    }
    private var mWorkListV3Adapter: WorkListV3Adapter? = null
    /**
     * The same list instance is given to the adapter in initPullToRefreshListView and is cleared
     * and refilled in place, so the adapter and the long-click handler always index the same
     * contents.
     */
    private var mMessageListData: ArrayList<ConversationListEntity>? = null
    private var msgListAlertDialog: MsgListAlertDialog? = null
    /**
     * Written by the merge callback inside the lock just before REFRESH_UI is sent, and read when
     * that message is handled.
     */
    private var tempList: ArrayList<ConversationListEntity>? = null
    /**
     * Guards the hand-off of tempList in setWorkListData; the same object is passed to
     * MsgListAlertDialog.
     */
    private val lock = Any()
    private var firstVisibleItem: Int = 0
    /**
     * True while a pull-to-refresh started by the user is pending. It is cleared when any handler
     * message arrives, when the request cannot be sent, or in onStop.
     */
    private var refreshByHand = false
    /**
     * Created on the first tap of the add button and reused on later taps.
     */
    private var mainMenuDialog: MainMenuDialog? = null
    /**
     * IM的会话刷新通知
     */
    private val imUserInfoChangeObserver: ImUserInfoChangeObserver =
        ImUserInfoChangeObserver(mHandler) {
            // Each time the observer fires, the IM conversations are read again through ImHelper.
            ImHelper.getConversations()
        }

    /**
     * These values are the Handler message codes; the success and fail codes, turned into strings,
     * are also the broadcast actions.
     */
    companion object {
        /**
         * 刷新列表UI
         */
        const val REFRESH_UI = 0x107
        /**
         * 获取工作列表失败
         */
        const val UPDATE_WORK_LIST_FAIL = 0x102
        /**
         * 获取工作列表成功
         */
        const val UPDATE_WORK_LIST_SUCCESS = 0x101
        /**
         * 删除消息失败
         */
        const val REMOVE_MESSGAE_FAIL = 0x106
        /**
         * 删除消息成功
         */
        const val REMOVE_MESSGAE_SUCCESS = 0x105
        /**
         * 置顶或者取消置顶的结束标志
         */
        const val STICK_TOP_FINISH = 0x108
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //注册广播接收器
        val intentFilter = IntentFilter()
        intentFilter.addAction(UPDATE_WORK_LIST_SUCCESS.toString())
        intentFilter.addAction(UPDATE_WORK_LIST_FAIL.toString())
        // The receiver is registered on the application context from MySoftCommonDataManager
        // rather than on the fragment's context, and onDestroy unregisters it.
        LocalBroadcastManager.getInstance(
            MySoftCommonDataManager.getInstance().context
        ).registerReceiver(myReceiver!!, intentFilter)

        // The IM observer and the network observer registered here are removed again in onDestroy.
        ImHelper.registerImUserInfoChangeObserver(context,imUserInfoChangeObserver)

        NetWorkListener.addNetObserver(this)
    }

    /**
     * Posts the change to the UI thread, so callers on any thread can use it. It does nothing when
     * the fragment has no activity.
     */
    private fun toggleNetView(netWorkConnect: Boolean) {
        activity?.runOnUiThread {
            if (netWorkConnect) {
                // The no-network bar is shown or hidden, and the title switches between the normal
                // text and the no-network text to match.
                mNetView.findViewById<RelativeLayout>(R.id.netViewContent).visibility = View.GONE
                mHeadView.setTitle(
                    SoftHeadView.TitlePosition.LEFT, DensityUtils.dip2px(16F), R.string.tab_message
                )
            } else {
                mNetView.findViewById<RelativeLayout>(R.id.netViewContent).visibility = View.VISIBLE
                mHeadView.setTitle(
                    SoftHeadView.TitlePosition.LEFT, DensityUtils.dip2px(16F), R.string.tab_message_no_net
                )
            }
        }
    }

    override fun onNetworkConnect(type: NetWorkUtil.NetType) {
        LogUtil.i(TAG,"isOnline=true")
        toggleNetView(true)
    }

    override fun onNetworkDisConnect() {
        LogUtil.i(TAG,"isOnline=false")
        toggleNetView(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Each view is inflated without a parent; the three header views are attached to the list
        // later, in initPullToRefreshListView.
        mView = inflater.inflate(R.layout.fragment_work_list_v3, null)
        mNetView = inflater.inflate(R.layout.view_net_tip, null)
        mNetView.findViewById<RelativeLayout>(R.id.netViewContent).setOnClickListener {
            // Tapping the no-network bar opens the system settings screen.
            val intent = Intent("android.settings.SETTINGS")
            startActivity(intent)
        }
        mMsgTipView = inflater.inflate(R.layout.view_work_list_header, null)
        mTodoView = inflater.inflate(R.layout.view_todo_agenda, null)
        mTodoView.findViewById<ConstraintLayout>(R.id.cl_todo).setOnClickListener {
            AnalysisUtil.eventTriggeredStart(
                EventIdConstant.appendEventId("20000_02_03_","10001"),AnalysisUtil.EventType.EVENT_TYPE_VALUE,EventIdConstant.MIC_APP_USE_TIME_REQUEST_CODE
            )
            WebAppActivity.jumpToWebPage(
                JumpParam(
                    activity!!,
                    StringUtils.getNoneNullString(MySoftDataManager.getInstance().todoCenter.open_url)
                ).apply {
                    source = "待办中心"
                }
            )
        }
        mTodoView.findViewById<ConstraintLayout>(R.id.cl_schedule).setOnClickListener {
            activity.toActivity(ScheduleActivity::class.java)
        }
        // Enlarges the touch area of the banner's small close button.
        ViewUtil.enlargeClickRect(mMsgTipView.findViewById<ImageView>(R.id.btn_close))
        // Must run before initPullToRefreshListView, which adds mSearchPanel as a header and
        // dereferences it with !!.
        initSearchPanel()

        // mHeadView has to be bound here before updateHeadView and toggleNetView use it.
        mHeadView = mView.findViewById(R.id.headview)
        updateHeadView()

        // initData has to come before initPullToRefreshListView, because the adapter is built with
        // the mMessageListData reference.
        initData()
        initPullToRefreshListView()
        initRefreshView()

        // When the view is first created, the cache and the server are both loaded.
        if (!isFragmentCreated) {
            getDataFromCacheOrServer()
        } else {
            // When the view is rebuilt but the fragment is kept, the list is rebuilt by merging
            // with the last global app and IM times instead.
            setWorkListData(MessageMergeUtil.getGlobalT1(), MessageMergeUtil.getGlobalT2())
        }
        NetWorkListener.checkNet()
        return mView
    }

    private fun updateHeadView() {
        if (isRemoving) {
            return
        }

        // Styles the shared head view: no left button, a bold 20 size title on the left with a
        // 16dp inset, and a white bar.
        setLeftLayoutVisibility(View.GONE)
        mHeadView.titleView.maxWidth = Int.MAX_VALUE
        mHeadView.setTitleSize(20)
        mHeadView.setTitleTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
        setRightTwoLayoutBackground(null)
        setHeadViewColor(ContextCompat.getColor(activity!!, R.color.White))
        mHeadView.setTitle(
            SoftHeadView.TitlePosition.LEFT,
            DensityUtils.dip2px(16F),
            R.string.tab_message
        )
        setTitleColor(ContextCompat.getColor(activity!!, R.color.main_text_color))

        updateRightTwoBtn()
        // Whenever gray configuration reports gray items, the right button is worked out again,
        // because its type depends on a gray flag.
        GrayUtil.addGrayListener(object : GrayListener {
            override fun executeGray(itemHasGray: Boolean, itemGrays: JSONArray?) {
                if (itemHasGray) {
                    updateRightTwoBtn()
                }
            }
        })
    }

    private fun updateRightTwoBtn() {
        // The WUYE_BARCODE gray flag picks the right button: a scanner icon that opens the QR code
        // screen, or an add icon that opens the main menu dialog.
        if (GrayUtil.hasGray("WUYE_BARCODE")) {
            setRightTwoBackground(
                ThemeUtils.getInstance().getSvgDrawable(
                    R.drawable.ic_svg_scanning,
                    ThemeUtils.sTabLogoColor
                )
            )
            setRightTwoLayoutClickListener(View.OnClickListener {
                val config = QRCodeConfig()
                config.setFlashSwitchShow(true)
                // The starter lambda calls this fragment's startActivityForResult, so the scan
                // result comes back to onActivityResult below.
                QRCodeActivity.start(activity, config, QRCodeStater { intent, requestCode ->
                    startActivityForResult(intent, requestCode)
                })
            })
        } else {
            setRightTwoBackground(
                ThemeUtils.getInstance().getSvgDrawable(
                    R.drawable.ic_svg_add,
                    ThemeUtils.sTabLogoColor
                )
            )
            setRightTwoLayoutClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (mainMenuDialog == null) {
                        mainMenuDialog = MainMenuDialog(activity)
                    }
                    // v is dereferenced with !!, since showDialog needs the tapped view.
                    mainMenuDialog!!.showDialog(v!!)
                }
            })
        }
    }

    /**
     * 切换上层HeadView的搜索按钮
     */
    fun toggleHeadViewSearch(showHeadViewSearch: Boolean) {
        if (isRemoving) {
            return
        }
        if (showHeadViewSearch) {
            setRightTwoBackground(R.drawable.icon_search_head)
            setRightTwoLayoutClickListener(View.OnClickListener {
                val intent = Intent(activity, SearchActivity::class.java)
                intent.putExtra("micVisible", true)
                startActivity(intent)
            })
        } else {
            updateRightTwoBtn()
        }
    }

    private fun initSearchPanel() {
        // Builds the search bar header. Tapping the bar opens SearchActivity with micVisible set
        // to true, and tapping the mic, whose touch area is enlarged by 7 on each side, opens
        // VoiceListenActivity.
        mSearchPanel = SearchView(activity)
        mSearchPanel!!.setOnClickListener {
            val intent = Intent(activity, SearchActivity::class.java)
            intent.putExtra("micVisible", true)
            startActivity(intent)
        }
        ViewUtil.enlargeClickRect(mSearchPanel!!.getMicIcon(), 7, 7, 7, 7)
        mSearchPanel!!.getMicIcon().setOnClickListener {
            val intent = Intent(activity, VoiceListenActivity::class.java)
            activity!!.startActivity(intent)
        }
    }

    private fun getDataFromCacheOrServer() {
        // Both steps always run: the cache read, then the server request.
        getAppCacheMsg()
    }

    private fun getAppCacheMsg() {
        // The cache file lives under a folder named after the user id read from preferences, at
        // worklist/message.json.
        val userId = SpfUtil.getValue("wzs_user_id", "") as String
        try {
            val buffer =
                FileUtil.readFileFromStorage(
                    activity,
                    userId + "/worklist/message.json"
                )
            // A missing or empty file skips parsing; the parsed result is delivered through
            // mHandler like a server response.
            if (null != buffer && buffer.isNotEmpty()) {
                val text = String(buffer, Charset.forName("UTF-8"))
                val jo = JSONObject(text)
                MsgV3HttpService.parseMessageList(mHandler, jo, true, Long.MAX_VALUE)
            }
        } catch (e: Exception) {
            // Read and JSON errors are logged and swallowed, so a bad cache never blocks the
            // server request below.
            LogUtil.i(this.javaClass, e)
        }

        getListDataFromServer()
    }

    private fun initData() {
        // The existing list object is reused and only cleared, so an adapter that already holds it
        // keeps a valid reference.
        if (mMessageListData == null) {
            mMessageListData = ArrayList<ConversationListEntity>()
        }
        mMessageListData!!.clear()
    }

    private fun initRefreshView() {
        val swipeView = mView.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        swipeView.setColorSchemeColors(ThemeUtils.sPrimaryColor, ThemeUtils.sPrimaryColor)
        swipeView.setOnRefreshListener {
            // The flag is set before the request so that handleMessage knows to stop the spinner
            // when any reply arrives.
            refreshByHand = true
            getListDataFromServer()
        }
    }

    /**
     * 从服务器获取数据
     */
    private fun getListDataFromServer() {
        // getMessageList returns false when the request is not sent. On a manual refresh the
        // spinner is then stopped 500 ms later, the flag is reset and the no_net toast is shown.
        if (!MsgV3HttpService.getMessageList(activity, mHandler)) {
            if (refreshByHand) {
                mView.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
                    .postDelayed({
                        mView.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
                            .isRefreshing = false
                        refreshByHand = false
                        showToast(R.string.no_net)
                    }, 500)
            }
        }
    }

    private fun setWorkListData(t1: Long, t2: Long) {
        val messageTip: MessageTip = MySoftDataManager.getInstance().messageTip
        // The banner is hidden when the tip id or the text is empty, or when the tip id equals the
        // dismissed id, ignoring case. After dismissing tip "A1", tipIdCache holds "A1", so the
        // banner stays hidden until a tip with another id arrives.
        if (TextUtils.isEmpty(messageTip.tipId) || TextUtils.isEmpty(
                messageTip.tipContent
            ) || StringUtils.getNoneNullString(MySoftDataManager.getInstance().tipIdCache).equals(
                MySoftDataManager.getInstance().messageTip.tipId, ignoreCase = true)) {
            mMsgTipView.findViewById<RelativeLayout>(R.id.view_content).visibility = View.GONE
        } else {
            mMsgTipView.findViewById<RelativeLayout>(R.id.view_content).visibility = View.VISIBLE
            mMsgTipView.findViewById<TextView>(R.id.header_tip).text =
                MySoftDataManager.getInstance().messageTip.tipContent

            mMsgTipView.findViewById<ImageView>(R.id.btn_close).setOnClickListener {
                // Closing the banner records the current tip id, so the check above keeps this tip
                // hidden on later refreshes.
                MySoftDataManager.getInstance().tipIdCache =
                    MySoftDataManager.getInstance().messageTip.tipId
                mMsgTipView.findViewById<RelativeLayout>(R.id.view_content).visibility = View.GONE
            }
        }

        // t1 is the app-message time and t2 the IM time, as the callers show. The callback never
        // touches views; it hands its result to the UI through mHandler.
        ImHelper.mergeMessage(t1, t2) { lastMessageList, avoidDisturbGroupPairList
                                        , needRefresh ->
            synchronized(lock) {
                // When the merge reports nothing changed, tempList is left alone and no REFRESH_UI
                // is sent.
                if (!needRefresh) {
                    return@mergeMessage
                }
                if (mHandler == null) {
                    return@mergeMessage
                }
                tempList = lastMessageList
                ImUserProviderUtil.excludeNoPersonInfoData(avoidDisturbGroupPairList)
                // tempList is assigned inside the lock before the message is sent, so the
                // REFRESH_UI handler reads the new list.
                mHandler.sendEmptyMessage(REFRESH_UI)
            }
        }
    }

    /**
     * 刷新消息Tab角标
     */
    private fun refreshMainActivityPagerBadge(myListDatas: ArrayList<ConversationListEntity>?) {
        var count = 0
        if (myListDatas != null) {
            for (i in myListDatas.indices) {
                val myListData = myListDatas[i]
                if (myListData == null) {
                    continue
                }
                if (myListData.getMsgSourceType() == MessageMergeUtil.DataSource.APP.value()) {
                    // Null data skips the entry; the cast expects a MessageItem for every APP
                    // entry.
                    val data = myListData.getData() as MessageItem?
                        ?: continue
                    if (data.isGetFromCache || data.getAvoidDisturb() == AvoidDisturbMode.ON.value()) {
                        continue
                    }
                    val dataCount = data.getCount()
                    count += dataCount
                } else {
                    val dataCount = myListData.msgCount
                    count += dataCount
                }
            }
        }

        if (MySoftDataManager.getInstance().todoCenter.isEnable) {
            count += MySoftDataManager.getInstance().todoCenter.new_msg_count
        }

        val currentActivity = activity
        // The news tab badge is set only when the host is MainActivity, with the total shown or
        // the badge hidden at 0; BadgeUtil gets the count in either case.
        if (currentActivity != null && currentActivity is MainActivity) {
            if (count > 0) {
                currentActivity.getTab(currentActivity.getTabIndex(MainPageSettingActivity.SettingItemCode.NEWS.value()))
                    .setBadgeVisibility(
                        View.VISIBLE
                    )
                currentActivity.getTab(currentActivity.getTabIndex(MainPageSettingActivity.SettingItemCode.NEWS.value()))
                    .setBadgeText(
                        count
                    )
            } else {
                currentActivity.getTab(currentActivity.getTabIndex(MainPageSettingActivity.SettingItemCode.NEWS.value()))
                    .setBadgeVisibility(
                        View.GONE
                    )
            }
        }
        BadgeUtil.handleBadeg(count, currentActivity)
    }

    /**
     * 检查UI，决定是否显示"没有数据"的View
     */
    private fun checkEmptyUI() {
        val adapter = mWorkListV3Adapter
        if (adapter != null) {
            // An empty list puts the adapter in its EMPTY state and a non-empty one in NORMAL;
            // without an adapter nothing changes.
            if (ListUtil.isEmpty(mMessageListData)) {
                adapter.state = MultiStateListView.State.EMPTY
            } else {
                adapter.state = MultiStateListView.State.NORMAL
            }
        }
    }


    private fun initPullToRefreshListView() {
        mWorkListV3Adapter = WorkListV3Adapter(activity, mMessageListData)
        val refreshListView = mView.findViewById<MultiStateListView?>(R.id.refreshWorkListView)
        refreshListView!!.addHeaderView(mSearchPanel)
        refreshListView.addHeaderView(mNetView)
        refreshListView.addHeaderView(mMsgTipView)
        refreshListView.addHeaderView(mTodoView)
        refreshListView.setAdapter(mWorkListV3Adapter)
        refreshListView.onItemClickListener = mOnItemClickListener
        refreshListView.onItemLongClickListener = mOnItemLongClickListener
        // The network bar and the tip banner start hidden; toggleNetView and setWorkListData show
        // them when needed.
        mNetView.findViewById<RelativeLayout>(R.id.netViewContent).visibility = View.GONE
        mMsgTipView.findViewById<RelativeLayout>(R.id.view_content).visibility = View.GONE
    }


    /**
     * item点击监听器
     */
    private val mOnItemClickListener =
        AdapterView.OnItemClickListener { parent, view, position, id ->
            if (mWorkListV3Adapter == null) {
                return@OnItemClickListener
            }
            // Taps are ignored unless the adapter is in NORMAL state, such as while the empty view
            // is showing.
            if (mWorkListV3Adapter!!.state != MultiStateListView.State.NORMAL) {
                return@OnItemClickListener
            }
            val item = mWorkListV3Adapter!!.getMSItem(id.toInt()) as ConversationListEntity?
            if (item != null) {
                when {
                    //应用消息
                    item.getMsgSourceType() == MessageMergeUtil.DataSource.APP.value() -> {
                        val messageItem = item.data as MessageItem?
                            ?: return@OnItemClickListener
                        AnalysisUtil.eventTriggered(
                            EventIdConstant.appendEventId(
                                "20000_01_01_",
                                messageItem.app_code
                            ),
                            AnalysisUtil.EventType.EVENT_TYPE_COUNT
                        )
                        if ((messageItem.appType == GridType.H5_APP.value() || messageItem.appType == GridType.OFFLINE_APP.value()) && messageItem.msgMode == MsgMode.TODO.value()) {
                            // An H5 app starts a use-time event and opens its openurl in a web
                            // page; an offline app is launched by app code through SupperActivity.
                            if (messageItem.appType == GridType.H5_APP.value()) {
                                loge("从这里")
                                AnalysisUtil.eventTriggeredStart(
                                    EventIdConstant.appendEventId("20000_02_03_",messageItem.app_code),AnalysisUtil.EventType.EVENT_TYPE_VALUE,EventIdConstant.MIC_APP_USE_TIME_REQUEST_CODE
                                )
                                WebAppActivity.jumpToWebPage(
                                    JumpParam(
                                        activity!!,
                                        StringUtils.getNoneNullString(messageItem.openurl)
                                    ).apply {
                                        source = messageItem.app_name
                                    }
                                )
                            } else {
                                SupperActivity.start(context, messageItem.app_code, null)
                            }
                        } else {
                            val intent = Intent(
                                activity,
                                MsgDetailListActivity::class.java
                            )
                            // The item is passed as a parcel extra, which requires MessageItem to
                            // be Parcelable.
                            intent.putExtra(
                                "MessageItem",
                                messageItem as Parcelable
                            )
                            startActivity(intent)
                        }
                    }
                    // A work-group entry opens WorkGroupActivity with no extras.
                    item.getMsgSourceType() == MessageMergeUtil.DataSource.WORK_GROUP.value()-> {
                        val intent = Intent(activity,WorkGroupActivity::class.java)
                        startActivity(intent)
                    }
                    //Im消息
                    else -> {
                        // Any source other than APP and work group is treated as an IM
                        // conversation; without a conversation the tap does nothing.
                        val data = item.data as ImMessage?
                        if (data == null || data.conversation == null) {
                            return@OnItemClickListener
                        }
                        var title: String? = null
                        if (view != null) {
                            // The title is read from the tapped row, so IM row layouts need a
                            // TextView with this id.
                            val tvTitleView = view.findViewById<View>(androidx.media.R.id.title) as TextView
                            title =
                                StringUtils.getNoneNullString(tvTitleView.text.toString())
                        }
                        if (title == null) {
                            title = ""
                        }
                        // A missing title is passed as an empty string.
                        ImHelper.onMessageClick(activity, data.conversation, title)
                    }
                }
            }
        }

    /**
     * item长点击监听器
     */
    private val mOnItemLongClickListener =
        AdapterView.OnItemLongClickListener { parent, view, position, id ->
            val pos = id.toInt()
            val adapter = mWorkListV3Adapter
            if (adapter == null) {
                return@OnItemLongClickListener true
            }
            if (adapter.state != MultiStateListView.State.NORMAL) {
                return@OnItemLongClickListener true
            }
            if (!ListUtil.isNotOutOfBounds(mMessageListData, pos)) {
                return@OnItemLongClickListener true
            }
            val item = mMessageListData!![pos]
            if (item == null) {
                return@OnItemLongClickListener true
            }
            if (msgListAlertDialog == null) {
                msgListAlertDialog = MsgListAlertDialog(activity)
            }
            // The dialog receives mHandler and the lock, the same pair the merge path uses.
            msgListAlertDialog!!.showAlertDialog(mHandler, item, lock)
            return@OnItemLongClickListener true
        }

    fun updateWorkListSuccess(t1: Long, t2: Long) {
        // Other screens are told the list changed before the merge starts.
        sendLocalBroadcast(
            Intent(
                "MESSAGE_LIST_CHANGED_ACTION"
            )
        )
        setWorkListData(t1, t2)
    }

    override fun handleMessage(msg: Message?) {
        // Messages that arrive after the activity is gone or finishing are dropped.
        if (activity == null || activity!!.isFinishing) {
            return
        }
        // Any incoming message ends a pending manual refresh, whatever its code.
        if (refreshByHand) {
            mView.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
                .isRefreshing = false
            refreshByHand = false
        }
        when (msg?.what) {
            // The same split by data source as in the broadcast receiver, here read from the
            // message's Bundle.
            UPDATE_WORK_LIST_SUCCESS -> {
                val data = msg.data
                if (null != data) {
                    val dataSource = data.getInt(
                        "dataSource",
                        0
                    )
                    val updateTime: Long = data.getLong(
                        "time",
                        0
                    )
                    if (dataSource == MessageMergeUtil.DataSource.APP.value()) {
                        updateWorkListSuccess(updateTime, MessageMergeUtil.getGlobalT2())
                    } else if (dataSource == MessageMergeUtil.DataSource.IM.value()) {
                        updateWorkListSuccess(MessageMergeUtil.getGlobalT1(), updateTime)
                    }
                }
            }
            REMOVE_MESSGAE_SUCCESS -> {
                // After a delete succeeds, the list is reloaded from the server instead of being
                // edited locally.
                getListDataFromServer()
            }
            REFRESH_UI -> {
                val adapter = mWorkListV3Adapter
                adapter?.let {
                    mMessageListData?.clear()
                    mMessageListData?.addAll(tempList!!)
                    refreshTodo()
                    refreshMainActivityPagerBadge(mMessageListData)
                    it.setData(mMessageListData)
                }
                refreshWorkGroupActivity()
                checkEmptyUI()
            }
            REMOVE_MESSGAE_FAIL -> {
                // The server message is shown when it is not blank; otherwise the generic
                // delete-failed text is shown.
                if (msg.obj != null && (msg.obj as NewHttpUtil.BASE_RESPONSE).message != null && (msg.obj as NewHttpUtil.BASE_RESPONSE).message !=
                    null && !StringUtils.isNull((msg.obj as NewHttpUtil.BASE_RESPONSE).message
                )
                ) {
                    showToast((msg.obj as NewHttpUtil.BASE_RESPONSE).message)
                } else {
                    showToast(R.string.msg_detail_delete_fail)
                }
                checkEmptyUI()
            }
            STICK_TOP_FINISH -> {
                val type: Int = msg.arg1
                // On success (obj true) the current list is re-sorted locally with
                // MsgListComparator instead of refetched. On failure arg1 picks the stick-top or
                // cancel-top error text.
                if (msg.obj != null && (msg.obj as Boolean)) {
                    val lastMessageList = ArrayList<ConversationListEntity>()
                    if (null != mMessageListData) {
                        lastMessageList.addAll(mMessageListData!!)
                    }
                    Collections.sort(lastMessageList, MsgListComparator())
                    val adapter = mWorkListV3Adapter
                    adapter?.let {
                        mMessageListData?.clear()
                        mMessageListData?.addAll(lastMessageList)
                        refreshTodo()
                        refreshMainActivityPagerBadge(mMessageListData)
                        it.setData(mMessageListData)
                    }
                    checkEmptyUI()
                } else {
                    if (type == MsgListAlertDialog.OperateType.STICK_TOP.value()) {
                        showToast(R.string.msg_detail_to_top_fail)
                    } else {
                        showToast(R.string.msg_detail_cancel_top_fail)
                    }
                }
            }
            UPDATE_WORK_LIST_FAIL -> {
                // Same message choice as the delete failure, with the data-fetch error text as
                // fallback.
                if (msg.obj != null && (msg.obj as NewHttpUtil.BASE_RESPONSE).message != null && (msg.obj as NewHttpUtil.BASE_RESPONSE).message !=
                    null && !StringUtils.isNull((msg.obj as NewHttpUtil.BASE_RESPONSE).message
                )
                ) {
                    showToast((msg.obj as NewHttpUtil.BASE_RESPONSE).message)
                } else {
                    showToast(R.string.msg_detail_data_get_fail)
                }
                checkEmptyUI()
            }
        }
    }

    private fun refreshTodo() {
        if (MySoftDataManager.getInstance().todoCenter.isEnable) {
            mTodoView.findViewById<LinearLayout>(R.id.ll_todo_container).visibility = View.VISIBLE
            mTodoView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
            mTodoView.findViewById<TextView>(R.id.tv_count).visibility = if (MySoftDataManager.getInstance().todoCenter.new_msg_count > 0) View.VISIBLE else View.GONE
            BadgeUtil.setMsgCountStyle(context,mTodoView.findViewById<TextView>(R.id.tv_count), MySoftDataManager.getInstance().todoCenter.new_msg_count)
        } else {
            mTodoView.findViewById<LinearLayout>(R.id.ll_todo_container).visibility = View.GONE
            mTodoView.findViewById<View>(R.id.divider).visibility = View.GONE

        }
    }

    private fun refreshWorkGroupActivity() {
        sendLocalBroadcast(Intent("REFRESH_WORK_GROUP_UI"))
    }

    override fun onResume() {
        super.onResume()
        // Marks that the fragment has been through a full creation, so a later onCreateView
        // re-merges instead of reloading.
        isFragmentCreated = true
    }

    override fun onStop() {
        super.onStop()
        // A spinner left running when the fragment stops would still show on return, so it is
        // cleared along with the flag.
        mView.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
            .isRefreshing = false
        refreshByHand = false
    }

    override fun onDestroy() {
        super.onDestroy()
        isFragmentCreated = false
        // The receiver is set to null after unregistering, so this block runs once.
        if (myReceiver != null) {
            unregisterReceiver(myReceiver!!)
            myReceiver = null
        }
        // Closes the long-press dialog if it is still showing.
        if (msgListAlertDialog != null && msgListAlertDialog!!.isShowing) {
            msgListAlertDialog!!.dismiss()
        }
        ImHelper.unregisterImUserInfoChangeObserver(context,imUserInfoChangeObserver)
        NetWorkListener.removeNetObserver(this)
    }

    fun getFirstVisibleItem(): Int {
        return firstVisibleItem
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results from the QR scanner are handled. On RESULT_OK the extra_result string is
        // passed to SupperActivity with app code "4014", with data taken as non-null. RESULT_FAIL
        // shows a toast, and any other code is ignored.
        if (requestCode == QRCodeActivity.REQUEST_CODE) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val result = data!!.getStringExtra("extra_result")
                    SupperActivity.start(activity,"4014",result)
                }
                QRCodeActivity.RESULT_FAIL -> {

                    showToast { "扫描失败" }
                }
                else -> {}
            }
        }
    }


}
