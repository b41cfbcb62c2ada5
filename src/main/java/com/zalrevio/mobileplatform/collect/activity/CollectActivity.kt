/*
 * Shows the user's saved items in one of two modes, picked by an int "viewType" intent extra: LIST
 * loads local then server data with pull-to-refresh and paging, and SEARCH queries the server as
 * the keyword changes. Every load goes through CollectHttpService, which answers with messages to
 * mHandler that handleMessage turns into adapter updates. Rows are bound through bindViewListener,
 * and a long press in list mode offers deletion. A local "CANCEL_COLLECT" broadcast removes an
 * item by id; its receiver is registered in initData and released in onDestroy.
 */
package com.zalrevio.mobileplatform.collect.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrevio.common.http.NetWorkUtil
import com.zalrevio.common.http.NewHttpUtil
import com.zalrevio.common.util.DensityUtils
import com.zalrevio.db.entity.CollectEntity
import com.zalrevio.mobileplatform.activity.SoftBaseActivity
import com.zalrevio.mobileplatform.collect.adapter.CollectAdapter
import com.zalrevio.mobileplatform.collect.entity.CollectType
import com.zalrevio.mobileplatform.collect.entity.RefreshWay
import com.zalrevio.mobileplatform.collect.http.CollectHttpService
import com.zalrevio.mobileplatform.webapp.JumpParam
import com.zalrevio.mobileplatform.webapp.WebAppActivity
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil
import com.zalrevio.util.ListUtil
import com.zalrevio.util.ToastUtil
import com.zalrevio.weizhushou.R
import com.zalrevio.widget.RecycleViewDivider

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_collect.*

import org.json.JSONObject

open class CollectActivity : SoftBaseActivity() {

    /**
     * Holds the delete menu that is showing, so a second long press dismisses the old dialog
     * before it builds a new one.
     */
    private var popupWindow: AlertDialog? = null
    protected lateinit var adapter: CollectAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Trimmed search text; it stays empty in list mode, so list requests send an empty keyword.
     */
    protected var keyWord = ""
    /**
     * Page length for every server request; a response shorter than this turns load-more off.
     */
    protected val pageSize = 20
    /**
     * Kept as an ordinal because it arrives as an int intent extra and is compared against
     * ViewType ordinals.
     */
    private var viewType = ViewType.LIST.ordinal
    /**
     * Millisecond timestamp of the newest search request; it stays 0 in list mode, so there every
     * success message passes the check in handleMessage.
     */
    private var lastSerialNumber = 0L

    /**
     * Called after every handled message and every removal, so the placeholder follows the
     * adapter's current count.
     */
    protected fun checkEmptyView() {
        if (adapter.itemCount > 0) {
            findViewById<TextView>(R.id.emptyView).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.emptyView).visibility = View.VISIBLE
        }
    }

    /**
     * arg1 carries the refresh way, which decides whether the pull-down indicator or the load-more
     * indicator is closed; obj carries the list and data carries the request's serial number.
     */
    override fun handleMessage(msg: Message?) {
        if (msg != null) {
            if (msg.what == CollectHttpService.GET_COLLECT_LIST_SUCCESS) {
                val searchSerialNumber = msg.data?.getLong("searchSerialNumber")
                // Ignore responses to requests older than the latest one
                if (searchSerialNumber != null && searchSerialNumber >= lastSerialNumber) {
                    val refreshWay = msg.arg1
                    var data = msg.obj as? List<CollectEntity>
                    if (data == null) {
                        data = ArrayList()
                    }
                    if (refreshWay == RefreshWay.PULL_DOWN.ordinal) {
                        swipeContainer.finishRefresh()
                    } else {
                        swipeContainer.finishLoadMore()
                    }
                    // For example, 20 items with pageSize 20 keeps load-more on, while 7 items
                    // marks the last page and turns it off.
                    val enableLoadMore = data.size >= pageSize && data.isNotEmpty()
                    adapter.setData(data, refreshWay)
                    swipeContainer.setEnableLoadMore(enableLoadMore)
                }
            } else if (msg.what == CollectHttpService.GET_COLLECT_LIST_FAIL) {
                // A failure only closes the matching indicator; the list already shown is left
                // unchanged.
                if (msg.arg1 == RefreshWay.PULL_DOWN.ordinal) swipeContainer.finishRefresh() else swipeContainer.finishLoadMore()
            }
            checkEmptyView()
        }
    }

    /**
     * initData must run first because initView reads viewType; search mode starts empty and waits
     * for typing.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_collect)
        initData()
        initView()
        if (viewType == ViewType.LIST.ordinal) {
            getDataFromLocalThenServer()
        }
    }

    enum class ViewType {
        LIST,
        SEARCH
    }

    private fun initData() {
        // Falls back to LIST when the extra is absent.
        viewType = intent?.getIntExtra("viewType", ViewType.LIST.ordinal) ?: ViewType.LIST.ordinal
        val intentFilter = IntentFilter()
        intentFilter.addAction("CANCEL_COLLECT")
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter)
    }

    private fun initHeadView() {
        if (viewType == ViewType.LIST.ordinal) {
            setLeftLableText(R.string.collect)
            setLeftLabelVisibility(View.VISIBLE)
            setRightTwoVisibility(View.VISIBLE)
            setRightTwoBackground(R.drawable.icon_headview_serarch)
            // The search icon opens a second instance of this same activity in SEARCH mode.
            setRightTwoLayoutClickListener(View.OnClickListener {
                val intent = Intent(this, CollectActivity::class.java)
                intent.putExtra("viewType", ViewType.SEARCH.ordinal)
                startActivity(intent)
            })
        } else {
            mHeadView.setSearchEditVisibility(View.VISIBLE)
            mHeadView.clearEdit.let {
                it.setEtFocusable(true)
                it.isFocusableInTouchMode = true
                it.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(text: Editable?) {
                        val newKeyword = text.toString().trim()
                        // The compare ignores case, and the text is trimmed first, so "Abc"
                        // changing to "abc " sends no new request.
                        if (newKeyword.equals(keyWord, true)) {
                            return
                        }
                        keyWord = newKeyword
                        // Clearing the box does not call the server: it posts an empty success
                        // list through mHandler with a fresh serial number, which empties the list
                        // and makes any older reply that is still pending fail the serial check.
                        if (keyWord.isBlank()) {
                            lastSerialNumber = System.currentTimeMillis()
                            CollectHttpService.sendMessage(
                                mHandler,
                                CollectHttpService.GET_COLLECT_LIST_SUCCESS,
                                ArrayList<CollectEntity>(),
                                RefreshWay.PULL_DOWN.ordinal,
                                lastSerialNumber
                            )
                        } else {
                            // keyWord is already updated here, so typing the same text again after
                            // going offline will not send a request.
                            if (NewHttpUtil.getInstance().netStatus == NetWorkUtil.NetType.noneNet) {
                                ToastUtil.showToastDefault(baseContext, R.string.no_net)
                            } else {
                                // The new timestamp is stored before the request, so replies to
                                // earlier keywords carry smaller numbers and are dropped in
                                // handleMessage.
                                lastSerialNumber = System.currentTimeMillis()
                                // Each new keyword starts again from collectId 0 as a pull-down,
                                // replacing the earlier results.
                                CollectHttpService.getCollectsFromServer(
                                    this@CollectActivity, mHandler, 0, keyWord, pageSize, RefreshWay.PULL_DOWN.ordinal,
                                    lastSerialNumber, false
                                )
                            }
                        }
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {

                    }
                })
            }
        }
    }

    private fun initView() {
        initHeadView()
        findViewById<TextView>(R.id.emptyView).text = if (viewType == ViewType.LIST.ordinal) getString(R.string.collect_empty) else getString(R.string.collect_search_empty)
        swipeContainer.setOnRefreshListener {
            // A pull-down reloads from collectId 0; a false return is shown as the no-network
            // toast.
            if (!CollectHttpService.getCollectsFromServer(this@CollectActivity, mHandler, 0, keyWord, pageSize, RefreshWay.PULL_DOWN.ordinal)) {
                ToastUtil.showToastDefault(baseContext, R.string.no_net);
            }
        }
        // Both gestures start on only in list mode; in search mode handleMessage can still turn
        // load-more on when a full page arrives.
        swipeContainer.setEnableRefresh(viewType == ViewType.LIST.ordinal)
        swipeContainer.setEnableLoadMore(viewType == ViewType.LIST.ordinal)
        swipeContainer.setOnLoadMoreListener {
            // The paging cursor is the last loaded item's collectId: after 20 items, the next
            // request passes the 20th item's id. An empty list sends 0, the same as a first page.
            val collectId: Int
            if (adapter.data.isNotEmpty()) {
                collectId = adapter.data[adapter.itemCount - 1].collectId
            } else {
                collectId = 0
            }
            CollectHttpService.getCollectsFromServer(this@CollectActivity, mHandler, collectId, keyWord, pageSize, RefreshWay.PULL_UP.ordinal)
        }
        // The swipe listeners above use adapter only when they fire, so creating it after them is
        // fine.
        adapter = CollectAdapter(this)
        adapter.bindViewListener = bindViewListener
        linearLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = adapter
        val itemDecoration = RecycleViewDivider(
            this,
            RecyclerView.VERTICAL,
            DensityUtils.dip2px(13f),
            R.color.transparent
        )
        recyclerView.addItemDecoration(itemDecoration)
    }

    /**
     * Sends two requests, the local cache read and the server request, and both answer through
     * mHandler. With lastSerialNumber at 0, both results pass the serial check.
     */
    private fun getDataFromLocalThenServer() {
        CollectHttpService.getCollectFromLocal(mHandler)
        if (!CollectHttpService.getCollectsFromServer(this, mHandler, 0, keyWord, pageSize, RefreshWay.PULL_DOWN.ordinal)) {
            ToastUtil.showToastDefault(baseContext, R.string.no_net);
        }
    }

    /**
     * Binds only LINK entries. content must parse as a JSON object, or the JSONObject constructor
     * throws JSONException. A missing icon, title or open_url key becomes an empty string.
     */
    var bindViewListener = object : CollectAdapter.BindViewListener {
        override fun bindView(
            data: ArrayList<CollectEntity>,
            position: Int,
            holder: CollectAdapter.CollectHolder
        ) {
            if (ListUtil.isNotOutOfBounds(data, position) && holder != null) {
                val bean = data[position]
                if (bean.type == CollectType.LINK.ordinal) {
                    if (bean.content.isNullOrBlank())
                        return
                    val contentJson = JSONObject(bean.content)

                    val icon = contentJson.optString("icon", "")
                    val title = contentJson.optString("title", "")
                    val openUrl = contentJson.optString("open_url", "")
                    holder.source.text = bean.source
                    holder.time.text =
                        formatTime(bean.createTime)
                    MyAppUtil.displayImageView(R.drawable.icon_collect_default_link, R.drawable.icon_collect_default_link, holder.icon, icon, 0f, false)
                    holder.title.text = title
                    // A tap opens open_url in the web page and passes along the entry's shareType,
                    // source and collectId.
                    holder.itemView.setOnClickListener {
                        val jumpParam = JumpParam(
                            this@CollectActivity,
                            openUrl
                        )
                        jumpParam.shareType = bean.shareType
                        jumpParam.source = bean.source
                        jumpParam.collectId = bean.collectId
                        WebAppActivity.jumpToWebPage(jumpParam)
                    }
                    // Returning true consumes the long press, so no click fires after the menu
                    // appears.
                    holder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
                        override fun onLongClick(v: View?): Boolean {
                            showPopWindow(bean)
                            return true
                        }
                    })
                }
            }
        }
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss". A parse failure is swallowed by runCatching and leaves target
     * at the current time, so an unreadable but non-blank string shows as today. Null or blank
     * input returns "".
     */
    internal fun formatTime(time: String?): String {
        var result = ""
        val current = Calendar.getInstance()
        val target = Calendar.getInstance()
        runCatching {
            target.time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time ?: "")
        }
        if (time.isNullOrBlank()) {
            return result
        }
        val sameYear = current.get(Calendar.YEAR) == target.get(Calendar.YEAR)
        // Day-of-year values are compared only inside the same year: a gap of 0 gives today and a
        // gap of 1 gives yesterday. A date late in the previous year, or a future date, falls to
        // the numeric form.
        result = if (sameYear && (current.get(Calendar.DAY_OF_YEAR) - target.get(Calendar.DAY_OF_YEAR)) == 0) {
            getString(R.string.today)
        } else if (sameYear && (current.get(Calendar.DAY_OF_YEAR) - target.get(Calendar.DAY_OF_YEAR)) == 1) {
            getString(R.string.yesterday)
        } else {
            // The format is year/month/day without zero padding, with 1 added because Calendar
            // months start at 0; for example, March 5 ends in "/3/5".
            String.format(
                Locale.US,
                "%d/%d/%d",
                target.get(Calendar.YEAR),
                target.get(Calendar.MONTH) + 1,
                target.get(Calendar.DAY_OF_MONTH)
            )
        }
        return result
    }

    /**
     * Acts only in list mode, so a long press in search mode shows nothing.
     */
    internal fun showPopWindow(
        bean: CollectEntity
    ) {
        if (viewType == ViewType.LIST.ordinal) {
            if (popupWindow != null && popupWindow!!.isShowing) {
                (popupWindow as AlertDialog).dismiss()
            }
            popupWindow = AlertDialog.Builder(this@CollectActivity).create()
            popupWindow?.show()
            // The custom layout is set on the dialog window after show(), which lets findViewById
            // locate the layout's button.
            popupWindow?.window?.setContentView(R.layout.view_collect_menu)
            popupWindow?.findViewById<TextView>(R.id.button)?.setOnClickListener {
                popupWindow?.dismiss()
                // The row is removed from the adapter at once, before the local and server deletes
                // are sent with a one-element id list.
                adapter.data.remove(bean)
                adapter.notifyDataSetChanged()
                checkEmptyView()
                val ids = ArrayList<Int>()
                ids.add(bean.collectId)
                CollectHttpService.deleteCollectsFromLocal(ids)
                CollectHttpService.deleteCollects(this@CollectActivity, ids)
            }
        }
    }

    /**
     * Handles "CANCEL_COLLECT" with an int "collectId" extra; -1, the default when the extra is
     * absent, is ignored.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action.equals("CANCEL_COLLECT", true)) {
                val collectId = intent?.getIntExtra("collectId", -1)
                if (collectId != -1) {
                    // The lookup and removal run on the UI thread, together with the adapter
                    // refresh.
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            // Only the first entry with a matching collectId is removed.
                            var deleteTarget: CollectEntity? = null
                            for (data in adapter.data) {
                                if (data.collectId == collectId) {
                                    deleteTarget = data
                                    break
                                }
                            }
                            if (deleteTarget != null) {
                                adapter.data.remove(deleteTarget)
                                runOnUiThread(object : Runnable {
                                    override fun run() {
                                        adapter.notifyDataSetChanged()
                                        checkEmptyView()
                                    }
                                })
                            }
                        }
                    })
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the receiver registered in initData.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    }
}
