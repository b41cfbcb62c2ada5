/*
 * Shows the message history of one app and lets the user open, delete and refresh its messages.
 * onCreateView takes the app's details from either a MessageItem or a SearchResultMessage extra,
 * then builds the list, the header and the bottom custom menu. Network requests in
 * MsgV3HttpService are given mHandler, and handleMessage reacts to the result codes: it copies the
 * shared MySoftDataManager message list into the static msgDatas list that the adapter binds. New
 * messages arrive through a local broadcast that starts a polling request; content observers only
 * record a pending business change, which onHideToVisible applies later. The app fields must be
 * set before initView and initHeadView run, because both read them.
 */
package com.zalrevio.mobileplatform.work.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.http.Constant;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.gray.GrayUtil;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.NativeAppUtil;
import com.zalrevio.mobileplatform.activity.PageNotFoundActivity;
import com.zalrevio.mobileplatform.activity.RedDotObserver;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.activity.SupperActivity;
import com.zalrevio.mobileplatform.analysis.AnalysisUtil;
import com.zalrevio.mobileplatform.analysis.EventIdConstant;
import com.zalrevio.mobileplatform.enums.AvoidDisturbMode;
import com.zalrevio.mobileplatform.mine.AccountSecurityActivity;
import com.zalrevio.mobileplatform.mine.RedDotUtil;
import com.zalrevio.mobileplatform.mine.activity.DeviceManageActivity;
import com.zalrevio.mobileplatform.mine.activity.FeedbackActivity;
import com.zalrevio.mobileplatform.report.activity.ReportListActivity;
import com.zalrevio.mobileplatform.schedule.activity.ScheduleActivity;
import com.zalrevio.mobileplatform.search.entity.SearchResultMessage;
import com.zalrevio.mobileplatform.share.util.ShareBean;
import com.zalrevio.mobileplatform.share.util.ShareType;
import com.zalrevio.mobileplatform.share.util.TuCaoHandler;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.mobileplatform.webapp.JumpParam;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.mobileplatform.work.adapter.AppMenuListAdapter;
import com.zalrevio.mobileplatform.work.adapter.MsgDetailListAdapter;
import com.zalrevio.mobileplatform.work.entity.AppCustomMenu;
import com.zalrevio.mobileplatform.work.entity.BaseMsgEntity;
import com.zalrevio.mobileplatform.work.entity.LinkMsgEntity;
import com.zalrevio.mobileplatform.work.entity.MessageItem;
import com.zalrevio.mobileplatform.work.entity.OaMsgEntity;
import com.zalrevio.mobileplatform.work.entity.TextMsgEntity;
import com.zalrevio.mobileplatform.work.http.MsgV3HttpService;
import com.zalrevio.mobileplatform.workbench.entity.GridType;
import com.zalrevio.mobileplatform.workbench.entity.IsAppType;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.mobileplatform.workbench.util.OfflineUtil;
import com.zalrevio.util.ColorUtil;
import com.zalrevio.util.ContentUrl;
import com.zalrevio.util.DateUtil;
import com.zalrevio.util.DrawableUtil;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.SchemeUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.util.YZS_ACTION;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.MultiStateListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：消息详情
 */
public class MsgDetailListActivity extends SoftBaseActivity implements OnScrollInterface {
    /**
     * App codes compared case-insensitively against appCode. They decide whether the watermark is
     * hidden, which screen a bottom menu opens, and whether a single enter menu replaces the
     * server menus. The literal code 20007 used below is checked alongside them in each of those
     * places.
     */
    public final static String DCYJY_APP_CODE = "20002";
    public final static String WEI_XIAO_MI_APP_CODE = "20001";
    public final static String SCHEDULE_CODE = "20005";
    public final static String WEEK_SUMMARY_CODE = "20006";
    public final static String SECURITY_ASSISTANT_CODE = "20003";
    /**
     * Values of Message.what that handleMessage switches on. The MsgV3HttpService calls in this
     * class are each handed mHandler, so these are the codes their results arrive with.
     */
    public static final int GET_MESSAGE_DETAIL_SUCCESS = 0x1;
    public static final int GET_MESSAGE_DETAIL_FAIL = 0x0;
    public static final int GET_MESSAGE_DETAIL_NO_DATA = 0x2;
    public static final int DELETE_MESSAGE_DETAIL_SUCCESS = 0x3;
    public static final int DELETE_MESSAGE_DETAIL_FAIL = 0x4;
    public static final int GET_SINGLE_MESSAGE_DETAIL_SUCCESS = 0x5;
    public static final int GET_SINGLE_MESSAGE_DETAIL_FAIL = 0x6;
    public static final int GET_CUSTOM_MENU_SUCCESS = 0x7;
    public static final int GET_CUSTOM_MENU_FAIL = 0x8;
    /**
     * Count and direction arguments for getMessageDetail. The first load asks for 10 in the front
     * direction from an empty id. Polling asks for all in the front direction from the last shown
     * id. Pull-to-refresh asks for 10 in the back direction from the first shown id.
     */
    public static final int DEFAULT_QUERY_COUNT = 10;
    public static final int QUERY_ALL = -1;
    public static final int QUERY_DIRECT_BACK = 0;
    public static final int QUERY_DIRECT_FRONT = 1;
    public static final String MSG_NEWS_TYPE = "news";// 图文
    public static final String MSG_OA_TYPE = "oa";// oa类型
    public static final String MSG_TEXT_TYPE = "text";// 文本
    /**
     * Local broadcast action. Only activities not opened from search register myReceiver for it;
     * each broadcast may start a polling request.
     */
    public static final String MESSAGE_LIST_CHANGED_ACTION = "MESSAGE_LIST_CHANGED_ACTION";//消息列表更新
    /**
     * Menu code that, together with the WEI_XIAO_MI app code, marks the bottom menu item that
     * shows the red dot and opens TuCaoHandler.
     */
    public static final String TU_CAO_MENU_CODE = "tucao";

    private final String TAG = MsgDetailListActivity.class.getSimpleName();
    private RedDotObserver mDotObserver;
    private MultiStateListView lisitView;
    /**
     * Static, so every instance of this activity and the static OnScrollListenerImple see the same
     * list. onCreateView empties it. setDetailListData refills it from
     * MySoftDataManager.getMsgDetails(), which is the list the network calls actually write into.
     */
    private static ArrayList<BaseMsgEntity> msgDatas;
    private MsgDetailListAdapter msgDetailListAdapter;
    private MessageItem mMessageItem;
    /**
     * True while a pull-to-refresh request is outstanding. A successful non-polling reply then
     * skips auto-scroll to the bottom, so older messages appear above without jumping. Failure,
     * no-data and onStop set it back to false.
     */
    private Boolean refreshByHands = false;
    boolean fromSearch = false;
    private SearchResultMessage searchResultMessage;
    /**
     * Defaults that are kept when the intent carries neither a MessageItem nor a
     * SearchResultMessage; appCode stays the empty string in that case.
     */
    private int isApp = IsAppType.MSG.ordinal();
    private String appOpenUrl = "";
    private int appType = GridType.H5_APP.value();
    private String scheme = "";
    private String appSecret = "";
    private String appName = "";
    private String bundleId = "";
    private String appStoreUrl = "";
    private String appCode = "";
    private String appLogoUrl = "";
    /**
     * Only OFF and ON make initHeadView show the notification-setting button. The EXCEPTION
     * default, which search results keep, hides it.
     */
    private int avoidDisturb = AvoidDisturbMode.EXCEPTION.value();
    private String tenantId = "";
    private SwipeRefreshLayout swipe_container;
    /**
     * Message id of the last NEWS_SINGLE or OA row the user tapped. onHideToVisible and the
     * single-message reply use it to refresh or drop just that row.
     */
    private String selectedMsgId;
    private LinearLayout bottom_layout;
    private View bottom_divider;
    private View menuListView;// 自定义菜单子菜单内容
    private PopupWindow menuListWindow;// 自定义菜单子菜单
    private AppMenuListAdapter appMenuListAdapter;// 子菜单适配器
    /**
     * Cell of the tucao menu item, kept so that the red-dot observer can hide its dot later
     * without rebuilding the bottom bar.
     */
    private View tuCaoView;
    /**
     * Pixel sizes are computed once per instance. The child popup height is children × 50dp +
     * 10dp, so three children give 160dp.
     */
    private final int SINGLE_MENU_HEIGHT = DensityUtils.dip2px(50f);
    private final int MENU_BOTTOM_PADDING = DensityUtils.dip2px(10f);
    private final int MENU_CHILD_WIDTH = DensityUtils.dip2px(93f);

    /**
     * True only when the current app is the WEI_XIAO_MI code and the menu code equals "tucao",
     * ignoring case. A null menu code is treated as an empty string and never matches.
     */
    private boolean isTuCao(AppCustomMenu appCustomMenu){
        return appCustomMenu != null && WEI_XIAO_MI_APP_CODE.equalsIgnoreCase(appCode)
                && StringUtils.getNoneNullString(appCustomMenu.getMenuCode()).equalsIgnoreCase(TU_CAO_MENU_CODE);
    }

    /**
     * 初始化bottom menu
     */
    private View initBottomMenu(AppCustomMenu item, boolean hasHDivider, boolean hasVDivider) {
        // The cell is inflated without a parent, so layout params are set by hand. A zero width
        // with weight 0.5 makes every menu cell take an equal share of the bar beside the
        // 0.23-weight service icon.
        View view = getLayoutInflater().inflate(R.layout.view_app_menu_item, null);
        view.setBackgroundResource(R.drawable.list_addressbook_bg_1);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.weight = 0.5f;
        view.setLayoutParams(lp);
        TextView name = view.findViewById(R.id.name);
        View hDivider = view.findViewById(R.id.hDivider);
        if (hasHDivider) {
            hDivider.setVisibility(View.VISIBLE);
        } else {
            hDivider.setVisibility(View.GONE);
        }
        View vDivider = view.findViewById(R.id.vDivider);
        if (hasVDivider) {
            vDivider.setVisibility(View.VISIBLE);
        } else {
            vDivider.setVisibility(View.GONE);
        }
        // The child-arrow icon appears only for items that have sub-menus. setCompoundDrawables
        // uses the drawable's bounds as given, so the bounds are set to the intrinsic size first,
        // otherwise nothing would be drawn.
        if (item != null && !ListUtil.isEmpty(item.getChild())) {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icon_app_bottom_child);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            name.setCompoundDrawables(drawable, null, null, null);
        } else {
            name.setCompoundDrawables(null, null, null, null);
        }
        // The dot starts hidden because cells are rebuilt on every resetBottomMenu call. Only the
        // tucao cell may turn it on, and only if RedDotUtil still wants it shown.
        ImageView redDot = view.findViewById(R.id.redDot);
        redDot.setVisibility(View.GONE);
        if (item != null) {
            if (isTuCao(item)) {
                tuCaoView = view;
                if (RedDotUtil.getInstance().isShowTuCaoDot()) {
                    redDot.setVisibility(View.VISIBLE);
                }
            }
            name.setText(item.getName());
            // Routing is checked in a fixed order. The schedule code and 20007 open their own
            // screens, and offline apps open SupperActivity, whatever the menu item says. Native
            // apps react only to the synthesized enter item. Every other app uses the item's
            // children, URL or name.
            view.setOnClickListener(v -> {
                if (appCode.equalsIgnoreCase(SCHEDULE_CODE)) {
                    startActivity(new Intent(this, ScheduleActivity.class));
                } else if (appCode.equalsIgnoreCase("20007")) {
                    startActivity(new Intent(this, ReportListActivity.class));
                } else if (appType == GridType.OFFLINE_APP.value()) {
                    SupperActivity.start(this, appCode, null);
                } else if (appType == GridType.NATIVE_APP.value()) {
                    // For native apps only the item whose name equals the formatted enter string
                    // does anything. That item is the one getCustomMenuFromCacheAndServer creates.
                    // Any other name is ignored.
                    if(StringUtils.getNoneNullString(item.getName()).equalsIgnoreCase(getString(R.string.enter,appName))){
                        AnalysisUtil.eventTriggered(EventIdConstant.appendEventId("20000_01_03_", appCode), AnalysisUtil.EventType.EVENT_TYPE_COUNT);
                        jumpNativeApp("", "");
                    }
                } else {
                    if (!ListUtil.isEmpty(item.getChild())) {//有子菜单
                        // The popup is sized to fit all children because its RecyclerView cannot
                        // scroll. offsetX centres the 93dp popup under the cell: a 540px cell and
                        // a 279px popup give (540−279)/2 = 130. A negative offset from a narrow
                        // cell is clamped to 0.
                        menuListWindow.setHeight(item.getChild().size() * SINGLE_MENU_HEIGHT + MENU_BOTTOM_PADDING);
                        appMenuListAdapter.setData(item.getChild());
                        int offsetX = (view.getWidth() - MENU_CHILD_WIDTH) / 2;
                        menuListWindow.showAsDropDown(view, offsetX <= 0 ? 0 : offsetX, 0);
                    } else {
                        // Items with a URL log the enter analytics events only when they are the
                        // enter item. Then tucao is checked first, the feedback menu code second,
                        // and anything else opens the URL in WebAppActivity with the app name as
                        // source.
                        if (!TextUtils.isEmpty(item.getUrl())) {
                            if(StringUtils.getNoneNullString(item.getName()).equalsIgnoreCase(getString(R.string.enter,appName))){
                                AnalysisUtil.eventTriggered(EventIdConstant.appendEventId("20000_01_03_", appCode), AnalysisUtil.EventType.EVENT_TYPE_COUNT);
                                AnalysisUtil.eventTriggeredStart(EventIdConstant.appendEventId("20000_02_03_", appCode), AnalysisUtil.EventType.EVENT_TYPE_VALUE, EventIdConstant.MIC_APP_USE_TIME_REQUEST_CODE);
                            }
                            if(isTuCao(item)){
                                TuCaoHandler.Companion.jumpTuCao();
                            }else if ("feedback".equals(item.getMenuCode())) {
                                FeedbackActivity.start(this);
                            } else {
                                JumpParam param = new JumpParam(this, item.getUrl());
                                param.setSource(appName);
                                WebAppActivity.jumpToWebPage(param);
                            }

                        } else if (StringUtils.getNoneNullString(appCode).equalsIgnoreCase(SECURITY_ASSISTANT_CODE)) {
                            if (StringUtils.getNoneNullString(item.getName()).equalsIgnoreCase(getResources().getString(R.string.mine_account))) {
                                startActivity(new Intent(this, AccountSecurityActivity.class));
                            } else if (StringUtils.getNoneNullString(item.getName()).equalsIgnoreCase(getResources().getString(R.string.device_manage))) {
                                startActivity(new Intent(this, DeviceManageActivity.class));
                            }
                        }
                    }
                }
            });
        }
        return view;
    }

    /**
     * 初始化垂直的divider
     */
    private View initVerticalDivider() {
        // Divider as wide as default_divider and full bar height. It separates the service icon
        // from the first menu cell.
        View view = new View(this);
        view.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.default_divider), LinearLayout.LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * Rebuilds the bottom bar from the shared custom-menu list each time GET_CUSTOM_MENU_SUCCESS
     * arrives. removeAllViews keeps the cache pass and the server pass from stacking duplicate
     * cells. An empty list hides both the bar and its divider.
     */
    private void resetBottomMenu() {
        if (!ListUtil.isEmpty(MySoftDataManager.getInstance().getCustomMenus())) {
            bottom_layout.setVisibility(View.VISIBLE);
            bottom_divider.setVisibility(View.VISIBLE);
            bottom_layout.removeAllViews();
            // The service icon appears only for the WEI_XIAO_MI app and only while the gray flag
            // "HIDE-SERVICE" is not set. Its weight is 0.23 against 0.5 per menu cell, so with two
            // menus it takes 0.23/1.23, about 19% of the width.
            if(WEI_XIAO_MI_APP_CODE.equalsIgnoreCase(appCode) && !GrayUtil.hasGray("HIDE-SERVICE")){
                ImageView iv = new ImageView(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                lp.weight=0.23f;
                iv.setLayoutParams(lp);
                iv.setBackgroundResource(R.drawable.list_addressbook_bg_1);
                iv.setScaleType(ImageView.ScaleType.CENTER);
                iv.setImageResource(R.drawable.icon_service);
                iv.setOnClickListener((view) -> {
                    AnalysisUtil.eventTriggered("20000_02_04", AnalysisUtil.EventType.EVENT_TYPE_COUNT);
                    JumpParam param = new JumpParam(MsgDetailListActivity.this, Constant.getCustomerServiceURL());
                    param.setSource(appName);
                    WebAppActivity.jumpToWebPage(param);
                });
                bottom_layout.addView(iv);
                if(MySoftDataManager.getInstance().getCustomMenus().size() > 0){
                    bottom_layout.addView(initVerticalDivider());
                }
            }
            // Horizontal dividers are always off here. Every cell but the last gets a vertical
            // divider, so three menus give dividers after the first two only.
            for (int i = 0; i < MySoftDataManager.getInstance().getCustomMenus().size(); i++) {
                AppCustomMenu item = MySoftDataManager.getInstance().getCustomMenus().get(i);
                View view = initBottomMenu(item, false, i != (MySoftDataManager.getInstance().getCustomMenus().size() - 1));
                bottom_layout.addView(view);
            }
        } else {
            bottom_layout.setVisibility(View.GONE);
            bottom_divider.setVisibility(View.GONE);
        }
        // Lifts the new-message button above the bottom bar: 53dp + 7dp when the bar shows, 7dp
        // otherwise. btn_front_more is assigned in initView, so this must not run before initView.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)btn_front_more.getLayoutParams();
        layoutParams.rightMargin = DensityUtils.dip2px(10f);
        if (bottom_layout.getVisibility() == View.VISIBLE){
            layoutParams.bottomMargin = DensityUtils.dip2px(53f) + DensityUtils.dip2px(7f);
        } else {
            layoutParams.bottomMargin = DensityUtils.dip2px(7f);
        }
        btn_front_more.setLayoutParams(layoutParams);
    }

    /**
     * 先从缓存文件取值加载本地文件获取app的自定义菜单进行显示，最后再从服务器更新
     */
    private void getCustomMenuFromCacheAndServer() {
        // These apps get no server menus. The global list is replaced with a single enter item and
        // success is posted to mHandler, so resetBottomMenu runs later from the message queue
        // rather than inside this call.
        if (appCode.equalsIgnoreCase(SCHEDULE_CODE)
                || appCode.equalsIgnoreCase("20007")
                || appType == GridType.NATIVE_APP.value()
                || appType == GridType.OFFLINE_APP.value()) {
            // The custom-menu list lives in MySoftDataManager and is shared, so clearing it drops
            // whatever an earlier app left there.
            MySoftDataManager.getInstance().getCustomMenus().clear();
            AppCustomMenu appCustomMenu = new AppCustomMenu();
            appCustomMenu.setName(getString(R.string.enter,appName));
            MySoftDataManager.getInstance().getCustomMenus().add(appCustomMenu);
            mHandler.sendEmptyMessage(GET_CUSTOM_MENU_SUCCESS);
        } else {
            try {
                // The cache path is built per user and app. User "u1" and app code "20001" give
                // "u1/worklist/20001_custom_menu.json", read from app storage.
                String loginName = (String) SpfUtil.getValue("wzs_user_id", "");
                String filePath = loginName + "/worklist/" + appCode + "_custom_menu.json";
                byte[] bytes = FileUtil.readFileFromStorage(MySoftDataManager.getInstance().getContext(), filePath);
                // A missing or empty file is skipped. Read, decode and JSON errors are swallowed,
                // so the cache step can fail silently and the network request below still runs.
                if (bytes != null && bytes.length > 0) {
                    String text = new String(bytes, "utf-8");
                    JSONObject jsonObject = new JSONObject(text);
                    MsgV3HttpService.parseCustomMenu(MsgDetailListActivity.this, mHandler, jsonObject, appCode);
                }
            } catch (Exception e) {
            }
            //请求网络更新自定义菜单信息
            MsgV3HttpService.getCustomMenu(MsgDetailListActivity.this, mHandler, appCode);
        }
    }

    @Override
    public void onDestroy() {
        // Undoes every registration made in onCreateView and dismisses the delete dialog. Each
        // field is nulled after unregistering, so a second call does nothing.
        if (bussinessStatusChangeObserver != null) {
            getContentResolver().unregisterContentObserver(bussinessStatusChangeObserver);
            bussinessStatusChangeObserver = null;
        }
        if (bussinessProcessRemovedObserver != null) {
            getContentResolver().unregisterContentObserver(bussinessProcessRemovedObserver);
            bussinessProcessRemovedObserver = null;
        }
        if (myReceiver != null) {
            LocalBroadcastManager.getInstance(MySoftCommonDataManager.getInstance().getContext()).unregisterReceiver(myReceiver);
            myReceiver = null;
        }
        if (mDotObserver != null) {
            getContentResolver().unregisterContentObserver(mDotObserver);
            mDotObserver = null;
        }
        if (null != popupWindow && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        // The shared message list is emptied so that the next detail screen does not start with
        // this app's messages.
        MySoftDataManager.getInstance().getMsgDetails().clear();
        detailWrite = null;
        detailLook = null;
        detailInto = null;
        super.onDestroy();
    }

    private BussinessStatusChangeObserver bussinessStatusChangeObserver;
    private BussinessProcessRemovedObserver bussinessProcessRemovedObserver;

    /**
     * Only records that a business status changed; the list is not reloaded here. The flag is
     * acted on when the screen becomes visible again. Callbacks are dispatched through mHandler.
     */
    private class BussinessStatusChangeObserver extends ContentObserver {

        public BussinessStatusChangeObserver() {
            super(mHandler);
        }

        @Override
        public void onChange(boolean selfChange) {
            LogUtil.i(TAG, "轻应用业务状态发生了变化");
            if (isFinishing()) return;
            bussinessChangeType = BussinessChangeType.CHANGED;
        }
    }

    /**
     * Writes the same field as the status observer, so whichever notification comes last decides
     * what onHideToVisible does.
     */
    private class BussinessProcessRemovedObserver extends ContentObserver {

        public BussinessProcessRemovedObserver() {
            super(mHandler);
        }

        @Override
        public void onChange(boolean selfChange) {
            LogUtil.i(TAG, "轻应用业务流程被删除");
            if (isFinishing()) return;
            bussinessChangeType = BussinessChangeType.REMOVED;
        }
    }

    /**
     * Any change under MINE_RED_DOT_CHANGED or its descendant URIs hides the tucao dot. The
     * observer only ever hides it; showing it again depends on the next resetBottomMenu.
     */
    private void initRedDotObserver(){
        mDotObserver = new RedDotObserver(mHandler,()->{
            if (tuCaoView != null){
                ImageView redDot = tuCaoView.findViewById(R.id.redDot);
                if(redDot !=null){
                    redDot.setVisibility(View.GONE);
                }
            }
        });
        getContentResolver().registerContentObserver(ContentUrl.MINE_RED_DOT_CHANGED,true,mDotObserver);
    }


    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        // The observers are registered before the intent is read. The app fields below must be
        // filled before initView, because initHeadView reads appName, avoidDisturb and fromSearch.
        setContentView(R.layout.activity_msg_detail_list);
        initRedDotObserver();
        bussinessStatusChangeObserver = new BussinessStatusChangeObserver();
        getContentResolver().registerContentObserver(ContentUrl.BUSSINESS_STATUS_CHANGED, true, bussinessStatusChangeObserver);

        bussinessProcessRemovedObserver = new BussinessProcessRemovedObserver();
        getContentResolver().registerContentObserver(ContentUrl.BUSSINESS_PROCESS_REMOVED, true, bussinessProcessRemovedObserver);

        Intent intent = getIntent();
        fromSearch = false;
        if (intent != null) {
            fromSearch = intent.getBooleanExtra("fromSearch", false);

            // Search results carry no avoid-disturb mode or tenant, and mMessageItem stays null.
            // Because of that, pull-to-refresh, polling and the first server load all do nothing
            // on this path.
            if (fromSearch) {
                searchResultMessage = intent.getParcelableExtra("SearchResultMessage");
                if (searchResultMessage != null) {
                    isApp = searchResultMessage.isApp();
                    appOpenUrl = searchResultMessage.getAppOpenUrl();
                    appName = searchResultMessage.getAppName();
                    appCode = StringUtils.getNoneNullString(searchResultMessage.getAppCode());
                    appLogoUrl = searchResultMessage.getAppLogoUrl();
                    appType = searchResultMessage.getAppType();
                    appSecret = searchResultMessage.getAppSecret();
                    scheme = searchResultMessage.getScheme();
                    bundleId = searchResultMessage.getBundleId();
                    appStoreUrl = searchResultMessage.getAppStoreUrl();
                }
            } else {
                mMessageItem = intent.getParcelableExtra("MessageItem");
                if (mMessageItem != null) {
                    isApp = mMessageItem.isApp();
                    appOpenUrl = mMessageItem.getOpenurl();
                    appName = mMessageItem.getApp_name();
                    // appCode is kept non-null because many branches call appCode.equalsIgnoreCase
                    // directly.
                    appCode = StringUtils.getNoneNullString(mMessageItem.getApp_code());
                    appLogoUrl = mMessageItem.getApp_logo_url();
                    avoidDisturb = mMessageItem.getAvoidDisturb();
                    tenantId = mMessageItem.getTenant_id();
                    appType = mMessageItem.getAppType();
                    appSecret = mMessageItem.getAppSecret();
                    scheme = mMessageItem.getScheme();
                    bundleId = mMessageItem.getBundleId();
                    appStoreUrl = mMessageItem.getAppStoreUrl();
                }
            }
        }
        // The static list is reused across instances, so it is cleared rather than left holding a
        // previous app's messages.
        if (msgDatas == null) {
            msgDatas = new ArrayList<>();
        } else {
            msgDatas.clear();
        }

        // From search only the one matched message is shown, parsed from its original JSON. A
        // parse failure is swallowed and leaves the list empty.
        if (fromSearch) {
            BaseMsgEntity baseMsgEntity = null;
            try {
                baseMsgEntity = MsgV3HttpService.parseMsgEntity(new JSONObject(searchResultMessage.getOriginal()));
            } catch (Exception e) {
            }
            if (baseMsgEntity != null) {
                msgDatas.add(baseMsgEntity);
            }
        }

        // The watermark is turned off for these built-in app codes. showWaterMark is read during
        // row binding, so it must be set before the adapter starts binding.
        if (StringUtils.getNoneNullString(appCode).equalsIgnoreCase(WEI_XIAO_MI_APP_CODE)
                || StringUtils.getNoneNullString(appCode).equalsIgnoreCase(DCYJY_APP_CODE)
                || StringUtils.getNoneNullString(appCode).equalsIgnoreCase(SCHEDULE_CODE)
                || StringUtils.getNoneNullString(appCode).equalsIgnoreCase(WEEK_SUMMARY_CODE)
                || StringUtils.getNoneNullString(appCode).equalsIgnoreCase(SECURITY_ASSISTANT_CODE)
                || StringUtils.getNoneNullString(appCode).equalsIgnoreCase("20007")) {
            showWaterMark = false;
        }
        // initMenuListView must run before any bottom menu click, because those click handlers use
        // menuListWindow and appMenuListAdapter without null checks.
        initView();
        initMenuListView();
        if (fromSearch) {
            msgDetailListAdapter.setState(MultiStateListView.State.NORMAL);
            getCustomMenuFromCacheAndServer();
        } else {
            // The normal path shows a loading state, asks for menus and the first page of
            // messages, and then starts listening for new-message broadcasts.
            msgDetailListAdapter.setState(MultiStateListView.State.LOADING);
            getCustomMenuFromCacheAndServer();
            getMsgDetailListFromServer();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(MESSAGE_LIST_CHANGED_ACTION);
            LocalBroadcastManager.getInstance(MySoftCommonDataManager.getInstance().getContext()).registerReceiver(
                    myReceiver, intentFilter);
        }
    }

    /**
     * Builds the sub-menu popup once. The RecyclerView refuses vertical scrolling because the
     * popup height is sized to fit every child.
     */
    private void initMenuListView() {
        if (menuListView == null) {
            menuListView = getLayoutInflater().inflate(R.layout.view_app_bottom_menu_list, null);
            RecyclerView recyclerView = menuListView.findViewById(R.id.menuList);
            recyclerView.setLayoutManager(new LinearLayoutManager(this) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });

            if (appMenuListAdapter == null) {
                appMenuListAdapter = new AppMenuListAdapter(this);
                // Sub-menu rows never show a vertical divider, and the last row also hides its
                // horizontal divider. A click dismisses the popup first and then opens the child's
                // URL in WebAppActivity.
                appMenuListAdapter.setBinderViewListener((holder, position, data) -> {
                    if (ListUtil.isNotOutOfBounds(data, position)) {
                        holder.vDivider.setVisibility(View.GONE);
                        if (position == data.size() - 1) {
                            holder.hDivider.setVisibility(View.GONE);
                        } else {
                            holder.hDivider.setVisibility(View.VISIBLE);
                        }
                        AppCustomMenu child = data.get(position);
                        if (child != null) {
                            holder.name.setText(child.getName());
                            holder.itemView.setOnClickListener(v -> {
                                if (menuListWindow.isShowing()) {
                                    menuListWindow.dismiss();
                                }
                                JumpParam param = new JumpParam(this, child.getUrl());
                                param.setSource(appName);
                                WebAppActivity.jumpToWebPage(param);
                            });
                        }
                    }
                });
            }
            recyclerView.setAdapter(appMenuListAdapter);
        }

        if (menuListWindow == null) {
            // Focusable, with a background drawable set and outside touches enabled, so tapping
            // outside the popup or pressing back dismisses it.
            menuListWindow = new PopupWindow(menuListView, MENU_CHILD_WIDTH, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        }
        menuListWindow.setBackgroundDrawable(new ColorDrawable(0));
        menuListWindow.setFocusable(true);
        menuListWindow.setOutsideTouchable(true);
    }
    /**
     * Height-to-width ratio for news cover images. On a 1080px-wide screen at density 3, the
     * single-news width is 1080 − 87 = 993px and its height is (int)(993 × 0.5557333) = 551px.
     */
    private final float NEWS_IMAGE_SCALE = 0.5557333f;
    private boolean showWaterMark = true;
    /**
     * Last bottom state reported by the scroll listener; it starts true. A polling reply
     * auto-scrolls only when the user was already at the bottom.
     */
    private boolean isRealScrollBottom = true;
    /**
     * Marks that the outstanding detail request came from polling, so handleMessage merges
     * newBaseMsgEntities instead of reloading as a first load or refresh.
     */
    private boolean isGetMsgDetailByPolling = false;
    /**
     * Binds one row according to the type the adapter reports. The watermark flag is applied even
     * for rows that are out of range. Each branch casts the entity, so the adapter's type for a
     * position must match the entity's class.
     */
    private MsgDetailListAdapter.IbinderViewListener<BaseMsgEntity> mIbinderViewListener = new MsgDetailListAdapter.IbinderViewListener<BaseMsgEntity>() {
        @Override
        public void onBinderView(int position, View _contentView, ViewGroup parent, final MsgDetailListAdapter.Holder holder, ArrayList<BaseMsgEntity> data) {
            if (holder.waterLayout != null) {
                holder.waterLayout.setShowWater(showWaterMark);
            }
            if (!ListUtil.isNotOutOfBounds(data, position)) {
                return;
            }
            final BaseMsgEntity entity = data.get(position);
            if (entity == null || msgDetailListAdapter == null)
                return;

            int type = msgDetailListAdapter.getMSItemViewType(position);
            if (MsgDetailListAdapter.ItemType.TEXT.value == type) {
                final TextMsgEntity msg = (TextMsgEntity) entity;
                DisplayImageView(R.drawable.img_placeholder_6,
                        R.drawable.img_placeholder_6, holder.icon,
                        appLogoUrl, false);
                // Newlines become <br /> before Html.fromHtml. LinkMovementMethod lets link spans
                // receive taps. The spans are replaced only after setText, because getText() must
                // already hold the URLSpans that fromHtml produced.
                holder.time.setText(formatDetailTime(StringUtils.getNoneNullString(msg.getMsg_time())));
                holder.content.setText(Html.fromHtml(replaceNewLine(msg.getContent())));
                holder.content.setMovementMethod(LinkMovementMethod.getInstance());
                holder.content.setText(replaceUrlSpan(holder.content.getText(), msg.getMsg_id()));
            } else if (MsgDetailListAdapter.ItemType.NEWS_SINGLE.value == type) {
                final LinkMsgEntity msg = (LinkMsgEntity) entity;
                holder.time.setText(formatDetailTime(StringUtils.getNoneNullString(msg.getMsg_time())));
                if (TextUtils.isEmpty(msg.getTitle())) {
                    holder.title.setVisibility(View.GONE);
                } else {
                    holder.title.setVisibility(View.VISIBLE);
                    holder.title.setText(msg.getTitle());
                }
                if (TextUtils.isEmpty(msg.getPicUrl())) {
                    holder.image.setVisibility(View.GONE);
                } else {
                    // Single-news images sit in a LinearLayout, so the cast must match that
                    // parent. The width is the screen width minus 29dp and the height follows
                    // NEWS_IMAGE_SCALE.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.image.getLayoutParams();
                    layoutParams.width = DensityUtils.screenWidth - DensityUtils.dip2px(29);
                    layoutParams.height = (int) (layoutParams.width * NEWS_IMAGE_SCALE);
                    holder.image.setLayoutParams(layoutParams);
                    holder.image.setVisibility(View.VISIBLE);
                    DisplayImageView(R.drawable.bg_multi_news_item_top_normal,
                            R.drawable.bg_multi_news_item_top_normal, holder.image,
                            msg.getPicUrl(), false);
                }
                // The description is converted the same way as text messages, so its links open
                // through MyClickSpan with this message's id.
                holder.content.setText(Html.fromHtml(replaceNewLine(msg.getDescription())));
                holder.content.setText(replaceUrlSpan(holder.content.getText(), msg.getMsg_id()));
            } else if (MsgDetailListAdapter.ItemType.NEWS_MULTI.value == type) {
                final LinkMsgEntity msg = (LinkMsgEntity) entity;
                if (holder.time != null)
                    holder.time.setText(formatDetailTime(StringUtils.getNoneNullString(msg.getMsg_time())));

                // The multi-news cover sits in a RelativeLayout and uses a 28dp margin. It is
                // always shown, even when the picture URL is empty.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
                layoutParams.width = DensityUtils.screenWidth - DensityUtils.dip2px(28);
                layoutParams.height = (int) (layoutParams.width * NEWS_IMAGE_SCALE);
                holder.image.setLayoutParams(layoutParams);
                holder.image.setVisibility(View.VISIBLE);
                DisplayImageView(R.drawable.bg_multi_news_item_top_normal,
                        R.drawable.bg_multi_news_item_top_normal, holder.image,
                        msg.getPicUrl(), false);

                if (StringUtils.isNull(msg.getTitle())) {
                    holder.content.setVisibility(View.GONE);
                } else {
                    holder.content.setVisibility(View.VISIBLE);
                    holder.content.setText(msg.getTitle());
                }

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Holders are recycled, so sub-items left by a previously bound row are removed
                // before new ones are added.
                holder.formLayout.removeAllViews();
                // Tapping the cover logs the click with id, title and URL, then opens it. H5 apps
                // go through jumpUrl with share data and native apps through jumpNativeApp. Other
                // app types only log, and an empty URL does nothing.
                holder.topLayout.setOnClickListener(v -> {
                    if (!TextUtils.isEmpty(msg.getUrl())) {

                        try {
                            JSONObject properties = new JSONObject();
                            properties.put("id", msg.getMsg_id());
                            properties.put("title", msg.getTitle());
                            properties.put("url", msg.getUrl());
                            AnalysisUtil.eventTriggered(EventIdConstant.appendEventId("20000_01_02_", appCode), AnalysisUtil.EventType.EVENT_TYPE_COUNT, properties);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (appType == GridType.H5_APP.value()) {
                            AnalysisUtil.eventTriggeredStart(EventIdConstant.appendEventId("20000_02_03_", appCode), AnalysisUtil.EventType.EVENT_TYPE_VALUE, EventIdConstant.MIC_APP_USE_TIME_REQUEST_CODE);
                            jumpUrl(MsgDetailListActivity.this, msg.getShare_type(), msg.getPicUrl(), msg.getTitle(), msg.getDescription(), msg.getUrl(), msg.getMsg_id(), appName);
                        } else if (appType == GridType.NATIVE_APP.value()) {
                            jumpNativeApp(msg.getMsg_id(), msg.getUrl());
                        }

                    }
                });
                // Returns false, so a long press on the cover is reported as not handled.
                holder.topLayout.setOnLongClickListener(v -> false);

                // Every sub-item but the last gets a divider and the middle background; the last
                // gets the bottom background and no divider. With three sub-items, indexes 0 and 1
                // are middle and index 2 is bottom. Watermark variants are chosen by
                // showWaterMark.
                int formIndex = 0;
                for (LinkMsgEntity.SubMsgItem subMsgItem : msg.getSubMsgItemList()) {
                    View formItem = inflater.inflate(R.layout.view_news_multi_msg_sub_item, parent, false);
                    TextView content = formItem.findViewById(R.id.content);
                    ImageView image = formItem.findViewById(R.id.icon_image);
                    View divider = formItem.findViewById(R.id.divider);
                    DisplayImageView(R.drawable.img_placeholder_3, R.drawable.img_placeholder_3, image, subMsgItem.getPicUrl(), false);
                    content.setText(StringUtils.getNoneNullString(subMsgItem.getTitle()));
                    holder.formLayout.addView(formItem);

                    if (formIndex < msg.getSubMsgItemList().size() - 1) {
                        divider.setVisibility(View.VISIBLE);
                        if (showWaterMark) {
                            ViewUtil.setBackground(formItem, ContextCompat.getDrawable(MsgDetailListActivity.this, R.drawable.bg_multi_news_sub_item_water));
                        } else {
                            ViewUtil.setBackground(formItem, ContextCompat.getDrawable(MsgDetailListActivity.this, R.drawable.bg_multi_news_sub_item));
                        }
                    } else {
                        divider.setVisibility(View.GONE);
                        if (showWaterMark) {
                            ViewUtil.setBackground(formItem, ContextCompat.getDrawable(MsgDetailListActivity.this, R.drawable.bg_multi_news_sub_item_bottom_water));
                        } else {
                            ViewUtil.setBackground(formItem, ContextCompat.getDrawable(MsgDetailListActivity.this, R.drawable.bg_multi_news_sub_item_bottom));
                        }
                    }

                    // Sub-item taps log and open the sub-item's own URL, title and picture, but
                    // keep the parent message id and share type.
                    formItem.setOnClickListener(v -> {
                        if (!TextUtils.isEmpty(subMsgItem.getUrl())) {
                            try {
                                JSONObject properties = new JSONObject();
                                properties.put("id", msg.getMsg_id());
                                properties.put("title", subMsgItem.getTitle());
                                properties.put("url", subMsgItem.getUrl());
                                AnalysisUtil.eventTriggered(EventIdConstant.appendEventId("20000_01_02_", appCode), AnalysisUtil.EventType.EVENT_TYPE_COUNT, properties);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (appType == GridType.H5_APP.value()) {
                                AnalysisUtil.eventTriggeredStart(EventIdConstant.appendEventId("20000_02_03_", appCode), AnalysisUtil.EventType.EVENT_TYPE_VALUE, EventIdConstant.MIC_APP_USE_TIME_REQUEST_CODE);
                                jumpUrl(MsgDetailListActivity.this, msg.getShare_type(), subMsgItem.getPicUrl(), subMsgItem.getTitle(), subMsgItem.getDescription(), subMsgItem.getUrl(), msg.getMsg_id(), appName);
                            } else if (appType == GridType.NATIVE_APP.value()) {
                                jumpNativeApp(msg.getMsg_id(), subMsgItem.getUrl());
                            }
                        }
                    });
                    formItem.setOnLongClickListener(v -> false);
                    formIndex++;
                }
            } else if (MsgDetailListAdapter.ItemType.OA.value == type) {
                final OaMsgEntity msg = (OaMsgEntity) entity;
                holder.time.setText(formatDetailTime(StringUtils.getNoneNullString(msg.getMsg_time())));
                // An empty badge colour is passed when none is set, which leaves setMsgTitleColor
                // with its Color.WHITE fallback.
                String bgcolor = "";
                if (StringUtils.isNull(msg.getBgcolor())) {
                    setMsgTitleColor(holder.type, bgcolor);
                } else {
                    setMsgTitleColor(holder.type, msg.getBgcolor());
                }
                if (!TextUtils.isEmpty(msg.getText())) {
                    holder.type.setVisibility(View.VISIBLE);
                    holder.type.setText(msg.getText());
                } else {
                    holder.type.setVisibility(View.GONE);
                }
                if (TextUtils.isEmpty(msg.getTitle())) {
                    holder.title.setVisibility(View.GONE);
                } else {
                    holder.title.setVisibility(View.VISIBLE);
                    holder.title.setText(msg.getTitle());
                }
                if (TextUtils.isEmpty(msg.getContent())) {
                    holder.content.setVisibility(View.GONE);
                } else {
                    holder.content.setVisibility(View.VISIBLE);
                    // A positive content_max_line limits lines and ends with an ellipsis.
                    // Otherwise the limit and ellipsis are reset, because a recycled holder may
                    // still carry another message's limit.
                    if (msg.getContent_max_line() > 0) {
                        holder.content.setMaxLines(msg.getContent_max_line());
                        holder.content.setEllipsize(TextUtils.TruncateAt.END);
                    } else {
                        holder.content.setMaxLines(Integer.MAX_VALUE);
                        holder.content.setEllipsize(null);
                    }
                    holder.content.setText(Html.fromHtml(replaceNewLine(msg.getContent())));
                    holder.content.setText(replaceUrlSpan(holder.content.getText(), msg.getMsg_id()));
                }

                // The detail link is hidden only when there is neither a message URL nor a
                // whitelisted scheme. The write-report scheme gets the write label and icon;
                // everything else gets "look detail".
                if (TextUtils.isEmpty(msg.getMsg_url()) && !SchemeUtil.checkYzsActionWhite(msg.getScheme_url())) {
                    holder.menu.setVisibility(View.GONE);
                } else {
                    holder.menu.setVisibility(View.VISIBLE);
                    if (YZS_ACTION.WRITE_REPORT.value().equalsIgnoreCase(msg.getScheme_url())) {
                        holder.menu.setText(R.string.wr_write_now);
                        holder.menu.setCompoundDrawables(detailWrite, null, detailInto, null);
                    } else {
                        holder.menu.setText(R.string.msg_look_detail);
                        holder.menu.setCompoundDrawables(detailLook, null, detailInto, null);
                    }
                }

                // Each form row map shows only its first entry from IteratorEntity. Because it is
                // a HashMap, which key comes first in a multi-key row is not defined. New
                // TextViews are created on every bind.
                ArrayList<View> viewList = new ArrayList<>();
                ArrayList<HashMap<String, String>> forms = msg.getForm();
                if (forms != null) {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.topMargin = DensityUtils.dip2px(6);
                    for (int i = 0; i < forms.size(); i++) {
                        HashMap<String, String> rowForm = forms.get(i);
                        if (rowForm != null) {
                            TextView textView = new TextView(MsgDetailListActivity.this);
                            Map.Entry<String, String> e = IteratorEntity(rowForm);
                            if (e != null) {
                                textView.setText(Html.fromHtml(appendFormStr(e.getKey(), e.getValue())));
                            }
                            textView.setLayoutParams(lp);
                            textView.setTextSize(14f);
                            viewList.add(textView);
                        }
                    }
                }
                SpannableStringBuilder richText = appendRichText(msg);
                if (richText != null) {
                    holder.rich.setVisibility(View.VISIBLE);
                    holder.rich.setText(richText);
                } else {
                    holder.rich.setVisibility(View.GONE);
                }

                if (viewList.size() > 0) {
                    holder.formLayout.setVisibility(View.VISIBLE);
                    holder.formLayout.removeAllViews();
                    for (int itemIndex = 0; itemIndex < viewList.size(); itemIndex++) {
                        holder.formLayout.addView(viewList.get(itemIndex));
                    }
                } else {
                    holder.formLayout.setVisibility(View.GONE);
                }
                // File count always takes the left slot. Relation goes left when the count is
                // empty, otherwise right. The right slot is INVISIBLE when only one text exists
                // alongside it, keeping spacing. The whole row hides only when both slots are
                // GONE.
                if (!TextUtils.isEmpty(msg.getFile_count())) {
                    holder.leftTextView.setVisibility(View.VISIBLE);
                    holder.leftTextView.setText(msg.getFile_count());
                } else {
                    holder.leftTextView.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(msg.getRelation())) {
                    if (holder.leftTextView.getVisibility() == View.GONE) {
                        holder.leftTextView.setVisibility(View.VISIBLE);
                        holder.leftTextView.setText(msg.getRelation());
                        holder.rightTextView.setVisibility(View.INVISIBLE);
                    } else {
                        holder.rightTextView.setText(msg.getRelation());
                        holder.rightTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (holder.leftTextView.getVisibility() == View.GONE) {
                        holder.rightTextView.setVisibility(View.GONE);
                    } else {
                        holder.rightTextView.setVisibility(View.INVISIBLE);
                    }
                }
                if (holder.leftTextView.getVisibility() == View.GONE
                        && holder.rightTextView.getVisibility() == View.GONE) {
                    holder.otherLayout.setVisibility(View.GONE);
                } else {
                    holder.otherLayout.setVisibility(View.VISIBLE);
                }
                if(!TextUtils.isEmpty(msg.getYwstatus_text())){
                    holder.status.setVisibility(View.VISIBLE);
                    holder.status.setText(msg.getYwstatus_text());
                    // The status colour comes from the message, with #BBBBBB as the fallback.
                    int color = ColorUtil.getColor(msg.getYwstatus_color(), Color.parseColor("#BBBBBB"));
                    holder.status.setTextColor(color);
                }else{
                    holder.status.setVisibility(View.GONE);
                }
            }
        }
    };
    private OnScrollListenerImple onScrollListenerImple;
    /**
     * Static so the static scroll listener can read it. It holds the id of the first message from
     * the latest polling reply, and showing that row hides the new-count button.
     */
    private static String newFirstMsgId = "";
    /**
     * Count text for btn_front_more. Set when a broadcast starts polling and cleared after the
     * button shows it.
     */
    private String newMsgCount;
    /**
     * Marks the next reply as a polling reply. With no messages shown it falls back to the
     * first-page load, and the flag stays true for that reply. Otherwise it asks for every message
     * after the last shown id into newMsgData. A false return, which leads to the no-network
     * toast, clears the flag and the spinner.
     */
    private void getNewMsgDetailByPollingService(ArrayList<BaseMsgEntity> newMsgData, MessageItem messageItem){
        isGetMsgDetailByPolling = true;

        if (ListUtil.isEmpty(msgDatas)) {
            getMsgDetailListFromServer();
        } else {
            int lastIndex = msgDatas.size() - 1;
            BaseMsgEntity lastMsg = msgDatas.get(lastIndex);
            if (!MsgV3HttpService.getMessageDetail(MsgDetailListActivity.this, mHandler, messageItem.getTenant_id(), messageItem.getApp_code(), lastMsg.getMsg_id(), QUERY_ALL, QUERY_DIRECT_FRONT, newMsgData, refreshByHands)) {
                isGetMsgDetailByPolling = false;
                if (swipe_container != null) {
                    swipe_container.setRefreshing(false);
                }
                ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
            }
        }
    }
    /**
     * Buffer reused for each polling request; it is cleared, not replaced, when a new broadcast
     * arrives.
     */
    private ArrayList<BaseMsgEntity> newBaseMsgEntities;
    /**
     * On a list-changed broadcast it looks through the global message list for the entry with this
     * app's code and a positive unread count. The first match starts polling and keeps that count
     * for the button. With no MessageItem, for example from search, nothing happens.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing()) return;
            if (intent.getAction().equalsIgnoreCase(MESSAGE_LIST_CHANGED_ACTION)) {
                ArrayList<MessageItem> list = MySoftDataManager.getInstance().getMsgList();
                if (!ListUtil.isEmpty(list) && null != mMessageItem) {
                    for (MessageItem itemMsg : list) {
                        if (null != itemMsg
                                && StringUtils.getNoneNullString(itemMsg.getApp_code()).equals(mMessageItem.getApp_code())
                                && itemMsg.getCount() > 0) {
                            if (newBaseMsgEntities != null) {
                                newBaseMsgEntities.clear();
                            } else {
                                newBaseMsgEntities = new ArrayList<BaseMsgEntity>();
                            }
                            getNewMsgDetailByPollingService(newBaseMsgEntities, itemMsg);
                            newMsgCount = itemMsg.getCount() + "";
                            break;
                        }
                    }
                }
            }
        }
    };

    /**
     * The row id replaces the position and indexes msgDatas after a bounds check. The delete
     * dialog opens only in NORMAL state. Returning true consumes the long press so no click
     * follows it.
     */
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            position = (int) id;
            if (msgDetailListAdapter != null && msgDetailListAdapter.getState() == MultiStateListView.State.NORMAL) {
                if (ListUtil.isNotOutOfBounds(msgDatas, position)) {
                    showPopWindow(MsgDetailListActivity.this, msgDatas.get(position));
                }
            }
            return true;
        }
    };

    /**
     * First-page load of up to 10 messages into the shared detail list. If the request cannot
     * start, the polling flag and spinner are reset, a toast is shown, and the empty state is
     * recomputed. Without a MessageItem only the empty state is set.
     */
    private void getMsgDetailListFromServer() {
        if (mMessageItem != null) {
            if (!MsgV3HttpService.getMessageDetail(MsgDetailListActivity.this, mHandler, mMessageItem.getTenant_id(), mMessageItem.getApp_code(), "", DEFAULT_QUERY_COUNT, QUERY_DIRECT_FRONT, MySoftDataManager.getInstance().getMsgDetails(), refreshByHands)) {
                isGetMsgDetailByPolling = false;
                if (swipe_container != null) {
                    swipe_container.setRefreshing(false);
                }
                ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
                checkEmptyUI();
            }
        } else {
            checkEmptyUI();
        }
    }

    /**
     * Any earlier dialog is dismissed before a new one is created. The custom layout is set after
     * show(), once the dialog window exists. Delete is requested only for a non-empty message id,
     * and its result comes back as a DELETE_MESSAGE_DETAIL code.
     */
    private void showPopWindow(final Context context, BaseMsgEntity msgEntity) {
        if (null != popupWindow && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        final String msgId = msgEntity.getMsg_id();
        popupWindow = new AlertDialog.Builder(MsgDetailListActivity.this).create();
        popupWindow.show();
        popupWindow.getWindow().setContentView(R.layout.msg_detail_delete_pop_up_window);
        TextView deleteText = (TextView) popupWindow.findViewById(R.id.delete_btn);
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != popupWindow && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                if (!TextUtils.isEmpty(msgId)) {
                    MsgV3HttpService.deleteMessageDetail(context, mHandler, msgId,appCode);
                }
            }
        };
        deleteText.setOnClickListener(onClickListener);
    }

    /**
     * Also read by MyClickSpan, so a link tap is ignored while the delete dialog for that text is
     * showing.
     */
    private AlertDialog popupWindow;

    /**
     * Pull-to-refresh is off for search results. Otherwise an empty list triggers the first-page
     * load, and a filled list asks for 10 older messages before the first shown id. refreshByHands
     * is set first so the reply does not scroll to the bottom.
     */
    private void initView() {
        initHeadView();
        swipe_container = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipe_container.setColorSchemeColors(ThemeUtils.sPrimaryColor,
                ThemeUtils.sPrimaryColor, ThemeUtils.sPrimaryColor,
                ThemeUtils.sPrimaryColor);
        if (fromSearch) {
            swipe_container.setEnabled(false);
            swipe_container.setOnRefreshListener(null);
        } else {
            swipe_container.setEnabled(true);
            swipe_container.setOnRefreshListener(() -> {
                if (mMessageItem != null) {
                    if (ListUtil.isEmpty(msgDatas)) {
                        getMsgDetailListFromServer();
                    } else {
                        refreshByHands = true;
                        if (!MsgV3HttpService.getMessageDetail(MsgDetailListActivity.this, mHandler,
                                mMessageItem.getTenant_id(), mMessageItem.getApp_code(),
                                msgDatas.get(0).getMsg_id(), DEFAULT_QUERY_COUNT, QUERY_DIRECT_BACK,
                                MySoftDataManager.getInstance().getMsgDetails(), refreshByHands)) {
                            refreshByHands = false;
                            ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
                        }
                    }
                }
            });
        }
        lisitView = (MultiStateListView) findViewById(R.id.refreshListView);

        // Scroll events are turned into bottom, position and new-message callbacks on this
        // activity through OnScrollInterface.
        onScrollListenerImple = new OnScrollListenerImple();
        onScrollListenerImple.setScrollInterface(this);
        lisitView.setOnScrollListener(onScrollListenerImple);

        // The adapter is given the static msgDatas list, the same object that setDetailListData
        // refills.
        msgDetailListAdapter = new MsgDetailListAdapter(this, msgDatas);
        msgDetailListAdapter.setIbinderViewListener(mIbinderViewListener);
        lisitView.setAdapter(msgDetailListAdapter);
        // Taps work only in NORMAL state. TEXT and NEWS_MULTI rows do nothing here, since
        // multi-news handles its own cover and sub-item taps. selectedMsgId is recorded for
        // NEWS_SINGLE and OA before the URL check, so a later business change targets that row
        // even when nothing opens.
        lisitView.setOnItemClickListener((parent, view, position, id) -> {
            position = (int) id;
            if (msgDetailListAdapter != null && msgDetailListAdapter.getState() == MultiStateListView.State.NORMAL) {
                if (ListUtil.isNotOutOfBounds(msgDatas, position)) {
                    BaseMsgEntity msgEntity = msgDatas.get(position);
                    int itemType = msgDetailListAdapter.getMSItemViewType(position);
                    String title = "";
                    String description = "";
                    String url = "";
                    String logoUrl = "";
                    String schemeUrl = "";
                    int type = msgEntity.getShare_type();
                    if (MsgDetailListAdapter.ItemType.TEXT.value == itemType) {
                        TextMsgEntity textMsgEntity = (TextMsgEntity) msgEntity;
                        title = textMsgEntity.getContent();
                    } else if (MsgDetailListAdapter.ItemType.NEWS_SINGLE.value == itemType) {
                        LinkMsgEntity newsEntity = (LinkMsgEntity) msgEntity;
                        url = newsEntity.getUrl();
                        selectedMsgId = msgEntity.getMsg_id();
                        title = newsEntity.getTitle();
                        description = newsEntity.getDescription();
                        logoUrl = newsEntity.getPicUrl();
                    } else if (MsgDetailListAdapter.ItemType.OA.value == itemType) {
                        OaMsgEntity oaMsgEntity = (OaMsgEntity) msgEntity;
                        url = oaMsgEntity.getMsg_url();
                        schemeUrl = oaMsgEntity.getScheme_url();
                        selectedMsgId = msgEntity.getMsg_id();
                        title = oaMsgEntity.getTitle();
                        description = oaMsgEntity.getContent();
                    }
                    if (MsgDetailListAdapter.ItemType.TEXT.value != itemType && MsgDetailListAdapter.ItemType.NEWS_MULTI.value != itemType) {
                        if (!TextUtils.isEmpty(url)) {
                            try {
                                JSONObject properties = new JSONObject();
                                properties.put("id", msgEntity.getMsg_id());
                                properties.put("title", title);
                                properties.put("url", url);
                                AnalysisUtil.eventTriggered(EventIdConstant.appendEventId("20000_01_02_", appCode), AnalysisUtil.EventType.EVENT_TYPE_COUNT, properties);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Opening depends on the app type. Offline apps open the local page
                            // only when checkOfflineUrl finds the file, otherwise the not-found
                            // page. Any other app type only logs the click.
                            if (appType == GridType.H5_APP.value()) {
                                AnalysisUtil.eventTriggeredStart(EventIdConstant.appendEventId("20000_02_03_", appCode), AnalysisUtil.EventType.EVENT_TYPE_VALUE, EventIdConstant.MIC_APP_USE_TIME_REQUEST_CODE);
                                jumpUrl(MsgDetailListActivity.this, type, logoUrl, title, description, url, msgEntity.getMsg_id(), appName);
                            } else if (appType == GridType.NATIVE_APP.value()) {
                                jumpNativeApp(msgEntity.getMsg_id(), url);
                            } else if (appType == GridType.OFFLINE_APP.value()) {
                                if (checkOfflineUrl(url)) {
                                    SupperActivity.startLocal(MsgDetailListActivity.this, appCode, url);
                                } else {
                                    PageNotFoundActivity.show(MsgDetailListActivity.this);
                                }
                            }
                        } else if (SchemeUtil.checkYzsActionWhite(schemeUrl)) {
                            try {
                                JSONObject properties = new JSONObject();
                                properties.put("id", msgEntity.getMsg_id());
                                properties.put("title", title);
                                properties.put("url", schemeUrl);
                                AnalysisUtil.eventTriggered(EventIdConstant.appendEventId("20000_01_02_", appCode), AnalysisUtil.EventType.EVENT_TYPE_COUNT, properties);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            SchemeUtil.execAction(MsgDetailListActivity.this, schemeUrl);
                        }
                    }
                }
            }
        });
        if (!fromSearch) {
            lisitView.setOnItemLongClickListener(onItemLongClickListener);
        }
        bottom_layout = (LinearLayout) findViewById(R.id.bottom_layout);
        bottom_divider = findViewById(R.id.bottom_divider);
        // Shows the new-message count when a polling reply arrives while the user is scrolled up.
        // Tapping it reloads with auto-scroll to the bottom and hides it.
        btn_front_more = (TextView) findViewById(R.id.btn_front_more);
        ViewUtil.enlargeClickRect(btn_front_more, 7, 7, 7, 7);
        btn_front_more.setVisibility(View.GONE);
        btn_front_more.setOnClickListener(v -> {
            // 更多往前查看
            setDetailListData(true);
            btn_front_more.setVisibility(View.GONE);
        });

        // Bounds are set because setCompoundDrawables draws a drawable at its own bounds. The
        // detail icon is 16dp square and the others use their intrinsic size.
        detailLook = ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_detail, Color.GRAY);
        detailLook.setBounds(0, 0, DensityUtils.dip2px(16), DensityUtils.dip2px(16));
        detailWrite = ContextCompat.getDrawable(this, R.drawable.icon_msg_write);
        detailWrite.setBounds(0, 0, detailWrite.getIntrinsicWidth(), detailWrite.getIntrinsicHeight());
        detailInto = ContextCompat.getDrawable(this, R.drawable.into_icon);
        detailInto.setBounds(0, 0, detailInto.getIntrinsicWidth(), detailInto.getIntrinsicHeight());
    }
    private Drawable detailWrite;
    private Drawable detailLook;
    private Drawable detailInto;
    /**
     * Accepts only a relative URL whose file exists under the app's offline www folder. Anything
     * after ".html" is cut off, so "pages/a.html?id=3" checks <appPath>/www/pages/a.html. A
     * leading separator avoids doubling it, and ".html" at index 0 is not trimmed.
     */
    private boolean checkOfflineUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (url.startsWith("http")) {
            return false;
        }
        int index = url.indexOf(".html");
        if (index > 0) {
            index += 5;
            url = url.substring(0, index);
        }
        File file = new File(OfflineUtil.getInstance().getAppPath(appCode), "www" + (url.startsWith(File.separator) ? "" : File.separator) +
                url);
        if (file.exists() && file.isFile()) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing for an empty URL. Unless the share type is LIMIT, the shared ShareBean is
     * filled with the logo, title, description as plain text and URL. The web page then opens with
     * the share type, message id and source.
     */
    public static void jumpUrl(Activity activity, int type, String logoUrl, String title, String description, String url, String msgId, String source) {
        if (!StringUtils.isNull(url)) {
            if (type != ShareType.LIMIT.value()) {
                ShareBean bean = MySoftDataManager.getInstance().getShareBean();
                bean.setLogoUrl(logoUrl);
                bean.setTitle(title);
                bean.setContent(Html.fromHtml(replaceNewLine(description)).toString());
                bean.setUrl(url);
            }
            JumpParam param = new JumpParam(activity, url);
            param.setShareType(type);
            param.setMsgId(msgId);
            param.setSource(source);
            WebAppActivity.jumpToWebPage(param);
        }
    }

    /**
     * The settings button shows only for messages whose avoid-disturb mode is OFF or ON, never for
     * search results. It passes the app's identity and current mode to SetMsgAvoidDisturbActivity.
     */
    private void initHeadView() {
        setLeftEnableClick(true);
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(StringUtils.getNoneNullString(appName));

        if (fromSearch) {
            setRightTwoVisibility(View.GONE);
        } else {
            if (avoidDisturb == AvoidDisturbMode.OFF.value()
                    || avoidDisturb == AvoidDisturbMode.ON.value()) {
                setRightTwoVisibility(View.VISIBLE);
                setRightTwoBackground(R.drawable.icon_msg_setting);
                LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(DensityUtils.dip2px(20), DensityUtils.dip2px(20));
                rightParams.rightMargin = DensityUtils.dip2px(0);
                setRightTwoLayoutParams(rightParams);
                setRightTwoLayoutClickListener(view -> {
                    Intent intent = new Intent(MsgDetailListActivity.this,
                            SetMsgAvoidDisturbActivity.class);
                    intent.putExtra("appName", appName);
                    intent.putExtra("appCode", appCode);
                    intent.putExtra("appLogoUrl", appLogoUrl);
                    intent.putExtra("avoidDisturb", avoidDisturb);
                    intent.putExtra("tenantId", tenantId);
                    startActivity(intent);
                });
            } else {
                setRightTwoVisibility(View.GONE);
            }
        }
    }

    /**
     * Converts every line-break style to <br /> for Html.fromHtml. "\r\n" is replaced first so it
     * yields one break, not two: "a\r\nb" becomes "a<br />b". Null becomes "".
     */
    public static String replaceNewLine(String content) {
        content = StringUtils.getNoneNullString(content);
        content = content.replaceAll("\r\n", "<br />");
        content = content.replaceAll("\n", "<br />");
        content = content.replaceAll("\r", "<br />");
        return StringUtils.getNoneNullString(content);
    }

    /**
     * URLSpan点击受touch事件影响而不能正常响应
     */
    private Spannable replaceUrlSpan(CharSequence content, String msgId) {
        // Copies the text into a new Spannable and swaps each URLSpan for a MyClickSpan over the
        // same range. The span is removed before the replacement is set so the range ends up with
        // a single link.
        Spannable spannable = new SpannableString(StringUtils.getNoneNullString(content));
        URLSpan[] sps = spannable.getSpans(0, spannable.length(), URLSpan.class);
        if (sps != null && sps.length > 0) {
            for (URLSpan sp : sps) {
                int start = spannable.getSpanStart(sp);
                int end = spannable.getSpanEnd(sp);
                spannable.removeSpan(sp);
                spannable.setSpan(new MyClickSpan(sp.getURL(), msgId), start, end, 0);
            }
        }
        return spannable;
    }

    /**
     * Draws with the paint's link colour and an underline. A tap opens the URL in WebAppActivity
     * tagged with its message id and the app name, unless the delete dialog is showing.
     */
    private class MyClickSpan extends URLSpan {
        private String msgId = "";

        public MyClickSpan(String url, String msgId) {
            super(url);
            this.msgId = msgId;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(true);
        }

        @Override
        public void onClick(View widget) {
            if (popupWindow == null || !popupWindow.isShowing()) {
                JumpParam param = new JumpParam(MsgDetailListActivity.this, getURL());
                param.setMsgId(msgId);
                param.setSource(appName);
                WebAppActivity.jumpToWebPage(param);
            }
        }
    }

    /**
     * Uses only the first entry of the rich map. The key is drawn bold, 30sp and #929292; the
     * value is drawn 13sp and #52575a. Key "12" with value " items" gets spans over [0,2) and
     * [2,8). It returns null when there is no entry or both parts are empty.
     */
    private SpannableStringBuilder appendRichText(OaMsgEntity msg) {
        if (msg != null) {
            Map.Entry<String, String> e = IteratorEntity(msg.getRich());
            if (e != null) {
                String key = StringUtils.getNoneNullString(e.getKey());
                String value = StringUtils.getNoneNullString(e.getValue());
                String text = key + value;
                if (text.length() > 0) {
                    SpannableStringBuilder spanBuilder = new SpannableStringBuilder(text);
                    try {
                        spanBuilder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanBuilder.setSpan(new AbsoluteSizeSpan(DensityUtils.sp2px(30)), 0, key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#929292")), 0, key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanBuilder.setSpan(new AbsoluteSizeSpan(DensityUtils.sp2px(13)), key.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#52575a")), key.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e2) {
                    }
                    return spanBuilder;
                }
            }
        }
        return null;
    }

    /**
     * When the time cannot be parsed it is logged and shown as received, so bad server times still
     * display.
     */
    private String formatDetailTime(String time) {
        try {
            Date date = ConvertToDate(time);
            return ConvertToString(date);
        } catch (Exception e) {
            LogUtil.i(getClass(), e);
            return StringUtils.getNoneNullString(time);
        }
    }

    /**
     * Midnight today is built from the current date. Times in [midnight, midnight+24h) show as
     * HH:mm, and times in the previous 24 hours show as the yesterday label plus HH:mm. Anything
     * else, including later dates, shows the full year/month/day form. A message at 23:10 the
     * previous day shows as "<yesterday> 23:10".
     */
    private String ConvertToString(Date date) {
        Calendar curr_cal = Calendar.getInstance();
        Calendar cal_curr_date = Calendar.getInstance();
        cal_curr_date.set(Calendar.YEAR, curr_cal.get(Calendar.YEAR));
        cal_curr_date.set(Calendar.MONTH, curr_cal.get(Calendar.MONTH));
        cal_curr_date.set(Calendar.DATE, curr_cal.get(Calendar.DATE));
        cal_curr_date.set(Calendar.HOUR_OF_DAY, 0);
        cal_curr_date.set(Calendar.MINUTE, 0);
        cal_curr_date.set(Calendar.SECOND, 0);
        cal_curr_date.set(Calendar.MILLISECOND, 0);
        Calendar cal_time = Calendar.getInstance();
        cal_time.setTime(date);
        if (cal_time.getTimeInMillis() >= cal_curr_date.getTimeInMillis() && cal_time.getTimeInMillis() < cal_curr_date.getTimeInMillis() + (1000 * 60 * 60 * 24)) {
            return new SimpleDateFormat("HH:mm").format(date);
        } else if (cal_time.getTimeInMillis() >= cal_curr_date.getTimeInMillis() - (1000 * 60 * 60 * 24) && cal_time.getTimeInMillis() < cal_curr_date.getTimeInMillis()) {
            return getString(R.string.yesterday) + " " + new SimpleDateFormat("HH:mm").format(date);
        } else {
            return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(date);
        }
    }

    /**
     * Slashes become dashes so both separators parse with one pattern, after
     * DateUtil.preProcessTime has adjusted the text. A ParseException goes back to
     * formatDetailTime.
     */
    private Date ConvertToDate(String time) throws Exception {
        time = time.replaceAll("/", "-");
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(DateUtil.preProcessTime(time));
    }

    /**
     * Key and value are inserted into the HTML as they are, so any markup inside them is also
     * interpreted by Html.fromHtml.
     */
    private String appendFormStr(String key, String value) {
        return "<font color=\"#929292\" >" + key + "</font> <font color=\"#52575a\" >" + value + "</font>";
    }

    /**
     * Returns the first entry the map's iterator yields, or null for a null or empty map. With a
     * HashMap the first entry is not tied to insertion order.
     */
    private <T> Map.Entry<T, T> IteratorEntity(HashMap<T, T> map) {
        if (map != null) {
            Iterator<Map.Entry<T, T>> iterator = map.entrySet().iterator();
            if (iterator.hasNext()) {
                Map.Entry<T, T> entry = iterator.next();
                return entry;
            }
        }
        return null;
    }

    /**
     * Returns the index of the first message whose id matches, ignoring case, or −1 for a blank
     * id, an empty list or no match. Callers use it on the shared detail list, which matches
     * msgDatas right after setDetailListData copies it.
     */
    private int getMsgEntityPositionByMsgId(String msgId) {
        int position = 0;
        if (StringUtils.isNull(msgId) || ListUtil.isEmpty(msgDatas))
            return -1;
        for (BaseMsgEntity msgEntity : msgDatas) {
            if (StringUtils.getNoneNullString(msgId).equalsIgnoreCase(msgEntity.getMsg_id())) {
                return position;
            }
            position++;
        }
        return -1;
    }

    /**
     * Delegates to MyAppUtil with the given placeholder, fallback image and circle flag.
     */
    private void DisplayImageView(int loadingImageRes, int defaultImageRes, ImageView imageView, String url, boolean isCircle) {
        MyAppUtil.displayImageView(loadingImageRes, defaultImageRes, imageView, url, 0, isCircle);
    }

    private void setMsgTitleColor(TextView tv, String color) {
        if (tv != null) {
            // The badge background is the bg_msg_title_right shape tinted with the message colour,
            // with white as the fallback.
            ViewUtil.setBackground(tv, (GradientDrawable) DrawableUtil.getDrawableByResCorStr(this, R.drawable.bg_msg_title_right, ColorUtil.getColor(color, Color.WHITE)));
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Every reply stops the pull-to-refresh spinner, including menu replies.
        if (swipe_container != null) {
            swipe_container.setRefreshing(false);
        }
        switch (msg.what) {
            case GET_CUSTOM_MENU_SUCCESS:
                resetBottomMenu();
                break;
            case GET_MESSAGE_DETAIL_SUCCESS:
                // A normal load scrolls to the bottom unless it was a manual refresh. A polling
                // reply records the first new id, appends the new messages to the shared list, and
                // scrolls only if the user was at the bottom. Otherwise the count button shows, so
                // three new messages while scrolled up show "3".
                if (!isGetMsgDetailByPolling) {
                    setDetailListData(!refreshByHands);
                } else {
                    if (newBaseMsgEntities != null) {
                        if (newBaseMsgEntities.size() > 0) {
                            newFirstMsgId = newBaseMsgEntities.get(0).getMsg_id();
                        }
                        MySoftDataManager.getInstance().getMsgDetails().addAll(newBaseMsgEntities);
                    }
                    setDetailListData(isRealScrollBottom);
                    if (isRealScrollBottom) {
                        btn_front_more.setVisibility(View.GONE);
                    } else {
                        btn_front_more.setVisibility(View.VISIBLE);
                        btn_front_more.setText(newMsgCount);
                        newMsgCount = "";
                    }
                }
                isGetMsgDetailByPolling = false;
                break;
            // On failure the list is redrawn from whatever the shared list holds, without
            // scrolling. The server's message is toasted when present, otherwise a default text.
            case GET_MESSAGE_DETAIL_FAIL:
                isGetMsgDetailByPolling = false;
                refreshByHands = false;
                setDetailListData(false);
                NewHttpUtil.BASE_RESPONSE entity = (NewHttpUtil.BASE_RESPONSE) msg.obj;
                if (null != entity && !StringUtils.isNull(entity.message)) {
                    ToastUtil.showToastDefault(getBaseContext(), entity.message);
                } else {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.msg_detail_get_fail);
                }
                break;
            case GET_MESSAGE_DETAIL_NO_DATA:
                isGetMsgDetailByPolling = false;
                refreshByHands = false;
                setDetailListData(false);
                break;
            case DELETE_MESSAGE_DETAIL_FAIL:
                break;
            case DELETE_MESSAGE_DETAIL_SUCCESS:
                // msg.obj carries the deleted id. The first matching entry is removed from the
                // shared list. The loop breaks right after the remove because continuing a
                // for-each over a modified ArrayList throws ConcurrentModificationException.
                String getMsgId = null;
                if (!ListUtil.isEmpty(MySoftDataManager.getInstance().getMsgDetails())) {
                    boolean isDeleted = false;
                    if (null != msg.obj && msg.obj instanceof String) {
                        getMsgId = StringUtils.getNoneNullString((String) msg.obj);
                        if (!StringUtils.isNull(getMsgId)) {
                            for (BaseMsgEntity msgEntity : MySoftDataManager.getInstance().getMsgDetails()) {
                                if (getMsgId.equals(msgEntity.getMsg_id())) {
                                    MySoftDataManager.getInstance().getMsgDetails().remove(msgEntity);
                                    isDeleted = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (isDeleted)
                        setDetailListData(false);
                }
                break;
            case GET_SINGLE_MESSAGE_DETAIL_SUCCESS:
                // The refreshed message replaces its row only when it is the message the user last
                // opened. A missing row or an empty list leaves everything unchanged.
                BaseMsgEntity msgEntity = (BaseMsgEntity) msg.obj;
                if (msgEntity != null && !ListUtil.isEmpty(MySoftDataManager.getInstance().getMsgDetails())) {
                    if (!StringUtils.isNull(selectedMsgId) && StringUtils.getNoneNullString(selectedMsgId).equalsIgnoreCase(msgEntity.getMsg_id())) {
                        int position = getMsgEntityPositionByMsgId(selectedMsgId);
                        if (ListUtil.isNotOutOfBounds(MySoftDataManager.getInstance().getMsgDetails(), position)) {
                            MySoftDataManager.getInstance().getMsgDetails().set(position, msgEntity);
                            setDetailListData(false);
                        }
                    }
                }
                break;
            case GET_SINGLE_MESSAGE_DETAIL_FAIL:

                break;
            default:
                break;
        }
    }

    /**
     * The transcript mode is set before the data changes. ALWAYS_SCROLL makes the ListView jump to
     * the last row on notifyDataSetChanged, and DISABLED keeps the current position. The shared
     * list is then copied into msgDatas and the empty state is refreshed.
     */
    private void setDetailListData(boolean isScrollToBottom) {
        scrollToBottom(isScrollToBottom);
        if (msgDetailListAdapter != null) {
            msgDatas.clear();
            msgDatas.addAll(MySoftDataManager.getInstance().getMsgDetails());
            msgDetailListAdapter.setData(msgDatas);
            msgDetailListAdapter.notifyDataSetChanged();
        }
        checkEmptyUI();
    }

    private TextView btn_front_more;

    private void scrollToBottom(boolean isScrollToBottom) {
        if (isScrollToBottom) {
            lisitView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        } else {
            lisitView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        }
    }

    private void checkEmptyUI() {
        // The empty state is used whenever msgDatas has no entries; otherwise the normal list
        // shows.
        if (ListUtil.isEmpty(msgDatas)) {
            msgDetailListAdapter.setState(MultiStateListView.State.EMPTY);
        } else {
            msgDetailListAdapter.setState(MultiStateListView.State.NORMAL);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Leaving the screen stops the spinner and forgets a manual refresh, so a late reply is
        // not treated as one.
        if (swipe_container != null) {
            swipe_container.setRefreshing(false);
            refreshByHands = false;
        }
    }


    @Override
    protected void onHideToVisible() {
        // Applies the change flag recorded by the observers. A status change refetches only the
        // last opened message; a removal deletes it locally. The flag is always reset, so each
        // notification is handled at most once.
        if (BussinessChangeType.CHANGED == bussinessChangeType) {
            LogUtil.i(TAG, "轻应用业务状态发生了变化");
            if (!StringUtils.isNull(selectedMsgId)) {
                MsgV3HttpService.getSingleMessageDetail(this, mHandler, selectedMsgId);
            }
        } else if (BussinessChangeType.REMOVED == bussinessChangeType) {
            LogUtil.i(TAG, "轻应用业务流程被删除");
            if (!StringUtils.isNull(selectedMsgId)) {
                int position = getMsgEntityPositionByMsgId(selectedMsgId);
                if (ListUtil.isNotOutOfBounds(MySoftDataManager.getInstance().getMsgDetails(), position)) {
                    MySoftDataManager.getInstance().getMsgDetails().remove(position);
                    setDetailListData(false);
                }
            }
        }
        bussinessChangeType = BussinessChangeType.NONE;
    }

    private BussinessChangeType bussinessChangeType = BussinessChangeType.NONE;

    /**
     * valueOf(int) maps 0, 1 and −1 to their constants and any other number to REMOVED.
     */
    public enum BussinessChangeType {
        NONE(-1), CHANGED(0), REMOVED(1);

        public int value = 0;

        BussinessChangeType(int value) {
            this.value = value;
        }

        public static BussinessChangeType valueOf(int value) {
            switch (value) {
                case 0:
                    return CHANGED;
                case 1:
                    return REMOVED;
                case -1:
                    return NONE;
            }
            return REMOVED;
        }

        public int value() {
            return this.value;
        }
    }

    @Override
    public void onBottomVisible(boolean isRealScrollBottom) {
        LogUtil.i(TAG, isRealScrollBottom ? "到底了..." : "没到底...");
        // Stored for the next polling reply, which uses it to choose between auto-scroll and the
        // count button.
        this.isRealScrollBottom = isRealScrollBottom;
    }

    @Override
    public void onPositionVisible(int firstVisibleItem, int visibleCount, int totalCount) {
        LogUtil.i(TAG, "firstPosition=" + firstVisibleItem + " visibleCount=" + visibleCount + " totalCount=" + totalCount);
    }

    @Override
    public void onNewMsgVisible(boolean isNewMsgVisible) {
        LogUtil.i(TAG, isNewMsgVisible ? "新消息可见..." : "新消息不可见...");
        // Once the first message of the latest poll is on screen, the new-message count button is
        // no longer needed and is hidden.
        if (isNewMsgVisible) {
            if (btn_front_more.getVisibility() == View.VISIBLE) {
                btn_front_more.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static, so it reaches msgDatas and newFirstMsgId through the static fields and reports
     * through the interface set on it. On each scroll it computes three facts and passes them on.
     */
    public static class OnScrollListenerImple implements AbsListView.OnScrollListener {
        private OnScrollInterface scrollInterface;
        public void setScrollInterface(OnScrollInterface scrollInterface) {
            this.scrollInterface = scrollInterface;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            boolean isAtBottom = false;
            View lastChild;
            // At the bottom means the last adapter item is visible and the last child's bottom
            // does not extend below the list's bottom edge.
            if (firstVisibleItem + visibleItemCount == totalItemCount
                    && view.getChildCount() > 0
                    && (lastChild = view.getChildAt(view.getChildCount() - 1)) != null
                    && view.getBottom() >= lastChild.getBottom()) {
                isAtBottom = true;
            }

            boolean isNewMsgVisible = false;
            int lastVisiblePosition = view.getLastVisiblePosition();
            // The last visible position indexes msgDatas; a match with newFirstMsgId means the
            // newest polled message is on screen.
            if(ListUtil.isNotOutOfBounds(msgDatas,lastVisiblePosition)){
                BaseMsgEntity baseMsgEntity = msgDatas.get(lastVisiblePosition);
                if(StringUtils.getNoneNullString(newFirstMsgId).equalsIgnoreCase(baseMsgEntity.getMsg_id())){
                    isNewMsgVisible = true;
                }
            }

            if (scrollInterface != null) {
                scrollInterface.onBottomVisible(isAtBottom);
                scrollInterface.onPositionVisible(firstVisibleItem, visibleItemCount, totalItemCount);
                scrollInterface.onNewMsgVisible(isNewMsgVisible);
            }
        }
    }

    private void jumpNativeApp(String msgId, String redictUrl) {
        // The app's scheme, code and secret are combined with the message id and redirect URL. The
        // bottom enter item passes empty strings for both of those.
        NativeAppUtil.jumpNativeApp(this, new NativeAppUtil.BasicInfo(scheme, appCode, appSecret, msgId, redictUrl), bundleId, appStoreUrl);
    }
}
