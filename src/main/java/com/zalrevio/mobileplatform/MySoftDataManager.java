/*
 * Keeps session data in memory for the whole app through one lazily created singleton: contact
 * lists, quick entries, devices, messages, search results, workbench data, country areas, share
 * handlers and prompt flags. Getters return the live objects, so callers read and change lists in
 * place. Setters swap in a new reference that earlier holders no longer share. The Context given
 * to setContext is used by CountryAreaUtil to open assets and by exitLogin to stop polling.
 * exitLogin empties most lists on logout, and apart from getInstance no access is synchronized.
 */
package com.zalrevio.mobileplatform;

import android.app.Activity;
import android.content.Context;

import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.db.entity.ImUserInfo;
import com.zalrevio.mobileplatform.contact.entity.LocalContact;
import com.zalrevio.mobileplatform.contact.entity.LocalSearchContact;
import com.zalrevio.mobileplatform.contact.entity.MultiTypeContact;
import com.zalrevio.mobileplatform.contact.entity.SubContact;
import com.zalrevio.mobileplatform.contact.entity.TenantRootAddress;
import com.zalrevio.mobileplatform.im.entity.ImMessage;
import com.zalrevio.mobileplatform.im.entity.ImPushMsg;
import com.zalrevio.mobileplatform.mine.entity.DeviceEntity;
import com.zalrevio.mobileplatform.mine.entity.MainPageSettingItem;
import com.zalrevio.mobileplatform.quick.entity.QuickEntryBean;
import com.zalrevio.mobileplatform.search.entity.SearchResultGroup;
import com.zalrevio.mobileplatform.service.PollingUtils;
import com.zalrevio.mobileplatform.share.util.QQShareHandler;
import com.zalrevio.mobileplatform.share.util.ShareBean;
import com.zalrevio.mobileplatform.work.entity.AppCustomMenu;
import com.zalrevio.mobileplatform.work.entity.BaseMsgEntity;
import com.zalrevio.mobileplatform.work.entity.MessageItem;
import com.zalrevio.mobileplatform.work.entity.MessageTip;
import com.zalrevio.mobileplatform.work.entity.TodoCenter;
import com.zalrevio.mobileplatform.workbench.entity.WBBean;
import com.zalrevio.mobileplatform.workbench.entity.WorkBenchConfig;
import com.zalrevio.mobileplatform.workbench.entity.WorkBenchTip;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.ArrayList;
import java.util.List;

public class MySoftDataManager {

    /**
     * Set on the first getInstance call and never reset; the static workbench getters read it
     * directly.
     */
    private static MySoftDataManager instance;

    /**
     * Null until setContext is called, because the constructor leaves it unset.
     */
    private Context mContext;

    /**
     * Every list here starts empty, not null. It becomes null only if a setter is passed null,
     * which is why exitLogin checks each one.
     */
    private ArrayList<TenantRootAddress> tenantRootAddress = new ArrayList<>();
    //服务器返回的最近联系人
    private ArrayList<MultiTypeContact> rencentContacts = new ArrayList<>();
    //服务器返回的收藏联系人
    private ArrayList<MultiTypeContact> collectContacts = new ArrayList<>();
    //IM返回的最近联系人
    private ArrayList<MultiTypeContact> imRencentContacts = new ArrayList<>();
    //IM返回的收藏联系人
    private ArrayList<MultiTypeContact> imCollectContacts = new ArrayList<>();

    /**
     * Recent and favourite contacts kept per source, server and local, apart from the
     * MultiTypeContact lists above; all four are cleared on logout.
     */
    private ArrayList<SubContact> rencentServerContacts = new ArrayList<>();
    private ArrayList<SubContact> collectServerContacts = new ArrayList<>();
    private ArrayList<LocalContact> rencentLocalContacts = new ArrayList<>();
    private ArrayList<LocalContact> collectLocalContacts = new ArrayList<>();
    /**
     * Replaced wholesale by setSystemContactsForSearch and cleared on logout.
     */
    private ArrayList<LocalSearchContact> systemContactsForSearch = new ArrayList<>();
    /**
     * No setter, so every caller of getMessageTip shares this one object.
     */
    private MessageTip messageTip = new MessageTip();
    /**
     * Independent of messageTip; neither clearMessageTip nor exitLogin resets it.
     */
    private String tipIdCache = "";
    //当前所有的快捷点击列表
    private ArrayList<QuickEntryBean> allQuickEntry = new ArrayList<>();
    //快捷点击 我的列表
    private ArrayList<QuickEntryBean> myQuickEntry = new ArrayList<>();
    //绑定设备列表
    private ArrayList<DeviceEntity> deviceList = new ArrayList<>();
    //分享内容对象
    private ShareBean shareBean = new ShareBean();
    //待办中心
    private TodoCenter todoCenter = new TodoCenter();
    //自定义菜单
    private ArrayList<AppCustomMenu> customMenus = new ArrayList<>();

    /**
     * No setter, so this list lasts for the whole process; exitLogin empties it.
     */
    public ArrayList<AppCustomMenu> getCustomMenus() {
        return customMenus;
    }

    //当前域名管理地址
    private String mySoftCloudUrl = "";

    public String getMySoftCloudUrl() {
        return mySoftCloudUrl;
    }

    public void setMySoftCloudUrl(String mySoftCloudUrl) {
        this.mySoftCloudUrl = mySoftCloudUrl;
    }

    private String sn = "";

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    //----------IM消息推送bean-----------

    private ImPushMsg imPushMsg;

    public ImPushMsg getImPushMsg() {
        return imPushMsg;
    }

    public void setImPushMsg(ImPushMsg imPushMsg) {
        this.imPushMsg = imPushMsg;
    }

    //是否点击了im通知栏
    private boolean clickImNotifiBar = false;

    public boolean isClickImNotifiBar() {
        return clickImNotifiBar;
    }

    public void setClickImNotifiBar(boolean clickImNotifiBar) {
        this.clickImNotifiBar = clickImNotifiBar;
    }

    //是否点击了小米通知栏
    private boolean clickXiaoMiNotifiBar = false;

    public boolean isClickXiaoMiNotifiBar() {
        return clickXiaoMiNotifiBar;
    }

    public void setClickXiaoMiNotifiBar(boolean clickXiaoMiNotifiBar) {
        this.clickXiaoMiNotifiBar = clickXiaoMiNotifiBar;
    }

    /**
     * 设备列表缓存：当前购买的设备列表。
     *
     * @return
     */
    public ArrayList<DeviceEntity> getDeviceList() {
        return deviceList;
    }


    /**
     * Private so that the only instance comes from getInstance.
     */
    private MySoftDataManager() {

    }

    //首页显示配置
    private ArrayList<MainPageSettingItem> mainPageSettings = new ArrayList();

    /**
     * Live list with no setter; callers fill it and exitLogin empties it.
     */
    public ArrayList<MainPageSettingItem> getMainPageSettings() {
        return mainPageSettings;
    }


    /**
     * Checks and creates under the class lock, so concurrent first calls get the same object;
     * every later call also takes the lock.
     */
    public static MySoftDataManager getInstance() {
        synchronized (MySoftDataManager.class) {
            if (null == instance) {
                instance = new MySoftDataManager();
            }
            return instance;
        }
    }

    //qq初始化成功
    private QQShareHandler.BaseUiListener baseUiListener = null;

    public QQShareHandler.BaseUiListener getBaseUiListener() {
        return baseUiListener;
    }

    public void setBaseUiListener(QQShareHandler.BaseUiListener baseUiListener) {
        this.baseUiListener = baseUiListener;
    }

    //微信被注册了
    private IWXAPI iWXAPI = null;

    /**
     * Null until setIWXAPI is called; the manager only stores the handle and never calls it.
     */
    public IWXAPI getIWXAPI() {
        return iWXAPI;
    }

    public void setIWXAPI(IWXAPI iWXAPI) {
        this.iWXAPI = iWXAPI;
    }

    /**
     * No setter and not reset on logout, so every caller shares the same ShareBean for the life of
     * the process.
     */
    public ShareBean getShareBean() {
        return this.shareBean;
    }

    public TodoCenter getTodoCenter() {
        return todoCenter;
    }

    public void setTodoCenter(TodoCenter todoCenter) {
        this.todoCenter = todoCenter;
    }

    public ArrayList<QuickEntryBean> getMyQuickEntry() {
        return myQuickEntry;
    }

    /**
     * Replaces the reference: a list obtained earlier from getMyQuickEntry is no longer the cached
     * one, and exitLogin will not clear it.
     */
    public void setMyQuickEntry(ArrayList<QuickEntryBean> myQuickEntry) {
        this.myQuickEntry = myQuickEntry;
    }

    public ArrayList<QuickEntryBean> getAllQuickEntry() {
        return allQuickEntry;
    }

    /**
     * Same reference swap as setMyQuickEntry, for the full entry list.
     */
    public void setAllQuickEntry(ArrayList<QuickEntryBean> allQuickEntry) {
        this.allQuickEntry = allQuickEntry;
    }

    /**
     * Blanks id and content on the shared tip in place, so holders of getMessageTip see the reset;
     * tipIdCache is kept.
     */
    public void clearMessageTip() {
        getMessageTip().setTipId("");
        getMessageTip().setTipContent("");
    }

    public String getTipIdCache() {
        return tipIdCache;
    }

    public void setTipIdCache(String tipIdCache) {
        this.tipIdCache = tipIdCache;
    }

    public MessageTip getMessageTip() {
        return messageTip;
    }

    public ArrayList<LocalSearchContact> getSystemContactsForSearch() {
        return systemContactsForSearch;
    }

    public void setSystemContactsForSearch(ArrayList<LocalSearchContact> systemContactsForSearch) {
        this.systemContactsForSearch = systemContactsForSearch;
    }

    public ArrayList<MultiTypeContact> getImRencentContacts() {
        return imRencentContacts;
    }

    /**
     * Swapping the list here changes what exitLogin clears; the old list keeps its contents.
     */
    public void setImRencentContacts(ArrayList<MultiTypeContact> imRencentContacts) {
        this.imRencentContacts = imRencentContacts;
    }

    public ArrayList<MultiTypeContact> getImCollectContacts() {
        return imCollectContacts;
    }

    public void setImCollectContacts(ArrayList<MultiTypeContact> imCollectContacts) {
        this.imCollectContacts = imCollectContacts;
    }

    /**
     * 获取最近联系人
     *
     * @return
     */
    public ArrayList<MultiTypeContact> getRencentContacts() {
        return rencentContacts;
    }

    public void setRencentContacts(ArrayList<MultiTypeContact> rencentContacts) {
        this.rencentContacts = rencentContacts;
    }

    /**
     * 收藏的联系人
     *
     * @return
     */
    public ArrayList<MultiTypeContact> getCollectContacts() {
        return collectContacts;
    }

    public void setCollectContacts(ArrayList<MultiTypeContact> collectContacts) {
        this.collectContacts = collectContacts;
    }

    public ArrayList<SubContact> getRencentServerContacts() {
        return rencentServerContacts;
    }

    public void setRencentServerContacts(ArrayList<SubContact> rencentServerContacts) {
        this.rencentServerContacts = rencentServerContacts;
    }

    public ArrayList<SubContact> getCollectServerContacts() {
        return collectServerContacts;
    }

    public void setCollectServerContacts(ArrayList<SubContact> collectServerContacts) {
        this.collectServerContacts = collectServerContacts;
    }

    public ArrayList<LocalContact> getRencentLocalContacts() {
        return rencentLocalContacts;
    }

    public void setRencentLocalContacts(ArrayList<LocalContact> rencentLocalContacts) {
        this.rencentLocalContacts = rencentLocalContacts;
    }

    public ArrayList<LocalContact> getCollectLocalContacts() {
        return collectLocalContacts;
    }

    public void setCollectLocalContacts(ArrayList<LocalContact> collectLocalContacts) {
        this.collectLocalContacts = collectLocalContacts;
    }

    /**
     * Not touched by exitLogin, so its contents survive a logout unless a caller replaces or
     * empties it.
     */
    private ArrayList<MessageItem> msgList = new ArrayList<>();

    /**
     * 待办消息列表
     *
     * @return
     */
    public ArrayList<MessageItem> getMsgList() {
        return msgList;
    }

    public void setMsgList(ArrayList<MessageItem> msgList) {
        this.msgList = msgList;
    }

    /**************************************************IM消息集合*****************************************************/
    private ArrayList<ImMessage> imSingleMsgList = new ArrayList<>();    //单聊消息集合
    /**
     * Neither IM message list has a setter or is cleared on logout; both change only in place.
     */
    private ArrayList<ImMessage> imWorkGroupMsgList = new ArrayList<>();  //工作群消息集合

    /**
     * Final with package access: same-package code may reach the field directly, and the list can
     * be changed but never replaced.
     */
    final ArrayList<BaseMsgEntity> msgDetails = new ArrayList<>();  //消息详情Model集合

    public ArrayList<ImMessage> getImSingleMsgList() {
        return imSingleMsgList;
    }

    public ArrayList<ImMessage> getImWorkGroupMsgList() {
        return imWorkGroupMsgList;
    }

    public ArrayList<BaseMsgEntity> getMsgDetails() {
        return msgDetails;
    }

    /**
     * Replaced through setSearchSingleGroup and kept across logout.
     */
    private SearchResultGroup searchSingleGroup = new SearchResultGroup();   //单聊群组（数据源对象）

    /**
     * 缓存搜索单聊群组
     *
     * @return
     */
    public SearchResultGroup getSearchSingleGroup() {
        return searchSingleGroup;
    }

    public void setSearchSingleGroup(SearchResultGroup searchSingleGroup) {
        this.searchSingleGroup = searchSingleGroup;
    }

    /******************************************************************************************************************/

    /**
     * 缓存是否开启弹窗弹框
     */
    public boolean isShowingForcedGesturePrompt = false;               //是否正在显示弹窗
    public boolean isShowingForcedProtectPrompt = false;               //是否正在显示弹窗密码
    /**
     * Set and read directly as a public field with no accessor, and not cleared by exitLogin.
     */
    public Activity forcedProtectBackActivity = null;  //从后台返回前台，最新一个可见的Activity

    public ArrayList<TenantRootAddress> getTenantRootAddress() {
        return tenantRootAddress;
    }

    public void setTenantRootAddress(ArrayList<TenantRootAddress> tenantRootAddress) {
        this.tenantRootAddress = tenantRootAddress;
    }

    /**
     * Search history groups; replaced through setSearchResult and kept across logout.
     */
    private ArrayList<SearchResultGroup> searchResult = new ArrayList<>();

    /**
     * 缓存联系人搜索历史
     *
     * @return
     */
    public ArrayList<SearchResultGroup> getSearchResult() {
        return searchResult;
    }

    public void setSearchResult(ArrayList<SearchResultGroup> searchResult) {
        this.searchResult = searchResult;
    }

    /**
     * 是否正在显示弹窗手势密码
     *
     * @return
     */
    public boolean isShowingForcedGesturePrompt() {
        // Returns the public field of the same name, so writes made directly to the field and
        // writes through the setter are both seen here.
        return isShowingForcedGesturePrompt;
    }

    public void setIsShowingForcedGesturePrompt(boolean isShowingForcedGesturePrompt) {
        this.isShowingForcedGesturePrompt = isShowingForcedGesturePrompt;
    }

    /**
     * 是否正在显示弹窗密码
     *
     * @return
     */
    public boolean isShowingForcedProtectPrompt() {
        return isShowingForcedProtectPrompt;
    }

    /**
     * Writes the same public field that code may also assign directly.
     */
    public void setShowingForcedProtectPrompt(boolean isShowingForcedProtectPrompt) {
        this.isShowingForcedProtectPrompt = isShowingForcedProtectPrompt;
    }

    /**
     * Filled and cleared by CountryAreaUtil while it holds its class lock. getCountryAreas returns
     * this live list, and exitLogin leaves it filled, so entries parsed during one login remain
     * for the next.
     */
    private ArrayList<CountryArea> countryAreas = new ArrayList<>();

    public ArrayList<CountryArea> getCountryAreas() {
        return countryAreas;
    }


    //工作台获取到的数据  应用
    private ArrayList<WBBean> workBenchData = new ArrayList<>();

    /**
     * Live list with no setter, emptied in place on logout.
     */
    public ArrayList<WBBean> getWorkBenchData() {
        return workBenchData;
    }

    //工作台的提示数据
    private WorkBenchTip workBenchTip = new WorkBenchTip();

    /**
     * Static but reads instance directly, so getInstance must have run at least once before this
     * call.
     */
    public static WorkBenchTip getWorkBenchTip() {
        return instance.workBenchTip;
    }

    //工作台的权限
    private WorkBenchConfig workBenchConfig = new WorkBenchConfig();

    /**
     * Same precondition as getWorkBenchTip; the config object has no setter and is not reset on
     * logout.
     */
    public static WorkBenchConfig getWorkBenchConfig() {
        return instance.workBenchConfig;
    }

    /**
     * 缓存：退出登录时进行数据清空。
     */
    public void exitLogin() {

        MySoftCommonDataManager.getInstance().setMainPageShowed(false);

        // The null checks cover lists that a setter may have replaced with null.
        if (null != getWorkBenchData()) {
            getWorkBenchData().clear();
        }
        if (null != getTenantRootAddress()) {
            getTenantRootAddress().clear();
        }
        if (null != getCollectContacts()) {
            getCollectContacts().clear();
        }

        if (getImRencentContacts() != null) {
            getImRencentContacts().clear();
        }

        if (getImCollectContacts() != null) {
            getImCollectContacts().clear();
        }

        if (getSystemContactsForSearch() != null) {
            getSystemContactsForSearch().clear();
        }
        if (getAllQuickEntry() != null) {
            getAllQuickEntry().clear();
        }
        if (getMyQuickEntry() != null) {
            getMyQuickEntry().clear();
        }
        if (getDeviceList() != null) {
            getDeviceList().clear();
        }
        if (getCollectLocalContacts() != null) {
            getCollectLocalContacts().clear();
        }

        if (getMainPageSettings() != null) {
            getMainPageSettings().clear();
        }

        if (getCollectServerContacts() != null) {
            getCollectServerContacts().clear();
        }
        if (getRencentContacts() != null) {
            getRencentContacts().clear();
        }
        if (getRencentLocalContacts() != null) {
            getRencentLocalContacts().clear();
        }
        if (getRencentServerContacts() != null) {
            getRencentServerContacts().clear();
        }
        // This is the last list cleared; the polling service is then stopped using mContext.
        if (getCustomMenus() != null) {
            getCustomMenus().clear();
        }
        //取消后台服务循环
        PollingUtils.stopPollingService(mContext);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Stores the reference as given; CountryAreaUtil opens its assets through it and exitLogin
     * hands it to PollingUtils.
     */
    public void setContext(Context context) {
        mContext = context;
    }


    /**
     * Starts false and changes only through the setter; exitLogin does not reset it.
     */
    private boolean appStartAlreadyCallUpgrade = false;

    public boolean isAppStartAlreadyCallUpgrade() {
        return appStartAlreadyCallUpgrade;
    }

    public void setAppStartAlreadyCallUpgrade(boolean appStartAlreadyCallUpgrade) {
        this.appStartAlreadyCallUpgrade = appStartAlreadyCallUpgrade;
    }

    /**
     * Public list that getTenantImUser also returns; callers may use either, and exitLogin leaves
     * it untouched.
     */
    public List<ImUserInfo> tenantImUser = new ArrayList<>();
    public List<ImUserInfo> getTenantImUser(){
        return tenantImUser;
    };
}
