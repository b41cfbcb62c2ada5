/*
 * Builds the settings screen: a list of HeaderItem rows shown through SettingAdapter, with taps
 * leading to other screens or to cache clearing, logout and account switching. Rows are rebuilt by
 * initPageItem on the UI thread. getItemDataFromCache then measures the cache on a background
 * thread and posts BUILD_PAGE_ITEM_SUCCESS, so handleMessage hands the list to the adapter. The
 * same rebuild-then-refresh pair runs when one of three local broadcasts arrives, when the red-dot
 * content observer fires, and after a successful cache deletion. headerItems and cacheSize are
 * shared between the UI thread and worker threads, and the row binder reads cacheSize when drawing
 * the clear-cache row. The receiver and observer are registered in onCreate and released in
 * onDestroy.
 */
package com.zalrevio.mobileplatform.mine.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.util.Constants;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.gray.GrayUtil;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.activity.LoginUtil;
import com.zalrevio.mobileplatform.activity.RedDotObserver;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.activity.TwoBtnPromptDialog;
import com.zalrevio.mobileplatform.analysis.AnalysisUtil;
import com.zalrevio.mobileplatform.file.util.FileReaderHelper;
import com.zalrevio.mobileplatform.mine.AboutYzsActivity;
import com.zalrevio.mobileplatform.mine.AccountSecurityActivity;
import com.zalrevio.mobileplatform.mine.MainPageSettingUtil;
import com.zalrevio.mobileplatform.mine.MultiLangUtil;
import com.zalrevio.mobileplatform.mine.RedDotUtil;
import com.zalrevio.mobileplatform.mine.adapter.SettingAdapter;
import com.zalrevio.mobileplatform.mine.entity.HeaderItem;
import com.zalrevio.mobileplatform.mine.entity.MainPageSettingItem;
import com.zalrevio.mobileplatform.schedule.activity.ScheduleSetting;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.util.ContentUrl;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.MySoftPop;

import java.io.File;
import java.util.ArrayList;

/**
 * 设置页面(包含多语言设置)
 */
public class SettingActivity extends SoftBaseActivity {
    /**
     * Message code posted by the cache-deletion thread; its obj carries the Boolean outcome that
     * handleMessage checks.
     */
    public static final int DEL_CACHE = 801;
    /**
     * Message code posted once cache sizing and main-page data building finish; handleMessage
     * answers it with refreshUI.
     */
    public static final int BUILD_PAGE_ITEM_SUCCESS = 800;
    private ListView listView;
    //页面items
    private ArrayList<HeaderItem> headerItems = null;
    /**
     * Built in initView around the same headerItems instance that initPageItem later clears and
     * refills; refreshUI passes that list back in through setData.
     */
    private SettingAdapter headerAdapter;
    //缓存大小(本地缓存目录和文件阅读目录)
    private String cacheSize = "0M";
    /**
     * Each of the three actions, matched case-insensitively, must also be added to the filter in
     * onCreate, or this receiver never sees it; every match rebuilds the rows and recomputes the
     * cache size.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Once the screen is finishing there is nothing to redraw, so no rebuild or worker
            // thread is started.
            if (isFinishing()) {
                return;
            }
            if ("MIME_INFO_CHANGED_ACTION".equalsIgnoreCase(intent.getAction()) || "DEVELOP_OPTION_VISIBLE_CHANGED_ACTION".equalsIgnoreCase(intent.getAction())
                    || "MAIN_PAGE_SETTING_CHANGED_ACTION".equalsIgnoreCase(intent.getAction())) {
                initPageItem();
                getItemDataFromCache();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("MIME_INFO_CHANGED_ACTION");
        filter.addAction("DEVELOP_OPTION_VISIBLE_CHANGED_ACTION");
        filter.addAction("MAIN_PAGE_SETTING_CHANGED_ACTION");
        // Registered on the LocalBroadcastManager of the shared common context; onDestroy
        // unregisters through the same instance, so the receiver outlives no screen.
        LocalBroadcastManager.getInstance(MySoftCommonDataManager.getInstance().getContext()).registerReceiver(myReceiver, filter);
        // The observer runs the same rebuild-and-refresh pair as the receiver, and it is given
        // mHandler.
        mDotObserver = new RedDotObserver(mHandler, () -> {
            initPageItem();
            getItemDataFromCache();
        });
        // With notifyForDescendants set to true, changes under child URIs of MINE_RED_DOT_CHANGED
        // also fire the observer.
        MySoftDataManager.getInstance().getContext().getContentResolver().registerContentObserver(ContentUrl.MINE_RED_DOT_CHANGED, true, mDotObserver);
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_about_me_setting);
        // Rows must exist before initView, because the adapter is constructed with headerItems;
        // the async refresh comes last so that the adapter it updates is already in place.
        initPageItem();
        initView();
        getItemDataFromCache();
    }

    private void initView() {
        initHeadView();
        listView = (ListView) findViewById(R.id.listView_mine);
        headerAdapter = new SettingAdapter(this, headerItems, false);
        headerAdapter.setIbinderViewListener(mIbinderViewListener);
        listView.setAdapter(headerAdapter);
        listView.setOnItemClickListener(itemClicklistener);
    }

    private void initHeadView() {
        this.setLeftEnableClick(true);
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(R.string.mine_settings);
    }

    //页面item元素
    private void initPageItem() {
        // The list is cleared and refilled rather than replaced, so repeated calls do not pile up
        // duplicate rows and any holder of this instance sees the new rows.
        if (headerItems == null) {
            headerItems = new ArrayList<>();
        }
        headerItems.clear();
        // One CATEGORY object is added several times as a spacer; the binder and click handler
        // read nothing from CATEGORY rows, so the shared reference is harmless.
        HeaderItem space = new HeaderItem(SettingAdapter.ItemType.CATEGORY.value());
        headerItems.add(space);
        headerItems.add(new HeaderItem(SettingAdapter.ItemType.TOP.value(), R.string.mine_account, R.drawable.security_icon, AccountSecurityActivity.class));
        HeaderItem item = new HeaderItem(SettingAdapter.ItemType.BOTTOM.value(), R.string.mine_new_msg_notice, R.drawable.msg_notice_icon, NewMsgNoticeActivity.class);
        headerItems.add(item);
        headerItems.add(space);
        headerItems.add(new HeaderItem(SettingAdapter.ItemType.TOP_BOTTOM.value(), R.string.yzs_main_page, -1, MainPageSettingActivity.class));
        // SUMMARY rows have no target and the click handler skips them; the binder sets their
        // summary text from titleSrcId.
        headerItems.add(new HeaderItem(SettingAdapter.ItemType.SUMMARY.value(), R.string.yzs_main_page_summary, -1, null));
        headerItems.add(space);
        //日程设置
        headerItems.add(new HeaderItem(SettingAdapter.ItemType.TOP_BOTTOM.value(), R.string.schedule, -1, ScheduleSetting.class));
        headerItems.add(space);
        // A null target sends taps on this row to the clear-cache prompt, and the binder shows
        // cacheSize as its right label.
        item = new HeaderItem(SettingAdapter.ItemType.BOTTOM.value(), R.string.setting_clear_cache, R.drawable.clear_cache_icon, null);
        headerItems.add(item);
        // The multi-language row and its spacer appear only when the gray list contains
        // "multi-language".
        if (GrayUtil.getGray().contains("multi-language")) {
            headerItems.add(space);
            headerItems.add(new HeaderItem(SettingAdapter.ItemType.TOP_BOTTOM.value(), R.string.multi_lang, -1, MultiLangActivity.class));
        }
        headerItems.add(space);
        headerItems.add(new HeaderItem(SettingAdapter.ItemType.TOP_BOTTOM.value(), R.string.mine_about, R.drawable.about_icon, AboutYzsActivity.class));
        headerItems.add(space);
        headerItems.add(new HeaderItem(SettingAdapter.ItemType.TOP_BOTTOM.value(), R.string.setting_switch_account, -1, null));
        // Read with a default of false. A DEVELOP_OPTION_VISIBLE_CHANGED_ACTION broadcast triggers
        // a rebuild, which reads this flag again and adds or drops the developer row.
        Boolean isDevelopOption = (boolean) SpfUtil.getValue("is_develop_option_visible", false);
        LogUtil.i(getClass(), "is_develop_option_visible=" + isDevelopOption);
        if (isDevelopOption) {
            headerItems.add(space);
            headerItems.add(new HeaderItem(SettingAdapter.ItemType.TOP_BOTTOM.value(), R.string.develop_menu, R.drawable.develop, DevelopActivity.class));
        }
        // The logout row always comes last and has no spacer before it.
        headerItems.add(new HeaderItem(SettingAdapter.ItemType.LOGIN_OUT_ITEM.value(), R.string.login_label_out, -1, null));
    }

    //获取数据
    private void getItemDataFromCache() {
        //计算缓存大小并构建首页设置数据，完成后通知UI刷新
        new Thread(() -> {
            try {
                // The total is the app cache directory plus the file-reader root when that exists.
                // For example, 3 MB plus 2 MB gives 5 MB, which FormatFileSize turns into a
                // string. Until this thread first finishes, the row shows "0M".
                long size = FileUtil.getFileSize(getApplicationContext().getCacheDir());
                File file = new File(FileReaderHelper.INSTANCE.fileReaderRoot());
                if (file.exists()) {
                    size = size + FileUtil.getFileSize(file);
                }
                cacheSize = FileUtil.FormatFileSize(size);
                // Runs on the same worker thread before the message is posted, so the refresh only
                // happens after this call returns or throws.
                MainPageSettingUtil.buildData(getBaseContext(), true, false, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sent outside the try, so the list still refreshes when sizing throws; in that case
            // cacheSize keeps its previous text.
            mHandler.sendEmptyMessage(BUILD_PAGE_ITEM_SUCCESS);
        }).start();
    }

    //UI呈现
    private void refreshUI() {
        // Guards against a refresh message that arrives before initView has created the adapter.
        if (headerAdapter != null) {
            headerAdapter.setData(headerItems);
        }
    }

    private RedDotObserver mDotObserver;

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            //数据处理完毕，通知UI刷新
            case BUILD_PAGE_ITEM_SUCCESS:
                refreshUI();
                break;
            case DEL_CACHE:
                // Dismisses the progress dialog that showClearCachePrompt opened, whatever the
                // outcome.
                hideProgressDialog();
                if (msg.obj != null && msg.obj instanceof Boolean) {
                    boolean result = (boolean) msg.obj;
                    // On success the rows are rebuilt and the cache measured again, so the row
                    // shows the new size; on failure only a toast appears and the old size stays.
                    if (result) {
                        initPageItem();
                        getItemDataFromCache();
                    } else {
                        ToastUtil.showToastDefault(SettingActivity.this.getBaseContext(), R.string.setting_clear_fail);
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Called by the adapter for each row it draws. For the standard row types, the red dot, right
     * image and right label are reset first, because a reused holder still carries the last row's
     * state. The row's titleSrcId then selects the extra content.
     */
    private SettingAdapter.IbinderViewListener<HeaderItem> mIbinderViewListener = (position, convertView, parent, holder, listData) -> {
        if (ListUtil.isNotOutOfBounds(listData, position)) {
            HeaderItem headerItem = listData.get(position);
            if (headerItem == null) {
                return;
            }
            int type = headerItem.getType();
            // CENTER is accepted here even though initPageItem never builds a CENTER row.
            if (type == SettingAdapter.ItemType.TOP.value() || type == SettingAdapter.ItemType.CENTER.value() || type == SettingAdapter.ItemType.BOTTOM.value() || type == SettingAdapter.ItemType.TOP_BOTTOM.value()) {
                holder.redDot.setVisibility(View.GONE);
                holder.leftLabel.setText(getString(headerItem.getTitleSrcId()));
                ViewUtil.setBackground(holder.rightImg, null);
                holder.rightLabel.setText("");

            }
            if (type == SettingAdapter.ItemType.SUMMARY.value()) {
                holder.summary.setText(headerItem.getTitleSrcId());
            }
            // The account row shows a protected or unprotected icon and label, and its red dot
            // follows isShowOpenProtectDot separately from the protection state.
            if (headerItem.getTitleSrcId() == R.string.mine_account) {
                if (RedDotUtil.getInstance().isOpenAccountProtect()) {
                    holder.rightImg.setBackgroundResource(R.drawable.icon_protect);
                    holder.rightLabel.setText(R.string.security_protected);
                } else {
                    holder.rightImg.setBackgroundResource(R.drawable.icon_no_protect);
                    holder.rightLabel.setText(R.string.security_no_protect);
                }
                if (RedDotUtil.getInstance().isShowOpenProtectDot()) {
                    holder.redDot.setVisibility(View.VISIBLE);
                } else {
                    holder.redDot.setVisibility(View.GONE);
                }

            } else if (headerItem.getTitleSrcId() == R.string.setting_clear_cache) {
                holder.rightLabel.setText(cacheSize);
            } else if (headerItem.getTitleSrcId() == R.string.mine_about) {
                // Prefixed with "v", so a version name of 3.2.1 shows as "v3.2.1".
                holder.rightLabel.setText("v" + MyAppUtil.getVersionName());
                if (RedDotUtil.getInstance().isNeedShowNewVersionDot()) {
                    holder.redDot.setVisibility(View.VISIBLE);
                } else {
                    holder.redDot.setVisibility(View.GONE);
                }
            } else if (headerItem.getTitleSrcId() == R.string.yzs_main_page) {
                //默认展示：消息
                MainPageSettingItem item = MainPageSettingUtil.getSelectItem();
                // Falls back to the setting_msg label when no main-page item is selected or its
                // title is empty.
                if (item == null || TextUtils.isEmpty(item.getTitle())) {
                    holder.rightLabel.setText(R.string.setting_msg);
                } else {
                    holder.rightLabel.setText(item.getTitle());
                }

            } else if (headerItem.getTitleSrcId() == R.string.multi_lang) {
                holder.rightLabel.setText(MultiLangUtil.getCurrentLabel());
            } else if (headerItem.getTitleSrcId() == R.string.mine_new_msg_notice) {
                //华为推送红点，在子线程中判断
                new Thread(() -> {
                    // Each bind of this row starts its own thread. The result is applied on the UI
                    // thread, and nothing is applied when the screen is finishing.
                    final boolean isShowHMSDot = RedDotUtil.getInstance().isShowHMSDot();
                    if (!isFinishing()) {
                        runOnUiThread(() -> {
                            if (isShowHMSDot) {
                                holder.redDot.setVisibility(View.VISIBLE);

                            } else {
                                holder.redDot.setVisibility(View.GONE);
                            }
                        });
                    }
                }).start();
            }
        }
    };

    //点击
    private AdapterView.OnItemClickListener itemClicklistener = (adapterView, view, position, l) -> {
        // The click position indexes headerItems directly, so it relies on the adapter showing
        // that list in the same order.
        if (ListUtil.isNotOutOfBounds(headerItems, position)) {
            HeaderItem obj = headerItems.get(position);
            if (obj == null) return;
            Intent intent;
            if (obj.getType() != SettingAdapter.ItemType.CATEGORY.value() && obj.getType() != SettingAdapter.ItemType.SUMMARY.value()) {
                if (obj.getTargetActivity() != null) {
                    // Opening About clears the new-version flag and calls notifyUIChange before
                    // the screen starts.
                    if (obj.getTitleSrcId() == R.string.mine_about) {
                        RedDotUtil.getInstance().setBaseOnNewVersionFlag(false);
                        RedDotUtil.getInstance().notifyUIChange();
                    }
                    intent = new Intent(this, obj.getTargetActivity());
                    // FLAG_ACTIVITY_SINGLE_TOP stops a second instance of the target from being
                    // stacked when it is already on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else {
                    if (obj.getTitleSrcId() == R.string.setting_clear_cache) {
                        //清除缓存
                        showClearCachePrompt();
                    } else if (obj.getTitleSrcId() == R.string.login_label_out) {
                        // In MONKEY user mode, taps on logout do nothing, so no prompt appears.
                        if (Constants.USER_MODE.MONKEY != Constants.userMode) {
                            //退出登录
                            showLoginOutPrompt();
                        }
                    } else if (obj.getTitleSrcId() == R.string.setting_switch_account) {
                        //切换账户
                        goToSwitchAccount(this);
                    } else {
                        // Each no-target row that initPageItem builds is matched above; this toast
                        // covers any other clickable row without a target.
                        ToastUtil.showToastDefault(getBaseContext(), R.string.develop_tips);
                    }
                }
            }
        }
    };

    //前往切换账户
    public static void goToSwitchAccount(Activity activity) {
        if (activity == null) {
            return;
        }
        AnalysisUtil.eventTriggered("20000_10_01", AnalysisUtil.EventType.EVENT_TYPE_COUNT);
        boolean isShowDialog = (boolean) SpfUtil.getValue("show_switch_account_dialog_already", false);
        if (isShowDialog) {
            Intent intent = new Intent(activity, SwitchAccountActivity.class);
            activity.startActivity(intent);
        } else {
            MySoftPop.Config config = new MySoftPop.Config();
            config.setTitle(R.string.sa_dialog_title);
            config.setContent(R.string.sa_dialog_content);
            config.setOneBtnLabel(R.string.sa_dialog_btn);
            config.setBackgroundDimEnable(true);
            config.setOutSideCancel(false);
            config.setOneClick(() -> {
                Intent intent = new Intent(activity, SwitchAccountActivity.class);
                activity.startActivity(intent);
                return null;
            });
            MySoftPop.INSTANCE.showOneBtnEasePop(activity, config);
            // The flag is saved as soon as the popup is shown, not when its button is clicked.
            SpfUtil.setValue("show_switch_account_dialog_already", true);
        }
    }

    //退出登录弹窗提示
    private void showLoginOutPrompt() {
        final TwoBtnPromptDialog dialog = new TwoBtnPromptDialog(SettingActivity.this);
        dialog.setPromptLeftBtnText(R.string.cancel);
        dialog.setPromptRightBtnText(R.string.ok);
        dialog.setPromptLeftBtnClick(view -> dialog.closePromptDialog());
        // Confirming closes the dialog, records the analytics event, then calls LoginUtil.logout
        // with this screen.
        dialog.setPromptRightBtnClick(v -> {
            dialog.closePromptDialog();
            AnalysisUtil.eventTriggered("20000_04_04", AnalysisUtil.EventType.EVENT_TYPE_COUNT);
            LoginUtil.logout(SettingActivity.this);
        });
        dialog.showPromptDialog(R.string.setting_logout);
    }

    //清除缓存弹窗提示
    private void showClearCachePrompt() {
        final TwoBtnPromptDialog dialog = new TwoBtnPromptDialog(SettingActivity.this);
        dialog.setPromptLeftBtnText(R.string.cancel);
        dialog.setPromptLeftBtnClick(view -> dialog.closePromptDialog());
        dialog.setPromptRightBtnText(R.string.ok);
        // Confirming logs the event, swaps the prompt for a progress dialog and deletes the cache
        // off the UI thread; DEL_CACHE later hides the progress dialog.
        dialog.setPromptRightBtnClick(v -> {
            AnalysisUtil.eventTriggered("20000_04_03", AnalysisUtil.EventType.EVENT_TYPE_COUNT);
            dialog.closePromptDialog();
            showProgressDialog();
            new Thread(() -> {
                // Stays false when the first deletion throws, so handleMessage shows the failure
                // toast.
                Boolean result = false;
                try {
                    result = FileUtil.deleteFile(getApplicationContext().getCacheDir());
                    // The && skips the second deletion once the first fails. For example, true for
                    // the cache dir and false for the reader root gives false, so the failure
                    // toast appears.
                    result = result && FileUtil.deleteFile(new File(FileReaderHelper.INSTANCE.fileReaderRoot()));
                } catch (Exception ignored) {

                }
                // obtainMessage puts the Boolean into obj, which is the shape the DEL_CACHE case
                // checks for.
                mHandler.sendMessage(mHandler.obtainMessage(DEL_CACHE, result));
            }).start();
        });
        dialog.showPromptDialog(R.string.setting_clear_cache_tip, TwoBtnPromptDialog.ContentPosition.LEFT);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing both fields after unregistering means any later pass through onDestroy skips
        // both blocks.
        if (myReceiver != null) {
            LocalBroadcastManager.getInstance(MySoftCommonDataManager.getInstance().getContext()).unregisterReceiver(myReceiver);
            myReceiver = null;
        }
        if (mDotObserver != null) {
            MySoftDataManager.getInstance().getContext().getContentResolver().unregisterContentObserver(mDotObserver);
            mDotObserver = null;
        }
    }


}
