/*
 * Shows the results of a voice search for a keyword passed in the intent, merging server results
 * with local message history and device contacts into grouped sections of an expandable list.
 * Control moves as a chain of handler messages: searchServer starts a server search, or posts
 * SEARCH_SERVER_FINISH itself when offline. A full-search finish runs two local queries on a
 * three-thread pool, and when both have sent SEARCH_LOCAL_FINISH, generateData rebuilds the
 * sections on the pool and posts REFRESH_UI. All result lists live in the shared VSCollection, and
 * vsGroupLock keeps each rebuild apart from the adapter's copy. Tapping a "more" entry expands one
 * section (isMainList false), and the back link rebuilds the full summary from the cached results.
 */
package com.zalrevio.mobileplatform.voice.activity

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.hyphenate.easeui.utils.PinYinUtil
import com.zalrevio.common.http.NetWorkUtil
import com.zalrevio.common.http.NewHttpUtil
import com.zalrevio.common.util.StringUtils
import com.zalrevio.db.HistoryMessageUtil
import com.zalrevio.db.LocalContactUtil
import com.zalrevio.db.entity.HistoryMessage
import com.zalrevio.mobileplatform.MySoftDataManager
import com.zalrevio.mobileplatform.NativeAppUtil
import com.zalrevio.mobileplatform.activity.SoftBaseActivity
import com.zalrevio.mobileplatform.analysis.AnalysisUtil
import com.zalrevio.mobileplatform.contact.activity.ContactDetailV3Activity
import com.zalrevio.mobileplatform.contact.activity.LocalContactDetailActivity
import com.zalrevio.mobileplatform.contact.entity.ItemType
import com.zalrevio.mobileplatform.contact.entity.LocalSearchContact
import com.zalrevio.mobileplatform.contact.entity.PhoneContact
import com.zalrevio.mobileplatform.contact.entity.SubContact
import com.zalrevio.mobileplatform.contact.net.ContactManager
import com.zalrevio.mobileplatform.contact.util.AdPermission
import com.zalrevio.mobileplatform.contact.util.AddressUtil
import com.zalrevio.mobileplatform.contact.util.PersonPermissionHelper
import com.zalrevio.mobileplatform.search.SearchActivity
import com.zalrevio.mobileplatform.search.entity.SearchResultMessage
import com.zalrevio.mobileplatform.theme.ThemeUtils
import com.zalrevio.mobileplatform.voice.adapter.VSAdapter
import com.zalrevio.mobileplatform.voice.entity.SearchType
import com.zalrevio.mobileplatform.voice.entity.VSApp
import com.zalrevio.mobileplatform.voice.entity.VSBase
import com.zalrevio.mobileplatform.voice.entity.VSCollection
import com.zalrevio.mobileplatform.voice.entity.VSContact
import com.zalrevio.mobileplatform.voice.entity.VSGroup
import com.zalrevio.mobileplatform.voice.entity.VSMsg
import com.zalrevio.mobileplatform.voice.entity.VSType
import com.zalrevio.mobileplatform.voice.http.VoiceHttpService
import com.zalrevio.mobileplatform.voice.util.VoiceSearchUtil
import com.zalrevio.mobileplatform.work.activity.MsgDetailListActivity
import com.zalrevio.mobileplatform.workbench.entity.GridType
import com.zalrevio.util.ListUtil
import com.zalrevio.util.SchemeUtil
import com.zalrevio.util.ViewUtil
import com.zalrevio.weizhushou.R
import kotlinx.android.synthetic.main.activity_vs_result.*
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class VSResultActivity : SoftBaseActivity() {
    /**
     * Activity-owned copy of the built sections handed to the adapter, so the adapter never holds
     * the VSCollection list that pool threads clear and refill.
     */
    private val vsGroups = arrayListOf<VSGroup>()
    /**
     * Guards both the rebuild of VSCollection.getVsGroup in generateData and the copy into
     * vsGroups in refreshUI.
     */
    private val vsGroupLock = Any()
    private var vsAdapter: VSAdapter? = null
    /**
     * Never null; a missing "keyWord" extra becomes whatever StringUtils.getNoneNullString returns
     * for null.
     */
    private var keyWord: String = ""
    /**
     * Created in initData and shut down in onDestroy; every use goes through ?., so work submitted
     * while it is null is silently skipped.
     */
    private var threadPool: ExecutorService? = null
    /**
     * Counts finished local search tasks; searchLocal submits exactly two, so the handler waits
     * for the value 2.
     */
    private val localTaskCount = AtomicInteger(0)
    /**
     * True for the summary view (at most five local entries per section plus "more" tails); false
     * while one section is expanded with a "no more" tail. The generators read it on pool threads,
     * so it is always set before generateData is called.
     */
    var isMainList = true

    /**
     * initData must run before searchServer: the keyword is needed for the request, and without
     * the pool the later searchLocal and generateData calls would do nothing.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_vs_result)
        initData()
        initView()
        searchServer()
    }

    private fun initData() {
        val intent = intent
        if (intent != null) {
            keyWord = StringUtils.getNoneNullString(intent.getStringExtra("keyWord"))
        }
        threadPool = Executors.newFixedThreadPool(3)
    }

    private fun searchServer() {
        // The spinner stays up until refreshUI hides it after the sections are rebuilt.
        if (loadProgress.visibility == View.GONE) {
            loadProgress.visibility = View.VISIBLE
        }
        // Clears results of any earlier search so they cannot mix with the new ones.
        VSCollection.reset()
        // Offline, the server step is skipped by posting the same finish message with arg1 ALL, so
        // handleMessage moves straight on to the local queries.
        if (NewHttpUtil.getInstance().netStatus == NetWorkUtil.NetType.noneNet) {
            val message = mHandler.obtainMessage()
            message.what = SEARCH_SERVER_FINISH
            message.arg1 = SearchType.ALL.value()
            mHandler.sendMessage(message)
        } else {
            VoiceHttpService.search(this, mHandler, keyWord)
        }
    }

    private fun searchLocal() {
        // Each of the two tasks below increments the counter exactly once, so it must start at
        // zero for the handler's check of 2 to hold.
        localTaskCount.set(0)
        threadPool?.execute {
            /** 本地数据库消息 */
            val localHistoryMessage = HistoryMessageUtil.searchMessageSync(VoiceSearchUtil.checkTime(keyWord), VoiceSearchUtil.checkApp(keyWord), keyWord)
            localHistoryMessage.forEach {
                // The size of the whole result list is passed as totalCount, so every VSMsg from
                // one query carries the same count.
                val vsMsg = generateVSMsg(localHistoryMessage.size, it)
                if (vsMsg != null) {
                    // This task fills only getMsgResult and the contact task fills only
                    // getLocalContact, so the two threads never add to the same list.
                    VSCollection.getMsgResult().add(vsMsg)
                }
            }
            // Incremented before the message is sent, so the handler sees this task as finished
            // when the message arrives.
            localTaskCount.incrementAndGet()
            mHandler.sendEmptyMessage(SEARCH_LOCAL_FINISH)
        }

        threadPool?.execute {
            // Uses the first entry of VSCollection.getFenCiPer, which this class never fills; if
            // the list is empty, for example after an offline search, the contact query is
            // skipped.
            val fullPinYin = if (!ListUtil.isEmpty(VSCollection.getFenCiPer())) {
                StringUtils.getNoneNullString(VSCollection.getFenCiPer()[0])
            } else {
                ""
            }
            if (!TextUtils.isEmpty(fullPinYin)) {
                /** 本地联系人 */
                val localContactList = LocalContactUtil.searchContactsSync(this, PinYinUtil.getInstance().getFullPinYin(fullPinYin))
                if (!ListUtil.isEmpty(localContactList)) {
                    localContactList.forEach {
                        val vsContact = generateVSContact(localContactList.size, it)
                        if (vsContact != null) {
                            VSCollection.getLocalContact().add(vsContact)
                        }
                    }
                }
            }
            // Counted even when the query was skipped, so the handler's count still reaches 2.
            localTaskCount.incrementAndGet()
            mHandler.sendEmptyMessage(SEARCH_LOCAL_FINISH)
        }
    }

    /**
     * Dispatches the messages posted by the search steps and by generateData; each case either
     * starts the next step or updates the screen.
     */
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            SEARCH_LOCAL_FINISH -> {
                // Both tasks may finish before either message is handled, and then both messages
                // see 2. Resetting to 0 on the first means the second sees 0, so generateData runs
                // once, not twice.
                if (localTaskCount.get() == 2) {
                    localTaskCount.set(0)
                    generateData(SearchType.ALL.value())
                }
            }
            SEARCH_SERVER_FINISH -> {
                // arg1 ALL marks the end of the initial search and leads on to the local queries.
                // Any other arg1 comes from an expanded-section request, and only that section
                // type is rebuilt.
                if (msg.arg1 == SearchType.ALL.value()) {
                    searchLocal()
                } else {
                    generateData(msg.arg1)
                }
            }
            REFRESH_UI -> {
                refreshUI()
            }
        }
    }

    /**
     * Runs once generateData has posted REFRESH_UI, after the sections in VSCollection.getVsGroup
     * have been rebuilt.
     */
    private fun refreshUI() {
        // The back-to-summary bar is visible only while a single section is expanded.
        layout_more.visibility = if (isMainList) {
            View.GONE
        } else {
            View.VISIBLE
        }
        if (loadProgress.visibility == View.VISIBLE) {
            loadProgress.visibility = View.GONE
        }
        if (vsAdapter != null) {
            // Copying under the lock stops a concurrent generateData on the pool from clearing the
            // shared list halfway through the copy.
            synchronized(vsGroupLock) {
                vsGroups.clear()
                vsGroups.addAll(VSCollection.getVsGroup())
            }
            vsAdapter?.setData(vsGroups)
        }
        if (ListUtil.isEmpty(vsGroups)) {
            emptyTip.visibility = View.VISIBLE
            // The fixed color literal in the resource markup is swapped for the theme's primary
            // color before the HTML is parsed, so the highlighted keyword follows the theme.
            emptyTip.text = Html.fromHtml(
                (getString(
                    R.string.search_no_result,
                    keyWord
                )).replace(
                    "#229aff",
                    ThemeUtils.getInstance().primaryColor,
                    false
                )
            )
            listView.visibility = View.GONE
        } else {
            emptyTip.visibility = View.GONE
            listView.visibility = View.VISIBLE
        }
        /** 只有一条数据且为联系人时，调起联系人详情 */
        if (!ListUtil.isEmpty(VSCollection.getVsGroup()) && VSCollection.getVsGroup().size == 1
            && !ListUtil.isEmpty(VSCollection.getVsGroup()[0].childData) && VSCollection.getVsGroup()[0].childData.size == 1
            && VSCollection.getVsGroup()[0].childData[0] is VSContact
        ) {
            jumpContactDetail(VSCollection.getVsGroup()[0].childData[0])
            /** 语义识别到是拨打动作时进行拨打电话 */
            if (VoiceSearchUtil.haveCallAction(keyWord)) {
                /** 联系人的电话（拨打使用） */
                val callPhone = StringUtils.getNoneNullString((VSCollection.getVsGroup()[0].childData[0] as VSContact).callPhone)
                if (!TextUtils.isEmpty(callPhone)) {
                    ContactManager.makeCall(this, callPhone)
                }
            }
        }
    }

    /**
     * Builds the header, adapter, click handling and back bar; it runs before searchServer, so
     * vsAdapter already exists when the first REFRESH_UI arrives.
     */
    private fun initView() {
        initHeadView()
        vsAdapter = VSAdapter(this, listView)
        listView.setAdapter(vsAdapter)
        //去掉左侧指示器小箭头
        listView.setGroupIndicator(null)
        initListClick()

        // Starts hidden; refreshUI shows it once an expanded section is displayed.
        layout_more.visibility = View.GONE
        val backMain = layout_more.findViewById<TextView>(R.id.back_to_main)
        backMain.setTextColor(ThemeUtils.sPrimaryColor)
        // Widens the touch area of the back link beyond its drawn bounds.
        ViewUtil.enlargeClickRect(backMain, 15, 20, 15, 20)
        // Going back rebuilds the summary from results already cached in VSCollection, with no new
        // request. isMainList is set first because the generators read it on the pool thread.
        backMain.setOnClickListener {
            if (loadProgress.visibility == View.GONE) {
                loadProgress.visibility = View.VISIBLE
            }
            isMainList = true
            generateData(SearchType.ALL.value())
        }
    }

    /**
     * Sets the group and child click handlers of the expandable result list.
     */
    private fun initListClick() {
        // Returning true consumes group-header taps, so sections neither collapse nor expand.
        listView.setOnGroupClickListener { _, _, _, _ ->
            //去掉group整个item的点击事件
            true
        }
        // Rows are routed first by groupType and then by tag. Both comparisons ignore case, and
        // each tag is checked against the same string resources the generators used to set it.
        listView.setOnChildClickListener { _, _, groupPosition, childPosition, _ ->
            if (vsAdapter != null) {
                val bean = vsAdapter?.getChild(groupPosition, childPosition)
                if (bean is VSBase) {
                    when {
                        // Contact sections cover both local and server contacts; the "more" and
                        // "no more" entries built by the generators also carry the CONTACT type.
                        VSType.CONTACT.value().equals(bean.groupType, true) -> {
                            when {
                                getString(R.string.search_more_local_contact).equals(bean.tag, true) -> {
                                    isMainList = false
                                    if (loadProgress.visibility == View.GONE) {
                                        loadProgress.visibility = View.VISIBLE
                                    }
                                    // Local contacts are all cached already, so expanding them
                                    // needs no request.
                                    generateData(SearchType.LOCAL_CONTACT.value())
                                }
                                getString(R.string.search_more_contact).equals(bean.tag, true) -> {
                                    isMainList = false
                                    if (loadProgress.visibility == View.GONE) {
                                        loadProgress.visibility = View.VISIBLE
                                    }
                                    // Asks the server for the rest of one server-contact group by
                                    // its groupId; handleMessage rebuilds just that section when a
                                    // SEARCH_SERVER_FINISH with a non-ALL arg1 arrives.
                                    VoiceHttpService.search(
                                        this,
                                        mHandler,
                                        keyWord,
                                        bean.groupId,
                                        SearchType.SERVER_CONTACT
                                    )
                                }
                                // The "no more" tail is informational only and does nothing when
                                // tapped.
                                getString(R.string.search_no_more).equals(bean.tag, true) -> {

                                }
                                else -> {
                                    // Any row without a known tag in a contact group must be a
                                    // VSContact, because jumpContactDetail casts it.
                                    jumpContactDetail(bean)
                                }
                            }

                        }
                        VSType.MSG.value().equals(bean.groupType, true) -> {
                            when {
                                getString(R.string.search_more_message).equals(bean.tag, true) -> {
                                    isMainList = false
                                    if (loadProgress.visibility == View.GONE) {
                                        loadProgress.visibility = View.VISIBLE
                                    }
                                    // Messages are fully cached from the local query, so expanding
                                    // them needs no request.
                                    generateData(SearchType.MSG.value())
                                }
                                getString(R.string.search_no_more).equals(bean.tag, true) -> {

                                }
                                else -> {
                                    /** 消息跳转详情 */
                                    val data = bean as VSMsg
                                    /** 消息item点击事件 */
                                    AnalysisUtil.eventTriggered("20000_00_05", AnalysisUtil.EventType.EVENT_TYPE_COUNT)
                                    // A non-empty openUrl means the message opens an app, chosen
                                    // by appType; an appType that is neither H5 nor native does
                                    // nothing. Without openUrl the schemeUrl path is used.
                                    if (!TextUtils.isEmpty(data.openUrl)) {
                                        when (data.appType) {
                                            GridType.H5_APP.value() -> {
                                                MsgDetailListActivity.jumpUrl(this, data.shareType, data.shareLogoUrl, data.title, data.content, data.openUrl, data.msgId, data.appName)
                                            }
                                            GridType.NATIVE_APP.value() -> {
                                                val info = NativeAppUtil.BasicInfo(
                                                    data.scheme,
                                                    data.appCode,
                                                    data.appSecret,
                                                    data.msgId,
                                                    data.openUrl
                                                )
                                                NativeAppUtil.jumpNativeApp(
                                                    this,
                                                    info,
                                                    data.bundleId,
                                                    data.appStoreUrl
                                                )
                                            }
                                        }
                                    } else {
                                        val url = data.schemeUrl
                                        // Whitelisted scheme URLs are run directly; anything else
                                        // opens the message list screen, with the app fields
                                        // copied into a SearchResultMessage.
                                        if (SchemeUtil.checkYzsActionWhite(url)) {
                                            SchemeUtil.execAction(this, url)
                                        } else {
                                            val intent = Intent(this, MsgDetailListActivity::class.java)
                                            /** 标识从查询详情进入 */
                                            intent.putExtra("fromSearch", true)
                                            val msg = SearchResultMessage()
                                            msg.isApp = data.isApp
                                            msg.appOpenUrl = data.appOpenUrl
                                            msg.appName = data.appName
                                            msg.appCode = data.appCode
                                            msg.appLogoUrl = data.appLogoUrl
                                            msg.appType = data.appType
                                            msg.appSecret = data.appSecret
                                            msg.scheme = data.scheme
                                            msg.bundleId = data.bundleId
                                            msg.appStoreUrl = data.appStoreUrl
                                            msg.original = data.original
                                            intent.putExtra("SearchResultMessage", msg)
                                            startActivity(intent)
                                        }
                                    }
                                }
                            }

                        }
                        VSType.APP.value().equals(bean.groupType, true) -> {
                            when {
                                getString(R.string.search_more_app).equals(bean.tag, true) -> {
                                    isMainList = false
                                    if (loadProgress.visibility == View.GONE) {
                                        loadProgress.visibility = View.VISIBLE
                                    }
                                    // As with server contacts, only the tapped app group is
                                    // requested again, by its groupId and the APP type.
                                    VoiceHttpService.search(
                                        this,
                                        mHandler,
                                        keyWord,
                                        bean.groupId,
                                        SearchType.APP
                                    )
                                }
                                getString(R.string.search_no_more).equals(bean.tag, true) -> {

                                }
                                else -> {
                                    /** 应用跳转详情 */
                                    val data = bean as VSApp
                                    when (data.appType) {
                                        GridType.H5_APP.value() -> {
                                            MsgDetailListActivity.jumpUrl(this, data.shareType, "", data.title, "", data.openUrl, "", data.appName)
                                        }
                                        GridType.NATIVE_APP.value() -> {
                                            val info = NativeAppUtil.BasicInfo(
                                                data.scheme,
                                                data.appCode,
                                                data.appSecret,
                                                "",
                                                data.openUrl
                                            )
                                            NativeAppUtil.jumpNativeApp(
                                                this,
                                                info,
                                                data.bundleId,
                                                data.appStoreUrl
                                            )
                                        }
                                    }
                                }
                            }

                        }
                        else -> {

                        }
                    }
                }
            }
            // Returning false reports the child click as not consumed.
            false
        }
    }

    /**
     * bean must be a VSContact, or the cast throws; contactType decides between the server-contact
     * and the local-contact detail screen.
     */
    private fun jumpContactDetail(bean: VSBase?) {
        val info = bean as VSContact
        AnalysisUtil.eventTriggered("20000_00_04", AnalysisUtil.EventType.EVENT_TYPE_COUNT)
        if (info.contactType == ItemType.SERVER_CONTACT.value()) {
            val subContact: SubContact = SubContact()
            subContact.avatar = info.avatar
            subContact.name = info.name
            subContact.phone = info.phone
            subContact.wzsUserId = info.wzsUserId
            // The contact's id is used as both userId and id of the SubContact.
            subContact.userId = info.id
            subContact.id = info.id
            subContact.orgId = info.orgId
            subContact.isPerson = true
            subContact.orgUserId = info.orgUserId
            /** 保存查询历史 */
            SearchActivity.addHistory(info.name)
            LocalBroadcastManager.getInstance(MySoftDataManager.getInstance().context).sendBroadcast(
                Intent(REFRESH_SEARCH_HISTORY)
            )
            /** 服务联系人去往联系人详情*/
            val intent = Intent(this, ContactDetailV3Activity::class.java)
            intent.putExtra("contact", subContact)
            intent.putExtra("orgId", info.orgId)
            startActivity(intent)
        } else {
            val contact = PhoneContact()
            contact.avatar = info.avatar
            contact.name = info.name
            // The id must be non-null and parse as a Long, or this line throws; generateVSContact
            // fills it from the local record's id.
            contact.id = info.id!!.toLong()
            SearchActivity.addHistory(info.name)
            LocalBroadcastManager.getInstance(MySoftDataManager.getInstance().context).sendBroadcast(
                Intent(REFRESH_SEARCH_HISTORY)
            )
            /** 本地联系人去往联系人详情*/
            val intent = Intent(this, LocalContactDetailActivity::class.java)
            intent.putExtra("contact", contact)
            startActivity(intent)
        }
    }

    /**
     * Shows a clickable left label titled with the search-result string.
     */
    private fun initHeadView() {
        setLeftLabelVisibility(View.VISIBLE)
        setLeftLableText(R.string.search_result)
        setLeftEnableClick(true)
    }

    /**
     * Example: with 8 cached local contacts, summary mode shows the first 5 plus a "more" entry,
     * and expanded mode shows all 8 plus a "no more" entry. With exactly 5 there is no "more"
     * entry. Nothing is added when the list is empty.
     */
    private fun generateLocalContact() {
        //本地联系人
        if (!ListUtil.isEmpty(VSCollection.getLocalContact())) {
            val localVSGroup = VSGroup()
            localVSGroup.groupType = VSCollection.getLocalContact()[0].groupType
            localVSGroup.groupName = getString(R.string.search_mobile_contact)
            localVSGroup.groupId = ""
            // The total is the size of the local result list, unlike server sections, which take
            // their total from the first item.
            localVSGroup.totalCount = VSCollection.getLocalContact().size
            val beanList = ArrayList<VSBase>()
            if (isMainList) {
                for (i in 0 until localVSGroup.totalCount) {
                    if (i >= 5) break
                    beanList.add(VSCollection.getLocalContact()[i])
                }
                if (localVSGroup.totalCount > 5) {
                    /** 存在查看全部 */
                    val logoVSBase = VSBase()
                    logoVSBase.groupId = ""
                    logoVSBase.groupName = getString(R.string.search_mobile_contact)
                    logoVSBase.groupType = VSType.CONTACT.value()
                    logoVSBase.tag = getString(R.string.search_more_local_contact)
                    beanList.add(logoVSBase)
                }
            } else {
                for (i in 0 until localVSGroup.totalCount) {
                    beanList.add(VSCollection.getLocalContact()[i])
                }
                val logoVSBase = VSBase()
                logoVSBase.groupId = ""
                logoVSBase.groupName = getString(R.string.search_mobile_contact)
                logoVSBase.groupType = VSType.CONTACT.value()
                logoVSBase.tag = getString(R.string.search_no_more)
                beanList.add(logoVSBase)
            }
            localVSGroup.childData = beanList
            VSCollection.getVsGroup().add(localVSGroup)
        }
    }

    /**
     * In summary mode each non-empty server group becomes its own section. In expanded mode only
     * the single group from the last expand request is used.
     */
    private fun generateServerContact() {
        //服务联系人
        if (isMainList) {
            if (!ListUtil.isEmpty(VSCollection.getServerContact())) {
                for (item in VSCollection.getServerContact()) {
                    if (!ListUtil.isEmpty(item)) {
                        rebuildServerContact(item)
                    }
                }
            }
        } else {
            if (!ListUtil.isEmpty(VSCollection.getSingeGroup())) {
                rebuildServerContact(VSCollection.getSingeGroup())
            }
        }
    }

    /**
     * Callers check that the list is non-empty, which the it[0] reads below depend on.
     */
    private fun rebuildServerContact(it: ArrayList<VSBase>) {
        val vsGroup = VSGroup()
        vsGroup.groupType = it[0].groupType
        vsGroup.groupName = it[0].groupName
        vsGroup.groupId = it[0].groupId
        // The server-reported total for the group, which can exceed the number of items received.
        vsGroup.totalCount = it[0].totalCount
        val contacts = arrayListOf<VSBase>()
        it.forEach {
            if (it is VSContact) {
                // Contacts in departments for which AdPermission.isMainAd returns true are kept
                // only when PersonPermissionHelper returns a model for the current user, and their
                // dept is then replaced with that model's name. Entries that are not VSContact are
                // dropped.
                if (AdPermission.isMainAd(true, "", (it as VSContact).belongDept)) {
                    val model = PersonPermissionHelper.checkMultiPersonVisible(AddressUtil.getSelfDept(), AddressUtil.getSelfUserId(), (it as VSContact).belongDept, it.id)
                    if (model != null) {
                        (it as VSContact).dept = model.deptName
                        contacts.add(it)
                    }
                } else {
                    contacts.add(it)
                }
            }
        }
        if (isMainList) {
            // Compared with the unfiltered item count. Example: total 12 with 5 items received
            // gives a "more" entry even if filtering removed some of those 5.
            if (vsGroup.totalCount > it.size) {
                /** 存在查看全部 */
                val logoVSBase = VSBase()
                logoVSBase.groupId = vsGroup.groupId
                logoVSBase.groupName = vsGroup.groupName
                logoVSBase.groupType = VSType.CONTACT.value()
                logoVSBase.tag = getString(R.string.search_more_contact)
                contacts.add(logoVSBase)
            }
        } else {
            val logoVSBase = VSBase()
            logoVSBase.groupId = vsGroup.groupId
            logoVSBase.groupName = vsGroup.groupName
            logoVSBase.groupType = VSType.CONTACT.value()
            logoVSBase.tag = getString(R.string.search_no_more)
            contacts.add(logoVSBase)
        }
        // The section is added even if filtering removed every contact, so it can hold only a tail
        // entry or nothing at all.
        vsGroup.childData = contacts
        VSCollection.getVsGroup().add(vsGroup)
    }

    /**
     * Builds the message section the same way as local contacts, with a five-item cap and a "more"
     * entry in summary mode.
     */
    private fun generateMsg() {
        //消息
        if (!ListUtil.isEmpty(VSCollection.getMsgResult())) {
            val msgResultGroup = VSGroup()
            msgResultGroup.groupType = VSCollection.getMsgResult()[0].groupType
            msgResultGroup.groupName = getString(R.string.search_msg)
            msgResultGroup.groupId = ""
            msgResultGroup.totalCount = VSCollection.getMsgResult().size
            val beanList = ArrayList<VSBase>()
            if (isMainList) {
                for (i in 0 until msgResultGroup.totalCount) {
                    if (i >= 5) break
                    beanList.add(VSCollection.getMsgResult()[i])
                }
                if (msgResultGroup.totalCount > 5) {
                    /** 存在查看全部 */
                    val logoVSBase = VSBase()
                    logoVSBase.groupId = ""
                    logoVSBase.groupName = msgResultGroup.groupName
                    logoVSBase.groupType = VSType.MSG.value()
                    logoVSBase.tag = getString(R.string.search_more_message)
                    beanList.add(logoVSBase)
                }
            } else {
                for (i in 0 until msgResultGroup.totalCount) {
                    beanList.add(VSCollection.getMsgResult()[i])
                }
                val logoVSBase = VSBase()
                logoVSBase.groupId = ""
                logoVSBase.groupName = msgResultGroup.groupName
                logoVSBase.groupType = VSType.MSG.value()
                logoVSBase.tag = getString(R.string.search_no_more)
                beanList.add(logoVSBase)
            }
            msgResultGroup.childData = beanList
            VSCollection.getVsGroup().add(msgResultGroup)
        }
    }

    /**
     * Unlike contacts, app items are not filtered. Each server app group becomes its own section,
     * and a "more" entry appears only when the server total exceeds the items received.
     */
    private fun generateApp() {
        //应用
        if (isMainList) {
            if (!ListUtil.isEmpty(VSCollection.getAppResult())) {
                for (item in VSCollection.getAppResult()) {
                    if (!ListUtil.isEmpty(item)) {
                        val vsGroup = VSGroup()
                        vsGroup.groupType = item[0].groupType
                        vsGroup.groupName = item[0].groupName
                        vsGroup.groupId = item[0].groupId
                        vsGroup.totalCount = item[0].totalCount
                        val apps = arrayListOf<VSBase>()
                        item.forEach {
                            apps.add(it)
                        }
                        if (vsGroup.totalCount > item.size) {
                            /** 存在查看全部 */
                            val logoVSBase = VSBase()
                            logoVSBase.groupId = vsGroup.groupId
                            logoVSBase.groupName = vsGroup.groupName
                            logoVSBase.groupType = VSType.APP.value()
                            logoVSBase.tag = getString(R.string.search_more_app)
                            apps.add(logoVSBase)
                        }
                        vsGroup.childData = apps
                        VSCollection.getVsGroup().add(vsGroup)
                    }
                }
            }
        } else {
            // This reads the same getSingeGroup list as the expanded server-contact path; the type
            // passed to generateData decides which builder runs.
            if (!ListUtil.isEmpty(VSCollection.getSingeGroup())) {
                val vsGroup = VSGroup()
                vsGroup.groupType = VSCollection.getSingeGroup()[0].groupType
                vsGroup.groupName = VSCollection.getSingeGroup()[0].groupName
                vsGroup.groupId = VSCollection.getSingeGroup()[0].groupId
                vsGroup.totalCount = VSCollection.getSingeGroup()[0].totalCount
                val apps = arrayListOf<VSBase>()
                VSCollection.getSingeGroup().forEach {
                    apps.add(it)
                }
                val logoVSBase = VSBase()
                logoVSBase.groupId = vsGroup.groupId
                logoVSBase.groupName = vsGroup.groupName
                logoVSBase.groupType = VSType.APP.value()
                logoVSBase.tag = getString(R.string.search_no_more)
                apps.add(logoVSBase)
                vsGroup.childData = apps
                VSCollection.getVsGroup().add(vsGroup)
            }
        }
    }

    /**
     * Runs on the pool under vsGroupLock. For ALL, the call order fixes the on-screen order: local
     * contacts, server contacts, messages, then apps. Any other type rebuilds only that one
     * section.
     */
    private fun generateData(type: Int) {
        threadPool?.execute { synchronized(vsGroupLock) {
            // Each rebuild starts from an empty section list, so sections from the previous view
            // never remain.
            VSCollection.getVsGroup().clear()
            if (type == SearchType.LOCAL_CONTACT.value() || type == SearchType.ALL.value()) {
                //本地联系人
                generateLocalContact()
            }
            if (type == SearchType.SERVER_CONTACT.value() || type == SearchType.ALL.value()) {
                //服务联系人
                generateServerContact()
            }
            if (type == SearchType.MSG.value() || type == SearchType.ALL.value()) {
                //消息
                generateMsg()
            }
            if (type == SearchType.APP.value() || type == SearchType.ALL.value()) {
                //应用
                generateApp()
            }
            // Posted while the lock is held; refreshUI's copy waits for the lock, so it sees the
            // finished list.
            mHandler.sendEmptyMessage(REFRESH_UI)
        } }
    }

    /** 本地消息转换为搜索结果 */
    private fun generateVSMsg(totalCount: Int, historyMessage: HistoryMessage?): VSMsg? {
        var msg: VSMsg? = null
        if (historyMessage != null) {
            msg = VSMsg()
            msg.appLogoUrl = historyMessage.appLogoUrl
            msg.isApp = historyMessage.isApp
            msg.appName = historyMessage.appName
            msg.appCode = historyMessage.appCode
            msg.totalCount = totalCount
            msg.appOpenUrl = historyMessage.appOpenUrl
            msg.appSecret = historyMessage.appSecret
            msg.appStoreUrl = historyMessage.appStoreUrl
            msg.appType = historyMessage.appType
            msg.bundleId = historyMessage.bundleId
            msg.msgId = historyMessage.msgId
            msg.msgType = historyMessage.type
            msg.openUrl = historyMessage.openUrl
            msg.schemeUrl = historyMessage.schemeUrl
            msg.original = historyMessage.original
            msg.scheme = historyMessage.scheme
            msg.shareLogoUrl = historyMessage.shareLogoUrl
            msg.shareType = historyMessage.shareType
            /** 内容过长时截取 */
            if (StringUtils.getNoneNullString(historyMessage.content).length > 101) {
                msg.content = historyMessage.content.substring(0, 100)
            } else {
                msg.content = historyMessage.content
            }
            msg.time = historyMessage.msgTime
            // Plain text messages (type compared ignoring case) are titled with the app name;
            // other types use their own title.
            if ("text".equals(historyMessage.type, true)) {
                msg.title = historyMessage.appName
            } else {
                msg.title = historyMessage.title
            }
            msg.versionName = historyMessage.versionName
            // The group fields match the section header built in generateMsg, and the click
            // handler routes by the MSG type.
            msg.groupId = ""
            msg.groupName = getString(R.string.search_msg)
            msg.groupType = VSType.MSG.value()
        }
        return msg
    }

    /** 本地联系人转换为搜索结果 */
    private fun generateVSContact(totalCount: Int, localSearchContact: LocalSearchContact?): VSContact? {
        var contact: VSContact? = null
        if (localSearchContact != null) {
            contact = VSContact()
            // The group id here is the display string, while the section built in
            // generateLocalContact uses an empty group id.
            contact.groupId = getString(R.string.search_mobile_contact)
            contact.groupName = getString(R.string.search_mobile_contact)
            contact.groupType = VSType.CONTACT.value()
            contact.totalCount = totalCount
            contact.orgId = ""
            contact.name = localSearchContact.name
            contact.phone = localSearchContact.phone
            contact.callPhone = localSearchContact.callPhone
            // Stored as a string; jumpContactDetail parses it back to a Long.
            contact.id = "" + localSearchContact.id.toString()
            contact.orgUserId = ""
            contact.wzsUserId = ""
            contact.avatar = localSearchContact.avatar
            contact.dept = ""
            contact.contactType = ItemType.LOCAL_CONTACT.value()
        }
        return contact
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdownNow interrupts running searches and drops queued ones. VSCollection is reached
        // through static-style calls, so its lists outlive the activity and are reset here as well
        // as at the start of each search.
        threadPool?.shutdownNow()
        VSCollection.reset()
        localTaskCount.set(0)
    }

    /**
     * Message codes for mHandler and the broadcast action for the search-history refresh.
     */
    companion object {

        private const val REFRESH_UI: Int = 290

        /**
         * Unlike REFRESH_UI, the two finish codes are visible outside this class.
         */
        const val SEARCH_SERVER_FINISH = 291

        const val SEARCH_LOCAL_FINISH = 292

        const val REFRESH_SEARCH_HISTORY = "REFRESH_SEARCH_HISTORY"
    }
}
