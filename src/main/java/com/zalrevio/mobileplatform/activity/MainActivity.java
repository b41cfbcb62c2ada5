/*
 * Hosts the app's main tabbed screen: a ViewPager with a tab indicator over message, micro-app,
 * optional address-book and "mine" fragments, and it picks the first tab from a saved home-page
 * setting or from a pending notification, IM push or scheme jump. The tab list built in
 * initTabResource and the code-to-position map in pageIndex are both shaped by
 * AddressUtil.enableAddress(), so their orders must stay aligned. Content observers registered in
 * onCreate either act at once or set flags that onHideToVisible consumes and resets. Network,
 * screen, IM, gray-release and TurboAppWorker listeners are added during creation and removed
 * again in onDestroy.
 */
package com.zalrevio.mobileplatform.activity;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.exceptions.HyphenateException;
import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.entity.OnlineBean;
import com.zalrevio.common.http.Constant;
import com.zalrevio.common.http.NetChangeObserver;
import com.zalrevio.common.http.NetWorkUtil;
import com.zalrevio.common.http.NetworkStateReceiver;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.gray.GrayListener;
import com.zalrevio.gray.GrayUtil;
import com.zalrevio.libturbojs.TurboAppWorker;
import com.zalrevio.libturbojs.callback.ChannelCallback;
import com.zalrevio.libturbojs.callback.MessageCallback;
import com.zalrevio.mobileplatform.AppProcessControlUtil;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.ThirdPartyServicesUtil;
import com.zalrevio.mobileplatform.adapter.MainFragmentAdapter;
import com.zalrevio.mobileplatform.analysis.AnalysisUtil;
import com.zalrevio.mobileplatform.analysis.WzsAnalysisHttpService;
import com.zalrevio.mobileplatform.contact.entity.AD_RANGE;
import com.zalrevio.mobileplatform.contact.fragment.AddressBookFragment;
import com.zalrevio.mobileplatform.contact.http.AddressHttpService;
import com.zalrevio.mobileplatform.contact.util.AddressUtil;
import com.zalrevio.mobileplatform.contact.util.MultiContactUtil;
import com.zalrevio.mobileplatform.file.util.TenantConfigUtil;
import com.zalrevio.mobileplatform.fragment.BaseFragment;
import com.zalrevio.mobileplatform.http.CommonHttpService;
import com.zalrevio.mobileplatform.im.entity.ImPushMsg;
import com.zalrevio.mobileplatform.im.util.ImEventListener;
import com.zalrevio.mobileplatform.im.util.ImHelper;
import com.zalrevio.mobileplatform.im.util.ImUserProviderUtil;
import com.zalrevio.mobileplatform.im.util.ResultCallback;
import com.zalrevio.mobileplatform.mine.AboutMineV3Fragment;
import com.zalrevio.mobileplatform.mine.MainPageSettingUtil;
import com.zalrevio.mobileplatform.mine.MultiLangUtil;
import com.zalrevio.mobileplatform.mine.RedDotUtil;
import com.zalrevio.mobileplatform.mine.activity.MainPageSettingActivity;
import com.zalrevio.mobileplatform.quick.activity.QuickEntryActivity;
import com.zalrevio.mobileplatform.receiver.ScreenActionReceiver;
import com.zalrevio.mobileplatform.service.PollingUtils;
import com.zalrevio.mobileplatform.service.UploadService;
import com.zalrevio.mobileplatform.webapp.JumpParam;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.mobileplatform.work.fragment.WorkListV3Fragment;
import com.zalrevio.mobileplatform.work.http.MsgV3HttpService;
import com.zalrevio.mobileplatform.workbench.entity.GridBean;
import com.zalrevio.mobileplatform.workbench.fragment.MicroAppFragment;
import com.zalrevio.mobileplatform.workbench.util.WorkbenchJumpUtils;
import com.zalrevio.util.ContentUrl;
import com.zalrevio.util.CrashUtil;
import com.zalrevio.util.NetWorkListener;
import com.zalrevio.util.SystemContactListener;
import com.zalrevio.util.TurboNotification;
import com.zalrevio.weizhushou.R;
import com.viewpagerindicator.TabItemData;
import com.viewpagerindicator.TabItemView;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class MainActivity extends SoftBaseActivity implements NetChangeObserver, ImEventListener, GrayListener {
    private final String TAG = "MainActivity";
    /**
     * Pairs a tab's indicator data with the fragment class to show; the adapter receives the whole
     * tabs list, and the created fragment can be stored back through setInstance so onTabSelected
     * can reach it.
     */
    public static class Tab<T extends BaseFragment> {
        private BaseFragment instance;
        private TabItemData tabItemData;
        private Class<T> mClass;

        public Tab(TabItemData tabItemData, Class<T> clazz) {
            this.tabItemData = tabItemData;
            mClass = clazz;
        }

        /**
         * Returns the title string resource, or 0 when the tab was built without item data.
         */
        public int getTitleId() {
            return tabItemData != null ? tabItemData.textId : 0;
        }

        /**
         * Yields the type passed to generateTabItemData (0 for messages up to 3 for "mine"), or 0
         * when there is no item data, which cannot be told apart from the message tab.
         */
        public int getType() {
            if (tabItemData != null) {
                return tabItemData.type;
            }
            return 0x00;
        }

        /**
         * Without item data the new title is dropped silently.
         */
        public void setTitle(int textId) {
            if (tabItemData != null) {
                tabItemData.textId = textId;
            }
        }

        public Class<T> getClassName() {
            return mClass;
        }

        public void setClass(Class<T> clazz) {
            mClass = clazz;
        }

        /**
         * Stays null until something calls setInstance, so callers must handle a missing fragment.
         */
        public BaseFragment getInstance() {
            return instance;
        }

        public void setInstance(BaseFragment instance) {
            this.instance = instance;
        }
    }

    /**
     * Filled once by initTabResource and shared with MainFragmentAdapter; list positions are the
     * pager positions that pageIndex refers to.
     */
    private List<Tab<? extends BaseFragment>> tabs = new ArrayList<>();

    private MainFragmentAdapter adapter;

    private ViewPager pager;
    private TabPageIndicator tabIndicator;
    private NetworkStateReceiver networkStateReceiver;
    private ScreenActionReceiver screenActionReceiver;
    private SystemContactChangeObserver systemContactChangeObserver;
    /**
     * Set by SystemContactChangeObserver and read then cleared by onHideToVisible, so recent
     * contacts are reloaded only when the screen becomes visible again.
     */
    private boolean isSystemContactChanged = false;
    /**
     * True when onCreate got a saved state; onCreateView then skips all home-page locating and
     * gesture prompts, leaving the pager on the page the system restored.
     */
    private boolean createdRestore = false;
    private BadgeChangeObserver badgeChangeObserver;
    private RedDotObserver mDotObserver;

    /**
     * Set by BadgeChangeObserver and consumed in onHideToVisible to restart the polling service
     * once rather than on each change.
     */
    private boolean isBadgeChanged = false;

    /**
     * Evaluated when the activity object is constructed, so it reflects address-book availability
     * at that moment only.
     */
    private HashMap<String, Integer> pageIndex = buildPageIndex();

    /**
     * Maps home-page setting codes to pager positions, and these must follow the order used by
     * initTabResource. With the address book enabled MINE maps to 3; without it the address tab is
     * absent and MINE maps to 2. OFTEN_USE and app codes are never keys, so callers look them up
     * only after narrowing to the four tab codes.
     */
    private HashMap<String, Integer> buildPageIndex() {
        HashMap<String, Integer> index = new HashMap<>();
        if (AddressUtil.enableAddress()) {
            index.put(MainPageSettingActivity.SettingItemCode.NEWS.value(), 0);
            index.put(MainPageSettingActivity.SettingItemCode.MICRO_APP.value(), 1);
            index.put(MainPageSettingActivity.SettingItemCode.ADDRESS.value(), 2);
            index.put(MainPageSettingActivity.SettingItemCode.MINE.value(), 3);
        } else {
            index.put(MainPageSettingActivity.SettingItemCode.NEWS.value(), 0);
            index.put(MainPageSettingActivity.SettingItemCode.MICRO_APP.value(), 1);
            index.put(MainPageSettingActivity.SettingItemCode.MINE.value(), 2);
        }
        return index;
    }

    /**
     * Delivered through mHandler; it only records the change, leaving the reload to
     * onHideToVisible.
     */
    private class SystemContactChangeObserver extends ContentObserver {

        public SystemContactChangeObserver() {
            super(mHandler);
        }

        @Override
        public void onChange(boolean selfChange) {
            LogUtil.i(TAG, "系统联系人发生变化,通知联系人界面，我的好友，手机通讯录页面");
            // Changes that arrive while the activity is finishing are ignored, so no flag is left
            // for a screen that is going away.
            if (isFinishing()) {
                return;
            }
            isSystemContactChanged = true;
        }
    }

    private class BadgeChangeObserver extends ContentObserver {

        public BadgeChangeObserver() {
            super(mHandler);
        }

        @Override
        public void onChange(boolean selfChange) {
            LogUtil.i(TAG, "业务系统角标发生了变化。。。");
            if (isFinishing()) {
                return;
            }
            isBadgeChanged = true;
        }

    }

    /**
     * Unlike the other observers, this one acts at once and requests the message list on every
     * push notification instead of deferring to visibility.
     */
    private class PushObserver extends ContentObserver {

        public PushObserver() {
            super(mHandler);
        }

        @Override
        public void onChange(boolean selfChange) {
            LogUtil.i(TAG, "小米推送消息来了..");
            if (isFinishing()) {
                return;
            }
            MsgV3HttpService.getMessageList(MainActivity.this, null);
        }
    }

    private PushObserver pushObserver;

    public MainActivity() {
        super();
    }

    private boolean isNetworkDisConnectBefore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the presence of a saved bundle matters here; its contents are handled by the base
        // class.
        createdRestore = savedInstanceState != null;

        // 初始化网络监听
        NetWorkListener.init();
        // Created and registered before super.onCreate, so a main-page location change signalled
        // during base-class setup is not missed.
        locateByNotifOrMainPageSetObserver = new LocateByNotifOrMainPageSetObserver();
        //消息穿透或者首页设置定位
        getContentResolver().registerContentObserver(ContentUrl.MAIN_PAGE_LOCATION_CHANGE, true, locateByNotifOrMainPageSetObserver);
        // loginParam has to be read from the launch intent before setup continues, because
        // isCreateByLogin gates the home-page locating, IM user loading and IM login in
        // onCreateView.
        initLoginParam();
        super.onCreate(savedInstanceState);
        systemContactChangeObserver = new SystemContactChangeObserver();
        getContentResolver().registerContentObserver(ContentUrl.SYSTEM_CONTACT__LIST_CHANGED, true, systemContactChangeObserver);
        badgeChangeObserver = new BadgeChangeObserver();
        getContentResolver().registerContentObserver(ContentUrl.BADGE_CHANGED, true, badgeChangeObserver);
        pushObserver = new PushObserver();
        getContentResolver().registerContentObserver(ContentUrl.PUSH_CHANGED, true, pushObserver);
        // Unlike the flag-setting observers, a red-dot change refreshes the "mine" badge
        // immediately through updateMineRedDot.
        mDotObserver = new RedDotObserver(mHandler, new RedDotObserver.ActionListener() {
            @Override
            public void doAction() {
                updateMineRedDot();
            }
        });
        getContentResolver().registerContentObserver(ContentUrl.MINE_RED_DOT_CHANGED, true, mDotObserver);
        //网络改变的监听
        networkStateReceiver = new NetworkStateReceiver();
        // Registering the broadcast and adding this activity as an observer are separate steps;
        // onDestroy undoes both in reverse order.
        networkStateReceiver.registerNetworkStateReceiver(this);
        networkStateReceiver.registerObserver(this);
        screenActionReceiver = new ScreenActionReceiver();

        //注册锁屏广播监听器
        screenActionReceiver.registerScreenActionReceiver(this);

        // IM设置
        ImHelper.addImEventListener(this);

        // Channel and message callbacks are keyed by this activity, which is how
        // unregisterTurboAppWorkerCallback later removes exactly these two.
        registerTurboAppWorkerCallback();
    }

    /**
     * A missing intent or a missing "loginParam" extra leaves loginParam null, which makes the
     * activity behave as if opened without a fresh login.
     */
    private void initLoginParam() {
        if (getIntent() != null) {
            loginParam = getIntent().getParcelableExtra("loginParam");
        }
    }

    /**
     * 是否登陆过来的
     * @return
     */
    private boolean isCreateByLogin() {
        return loginParam != null;
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        // Layout must be set before initView looks up the pager and tab indicator by id.
        setContentView(R.layout.activity_main_v3);

        MySoftCommonDataManager.getInstance().setMainPageShowed(true);

        // 注册灰度监听
        GrayUtil.addGrayListener(this);

        // Starts the gray-function lookup after this activity is registered, so its result can
        // arrive in executeGray.
        GrayUtil.getGrayFunctions();

        TenantConfigUtil.INSTANCE.getTenantConfig();
        TenantConfigUtil.INSTANCE.clearAttachment();

        AddressHttpService.getAdAuthSetting(this);
        CrashUtil.setUserId();

        //初始化推送的通道.
        ThirdPartyServicesUtil.initPushChannel(this);
        ThirdPartyServicesUtil.sendTokenToHx();

        //启动消息轮询服务和审批轮询
        PollingUtils.startPollingService(this, false);
        PollingUtils.startWorkBenchPollingService(this, false);

        // Must run before anything that touches tabs: mainPageLocate moves the pager, and getTab
        // throws IllegalStateException until the indicator is bound here.
        initView();

        // A fresh launch after login locates the home page itself; a launch without login either
        // goes through gesture verification first or asks AppProcessControlUtil to signal the
        // location change.
        if (!createdRestore) {
            if (isCreateByLogin()) {
                //跳转到对应的首页.
                mainPageLocate();
                // When the forced gesture prompt is due it is shown after 500 ms and the
                // activity-config request is left out of this path, since the follow-up checks
                // wait for the gesture window to close.
                if (isShowForcedGesturePrompt()) {
                    //需要强制弹出修改手势密码提示框，在这里就不需要检查是否需要验证手势密码了
                    //等手势密码窗口结束之后，再执行检查公告信息之类的
                    mHandler.postDelayed(() -> showForcedGesturePrompt(true), 500);
                } else {
                    CommonHttpService.getActivityConfig(this);
                }
            } else {
                //判断是否需要验证手势密码
                if (AppProcessControlUtil.isLockNeedShowNoDelay()) {//锁屏解锁
                    //执行检查公告信息
                    AppProcessControlUtil.loginedAndCheckGesturePw();
                } else {
                    //通知更改首页位置
                    AppProcessControlUtil.notifyMainPageLocationChange(MainActivity.this);
                }
            }
        }


        //启动上传服务
        try {
            // Any failure to start the upload service is swallowed so the rest of the screen setup
            // still runs; onNetworkConnect tries again later.
            startService(new Intent(this, UploadService.class));
        } catch (Exception e) {
        }

        //清空消息通知列表
        MySoftDataManager.getInstance().clearMessageTip();
        // 清空红点通知id列表
        MySoftDataManager.getInstance().setTipIdCache("");


        //这里注意执行顺序
        // 1.红点数据初始化
        initRedDotData();
        // 2.我的红点样式
        initMineBadgeStyle();
        // 3.刷新红点操作
        updateMineRedDot();

        // 获取启动项配置
        YzsLaunchConfigService.getLaunchConfig();

        // 上报pv
        WzsAnalysisHttpService.pv(getApplicationContext());
        // Analytics and IM work run last, after the tab UI exists.
        AnalysisUtil.eventReport();

        // Loads tenant IM users only for a fresh login; on other launches this call does nothing.
        initTenantImUserInfo(MySoftDataManager.getInstance().getContext());
        imLogin();
    }

    /**
     * 初始化当前租户的用户信息
     */
    private void initTenantImUserInfo(Context context) {
        // Entry from a saved session skips the database reload, keeping whatever user data is
        // already in place.
        if(isCreateByLogin()){
            ImUserProviderUtil.findImUserCollectionFromDb(context,false);
        }
    }

    /**
     * im登陆
     */
    private void imLogin() {
        // IM login runs only after a fresh login; on success the conversation list is loaded,
        // while errors are ignored and leave conversations unloaded.
        if(isCreateByLogin()){
            ImHelper.login(new ResultCallback() {
                @Override
                public void onSuccess() {
                    ImHelper.getConversations();
                }

                @Override
                public void onError() {

                }
            });
        }
    }

    /**
     * Always lands on the news tab first; when a push left an sn value, it builds the open-page
     * URL with that sn as a query parameter and clears the stored sn before jumping, so the same
     * push opens the page at most once.
     */
    private void xiaoMiMessageThrough() {
        pager.setCurrentItem(pageIndex.get(MainPageSettingActivity.SettingItemCode.NEWS.value()), false);

        if (!TextUtils.isEmpty(MySoftDataManager.getInstance().getSn())) {
            StringBuilder urlBuilder = new StringBuilder(Constant.getV3AddressURL("/api/sso/open"));
            urlBuilder.append("?sn=").append(MySoftDataManager.getInstance().getSn());
            MySoftDataManager.getInstance().setSn("");
            WebAppActivity.jumpToWebPage(new JumpParam(this, urlBuilder.toString()));
        }
    }

    /**
     * Handles a tapped IM notification by showing the news tab and then opening the pending
     * conversation.
     */
    private void imMessageThrough() {
        pager.setCurrentItem(pageIndex.get(MainPageSettingActivity.SettingItemCode.NEWS.value()), false);
        final ImPushMsg imPushMsg = AppProcessControlUtil.getImPushMsg();
        // With nothing pending the stored value is still reset, so the state is the same as after
        // a handled push.
        if (imPushMsg == null) {
            AppProcessControlUtil.setImPushMsg(null);
            return;
        }
        if (ImHelper.enableIM()) {
            // The chat type and message are captured as finals because the stored push message is
            // cleared below before the login callback can run.
            final EMMessage.ChatType chatType = imPushMsg.chatType;
            ImHelper.login(new ResultCallback() {
                @Override
                public void onSuccess() {
                    // Single chats open with type 1 and use the sender's nickname, falling back to
                    // the sender id; group chats use the recipient id, type 2 and the locally
                    // known group name or an empty title.
                    if (chatType == EMMessage.ChatType.Chat) {
                        EaseUser user = EaseUserUtils.getUserInfo(imPushMsg.from);
                        ImHelper.startConversationActivity(MainActivity.this, imPushMsg.from, user != null ? user.getNickname() : imPushMsg.from, 1);
                    } else if (chatType == EMMessage.ChatType.GroupChat) {
                        EMGroup group = EMClient.getInstance().groupManager().getGroup(imPushMsg.to);
                        ImHelper.startConversationActivity(MainActivity.this, imPushMsg.to, group != null ? group.getGroupName() : "", 2);
                    }
                }

                @Override
                public void onError() {

                }
            });
        }
        // Cleared whether or not IM is enabled, so a push is consumed once even when no
        // conversation can be opened.
        AppProcessControlUtil.setImPushMsg(null);
    }

    /**
     * 首页默认显示哪个
     */
    private void mainPageLocate() {
        // An empty "page_code" value means NEWS. The four tab codes select a tab, OFTEN_USE opens
        // the quick-entry screen over the news tab, and any other value is treated as a micro-app
        // code.
        String defaultAPPCode = (String) SpfUtil.getValue("page_code", "");
        if (TextUtils.isEmpty(defaultAPPCode)) {
            defaultAPPCode = MainPageSettingActivity.SettingItemCode.NEWS.value();
        }
        if (StringUtils.getNoneNullString(defaultAPPCode).equalsIgnoreCase(MainPageSettingActivity.SettingItemCode.NEWS.value())
                || StringUtils.getNoneNullString(defaultAPPCode).equalsIgnoreCase(MainPageSettingActivity.SettingItemCode.MICRO_APP.value())
                || StringUtils.getNoneNullString(defaultAPPCode).equalsIgnoreCase(MainPageSettingActivity.SettingItemCode.ADDRESS.value())
                || StringUtils.getNoneNullString(defaultAPPCode).equalsIgnoreCase(MainPageSettingActivity.SettingItemCode.MINE.value())) {


            //只定位tab
            String targetKey = defaultAPPCode;
            // ADDRESS is kept only if the address book is enabled, because pageIndex has no
            // ADDRESS key otherwise and looking it up would give null.
            if (StringUtils.getNoneNullString(defaultAPPCode).equalsIgnoreCase(MainPageSettingActivity.SettingItemCode.ADDRESS.value())) {
                //如果通讯录不能使用,首页定位的不能直接使用默认首页.
                if (!AddressUtil.enableAddress()) {
                    targetKey = MainPageSettingActivity.SettingItemCode.NEWS.value();
                }
            }
            pager.setCurrentItem(pageIndex.get(targetKey), false);
        } else if (StringUtils.getNoneNullString(defaultAPPCode).equalsIgnoreCase(MainPageSettingActivity.SettingItemCode.OFTEN_USE.value())) { //常用功能
            pager.setCurrentItem(pageIndex.get(MainPageSettingActivity.SettingItemCode.NEWS.value()), false);
            startActivity(new Intent(this, QuickEntryActivity.class));
        } else {
            // Starts empty so a parse failure, whose exception is swallowed, simply falls through
            // to the news tab.
            List<GridBean> apps = new ArrayList<>();
            try {
                apps = MainPageSettingUtil.parseAppListFromCacheForJumpPage(this);
            } catch (Exception e) {
            }
            GridBean jumpPageModel = null;
            // Stops at the first cached app whose data is an OnlineBean with an app code matching
            // the setting, ignoring case; entries with other data types are skipped.
            for (GridBean model : apps) {
                if (model.data != null && model.data instanceof OnlineBean
                        && StringUtils.getNoneNullString(((OnlineBean) model.data).getAppCode()).equalsIgnoreCase(defaultAPPCode)) {
                    jumpPageModel = model;
                    break;
                }
            }

            // A matched app opens over the micro-app tab; an app that is no longer cached falls
            // back to news instead of failing.
            if (jumpPageModel != null) {
                pager.setCurrentItem(pageIndex.get(MainPageSettingActivity.SettingItemCode.MICRO_APP.value()), false);
                WorkbenchJumpUtils.INSTANCE.appJumpPage(MainActivity.this, jumpPageModel);
            } else {
                pager.setCurrentItem(pageIndex.get(MainPageSettingActivity.SettingItemCode.NEWS.value()), false);
            }

        }
    }


    /**
     * 初始化红点数据
     */
    private void initRedDotData() {
        //账号安全红点
        if (RedDotUtil.getInstance().isOpenAccountProtect()) {//是开启的
            RedDotUtil.getInstance().setBaseOnProtectFlag(false);
        } else {
            RedDotUtil.getInstance().setBaseOnProtectFlag(true);
        }
        //新版本发现
        RedDotUtil.getInstance().setBaseOnNewVersionFlag(true);
        //系统通知红点
        RedDotUtil.getInstance().setBaseOnHMSFlag(true);

    }

    /**
     * 设置"我的"tab红点的样式
     */
    private void initMineBadgeStyle() {
        // Makes the "mine" badge a 7 dp square shifted 2 dp up and 2 dp right past the tab's
        // corner, so it reads as a small dot; the null check covers an index the indicator cannot
        // resolve.
        TabItemView barTab = getTab(pageIndex.get(MainPageSettingActivity.SettingItemCode.MINE.value()));
        if (barTab == null) {
            return;
        }
        RelativeLayout.LayoutParams params = barTab.getBadgeLayoutParams();
        params.width = DensityUtils.dip2px(7);
        params.height = DensityUtils.dip2px(7);
        params.topMargin = DensityUtils.dip2px(-2);
        params.rightMargin = DensityUtils.dip2px(-2);
        barTab.setBadgeLayoutParams(params);
    }

    /**
     * 获取tab.
     *
     * @param index
     * @return
     */
    public TabItemView getTab(int index) {
        // Callers before initView get an IllegalStateException instead of a null tab.
        if (tabIndicator == null) {
            throw new IllegalStateException("TabPageIndicator has not been bound.");
        }
        return tabIndicator.getTab(index);
    }

    /**
     * 获取某个首页设置项对应的tab序号
     *
     * @param code 首页设置项编码
     * @return
     */
    public int getTabIndex(String code) {
        // The code must be a key of pageIndex; otherwise get returns null and unboxing it to int
        // throws NullPointerException, so ADDRESS is only valid while the address book is enabled.
        return pageIndex.get(code);
    }


    /**
     * 注册回调
     */
    private void registerTurboAppWorkerCallback() {

        // App messages are only logged; the remote app code and JSON are not acted on here.
        TurboAppWorker.getInstance().addAppMessageCallback(this, new MessageCallback() {
            @Override
            public void onMessage(String remoteAppCode, String messageJson) {
                Timber.d("programId: %s, message: %s", remoteAppCode, messageJson);
            }
        });

        TurboAppWorker.getInstance().addChannelCallback(this, new ChannelCallback() {
            @Override
            public void onExecute(String chanel, JSONArray args, Callback callback) {
                // Every channel expects its parameters as a JSON object in the first argument;
                // anything else ends the call without invoking the callback.
                JSONObject content = args.optJSONObject(0);
                if (content == null) {
                    return;
                }
                switch (chanel) {
                    case "showProgress": {
                        // "showProgress" hands the whole content object to TurboNotification with
                        // an empty second argument.
                        TurboNotification.INSTANCE.display(MainActivity.this, "", content);
                        break;
                    }
                    // "alert" builds the dialog on the UI thread because channel callbacks may
                    // arrive elsewhere. Each button reports its own result string to the caller
                    // and then dismisses the dialog; channel names not handled here fall through
                    // without any response.
                    case "alert": runOnUiThread(() -> new AlertDialog.Builder(MainActivity.this)
                            .setTitle(content.optString("title"))
                            .setMessage(content.optString("message"))
                            .setNegativeButton(content.optString("leftBtnText"), (dialog, which) -> {
                                callback.success("onLeftBtnClick");
                                dialog.dismiss();
                            })
                            .setPositiveButton(content.optString("rightBtnText"), (dialog, which) -> {
                                callback.success("onRightBtnClick");
                                dialog.dismiss();
                            })
                            .show());
                }
            }
        });

    }

    /**
     * 解注册回调,防止内存泄漏.
     */
    private void unregisterTurboAppWorkerCallback() {
        // Both removals are keyed by this activity, matching the registrations made in onCreate.
        TurboAppWorker.getInstance().removeAppMessageCallback(this);
        TurboAppWorker.getInstance().removeChannelCallback(this);
    }

    @Override
    protected void onDestroy() {
        // 移除灰度功能监听器
        GrayUtil.removeGrayListener(this);
        // Each observer reference is nulled after unregistering, so a repeated destroy pass skips
        // the unregister call.
        if (systemContactChangeObserver != null) {
            getContentResolver().unregisterContentObserver(systemContactChangeObserver);
            systemContactChangeObserver = null;
        }

        SystemContactListener.destroy();

        if (badgeChangeObserver != null) {
            getContentResolver().unregisterContentObserver(badgeChangeObserver);
            badgeChangeObserver = null;
        }

        if (pushObserver != null) {
            getContentResolver().unregisterContentObserver(pushObserver);
            pushObserver = null;
        }

        if (mDotObserver != null) {
            getContentResolver().unregisterContentObserver(mDotObserver);
            mDotObserver = null;
        }

        if (networkStateReceiver != null) {
            // The observer is removed before the broadcast receiver is unregistered, the reverse
            // of the order used in onCreate.
            networkStateReceiver.removeRegisterObserver(this);
            networkStateReceiver.unRegisterNetworkStateReceiver(this);
        }

        if (screenActionReceiver != null) {
            screenActionReceiver.unRegisterScreenActionReceiver(this);
        }
        if (locateByNotifOrMainPageSetObserver != null) {
            getContentResolver().unregisterContentObserver(locateByNotifOrMainPageSetObserver);
            locateByNotifOrMainPageSetObserver = null;
        }

        NetWorkListener.destroy();
        NewHttpUtil.destroy();
        //移除im监听器.
        ImHelper.removeMessageListener(ImHelper.getEMMessageListener());
        ImHelper.removeImEventListener(this);
        //解注册turbo的回调.
        unregisterTurboAppWorkerCallback();
        super.onDestroy();
    }

    @Override
    public void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        LogUtil.i(getClass(), "onRestoreInstanceState...savedInstanceState=" + savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records the successful login state and the last-use time in milliseconds each time the
        // screen comes to the front.
        AppProcessControlUtil.setLoginSuccessLast(true);
        SpfUtil.setValue("lastUseWzsTime", System.currentTimeMillis());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes later getIntent calls return the newest launch intent;
        // loginParam is not read from it again.
        setIntent(intent);
        LogUtil.i(getClass(), "onNewIntent...");
    }

    private void onTabSelected(int position) {

        // The fragment is notified only if an instance was stored on the tab; a null instance is
        // skipped.
        BaseFragment fragment = tabs.get(position).getInstance();
        if (fragment != null) {
            fragment.onFragmentSelected();
        }

    }

    @Override
    public void onBackPressedSupport() {
        // Back sends the whole task to the background instead of finishing, so this activity and
        // its tabs stay alive.
        moveTaskToBack(true);
    }


    /**
     * 初始化视图.
     */
    private void initView() {
        goneHeadView();
        // Tabs must exist before the adapter is built, since the adapter receives this list.
        initTabResource();
        adapter = new MainFragmentAdapter(getSupportFragmentManager(), this, tabs);

        pager = findViewById(com.zalrevio.common.R.id.pager);
        //添加页面切换监听器.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                onTabSelected(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        pager.setAdapter(adapter);
        // Keeps up to three pages loaded on each side of the current one; with at most four tabs
        // the farthest is three positions away, so every tab fragment stays loaded.
        pager.setOffscreenPageLimit(3);
        tabIndicator = findViewById(R.id.tab_indicator);
        // Binding here is what later lets getTab succeed.
        tabIndicator.setViewPager(pager);
    }

    /**
     * 更新我的红点
     */
    private void updateMineRedDot() {
        // Assumes the tabs are already bound; called before initView, getTab would throw instead
        // of returning null.
        TabItemView mineTab = getTab(pageIndex.get(MainPageSettingActivity.SettingItemCode.MINE.value()));
        if (mineTab == null) {
            return;
        }
        if (RedDotUtil.getInstance().isMainActivityNeedShowRedDot()) {
            mineTab.setBadgeVisibility(View.VISIBLE);
        } else {
            mineTab.setBadgeVisibility(View.GONE);
        }
    }

    /**
     * 初始化Tab列表.
     */
    private void initTabResource() {
        // Order here defines pager positions and must match buildPageIndex. The type numbers stay
        // fixed, so "mine" keeps type 3 even when it sits at position 2 because the address book
        // is disabled.
        tabs.add(new Tab(generateTabItemData(R.string.tab_message, 0), WorkListV3Fragment.class));
        tabs.add(new Tab(generateTabItemData(R.string.micro_app, 1), MicroAppFragment.class));

        if (AddressUtil.enableAddress()) {
            tabs.add(new Tab(generateTabItemData(R.string.contact_list, 2), AddressBookFragment.class));
        }

        tabs.add(new Tab(generateTabItemData(R.string.tab_mine, 3), AboutMineV3Fragment.class));

    }

    /**
     * 生成TabItemData.
     *
     * @param resId
     * @param type
     * @return
     */
    private TabItemData generateTabItemData(int resId, int type) {
        return new TabItemData(resId, type);
    }

    @Override
    public void onNetworkConnect(NetWorkUtil.NetType type) {
        LogUtil.i(getClass(), "onNetworkConnect...");
        try {
            startService(new Intent(this, UploadService.class));
        } catch (Exception e) {
            //ignore.
        }
        // User info is fetched again only when a disconnect was seen earlier, and the flag is
        // reset so the next connect event does not repeat the fetch.
        if (isNetworkDisConnectBefore) {
            GetUserInfoService.getUserInfo(this, mHandler);
            isNetworkDisConnectBefore = false;
        }
    }

    @Override
    public void onNetworkDisConnect() {
        LogUtil.i(getClass(), "onNetworkDisConnect...");
        isNetworkDisConnectBefore = true;
    }

    @Override
    protected void onHideToVisible() {
        // Conversations are refreshed on every return to view; the contact and badge flags are
        // then read and cleared.
        ImHelper.getConversations();
        //系统联系人有变化时重新获取最近联系人
        if (isSystemContactChanged) {
            LogUtil.i(TAG, "系统联系人发生变化,重新获取一下最近联系人");
            // Reloads both collected and recent contacts with the normal range, page argument 1.
            MultiContactUtil.getColloctOrRecentlyList(MySoftDataManager.getInstance().getContext(), 1
                    , AD_RANGE.NORMAL.value(), MultiContactUtil.COLLCET_RECENTLY_RANGE.BOTH);

        }
        isSystemContactChanged = false;

        // Several badge changes while hidden lead to a single polling restart here.
        if (isBadgeChanged) {
            PollingUtils.startPollingService(this);
        }
        isBadgeChanged = false;
    }

    private LocateByNotifOrMainPageSetObserver locateByNotifOrMainPageSetObserver;
    private LoginParam loginParam;

    private class LocateByNotifOrMainPageSetObserver extends ContentObserver {

        public LocateByNotifOrMainPageSetObserver() {
            super(mHandler);
        }

        @Override
        public void onChange(boolean selfChange) {
            LogUtil.i(TAG, "消息穿透或者首页设置定位..");
            if (isFinishing()) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    locateByNotificationOrMainPageSetting();
                }
            });
        }
    }

    /**
     * Chooses one source in priority order: a tapped push notification, then a tapped IM
     * notification, then a scheme jump, and finally the saved home-page setting. Each branch
     * clears its own trigger where one exists and then calls jumpBySplashLookDetail.
     */
    public void locateByNotificationOrMainPageSetting() {
        if (AppProcessControlUtil.isClickXiaoMiNotifiBar()) {
            xiaoMiMessageThrough();
            AppProcessControlUtil.setClickXiaoMiNotifiBar(false);
            AppProcessControlUtil.jumpBySplashLookDetail(mHandler, true);
        } else if (AppProcessControlUtil.isClickImNotifiBar()) {
            imMessageThrough();
            AppProcessControlUtil.setClickImNotifiBar(false);
            AppProcessControlUtil.jumpBySplashLookDetail(mHandler, true);
        } else if (AppProcessControlUtil.isSchemeJump()) {//scheme跳转
            AppProcessControlUtil.jumpByScheme();
            AppProcessControlUtil.jumpBySplashLookDetail(mHandler, true);
        } else {
            mainPageLocate();
            AppProcessControlUtil.jumpBySplashLookDetail(mHandler, true);
            // On the home-page path the current address-book availability is stored and user info
            // is fetched again after a 500 ms delay.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    lastAddressEnable = AddressUtil.enableAddress();
                    GetUserInfoService.getUserInfo(MainActivity.this, mHandler);
                }
            }, 500L);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful gesture check with the matching request code leads on to home-page
        // locating; a cancelled or failed check leaves the pager where it is.
        if (resultCode == RESULT_OK && requestCode == AppProcessControlUtil.LOGINED_AND_CHECK_GESTURE_PW_CODE) {//手势验证成功
            //通知更改首页位置
            AppProcessControlUtil.notifyMainPageLocationChange(MainActivity.this);
        }
    }

    @Override
    public void handleMessage(Message msg) {
    }

    @Override
    public void onBackToFront() {
        super.onBackToFront();
    }

    @Override
    public void onFrontToBack() {
        super.onFrontToBack();

    }

    @Override
    public void onMemberJoined(String groupId, String username) {

    }

    @Override
    public void onMemberExited(String groupId, String username) {

    }

    /**
     * Topic, owner and group-destroyed events all just reload the conversation list so its display
     * stays current.
     */
    @Override
    public void onTopicChange(String topic) {
        ImHelper.getConversations();
    }

    /**
     * getGroupFromServer blocks on the network, so it runs on a new thread; the conversations are
     * reloaded only after it returns. Failures are printed and skip the reload, and nothing runs
     * when checkApiAvailable is false.
     */
    @Override
    public void onGroupNameChange(final String groupId, String groupName) {
        if (ImHelper.checkApiAvailable()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        EMClient.getInstance().groupManager().getGroupFromServer(groupId, false);
                        ImHelper.getConversations();
                    } catch (HyphenateException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    @Override
    public void onOwnerChanged(String groupId) {
        ImHelper.getConversations();
    }

    @Override
    public void onGroupDestroyed(String groupId) {
        ImHelper.getConversations();
    }

    @Override
    protected void onLeftButtonClick() {

    }

    @Override
    public void onOperateChange(String url) {

    }

    @Override
    public void onSeekToMsg(String msgId) {

    }

    @Override
    public void onClearRecord(String conversationId) {

    }


    @Override
    public void executeGray(boolean enabled, JSONArray args) {
        // When the gray result is enabled, non-null and does not list "multi-language", a
        // non-Chinese locale is switched to Chinese and the app restarts on this screen. A null
        // array or an already Chinese locale changes nothing.
        if (enabled) {
            if (args != null && !args.toString().contains("multi-language")
                    && !MultiLangUtil.getCurrentAppLocale().getLanguage()
                    .equalsIgnoreCase(MultiLangUtil.ENUM_LANGUAGE.CHINESE.value())) {
                MultiLangUtil.setSelectLang(MultiLangUtil.ENUM_LANGUAGE.CHINESE);
                MultiLangUtil.appRestart(this, MainActivity.class);
            }
        }
    }
}
