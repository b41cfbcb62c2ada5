/*
 * Shows the accounts saved under one group key as a three-column grid and lets the user switch to
 * one, add one, or unbind one. On each resume a worker thread loads the group's users, marks each
 * as current or logged out, and posts the list to the handler as message 1, which fills the
 * adapter and appends an add tile when there are fewer than five users. A switch runs as a chain
 * of handler messages: the current user is logged out, or skipped if there is none. Then either
 * the target is logged in with its stored credentials or, for the add tile, the account login
 * screen opens. Login results update the target tile's status and then either continue the login
 * checks or open a login screen with the failed account's fields locked. While a switch is
 * running, the shared flags turn off the unbind button, tile taps and back navigation until a
 * result message turns them back on.
 */
package com.zalrevio.mobileplatform.mine.activity

import android.content.Intent
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.os.Message
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager

import com.hyphenate.easeui.utils.PinYinUtil
import com.zalrevio.common.aes.MysoftAesCrypt
import com.zalrevio.common.http.Constant
import com.zalrevio.common.http.NetWorkUtil
import com.zalrevio.common.http.NewHttpUtil
import com.zalrevio.common.util.DensityUtils
import com.zalrevio.common.util.SpfUtil
import com.zalrevio.db.entity.MultiUser
import com.zalrevio.mobileplatform.AppProcessControlUtil
import com.zalrevio.mobileplatform.CountryArea
import com.zalrevio.mobileplatform.CountryAreaUtil
import com.zalrevio.mobileplatform.activity.AccountLoginActivity
import com.zalrevio.mobileplatform.activity.LoginErrorCode
import com.zalrevio.mobileplatform.activity.LoginParam
import com.zalrevio.mobileplatform.activity.LoginUtil
import com.zalrevio.mobileplatform.activity.LoginV3Activity
import com.zalrevio.mobileplatform.activity.SoftBaseActivity
import com.zalrevio.mobileplatform.analysis.AnalysisUtil
import com.zalrevio.mobileplatform.mine.adapter.SwitchAccountAdapter
import com.zalrevio.mobileplatform.mine.entity.LoginPageMode
import com.zalrevio.mobileplatform.mine.entity.SaPageMode
import com.zalrevio.mobileplatform.mine.entity.SwitchItemType
import com.zalrevio.mobileplatform.mine.entity.UserStatus
import com.zalrevio.mobileplatform.mine.util.SwitchAccountUtil
import com.zalrevio.mobileplatform.theme.ThemeUtils
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil
import com.zalrevio.util.DrawableUtil
import com.zalrevio.util.ListUtil
import com.zalrevio.util.ViewUtil
import com.zalrevio.weizhushou.R
import com.zalrevio.widget.MySoftPop

import kotlinx.android.synthetic.main.activity_switch_account.*

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class SwitchAccountActivity : SoftBaseActivity() {
    /**
     * The grid always has three columns.
     */
    private val columnCount = 3
    private lateinit var adapter: SwitchAccountAdapter
    private lateinit var gridLayoutManager: GridLayoutManager
    /**
     * This list stays empty and is only the adapter's first data set, so the grid shows nothing
     * until message 1 hands over the loaded list.
     */
    private val searchData = ArrayList<MultiUser>()
    /**
     * Holds an ordinal of SaPageMode. NORMAL lets tiles switch accounts. EDIT hides the add tile
     * and shows delete buttons where canDelete allows them.
     */
    private var pageMode = SaPageMode.NORMAL.ordinal
    /**
     * Read by onBackPressedSupport, and kept in step with the left layout and the swipe gesture by
     * toggleCanGoBack.
     */
    private var canGoBack = true
    /**
     * False while a logout or login is running; the avatar click handlers check it before doing
     * anything.
     */
    private var isAccountCanOperate = true
    private lateinit var loginUtil: LoginUtil
    private lateinit var loginParam: LoginParam
    private lateinit var executorService: ExecutorService
    /**
     * Counts open unbind dialogs. deleteUser only shows a dialog while it is 0, and the dialog's
     * dismiss callback lowers it again.
     */
    private val dialogLock = AtomicInteger(0)
    /**
     * initData creates the executor and loginParam before onResume calls getGroupUsers, which
     * needs both.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_switch_account)
        initData()
        initView()
    }

    /**
     * Runs on the executor. If the last login succeeded, the current user is first written into
     * the group, and the key that comes back replaces toAddGroupKey, so the read below uses the
     * updated key. A null key is queried as an empty string.
     */
    private fun getGroupUsers() {
        executorService.execute {
            if (AppProcessControlUtil.isLoginSuccessLast()) {
                loginParam.toAddGroupKey = SwitchAccountUtil.writeMultiUser(loginParam.toAddGroupKey)
            }
            val multiUserList = SwitchAccountUtil.getGroupUserListByGroupKey(loginParam.toAddGroupKey ?: "")
            // Each status is reset, leaving CURRENT only on the signed-in user and LOGOUT on all
            // others, so stale LOGIN_ING or LOGOUT_ING marks from earlier do not survive a reload.
            // A null list skips this and is still posted.
            multiUserList?.forEach { multiUser ->
                if (SwitchAccountUtil.isCurrentUser(multiUser.wzsUserId)) {
                    multiUser.userStatus = UserStatus.CURRENT.ordinal
                } else {
                    multiUser.userStatus = UserStatus.LOGOUT.ordinal
                }
            }
            // Posting through mHandler moves the result onto the main thread, where the adapter
            // may be touched.
            mHandler.sendMessage(mHandler.obtainMessage(1, multiUserList))
        }
    }

    private fun initData() {
        // A cached pool reuses idle threads and creates new ones as needed. Loads, logouts and
        // database deletes all run here.
        executorService = Executors.newCachedThreadPool()
        loginParam = LoginParam()
        loginUtil = LoginUtil(this)
        // The same loginParam object is passed to LoginUtil calls and put into the intents of the
        // login screens started from here, so it carries switch-account mode to all of them.
        loginParam.loginPageMode = LoginPageMode.SWITCH_ACCOUNT.ordinal
        // Restores the last used group key from preferences, or an empty string if none was saved.
        val toAddGroupKey = SpfUtil.getValue("MULTI_USER_LAST_GROUP_KEY", "") as String
        loginParam.toAddGroupKey = toAddGroupKey
    }

    private fun initView() {
        gridLayoutManager = GridLayoutManager(this, columnCount)
        recyclerView.layoutManager = gridLayoutManager
        adapter = SwitchAccountAdapter(this)
        adapter.setBinderViewListener(binderViewListener)
        recyclerView.adapter = adapter
        adapter.setData(searchData)
        unBind.setTextColor(ThemeUtils.sPrimaryColor)
        unBind.setOnClickListener {
            togglePageMode()
        }
        // Sets the tip for the starting NORMAL mode. Unbind visibility waits until data arrives in
        // message 1.
        toggleViewTip()
    }

    /**
     * Flips between NORMAL and EDIT. Entering EDIT blocks back navigation. Leaving it allows back
     * only if the list has a current user. Every tile is redrawn because add-tile visibility and
     * delete buttons depend on pageMode.
     */
    internal fun togglePageMode() {
        if (pageMode == SaPageMode.NORMAL.ordinal) {
            AnalysisUtil.eventTriggered("20000_10_03", AnalysisUtil.EventType.EVENT_TYPE_COUNT)
            pageMode = SaPageMode.EDIT.ordinal
            unBind.text = getString(R.string.sa_cancel)
            toggleCanGoBack(false)
        } else {
            pageMode = SaPageMode.NORMAL.ordinal
            unBind.text = getString(R.string.sa_unbind_account)
            toggleCanGoBack(findCurrentLoginUser() != null)
        }
        toggleViewTip()
        toggleUnBindVisible()
        adapter.notifyDataSetChanged()
    }

    private fun toggleViewTip() {
        tip.text = if (pageMode == SaPageMode.NORMAL.ordinal) {
            getString(R.string.sa_tip1)
        } else {
            getString(R.string.sa_tip2)
        }
    }

    /**
     * In EDIT the button stays visible so it can act as cancel. In NORMAL it is hidden when only
     * one user is listed, since canDelete would allow no deletion then.
     */
    private fun toggleUnBindVisible() {
        if (pageMode == SaPageMode.EDIT.ordinal) {
            unBind.visibility = View.VISIBLE
        } else {
            if (isUserOnlyOne()) {
                unBind.visibility = View.GONE
            } else {
                unBind.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Keeps the left layout, the canGoBack flag and the swipe-back gesture in agreement, so no
     * route out of the screen stays open when back is blocked.
     */
    private fun toggleCanGoBack(setCanGoBack: Boolean) {
        setLeftLayoutVisibility(if (setCanGoBack) View.VISIBLE else View.GONE)
        canGoBack = setCanGoBack
        swipeBackLayout.setEnableGesture(setCanGoBack)
    }

    /**
     * The adapter calls this for each position. Each sub-view is set for both the add-tile case
     * and the user case, so a recycled holder never keeps state from its previous item.
     */
    private val binderViewListener = object : SwitchAccountAdapter.BinderViewListener {
        override fun onBinderView(holder: SwitchAccountAdapter.Holder, position: Int, data: ArrayList<MultiUser>) {
            // Positions outside the list are skipped and leave the holder untouched.
            if (ListUtil.isNotOutOfBounds(data, position)) {
                val dataItem = data[position]
                holder.itemView?.let {
                    // The add tile is hidden in EDIT mode, so only user tiles can be deleted
                    // there.
                    if (this@SwitchAccountActivity.pageMode == SaPageMode.EDIT.ordinal && dataItem.itemType == SwitchItemType.ADD.ordinal) {
                        it.visibility = View.GONE
                    } else {
                        it.visibility = View.VISIBLE
                    }
                }
                holder.avatarView?.let {
                    if (dataItem.itemType == SwitchItemType.ADD.ordinal) {
                        ViewUtil.setBackground(it, null)
                        // Tapping the add tile logs out the current user, if any, with no target.
                        // The LOGOUT_SUCCESS branch then opens account login.
                        MyAppUtil.displayImageView(R.drawable.icon_round_add, R.drawable.icon_round_add, it, "", 0f, false)
                        it.setOnClickListener {
                            if (isAccountCanOperate) {
                                AnalysisUtil.eventTriggered("20000_10_02", AnalysisUtil.EventType.EVENT_TYPE_COUNT)
                                val currentLoginUser = findCurrentLoginUser()
                                switchLoginUser(currentLoginUser, null)
                            }
                        }
                    } else {
                        // When there is no avatar URL, the background comes from the full pinyin
                        // of the name and is shown behind the default avatar image.
                        if (dataItem.avatar.isEmpty()) {
                            ViewUtil.setBackground(it, DrawableUtil.getDefaultRoundIconDrawable(PinYinUtil.getInstance().getFullPinYin(dataItem.name)))
                            it.setImageResource(R.drawable.avatar_default)
                        } else {
                            ViewUtil.setBackground(it, null)
                            MyAppUtil.displayImageView(R.drawable.avatar_net_default, R.drawable.avatar_net_default, it, dataItem.avatar, 0f, false)
                        }
                        it.setOnClickListener {
                            if (isAccountCanOperate) {
                                // In EDIT, avatar taps do nothing. In NORMAL, tapping the
                                // signed-in user just closes the screen, and tapping any other
                                // user starts a switch.
                                if (pageMode == SaPageMode.NORMAL.ordinal) {
                                    AnalysisUtil.eventTriggered("20000_10_04", AnalysisUtil.EventType.EVENT_TYPE_COUNT)
                                    if (SwitchAccountUtil.isCurrentUser(dataItem.wzsUserId)) {
                                        this@SwitchAccountActivity.finish()
                                    } else {
                                        switchLoginUser(findCurrentLoginUser(), dataItem)
                                    }
                                }
                            }
                        }
                    }
                }
                holder.nameView?.let {
                    if (dataItem.itemType == SwitchItemType.ADD.ordinal) {
                        it.text = getString(R.string.sa_switch_account)
                    } else {
                        it.text = dataItem.name
                    }
                }
                holder.tenantNameView?.let {
                    if (dataItem.itemType == SwitchItemType.ADD.ordinal) {
                        it.text = ""
                    } else {
                        it.text = dataItem.tenantName
                    }
                }
                // The status area is shown only for users who are not LOGOUT. The dot and label
                // below then reflect CURRENT, LOGOUT_ING or LOGIN_ING.
                holder.statusLayout?.let {
                    if (dataItem.itemType == SwitchItemType.ADD.ordinal) {
                        it.visibility = View.INVISIBLE
                    } else {
                        if (dataItem.userStatus == UserStatus.LOGOUT.ordinal) {
                            it.visibility = View.INVISIBLE
                        } else {
                            it.visibility = View.VISIBLE
                            holder.statusDot?.let {
                                val layoutParams = it.layoutParams
                                // CURRENT gets a green dot, LOGOUT_ING a gray one, and LOGIN_ING a
                                // progress drawable. Any other status gets no background.
                                val drawable = if (dataItem.userStatus == UserStatus.CURRENT.ordinal) {
                                    ContextCompat.getDrawable(this@SwitchAccountActivity,R.drawable.bg_green_oval)
                                }else if (dataItem.userStatus == UserStatus.LOGOUT_ING.ordinal){
                                    ContextCompat.getDrawable(this@SwitchAccountActivity,R.drawable.bg_gray_oval)
                                }else if (dataItem.userStatus == UserStatus.LOGIN_ING.ordinal){
                                    ContextCompat.getDrawable(this@SwitchAccountActivity,com.hyphenate.easeui.R.drawable.progressbar_bg)
                                }else{
                                    null
                                }
                                // The dot is reset to 8dp on every bind. An animatable drawable,
                                // such as the login progress one, is enlarged to 10dp and started.
                                layoutParams.width = DensityUtils.dip2px(8f)
                                layoutParams.height = DensityUtils.dip2px(8f)
                                it.layoutParams = layoutParams
                                ViewUtil.setBackground(it, drawable)
                                if (drawable != null && drawable is Animatable){
                                    layoutParams.width = DensityUtils.dip2px(10f)
                                    layoutParams.height = DensityUtils.dip2px(10f)
                                    it.layoutParams = layoutParams
                                    drawable.start()
                                }
                            }
                            holder.statusLabel?.let {
                                // The label text follows the same status mapping. A status with no
                                // string gives an empty label.
                                var resId = if (dataItem.userStatus == UserStatus.CURRENT.ordinal) {
                                    R.string.sa_current_use
                                }else if (dataItem.userStatus == UserStatus.LOGOUT_ING.ordinal){
                                    R.string.sa_logout_ing
                                }else if (dataItem.userStatus == UserStatus.LOGIN_ING.ordinal){
                                    R.string.sa_login_ing
                                }else{
                                    null
                                }
                                it.text = if (resId == null) "" else getString(resId)
                            }
                        }
                    }
                }


                // The click listener is set even when the button is GONE, because a GONE view
                // receives no taps. ViewUtil.enlargeClickRect is applied only when the button is
                // shown.
                holder.delete?.let {
                    if (canDelete(dataItem)) {
                        ViewUtil.enlargeClickRect(it)
                        it.visibility = View.VISIBLE
                    } else {
                        it.visibility = View.GONE
                    }
                    it.setOnClickListener {
                        deleteUser(dataItem)
                    }
                }
            }
        }
    }

    /**
     * All four conditions must hold. Example: in EDIT with users A (current) and B, only B shows a
     * delete button. With a single user, none does.
     */
    internal fun canDelete(user: MultiUser): Boolean {
        return pageMode != SaPageMode.NORMAL.ordinal && user.userStatus != UserStatus.CURRENT.ordinal && user.itemType != SwitchItemType.ADD.ordinal && !isUserOnlyOne()
    }

    /**
     * Counts only USER items, so the add tile is ignored. It returns true for exactly one user,
     * and false for zero users or for two or more.
     */
    private fun isUserOnlyOne(): Boolean {
        var userSize = 0
        for (i in 0 until this@SwitchAccountActivity.adapter.data.size) {
            val dataItem = this@SwitchAccountActivity.adapter.data[i]
            if (dataItem.itemType == SwitchItemType.USER.ordinal) {
                userSize++
            }
        }
        return userSize == 1
    }

    /**
     * Shows a confirmation only when no other one is open. On confirm, the user is removed from
     * the adapter, the users left are counted, the add tile is added back if needed, and the grid
     * is redrawn. The database delete then runs on the executor, after the list has already
     * changed.
     */
    internal fun deleteUser(user: MultiUser) {
        if (dialogLock.get() == 0) {
            dialogLock.incrementAndGet()
            val config = MySoftPop.Config()
            config.title = R.string.sa_unbind_dialog_title
            config.content = R.string.sa_unbind_dialog_content
            config.leftBtnLabel = R.string.cancel
            config.rightBtnLabel = R.string.ok
            config.setBackgroundDimEnable(true)
            config.rightClick = {
                adapter.data.remove(user)
                var userSize = 0
                var addIconExist = false
                for (i in 0 until this@SwitchAccountActivity.adapter.data.size) {
                    // This counts what remains after the removal: USER items add to userSize, and
                    // an ADD item sets addIconExist.
                    val dataItem = this@SwitchAccountActivity.adapter.data[i]
                    if (dataItem.itemType == SwitchItemType.USER.ordinal) {
                        userSize++
                    } else if (dataItem.itemType == SwitchItemType.ADD.ordinal) {
                        addIconExist = true
                    }
                }
                if (userSize < 5 && !addIconExist) {
                    // Example: five users and no add tile. After one is deleted, userSize is 4, so
                    // an add tile is appended and the grid keeps its add entry.
                    adapter.data.add(SwitchAccountUtil.createAddIcon())
                }
                adapter.notifyDataSetChanged()
                if (userSize == 1) {
                    // With one user left nothing more can be deleted, so the page returns to
                    // NORMAL, where the unbind button is then hidden.
                    togglePageMode()
                }
                executorService.execute {
                    SwitchAccountUtil.deleteMultiUserByWzsUserIdAndGroupKey(user.wzsUserId, user.groupKey)
                }
            }
            config.setOnDismiss {
                // Releasing the count here, on any dismiss, lets a later delete tap open a new
                // dialog.
                dialogLock.decrementAndGet()
            }
            MySoftPop.showTwoBtnEasePop(this, config)
        }
    }


    /**
     * Called at the start of every switch. It stays in force until a LOGIN or LOGOUT result
     * message turns operations back on.
     */
    private fun forbidOperation() {
        unBind.isEnabled = false
        isAccountCanOperate = false
        toggleCanGoBack(false)
    }

    /**
     * Runs on the main thread and handles the results posted by the worker threads and by
     * LoginUtil, keyed by msg.what.
     */
    override fun handleMessage(msg: Message?) {
        if (msg != null) {
            when (msg.what) {
                // group users loaded
                1 -> {
                    if (msg.obj != null) {
                        // A list with fewer than five users gets the add tile appended. Example:
                        // three users give four tiles, and five users give five tiles with no add
                        // tile.
                        val searchData = msg.obj as? ArrayList<MultiUser>
                        if (searchData != null) {
                            adapter.data.clear()
                            if (searchData.size < 5) {
                                searchData.add(SwitchAccountUtil.createAddIcon())
                            }
                            adapter.setData(searchData)
                        }
                    }
                    // Back is allowed only if the list has a current user, so with every account
                    // logged out the user must pick or add one before leaving.
                    toggleCanGoBack(findCurrentLoginUser() != null)
                    toggleUnBindVisible()
                }
                // login succeeded
                LoginUtil.LOGIN_SUCCESS -> {
                    unBind.isEnabled = true
                    isAccountCanOperate = true
                    val findToSwitchLoginIngUser = findToSwitchLoginIngUser()
                    findToSwitchLoginIngUser?.let {
                        // When LoginUtil.isNewDeviceProtected() reports true, the target tile is
                        // marked LOGOUT instead of CURRENT.
                        it.userStatus = if (LoginUtil.isNewDeviceProtected()) UserStatus.LOGOUT.ordinal else UserStatus.CURRENT.ordinal
                        adapter.notifyDataSetChanged()
                    }

                    // Clears the locked fields that a failed login may have left set before the
                    // login result checks continue.
                    loginParam.unableEditPhone = ""
                    loginParam.unableEditTenantCode = ""
                    loginParam.unableEditUserCode = ""
                    val loginAccount = SpfUtil.getValue("phone", "") as String
                    // Works out the country area from the stored phone value. The callback may
                    // arrive off the main thread, so checkLoginReturnValue is called through
                    // runOnUiThread.
                    CountryAreaUtil.getCountryAreaByCodeAsyn(baseContext, CountryAreaUtil.splitCodeByPhone(loginAccount), object :
                            CountryAreaUtil.CountryAreaResultCallBack {
                        override fun onResult(area: CountryArea?) {
                            this@SwitchAccountActivity.runOnUiThread {
                                LoginUtil.checkLoginReturnValue(this@SwitchAccountActivity, loginParam, area, "")
                            }
                        }

                    })
                }
                // login failed
                LoginUtil.LOGIN_FAIL -> {
                    // On failure the target tile goes back to LOGOUT. With no BASE_RESPONSE
                    // attached, the login screen opens directly. Otherwise its message is shown in
                    // a dialog that cannot be cancelled from outside, and the login screen opens
                    // from its button.
                    unBind.isEnabled = true
                    isAccountCanOperate = true
                    val findToSwitchLoginIngUser = findToSwitchLoginIngUser()
                    findToSwitchLoginIngUser?.let {
                        it.userStatus = UserStatus.LOGOUT.ordinal
                        adapter.notifyDataSetChanged()
                        val baseResltObj = if (msg.obj != null && msg.obj is NewHttpUtil.BASE_RESPONSE) msg.obj as NewHttpUtil.BASE_RESPONSE else null
                        if (baseResltObj == null) {
                            loginFailToActivity(it)
                        } else {
                            val config = MySoftPop.Config()
                            config.contentStr = baseResltObj.message
                            config.oneBtnLabel = R.string.ok
                            config.setBackgroundDimEnable(true)
                            config.setOutSideCancel(false)
                            config.setOneClick {
                                loginFailToActivity(it)
                            }
                            MySoftPop.showOneBtnDialog(this, config)
                        }
                    }
                }
                // current user logged out (or there was none)
                LoginUtil.LOGOUT_SUCCESS -> {
                    // The SHOW_SWITCH_ACTIVITY_KEY preference is set to true on every logout
                    // result that reaches this branch, including the case with no current user.
                    SpfUtil.setValue("SHOW_SWITCH_ACTIVITY_KEY", true)
                    unBind.isEnabled = true
                    isAccountCanOperate = true
                    var currentUser:MultiUser? = null
                    var toSwitchUser:MultiUser? = null
                    // msg.obj is the SwitchUser built by switchLoginUser. The tile of the
                    // logged-out user is marked LOGOUT, and return@let stops at the first match.
                    if (msg.obj != null && msg.obj is SwitchUser){
                        val switchUser = msg.obj as SwitchUser
                        currentUser = switchUser.currentLoginUser
                        toSwitchUser = switchUser.toSwitchUser
                    }
                    currentUser?.let {
                        var dataItem: MultiUser
                        adapter.data.forEach { item ->
                            dataItem = item as MultiUser
                            if (dataItem.itemType == SwitchItemType.USER.ordinal && dataItem.wzsUserId == it.wzsUserId) {
                                dataItem.userStatus = UserStatus.LOGOUT.ordinal
                                adapter.notifyDataSetChanged()
                                return@let
                            }
                        }
                    }
                    // With no target, which means the add tile was tapped, account login opens
                    // with empty locked fields. Otherwise operations stay off and the target's
                    // login starts.
                    if (toSwitchUser == null) {
                        val intent = Intent(this@SwitchAccountActivity, AccountLoginActivity::class.java)
                        loginParam.unableEditPhone = ""
                        loginParam.unableEditTenantCode = ""
                        loginParam.unableEditUserCode = ""
                        intent.putExtra("loginParam", loginParam)
                        startActivity(intent)
                    } else {
                        unBind.isEnabled = false
                        isAccountCanOperate = false
                        loginToSwitchUser(toSwitchUser)
                    }
                }
                // logout of the current user failed
                LoginUtil.LOGOUT_FAIL -> {
                    // On logout failure, the current user's tile goes back from LOGOUT_ING to
                    // CURRENT, and back navigation follows whether a current user exists.
                    unBind.isEnabled = true
                    isAccountCanOperate = true
                    var currentUser:MultiUser? = null
                    if (msg.obj != null && msg.obj is SwitchUser){
                        val switchUser = msg.obj as SwitchUser
                        currentUser = switchUser.currentLoginUser
                    }
                    currentUser?.let {
                        var dataItem: MultiUser
                        adapter.data.forEach { item ->
                            dataItem = item as MultiUser
                            if (dataItem.itemType == SwitchItemType.USER.ordinal && dataItem.wzsUserId == it.wzsUserId) {
                                dataItem.userStatus = UserStatus.CURRENT.ordinal
                                adapter.notifyDataSetChanged()
                                return@let
                            }
                        }
                    }
                    toggleCanGoBack(findCurrentLoginUser() != null)
                }
            }
        }
    }

    /**
     * Returns the first USER item whose status is CURRENT, or null if the list has none, including
     * when it is empty.
     */
    internal fun findCurrentLoginUser(): MultiUser? {
        var multiUserItem: MultiUser? = null
        for (i in 0 until adapter.data.size) {
            val dataItem = adapter.data[i] as MultiUser
            if (dataItem.itemType == SwitchItemType.USER.ordinal && dataItem.userStatus == UserStatus.CURRENT.ordinal) {
                multiUserItem = dataItem
                break
            }
        }
        return multiUserItem
    }

    /**
     * Bundles both users and blocks other actions. With no current user, LOGOUT_SUCCESS is posted
     * at once. Otherwise the tile shows LOGOUT_ING, and a blocking logout runs on the executor
     * before its outcome is posted. The Message is created here and filled on the worker thread.
     */
    internal fun switchLoginUser(currentLoginUser: MultiUser?, toSwitchUser: MultiUser?) {
        val switchUser = SwitchUser()
        switchUser.currentLoginUser = currentLoginUser
        switchUser.toSwitchUser = toSwitchUser
        forbidOperation()
        val message = Message()
        if (currentLoginUser == null) {
            message.what = LoginUtil.LOGOUT_SUCCESS
            message.obj = switchUser
            mHandler.sendMessage(message)
        } else {
            currentLoginUser.userStatus = UserStatus.LOGOUT_ING.ordinal
            adapter.notifyDataSetChanged()
            executorService.execute {
                var isLogoutSuccess = LoginUtil.logoutMultiUserSync(this)
                message.what = if (isLogoutSuccess) LoginUtil.LOGOUT_SUCCESS else LoginUtil.LOGOUT_FAIL
                message.obj = switchUser
                mHandler.sendMessage(message)
            }
        }
    }

    /**
     * Carries the logged-out user and the target user through msg.obj, so the logout branches know
     * which tiles to update and whom to log in next.
     */
    class SwitchUser(var currentLoginUser: MultiUser? = null,var toSwitchUser: MultiUser? = null)

    /**
     * A null target returns with no status change. Otherwise the tile is marked LOGIN_ING first,
     * because every path ends in LOGIN_FAIL or a LOGIN result that finds the target by that
     * status.
     */
    private fun loginToSwitchUser(toSwitchUser: MultiUser?) {
        if (toSwitchUser == null) {
            return
        }
        toSwitchUser.userStatus = UserStatus.LOGIN_ING.ordinal
        adapter.notifyDataSetChanged()
        val baseResponse = NewHttpUtil.BASE_RESPONSE()
        if (toSwitchUser.loginType == Constant.LOGIN_TYPE_CAPTCHA) {
            // Accounts of the captcha login type are not logged in again from stored data. They
            // fail at once with a tip message.
            baseResponse.code = LoginErrorCode.CAPTCHA_INVALID.value()
            baseResponse.message = getString(R.string.sa_login_fail_tip1)
            mHandler.sendMessage(mHandler.obtainMessage(LoginUtil.LOGIN_FAIL, baseResponse))
        } else {
            // No network and an empty stored password both fail right away, each with its own code
            // and message, before any login request is sent.
            if (NewHttpUtil.getInstance().netStatus == NetWorkUtil.NetType.noneNet) {
                baseResponse.code = LoginErrorCode.NO_NET.value()
                baseResponse.message = getString(R.string.no_net)
                mHandler.sendMessage(mHandler.obtainMessage(LoginUtil.LOGIN_FAIL, baseResponse))
            } else if (toSwitchUser.userPw.isNullOrEmpty()) {
                baseResponse.code = LoginErrorCode.PASSWORD_EMPTY.value()
                baseResponse.message = getString(R.string.sa_login_fail_tip2)
                mHandler.sendMessage(mHandler.obtainMessage(LoginUtil.LOGIN_FAIL, baseResponse))
            } else {
                toLogin(toSwitchUser)
            }
        }

    }

    /**
     * Account-type logins use userCode and all others use phone. The stored password is decrypted,
     * and mHandler and the group key are passed so the outcome reaches handleMessage.
     */
    private fun toLogin(toSwitchUser: MultiUser) {
        val account = if (toSwitchUser.loginType == Constant.LOGIN_TYPE_ACCOUNT) toSwitchUser.userCode else toSwitchUser.phone
        val pwd = MysoftAesCrypt.decrypt(toSwitchUser.userPw)
        loginUtil.Login(account, pwd, toSwitchUser.tenantCode, toSwitchUser.loginType, mHandler, false, loginParam.toAddGroupKey)
    }

    /**
     * Returns the first USER item with status LOGIN_ING, or null. The LOGIN_SUCCESS and LOGIN_FAIL
     * branches use it to find the tile being logged in.
     */
    private fun findToSwitchLoginIngUser(): MultiUser? {
        var multiUserItem: MultiUser? = null
        for (i in 0 until adapter.data.size) {
            val dataItem = adapter.data[i] as MultiUser
            if (dataItem.itemType == SwitchItemType.USER.ordinal && dataItem.userStatus == UserStatus.LOGIN_ING.ordinal) {
                multiUserItem = dataItem
                break
            }
        }
        return multiUserItem
    }

    /**
     * Opens AccountLoginActivity for account-type logins and LoginV3Activity for all others. The
     * failed user's phone, tenant code and user code are copied into the locked fields of
     * loginParam. A null user does nothing.
     */
    internal fun loginFailToActivity(loginFailUser: MultiUser?) {
        loginFailUser?.let {
            val intent: Intent
            if (loginFailUser.loginType == Constant.LOGIN_TYPE_ACCOUNT) {
                intent = Intent(this@SwitchAccountActivity, AccountLoginActivity::class.java)
            } else {
                intent = Intent(this@SwitchAccountActivity, LoginV3Activity::class.java)
            }
            loginParam.unableEditPhone = loginFailUser.phone
            loginParam.unableEditTenantCode = loginFailUser.tenantCode
            loginParam.unableEditUserCode = loginFailUser.userCode
            intent.putExtra("loginParam", loginParam)
            startActivity(intent)
        }
    }

    /**
     * Back presses are ignored while canGoBack is false, for example during a switch or in EDIT
     * mode.
     */
    override fun onBackPressedSupport() {
        if (canGoBack) {
            super.onBackPressedSupport()
        }
    }

    /**
     * Reloads the group on every resume, so statuses reflect logins finished on the login screens
     * started from here.
     */
    override fun onResume() {
        super.onResume()
        getGroupUsers()
    }
}
