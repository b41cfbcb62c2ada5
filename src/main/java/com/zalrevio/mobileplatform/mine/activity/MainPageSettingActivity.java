/*
 * Lets the user pick which main-page entry opens first and saves that choice to the server. On
 * creation the list is filled at once from the locally cached main-page settings, and tenant apps
 * are then requested. Results of that request and of the save come back as messages on mHandler
 * and are handled in handleMessage. Tapping a row makes it the selected one, and the Save button
 * sends its code. On success the code is stored under "page_code", other screens are notified and
 * the activity closes.
 */
package com.zalrevio.mobileplatform.mine.activity;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalrevio.common.http.NetWorkUtil;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.mine.MainPageSettingUtil;
import com.zalrevio.mobileplatform.mine.adapter.MainPageSettingAdapter;
import com.zalrevio.mobileplatform.mine.entity.MainPageSettingItem;
import com.zalrevio.mobileplatform.mine.http.SettingV3HttpService;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.mobileplatform.workbench.util.WorkBenchUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.MultiStateListView;

import java.util.ArrayList;

public class MainPageSettingActivity extends SoftBaseActivity {
    /**
     * 刷新微应用列表的action
     */
    public static final String APP_LIST_CHANGED_ACTION = "APP_LIST_CHANGED_ACTION";
    /**
     * 刷新首页的action
     */
    public static final String MAIN_PAGE_SETTING_CHANGED_ACTION = "MAIN_PAGE_SETTING_CHANGED_ACTION";

    /**
     * Message code handled in handleMessage after the save request succeeds.
     */
    public static final int SET_MAIN_PAGE_SUCCESS = 257;

    public static final int SET_MAIN_PAGE_FAIL = 258;

    /**
     * Handled like a successful tenant-app refresh: the list is rebuilt and other screens
     * notified, with no new fetch.
     */
    public static final int ALERT_DIALOG_CONFIRM_CLICKED = 260;

    private ArrayList<MainPageSettingItem> datas;
    private MultiStateListView list;
    private MainPageSettingAdapter adapter;
    /**
     * Row whose code was last sent by Save; read again on success to persist that code.
     */
    private MainPageSettingItem viewSelectItem;

    /**
     * Passed to MainPageSettingUtil.buildData on each tenant-app refresh. It is set true on
     * creation and on ordinary save failures, and false after the user confirms the -1
     * save-failure dialog.
     */
    private boolean showAlert = true;
    @Override
    public void handleMessage(Message msg) {
        // Every message hides the progress dialog first, since each result ends a request that may
        // have shown it.
        hideProgressDialog();
        switch (msg.what){
            case SET_MAIN_PAGE_SUCCESS:
                if(viewSelectItem != null) {
                    // Stored only after the server accepts the code, so a failed save leaves the
                    // stored page unchanged.
                    SpfUtil.setValue("page_code",viewSelectItem.getCode());
                    MainPageSettingUtil.notifySettingActivity();
                    finish();
                }
                break;

            case SET_MAIN_PAGE_FAIL:{
                NewHttpUtil.BASE_RESPONSE base_response = (NewHttpUtil.BASE_RESPONSE) msg.obj;
                if(base_response != null) {
                    // Code -1 gets a dialog with the server message, or a default text when that
                    // message is empty; confirming the dialog refetches tenant apps with showAlert
                    // off. Any other code shows a toast and refetches with showAlert on.
                    if(base_response.code == -1) {
                        String tips = StringUtils.isNull(base_response.message) ? getResources().getString(R.string.main_page_error_tips) : base_response.message;
                        MainPageSettingUtil.showAlertDialog(tips, () -> {
                            showAlert = false;
                            getDataFromServer();
                        });
                    }else {
                        ToastUtil.showToastDefault(getBaseContext(), R.string.save_setting_fail);
                        showAlert = true;
                        getDataFromServer();
                    }
                }
            }
                break;

            // 获取租户应用成功
            case WorkBenchUtil.UPDATE_DATA_SUCCESS:
                // The list is rebuilt and other screens notified only when buildData returns true;
                // otherwise the current rows stay as shown.
                if(MainPageSettingUtil.buildData(getBaseContext(),false,showAlert,mHandler)) {
                    setData();
                    MainPageSettingUtil.notifySettingActivity();
                    MainPageSettingUtil.notifyMicroAppFragment();
                }
                break;

            // 获取租户应用失败
            case WorkBenchUtil.UPDATE_DATA_FAIL:
                ToastUtil.showToastDefault(getBaseContext(),R.string.get_data_fail);
                break;

            case ALERT_DIALOG_CONFIRM_CLICKED:
                setData();
                MainPageSettingUtil.notifySettingActivity();
                MainPageSettingUtil.notifyMicroAppFragment();
                break;
            default:
                break;
        }



    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        // initView must run before setData, because setData hands the rows to the adapter that
        // initView creates. Cached rows show at once while fresh tenant apps load.
        setContentView(R.layout.activity_main_page_setting);
        initView();
        setData();
        showAlert = true;
        getDataFromServer();
    }

    private void getDataFromServer(){
        // With no network the fetch is skipped with a toast and no progress dialog, so
        // handleMessage gets no result for it.
        if(NewHttpUtil.getInstance().getNetStatus() == NetWorkUtil.NetType.noneNet){
            ToastUtil.showToastDefault(getBaseContext(),R.string.no_net);
            return;
        }
        showProgressDialog();
        WorkBenchUtil.getTenantApp(MainPageSettingActivity.this, mHandler);
    }

    /**
     * Rebuilds the rows in place from the cached settings, reusing the same list object. A
     * non-empty cache gets one SUMMARY header row in front. For example, three cached settings
     * give four rows, and an empty cache gives no rows.
     */
    private void setData(){
        if(datas == null){
            datas = new ArrayList<>();
        } else {
            datas.clear();
        }
        if (!ListUtil.isEmpty(MySoftDataManager.getInstance().getMainPageSettings())) {
            MainPageSettingItem setting_item = new MainPageSettingItem();
            setting_item.setSelect(false);
            setting_item.setType(MainPageSettingAdapter.ItemType.SUMMARY.value());
            datas.add(setting_item);
        }
        datas.addAll(MySoftDataManager.getInstance().getMainPageSettings());
        adapter.setData(datas);
    }

    private void initView() {
        initHeadView();
        list = findViewById(R.id.list);
        adapter = new MainPageSettingAdapter(this,datas);
        adapter.setIbinderViewListener(mIbinderViewListener);
        list.setAdapter(adapter);

        list.setOnItemClickListener((parent, view, position, id) -> {
            // Clicks count only in the NORMAL list state, and the SUMMARY header row is ignored.
            if(adapter != null && adapter.getState() == MultiStateListView.State.NORMAL) {
                MainPageSettingItem setting_item = (MainPageSettingItem) adapter.getMSItem(position);
                if (setting_item != null && setting_item.getType() != MainPageSettingAdapter.ItemType.SUMMARY.value()) {
                    refeshUIByClick(setting_item);
                }
            }
        });
    }

    /**
     * Selects each row whose code matches the tapped one, ignoring case, and clears all the
     * others. Nothing is sent to the server until Save.
     */
    private void refeshUIByClick(MainPageSettingItem newItem){
        for(MainPageSettingItem setting_item:datas) {
            if (StringUtils.getNoneNullString(newItem.getCode()).equalsIgnoreCase(setting_item.getCode())) {
                setting_item.setSelect(true);
            } else {
                setting_item.setSelect(false);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void initHeadView(){
        setLeftEnableClick(true);
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(R.string.main_page_setting);

        setRightTwoVisibility(View.VISIBLE);
        setRightTwoContent(R.string.save);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DensityUtils.dip2px(20));
        params.rightMargin = DensityUtils.dip2px(12);
        setRightTwoLayoutParams(params);
        setRightTwoLayoutClickListener(view -> {
            // Takes the first selected row; if no row is selected, viewSelectItem keeps its
            // earlier value. A row with an empty code is not sent.
            for(MainPageSettingItem setting_item:datas){
                if(setting_item.isSelect()){
                    viewSelectItem = setting_item;
                    break;
                }
            }
            if(viewSelectItem != null && !TextUtils.isEmpty(viewSelectItem.getCode())) {
                // When setMainPage returns false the request was not made, and a no-network toast
                // is shown; the dialog appears only for a started request.
                if (SettingV3HttpService.setMainPage(MainPageSettingActivity.this,mHandler,viewSelectItem.getCode())) {
                    showProgressDialog();
                } else {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
                }
            }
        });
    }

    /**
     * Binds one content row, skipping header rows and out-of-range indexes. The local icon is
     * picked by comparing the row code with SettingItemCode, ignoring case, with a placeholder
     * when nothing matches. That icon is passed twice to displayImageView together with the row's
     * icon URL.
     */
    MainPageSettingAdapter.IbinderViewListener<MainPageSettingItem> mIbinderViewListener = (index, view, viewGroup, viewHolder, data) -> {
        if (data == null || viewHolder == null || !ListUtil.isNotOutOfBounds(data, index)) {
            return;
        }

        MainPageSettingItem setting_item = data.get(index);
        if (setting_item == null || setting_item.getType() == MainPageSettingAdapter.ItemType.SUMMARY.value()) {
            return;
        }

        int iconId;
        if(setting_item.getCode().equalsIgnoreCase(SettingItemCode.NEWS.value())){
            iconId = R.drawable.ic_svg_main_msg_checked;
        }else if(setting_item.getCode().equalsIgnoreCase(SettingItemCode.OFTEN_USE.value())){
            iconId = R.drawable.main_page_setting_often_use;
        }else if(setting_item.getCode().equalsIgnoreCase(SettingItemCode.MICRO_APP.value())){
            iconId = R.drawable.ic_svg_main_app_checked;
        }else if(setting_item.getCode().equalsIgnoreCase(SettingItemCode.ADDRESS.value())){
            iconId = R.drawable.ic_svg_main_contact_checked;
        }else if(setting_item.getCode().equalsIgnoreCase(SettingItemCode.MINE.value())){
            iconId = R.drawable.ic_svg_main_mine_checked;
        } else {
            iconId = R.drawable.img_placeholder_5;
        }

        MyAppUtil.displayImageView(iconId, iconId, viewHolder.icon ,setting_item.getIconUrl(), 0, false);
        viewHolder.title.setText(setting_item.getTitle());

        // The selected row shows the checked drawable; other rows show the unchecked one tinted
        // gray.
        if(setting_item.isSelect()) {
            viewHolder.select.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_checked));
        }else{
            Drawable drawable = ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_uncheck);
            drawable.setTint(Color.GRAY);
            viewHolder.select.setBackground(drawable);
        }
    };

    /**
     * Codes compared with each row's code to pick its local icon.
     */
    public enum SettingItemCode {
        //资讯
        NEWS("200100"),
        //常用
        OFTEN_USE("200101"),
        //微应用
        MICRO_APP("200200"),
        //通讯录
        ADDRESS("200300"),
        //我的
        MINE("200400");

        public String value = "";

        SettingItemCode(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }
}
