package com.zalrevio.mobileplatform.mine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.http.Constant;
import com.zalrevio.common.util.Constants;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.gray.GrayUtil;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.activity.GuideActivity;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.immersion.BarUtil;
import com.zalrevio.mobileplatform.mine.adapter.AboutAdapter;
import com.zalrevio.mobileplatform.mine.entity.AboutItem;
import com.zalrevio.mobileplatform.mine.http.SettingV3HttpService;
import com.zalrevio.mobileplatform.webapp.JumpParam;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 关于云之商APP界面
 */
public class AboutYzsActivity extends SoftBaseActivity {
    private ListView listView;
    private AboutAdapter adapter = null;
    private ArrayList<AboutItem> items = null;

    public static final int UPGRADE_SUCCESS = 97;
    public static final int UPGRADE_NO_DATA = 99;
    public static final int DOWNLOAD_SUCCESS = 100;
    public static final int DOWNLOAD_FAIL = 101;
    public static final int UPGRADE_FAIL = 98;
    private ImageView icon;
    private TextView tvVersionCode = null;
    private TextView tvEnvironment = null;
    private LinearLayout linearLayout;
    /**
     * The number of icon taps that must fall inside one three-second window to unlock developer
     * options.
     */
    public final int REPEAT_COUNT = 5;

    /**
     * Local broadcast action sent once the developer options become visible.
     */
    public static final String DEVELOP_OPTION_VISIBLE_CHANGED_ACTION = "DEVELOP_OPTION_VISIBLE_CHANGED_ACTION";
    /**
     * Local broadcast action that makes this screen rebuild its list items.
     */
    public static final String REFRESH_ITEM = "REFRESH_ITEM";

    /**
     * Each instance counts one icon tap and takes it back three seconds later, so count holds the
     * number of taps in the last three seconds.
     */
    static class RepeatClick extends Thread {
        public static volatile int count = 0;

        RepeatClick() {
            // The count goes up in the constructor, on the caller's thread, so the check that
            // follows start() already includes this tap.
            synchronized (RepeatClick.class) {
                count++;
            }
        }

        @Override
        public void run() {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {

            }
            // The count is decremented only while positive, so it never drops below zero even if
            // the sleep is interrupted early.
            synchronized (RepeatClick.class) {
                if (count > 0) {
                    count--;
                }
            }
            super.run();
        }
    }

    private BroadcastReceiver myReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the activity is finishing are ignored, so the list is
            // not rebuilt for a closing screen.
            if (isFinishing()) {
                return;
            }
            if (intent != null) {
                if (intent.getAction().equalsIgnoreCase(REFRESH_ITEM)) {
                    refreshData();
                }
            }
        }

    };

    //@ 版权
    private TextView tv_copyright;
    /**
     * 用户协议
     */
    private LinearLayout mLlUserAgreement;

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.layout_m_settings_about);
        initHead();
        initView();
    }

    @Override
    public void handleMessage(Message msg) {

    }

    @Override
    public void onDestroy() {
        hideProgressDialog();
        // The receiver is unregistered from the same application-context LocalBroadcastManager it
        // was registered with, then nulled so this block runs only once.
        if (myReceive != null) {
            LocalBroadcastManager.getInstance(MySoftDataManager.getInstance().getContext()).unregisterReceiver(myReceive);
            myReceive = null;
        }
        super.onDestroy();
    }

    public void initHead() {
        this.setLeftLayoutVisibility(View.VISIBLE);
        this.setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(getResources().getString(R.string.mine_about));
    }

    private void initView() {
        // Only REFRESH_ITEM is registered, so the receiver never sees the developer-option
        // broadcast that this screen sends.
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(REFRESH_ITEM);

        //注册广播接收
        LocalBroadcastManager.getInstance(MySoftDataManager.getInstance().getContext()).registerReceiver(myReceive, myIntentFilter);

        icon = (ImageView) AboutYzsActivity.this.findViewById(R.id.icon);
        tvVersionCode = (TextView) AboutYzsActivity.this.findViewById(R.id.tv_version);
        // The version label keeps its layout text when the version name is empty; otherwise it
        // reads, for example, "v3.2.1".
        String versionName = MyAppUtil.getExactVersionName();
        if (!TextUtils.isEmpty(versionName)) {
            tvVersionCode.setText("v" + versionName);
        }
        tvEnvironment = (TextView) findViewById(R.id.tv_enviroment);
        // Production hides the environment label; QA shows the QA text, and any other mode shows
        // the develop text.
        if (Constants.PRODUCT_MODE.PRODUCT == Constants.productMode) {
            tvEnvironment.setVisibility(View.GONE);
        } else {
            tvEnvironment.setVisibility(View.VISIBLE);
            if (Constants.PRODUCT_MODE.QA == Constants.productMode) {
                tvEnvironment.setText(getString(R.string.qa_environment));
            } else {
                tvEnvironment.setText(getString(R.string.develop_environment));
            }
        }
        // The list must exist before initAboutMeItem runs, because that method does nothing when
        // items is null.
        items = new ArrayList<AboutItem>();
        initAboutMeItem();

        linearLayout = findViewById(R.id.linearLayout);
        listView = (ListView) AboutYzsActivity.this.findViewById(R.id.listView);
        // The adapter holds the same list object that initAboutMeItem clears and refills, so
        // notifyDataSetChanged is enough to show a rebuilt list.
        adapter = new AboutAdapter(this, items);
        adapter.setBinderViewListener(iBinderViewListener);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);

        mLlUserAgreement = findViewById(R.id.ll_user_agreement);

        findViewById(R.id.tv_privacy_policy).setOnClickListener(view -> {
            //@ 隐私政策
            WebAppActivity.jumpToWebPage(new JumpParam(AboutYzsActivity.this, Constant.getV3AddressURL(true, Constant.PRIVACY_POLICY)));
        });
        findViewById(R.id.tv_user_agreement).setOnClickListener(view -> {
            //@ 用户协议
            WebAppActivity.jumpToWebPage(new JumpParam(AboutYzsActivity.this, Constant.getV3AddressURL(true, Constant.USER_AGREEMENT)));
        });

        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once the flag is stored as true, later taps are ignored and no more counter
                // threads are started.
                boolean isDevelopOptionVisible = (boolean) SpfUtil.getValue("is_develop_option_visible", false);
                if (!isDevelopOptionVisible) {
                    new RepeatClick().start();
                    // Example: taps at 0.0, 0.4, 0.8, 1.2 and 1.6 s leave the count at 5 on the
                    // fifth tap, which unlocks the options; with gaps over three seconds the
                    // earlier taps have already expired. Further fast taps before the flag is read
                    // again can repeat the toast and the broadcast.
                    if (RepeatClick.count >= REPEAT_COUNT){
                        ToastUtil.showToastDefault(getBaseContext(), R.string.enter_develop_mode);
                        SpfUtil.setValue("is_develop_option_visible", true);
                        LocalBroadcastManager.getInstance(MySoftCommonDataManager.getInstance().getContext()).sendBroadcast(new Intent(DEVELOP_OPTION_VISIBLE_CHANGED_ACTION));
                    }
                }
            }
        });


        resetCopyrightPosition();

    }

    /**
     * 校正 底部版权 位置
     */
    private void resetCopyrightPosition() {
        tv_copyright = (TextView) findViewById(R.id.tv_copyright);

        // Sleeps 300 ms first so the heights read below come from a finished layout rather than
        // zero.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // 重置 版权位置（靠底对齐）
            int screenHeight = DensityUtils.screenHeight;
            //需扣除的高度
            int cutHeight = DensityUtils.getStatusBarHeight(AboutYzsActivity.this);
            // When this activity uses the immersive bar, the bar view's height is added to the
            // screen height and no status bar height is taken off.
            if (BarUtil.INSTANCE.activityEnableBar(AboutYzsActivity.this.getClass().getSimpleName())) {
                View vStatusBar = getStatusBarView();
                if (null != vStatusBar) {
                    screenHeight += vStatusBar.getHeight();
                }
                cutHeight = 0;
            }
            final int softHeadViewVisibleHeight = mHeadView.getHeight();
            //可用的内容总高度
            final int realContentHeight = screenHeight - cutHeight - softHeadViewVisibleHeight;
            //滚动列表上部分的高度
            final int realTopHeight;
            realTopHeight = linearLayout.getHeight();

            LogUtil.i("resetCopyrightPosition", "screenHeight=" + screenHeight + " statusBarHeight=" + cutHeight + " softHeadViewHeight=" + softHeadViewVisibleHeight + " displayHeight=" + realContentHeight + " realTopHeight=" + realTopHeight);
            runOnUiThread(() -> {
                int topPadding = DensityUtils.dip2px(10f);
                //剩余高度补到版权区域的paddingTop上，使其靠底显示
                if (realContentHeight - realTopHeight > 0) {
                    topPadding += realContentHeight - realTopHeight;
                }

                if (GrayUtil.hasGray("HIDE-USER-AGREEMENT")) {
                    mLlUserAgreement.setVisibility(View.GONE);
                    tv_copyright.setPadding(0, topPadding, 0, DensityUtils.dip2px(20f));
                } else {
                    mLlUserAgreement.setPadding(0, topPadding, 0, 0);
                    mLlUserAgreement.setVisibility(View.VISIBLE);
                }
                tv_copyright.setText(getString(R.string.about_copyright, Calendar.getInstance().get(Calendar.YEAR) + ""));
            });
        }).start();
    }

    /**
     * 刷新界面数据
     */
    public void refreshData() {
        initAboutMeItem();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 初始化关于列表项目
     */
    private void initAboutMeItem() {
        if (items != null) {
            items.clear();
            // The welcome and version-check entries are always present, and the function
            // introduction is added only when its gray flag is absent, so the list holds two or
            // three items.
            items.add(new AboutItem(R.drawable.icon_about_welcome, R.string.mine_welcome, true, GuideActivity.class));
            items.add(new AboutItem(R.drawable.icon_about_version_check, R.string.version_check, true, null));
            if (!GrayUtil.hasGray("HIDE-FUNCTION-INTRODUCTION")) {
                //@ 跳转到应用发布地址的功能介绍页面
                items.add(new AboutItem(R.drawable.icon_about_introduce, R.string.mine_function_introduce, true, null));
            }
        }
    }

    @Override
    protected void onResume() {
        // Rebinding on every resume refreshes the version-check red dot and summary.
        adapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * 列表项点击处理
     */
    private AdapterView.OnItemClickListener onItemClickListener = (parent, view, position, id) -> {
        if (adapter != null) {
            AboutItem item = (AboutItem) adapter.getItem(position);
            if (item != null) {
                if (item.targetActivity != null) {
                    Intent intent = new Intent(this, item.targetActivity);
                    // Only the welcome entry gets the fromAbout extra; SINGLE_TOP reuses the
                    // target if it is already on top of the stack.
                    if (item.strRscId == R.string.mine_welcome) {
                        intent.putExtra("fromAbout", true);
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else if (item.strRscId == R.string.version_check) {
                    showProgressDialog();
                    // A false return is handled as having no network, so the toast is shown and
                    // the progress dialog closed here; on a true return the dialog stays open.
                    boolean ret = SettingV3HttpService.upgrade(this, mHandler, 1);
                    if (!ret) {//没网络
                        ToastUtil.showToastDefault(getBaseContext(),R.string.no_net);
                        hideProgressDialog();
                    }

                } else if (item.strRscId == R.string.mine_function_introduce) {

                    // The publish URL is read from preferences and defaults to "".
                    String yzsAppPublishUrl = (String) SpfUtil.getValue("yzs_app_publish_url", "");
                    WebAppActivity.jumpToWebPage(new JumpParam(AboutYzsActivity.this, yzsAppPublishUrl));//跳转到H5的功能介绍页面

                } else if (item.strRscId == R.string.mine_privacy_policy) {
                     //@ 隐私政策
                    WebAppActivity.jumpToWebPage(new JumpParam(AboutYzsActivity.this, Constant.getV3AddressURL(true, Constant.PRIVACY_POLICY)));

                } else {
                    // Any entry that has no target and matches none of the text ids above only
                    // shows a message.
                    ToastUtil.showToastDefault(getBaseContext(), R.string.develop_tips);
                }
            }
        }
    };

    private AboutAdapter.IBinderViewListener iBinderViewListener = (position, view, group, holder, list) -> {
        // Binding checks the position is inside the list, so a stale position leaves the row
        // unbound.
        if (ListUtil.isNotOutOfBounds(list, position)) {
            AboutItem item = list.get(position);
            if (item != null) {
                // A resource id of zero or below clears the icon background instead of setting
                // one.
                if (item.iconRscId > 0) {
                    holder.icon.setBackgroundResource(item.iconRscId);
                } else {
                    holder.icon.setBackground(null);
                }
                holder.title.setText(item.strRscId);
                // 判断是否有红点
                if (item.strRscId == R.string.version_check && RedDotUtil.getInstance().isHaveNewVersion()) {

                    holder.rightImage.setVisibility(View.VISIBLE);
                    holder.summary.setText(R.string.version_check_have_new_can_use);
                } else {
                    holder.rightImage.setVisibility(View.INVISIBLE);
                    holder.summary.setText("");
                }
            }
        }
    };
}
