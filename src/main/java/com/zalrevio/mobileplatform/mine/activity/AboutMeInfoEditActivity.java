/*
 * Shows and edits the signed-in user's profile: a header with avatar, name and sex read from
 * preferences, a tab strip with one tab per tenant or organization entry, and a list of the
 * selected entry's contact fields. On creation it first renders the cached values, then requests
 * the user's contact details; on success it rebuilds the per-entry item lists, writes the first
 * entry's name, sex and avatar back to preferences and re-renders everything. Name and sex are
 * edited in dialogs that send an edit request, and the outcomes arrive in handleMessage as message
 * codes. A local broadcast receiver refreshes the header when the profile changes elsewhere, and
 * on destroy the screen sends that same broadcast if anything changed.
 */
package com.zalrevio.mobileplatform.mine.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.siyamed.shapeimageview.RoundedImageView;
import com.hyphenate.easeui.utils.PinYinUtil;
import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.Constants;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.contact.activity.ContactDetailV3Activity;
import com.zalrevio.mobileplatform.contact.adapter.PersonInfoListAdapter;
import com.zalrevio.mobileplatform.contact.entity.BaseContact;
import com.zalrevio.mobileplatform.contact.entity.ContactDetails;
import com.zalrevio.mobileplatform.contact.entity.CustomField;
import com.zalrevio.mobileplatform.contact.entity.PersonInfoInTenant;
import com.zalrevio.mobileplatform.contact.entity.PersonInfoItem;
import com.zalrevio.mobileplatform.contact.http.AddressHttpService;
import com.zalrevio.mobileplatform.contact.net.ContactManager;
import com.zalrevio.mobileplatform.contact.view.HorizontalScrollTab;
import com.zalrevio.mobileplatform.mine.http.SettingV3HttpService;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.mobileplatform.workbench.adapter.EnterpriseListAdapter;
import com.zalrevio.util.DrawableUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.UriCodecUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

public class AboutMeInfoEditActivity extends SoftBaseActivity {
    /**
     * Message codes for the outcome of a name or sex edit request; handleMessage switches on them,
     * and each hides the progress dialog shown when the request was sent.
     */
    public static final int EDIT_INFO_FAIL = 528;
    public static final int EDIT_INFO_NO_DATA = 529;
    public static final int EDIT_INFO_SUCCESS = 530;

    /**
     * Local broadcast action that this screen both listens for (to refresh its header) and sends
     * from onDestroy when the profile changed.
     */
    public static final String MIME_INFO_CHANGED_ACTION = "MIME_INFO_CHANGED_ACTION";


    /**
     * 头像
     **/
    private RelativeLayout iconLayout;

    /**
     * 缓存中的昵称
     **/
    private String name;
    /**
     * 缓存中的性别
     **/
    private int sex;
    /**
     * 缓存中的头像图片地址
     **/
    private String avatar;

    /**
     * 昵称
     **/
    private RelativeLayout nameLayout;
    /**
     * 性别
     **/
    private RelativeLayout sexLayout;

    /**
     * 编辑昵称时用于显示的弹窗
     **/
    private AlertDialog editNamePopupWindow;
    /**
     * 编辑性别时用于显示的弹窗
     **/
    private AlertDialog editSexPopupWindow;

    /**
     * 编辑信息后是否更新了信息
     * true:更新
     * false:未更新
     **/
    private boolean infoChanged = false;

    /**
     * 编辑信息页面多组织多租户展示ListView
     **/
    private ListView multi_tenant_info_list;

    /**
     * 多组织多租户展示数据来源：服务器
     **/
    private ArrayList<ContactDetails> multi_tenant_list_from_server;

    /**
     * Adapter for the list below the header; it is backed by personInfoItems and stays null until
     * initView runs, which setMuLTenantListData checks.
     */
    private PersonInfoListAdapter mMuLTenantListAdapter;
    /**
     * 多组织多租户展示ListView头部view
     **/
    private View listHeadView = null;
    /**
     * 多组织多租户个人信息对象集合
     */
    private ArrayList<PersonInfoInTenant> meInfoInTenants;

    /**
     * Tab strip inside the list header; refreshTenantTab hides it when there are no entries and
     * otherwise builds one tab per entry.
     */
    private HorizontalScrollTab tenants_tab;
    /**
     * 当前tab index
     **/
    private int currentTabPositon = 0;

    /**
     * Needs initView to have run first, because the cached render below touches listHeadView and
     * tenants_tab.
     */
    private void getMeInfoFromServerOrTransfer() {

        if (multi_tenant_list_from_server == null) {
            multi_tenant_list_from_server = new ArrayList<>();
        }
        // Draws the cached header straight away so the screen is not blank while the request is
        // pending; on the first call meInfoInTenants is still null, so the tab strip is hidden.
        refreshUIByDataFromTransfer();
        // Emptied before being handed to the request, so the success path in handleMessage reads
        // only the entries from this request.
        multi_tenant_list_from_server.clear();
        String userId = (String) SpfUtil.getValue("user_id", "");

        // A false return means the request was not sent; the cached render above then stays as it
        // is and only a no-network toast is shown.
        if (!AddressHttpService.getContactDetail(this, mHandler, "", "", userId, multi_tenant_list_from_server, true)) {
            ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
        }
    }

    private void refreshUIByDataFromTransfer() {
        refreshComInfoListByTransfer();
        refreshTenantTab();
    }

    /**
     * Called on a successful detail response. The order matters: buildMeInfoDataFromServer writes
     * the first entry's name, sex and avatar to preferences, and only after that does reloading
     * the cache give the header the server's values.
     */
    private void refreshUIByDataFromServer() {

        buildMeInfoDataFromServer();
        initCommonDataFromCache();

        refreshComInfoListByTransfer();

        refreshTenantTab();

        refreshMuLTenantListByDataFromServer();
    }

    /**
     * 刷新多组织多租户集合信息list
     */
    private void refreshMuLTenantListByDataFromServer() {
        //建立数据关联
        setMuLTenantListData();
    }

    /**
     * Copies the selected entry's items into the adapter's backing list and hands them to the
     * adapter; an out-of-range currentTabPositon, such as 2 when only two entries exist, leaves
     * the list unchanged.
     */
    private void setMuLTenantListData() {
        //建立数据关联
        if (mMuLTenantListAdapter == null) return;
        if (ListUtil.isNotOutOfBounds(meInfoInTenants, currentTabPositon)) {
            personInfoItems.clear();
            personInfoItems.addAll(meInfoInTenants.get(currentTabPositon).getInfoItems());
            mMuLTenantListAdapter.setData(meInfoInTenants.get(currentTabPositon).getInfoItems());
        }
    }

    /**
     * Three cases: no entries hides the strip; one entry shows a single fixed tab with no click
     * handling; several entries get one tab each, click listeners and a highlight on the current
     * position.
     */
    private void refreshTenantTab() {
        if (ListUtil.isEmpty(meInfoInTenants)) {
            tenants_tab.setVisibility(View.GONE);
            return;
        }
        if (meInfoInTenants.size() == 1) {
            tenants_tab.setVisibility(View.VISIBLE);
            tenants_tab.removeAllTabs();
            // With an org name the label becomes the enterprise-info string followed by the name
            // in parentheses, for example "<label>(Sales)"; without one only the label is shown.
            if (TextUtils.isEmpty(meInfoInTenants.get(0).getOrgName()))
                tenants_tab.addTab("", getString(R.string.contact_ent_info), 0);
            else
                tenants_tab.addTab("", getString(R.string.contact_ent_info) + "(" + meInfoInTenants.get(0).getOrgName() + ")", 0);
            tenants_tab.getView(0).setTextColor(ContextCompat.getColor(this, R.color.main_text_color));
        } else {
            // Unlike the single-entry branch, removeAllTabs is not called here before the entry
            // tabs are added.
            tenants_tab.setVisibility(View.VISIBLE);
            tenants_tab.addTabs(meInfoInTenants);
            bindTabItemClickListener();
            // The guard keeps a position left over from an earlier, longer list from indexing past
            // the tabs.
            if (currentTabPositon < meInfoInTenants.size()) {
                updateIndicator(currentTabPositon);
            }
        }
    }

    /**
     * 绑定Tab项点击事件
     */
    private void bindTabItemClickListener() {
        // The loop index is copied into a final local so each posted task and click listener keeps
        // its own tab position.
        for (int l = 0; l < meInfoInTenants.size(); l++) {
            final int position = l;
            // Posting to the tab's view defers registering the listener until that view's queued
            // work runs, after the tabs have been added.
            tenants_tab.getView(l).post(new Runnable() {
                @Override
                public void run() {
                    tenants_tab.setOnTabItemClickListener(position, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Stored so later refreshes, such as a new server response, keep
                            // showing the tab the user picked.
                            currentTabPositon = position;
                            updateIndicator(position);
                            if (!ListUtil.isEmpty(meInfoInTenants)) {
                                refreshMuLTenantListByDataFromServer();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * 选中选项tab的视觉更新
     */
    private void updateIndicator(int position) {
        // Every tab is first reset to the fixed unselected color, then only the chosen one gets
        // the main text color; position must be a valid tab index.
        for (int i = 0; i < tenants_tab.getViews().size(); i++) {
            tenants_tab.getView(i).setTextColor(Color.parseColor("#a3a5a8"));
        }
        tenants_tab.getView(position).setTextColor(ContextCompat.getColor(this, R.color.main_text_color));
    }

    /**
     * 从服务器加载获取的多组织多租户信息，准备绑定list
     */
    private void buildMeInfoDataFromServer() {
        // Rebuilds the per-entry data from scratch on each call; an empty server list leaves
        // meInfoInTenants empty, which later hides the tab strip.
        if (meInfoInTenants == null) {
            meInfoInTenants = new ArrayList<>();
        }
        meInfoInTenants.clear();

        if (multi_tenant_list_from_server.size() == 0) {
            return;
        }
        for (int i = 0; i < multi_tenant_list_from_server.size(); i++) {

            PersonInfoInTenant personInfoInTenant = new PersonInfoInTenant();
            personInfoInTenant.setTenantId(multi_tenant_list_from_server.get(i).getTenantId());
            personInfoInTenant.setTenantName(multi_tenant_list_from_server.get(i).getTenantName());
            personInfoInTenant.setOrgId(multi_tenant_list_from_server.get(i).getOrgId());
            personInfoInTenant.setOrgName(multi_tenant_list_from_server.get(i).getOrgName());

            ArrayList<PersonInfoItem> infoItems = new ArrayList<>();

            // Only the first entry's basic profile is written to preferences; null name and avatar
            // become empty strings, and the avatar also passes through UriCodecUtil.dealUrl before
            // it is stored.
            if (i == 0) {//缓存第一条数据的基本资料
                SpfUtil.setValue("name", StringUtils.getNoneNullString(multi_tenant_list_from_server.get(i).getName()));
                SpfUtil.setValue("sex", multi_tenant_list_from_server.get(i).getSex());
                SpfUtil.setValue("avatar", UriCodecUtil.dealUrl(StringUtils.getNoneNullString(multi_tenant_list_from_server.get(i).getAvatar())));
            }
            //手机号
            if (!TextUtils.isEmpty(multi_tenant_list_from_server.get(i).getPhone())) {
                infoItems.add(new PersonInfoItem(-1, getString(R.string.contact_mobile_phone), multi_tenant_list_from_server.get(i).getPhone()));
            }
            //邮箱
            if (!TextUtils.isEmpty(multi_tenant_list_from_server.get(i).getEmail())) {
                infoItems.add(new PersonInfoItem(-1, getString(R.string.contact_mail), multi_tenant_list_from_server.get(i).getEmail()));
            }
            //部门
            if (!ListUtil.isEmpty(multi_tenant_list_from_server.get(i).getOrg())) {
                // Each department path becomes its own row, with node names joined by "-": a path
                // of [Head Office, Sales, East] becomes "Head Office-Sales-East". Empty paths and
                // paths that join to an empty string add no row.
                for (int k = 0; k < multi_tenant_list_from_server.get(i).getOrg().size(); k++) {
                    StringBuilder department = new StringBuilder();

                    ArrayList<BaseContact> contact = multi_tenant_list_from_server.get(i).getOrg().get(k);
                    if (!ListUtil.isEmpty(contact)) {
                        for (int j = 0; j < contact.size(); j++) {
                            // The last name in a path gets no trailing separator, so a one-node
                            // path such as [Sales] yields just "Sales".
                            if (j == contact.size() - 1) {
                                department.append(contact.get(j).getName());
                            } else {
                                department.append(contact.get(j).getName()).append("-");
                            }
                        }
                        if (!TextUtils.isEmpty(department.toString())) {
                            infoItems.add(new PersonInfoItem(-1, getString(R.string.contact_department), department.toString()));
                        }
                    }
                }
            }
            //工号
            if (!TextUtils.isEmpty(multi_tenant_list_from_server.get(i).getUserCode())) {
                infoItems.add(new PersonInfoItem(-1, getString(R.string.contact_user_code), multi_tenant_list_from_server.get(i).getUserCode()));
            }
            //企业微信id
            if (!TextUtils.isEmpty(multi_tenant_list_from_server.get(i).getQyWxUserId())) {
                infoItems.add(new PersonInfoItem(-1, getString(R.string.contact_qy_wx_id), multi_tenant_list_from_server.get(i).getQyWxUserId()));
            }
            //yzs用户编码
            if (!TextUtils.isEmpty(multi_tenant_list_from_server.get(i).getYzsUserCode())) {
                infoItems.add(new PersonInfoItem(-1, getString(R.string.contact_yzs_user_code), multi_tenant_list_from_server.get(i).getYzsUserCode()));
            }
            //自定义属性
            ArrayList<CustomField> customFields = multi_tenant_list_from_server.get(i).getCustomFields();
            // Custom fields come after the fixed rows; a field is skipped when it is null or its
            // value is empty, and the field object is kept on the row.
            if (!ListUtil.isEmpty(customFields)) {
                for (int k = 0; k < customFields.size(); k++) {
                    CustomField dataCustomField = customFields.get(k);
                    if (dataCustomField != null && !TextUtils.isEmpty(dataCustomField.value)) {
                        PersonInfoItem personInfoItem = new PersonInfoItem(-1, dataCustomField.label, dataCustomField.value);
                        personInfoItem.setCustomField(dataCustomField);
                        infoItems.add(personInfoItem);
                    }
                }
            }
            personInfoInTenant.setInfoItems(infoItems);
            meInfoInTenants.add(personInfoInTenant);
        }
    }

    /**
     * Fills the header from the name, sex and avatar fields only, so callers reload them from
     * preferences first; before initView has inflated the header this does nothing.
     */
    private void refreshComInfoListByTransfer() {
        if (listHeadView != null) {
            RoundedImageView img = listHeadView.findViewById(R.id.right_img);
            // With an avatar URL the pinyin-based background is cleared and the thumbnail is
            // loaded with a default placeholder; without one, a round background is built from the
            // pinyin of the name and a default image is shown on top.
            if (!TextUtils.isEmpty(avatar)) {
                ViewUtil.setBackground(img, null);
                ContactManager.showThumbnail(avatar, img, R.drawable.avatar_net_default);
            } else {
                ViewUtil.setBackground(img, DrawableUtil.getDefaultRoundIconDrawable(PinYinUtil.getInstance().getFullPinYin(name)));
                img.setImageResource(R.drawable.avatar_default);
            }
            TextView tv_name = listHeadView.findViewById(com.hyphenate.easeui.R.id.name);
            tv_name.setText(name);
            TextView sexView = listHeadView.findViewById(R.id.sex);
            // Sex is 0 for male and 1 for female; any other value, including the cache default of
            // -1, leaves the field blank.
            sexView.setText(sex == 0 ? getString(R.string.male) : (sex == 1 ? getString(R.string.female) : ""));//0男1女
        }
    }

    /**
     * 获取控件对象
     */
    private void initView() {
        // The header view is inflated on its own and attached to the list, so its rows scroll with
        // the tenant items rather than sitting in the activity layout.
        initHeadView();
        //自定义View inflate引入
        listHeadView = LayoutInflater.from(this).inflate(R.layout.view_about_info_edit_list_header, null);
        tenants_tab = listHeadView.findViewById(R.id.tab);

        iconLayout = listHeadView.findViewById(R.id.iconLayout);
        //头像
        iconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image editor is given the current avatar, name and sex as extras; any change
                // it makes reaches this screen only through the info-changed broadcast.
                Intent intent = new Intent(AboutMeInfoEditActivity.this, EditPersonImageActivity.class);
                intent.putExtra("avatar", avatar);
                intent.putExtra("name", name);
                intent.putExtra("sex", sex);
                startActivity(intent);
            }
        });
        nameLayout = listHeadView.findViewById(R.id.nameLayout);
        //姓名
        nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNamePopWindow();
            }
        });
        sexLayout = listHeadView.findViewById(R.id.sexLayout);
        // 性别
        sexLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSexPopWindow(AboutMeInfoEditActivity.this);
            }
        });

        // The header is added before setAdapter is called, an order that older platform versions
        // require for ListView headers.
        multi_tenant_info_list = (ListView) findViewById(R.id.multi_tenant_info_list);

        //填加头view
        multi_tenant_info_list.addHeaderView(listHeadView);

        // This list is the adapter's backing data, and setMuLTenantListData refills it in place on
        // every tab change.
        personInfoItems = new ArrayList<>();
        mMuLTenantListAdapter = new PersonInfoListAdapter(this, personInfoItems);

        // mMuLTenantListAdapter 定制View个性化
        mMuLTenantListViewListener = new PersonInfoListAdapter.IbinderViewListener() {
            @Override
            public void onBinderView(int position, View convertView, ViewGroup parent, PersonInfoListAdapter.Holder holder,
                                     PersonInfoItem entity) {
                // Each row shows only its label and content: a 16dp right margin on the content,
                // and all three menu views hidden.
                if (holder == null || entity == null) {
                    return;
                }
                convertView.setBackgroundResource(R.drawable.list_addressbook_bg_1);
                holder.label.setText(entity.getLabel());
                //设置label_content的右边距
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.label_content.getLayoutParams();
                layoutParams.rightMargin = DensityUtils.dip2px(16);
                holder.label_content.setLayoutParams(layoutParams);
                holder.label_content.setText(entity.getLabelContent());
                holder.menu_one.setVisibility(View.GONE);
                holder.menu_two.setVisibility(View.GONE);
                holder.menu_three.setVisibility(View.GONE);
            }
        };
        // The listener must be set before the adapter is attached so that the first bind already
        // uses this layout.
        mMuLTenantListAdapter.setIbinderViewListener(mMuLTenantListViewListener);
        multi_tenant_info_list.setAdapter(mMuLTenantListAdapter);

        //注册编辑广播
        IntentFilter filter = new IntentFilter();
        filter.addAction(MIME_INFO_CHANGED_ACTION);
        // Registered on the application-level local broadcast manager; onDestroy unregisters it,
        // and that unregistering must happen before the screen sends its own info-changed
        // broadcast.
        LocalBroadcastManager.getInstance(MySoftDataManager.getInstance().getContext()).registerReceiver(infoEdit, filter);
    }

    /**
     * Refreshes only the header, not the tenant list, when the profile is changed from another
     * screen.
     */
    private BroadcastReceiver infoEdit = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast that arrives while the activity is closing is ignored, so no views are
            // touched during teardown.
            if (isFinishing()) {
                return;
            }
            // The action is compared without regard to case, and a null action is turned into an
            // empty string first so it simply does not match.
            if (intent != null && StringUtils.getNoneNullString(intent.getAction()).equalsIgnoreCase(MIME_INFO_CHANGED_ACTION)) {
                infoChanged = true;
                //个人信息变化刷新公用部分
                initCommonDataFromCache();
                refreshComInfoListByTransfer();
            }
        }


    };

    /**
     * Kept as a field so the row-binding logic set up in initView stays referenced for as long as
     * the adapter uses it.
     */
    private PersonInfoListAdapter.IbinderViewListener mMuLTenantListViewListener;
    private ArrayList<PersonInfoItem> personInfoItems;

    /**
     * 显示编辑名字的dialog
     */
    private void showNamePopWindow() {
        // Any open name dialog is closed and a new one is built each time, so the text field
        // always starts from the current cached name.
        if (editNamePopupWindow != null && editNamePopupWindow.isShowing()) {
            editNamePopupWindow.dismiss();
        }
        editNamePopupWindow = new AlertDialog.Builder(this).create();
        // The dialog is shown before its content view is set, and the views below are looked up
        // only after setContentView has installed the custom layout.
        editNamePopupWindow.show();
        Window window = editNamePopupWindow.getWindow();
        window.setContentView(R.layout.view_edit_name_pop_up_window);
        // Clearing this flag lets the soft keyboard open for the EditText inside the AlertDialog's
        // window.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        View divider1 = editNamePopupWindow.findViewById(R.id.divider_enterprise);
        // Both dividers and the title take the current theme's primary color.
        divider1.setBackgroundColor(ThemeUtils.sPrimaryColor);
        View divider2 = editNamePopupWindow.findViewById(com.huawei.updatesdk.R.id.divider);
        divider2.setBackgroundColor(ThemeUtils.sPrimaryColor);
        TextView title = editNamePopupWindow.findViewById(androidx.media.R.id.title);
        title.setTextColor(ThemeUtils.sPrimaryColor);
        title.setText(R.string.contact_modify_name);

        final EditText et_name = editNamePopupWindow.findViewById(R.id.et_name);
        et_name.setHint(R.string.contact_modify_name);
        et_name.setText(name);
        et_name.requestFocus();
        et_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Input over 20 characters is cut back to the first 20 and the cursor moves to the
                // end; pasting a 25-character name keeps characters 1 to 20. The setText call
                // fires this watcher again, but by then the length is 20, so it does not loop.
                if (et_name.getText().length() >= 21) {
                    et_name.setText(editable.toString().substring(0, 20));
                    Selection.setSelection(et_name.getText(), et_name.getText().length());
                    ToastUtil.showToastDefault(getBaseContext(), R.string.contact_modify_name_tip);
                }
                // A toast is shown once the field becomes empty, but the dialog stays open.
                if (et_name.getText().length() == 0) {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.contact_modify_name_tip);
                }
            }
        });

        TextView mCancelButton = editNamePopupWindow.findViewById(R.id.btn_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editNamePopupWindow.isShowing()) {
                    editNamePopupWindow.dismiss();
                }
            }
        });
        TextView mConfirmButton = editNamePopupWindow.findViewById(R.id.btn_confirm);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (et_name.getText().toString().length() > 0) {
                    // Sends the new name with the current cached sex; when the request is sent, a
                    // progress dialog is shown and the EDIT_INFO cases in handleMessage hide it
                    // again.
                    if (!SettingV3HttpService.editInfo(AboutMeInfoEditActivity.this, mHandler, et_name.getText().toString(), "", sex)) {
                        ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
                    } else {
                        showProgressDialog();
                    }
                } else {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.contact_modify_name_tip);
                }
                // The dialog closes whether the request was sent, failed to send or was rejected
                // because the name was empty.
                editNamePopupWindow.dismiss();
            }
        });

    }

    /**
     * 显示编辑性别的dialog
     */
    private void showSexPopWindow(Context context) {
        // Each call builds a new two-item list and dialog; the choice is kept in the selectItem
        // field, which the confirm handler reads.
        if (editSexPopupWindow != null && editSexPopupWindow.isShowing()) {
            editSexPopupWindow.dismiss();
        }
        editSexPopupWindow = new AlertDialog.Builder(this).create();
        editSexPopupWindow.show();
        Window window = editSexPopupWindow.getWindow();
        window.setContentView(R.layout.view_edit_sex_pop_up_window);

        TextView title = editSexPopupWindow.findViewById(androidx.media.R.id.title);
        title.setTextColor(ThemeUtils.sPrimaryColor);
        View divider = editSexPopupWindow.findViewById(R.id.divider_enterprise);
        divider.setBackgroundColor(ThemeUtils.sPrimaryColor);
        ListView sexListView = editSexPopupWindow.findViewById(R.id.sexList);

        final ArrayList<SexItem> sexData = new ArrayList<>();
        SexItem sexItem = new SexItem();
        sexItem.setSexString(getString(R.string.male));
        sexData.add(sexItem);

        SexItem sexItemFemale = new SexItem();
        sexItemFemale.setSexString(getString(R.string.female));
        sexData.add(sexItemFemale);

        // The current value is read from preferences, not from the sex field: 1 marks female, 0
        // marks male, and the default -1 marks neither.
        if (((Integer) SpfUtil.getValue("sex", -1) == 1)) {//女
            sexItemFemale.setIsSelected(true);
            selectItem = sexItemFemale;
        } else if (((Integer) SpfUtil.getValue("sex", -1) == 0)) {//男
            sexItem.setIsSelected(true);
            selectItem = sexItem;
        }

        // Uses the enterprise list adapter with a binder that shows the label and a check icon
        // only on the selected item.
        final EnterpriseListAdapter mSexListAdapter = new EnterpriseListAdapter<>(context, sexData);
        mSexListAdapter.setIbinderViewListener(new EnterpriseListAdapter.IbinderViewEnterpriseListener<SexItem>() {
            @Override
            public void onBinderView(int position, View convertView, ViewGroup parent, EnterpriseListAdapter.EnterpriseHolder holder,
                                     SexItem entity) {

                if (entity == null) {
                    return;
                }
                holder.enterpriseName.setText(entity.getSexString());
                if (entity.getIsSelected()) {
                    holder.btn_select.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_checked));
                } else {
                    holder.btn_select.setBackground(null);
                }
            }
        });

        sexListView.setAdapter(mSexListAdapter);
        sexListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Exactly one item is left selected: all flags are cleared, then the tapped
                // position is marked, and the list is redrawn through notifyDataSetChanged.
                for (int i = 0; i < sexData.size(); i++) {
                    sexData.get(i).setIsSelected(false);
                }
                if (sexData != null && position < sexData.size()) {
                    sexData.get(position).setIsSelected(true);
                    selectItem = sexData.get(position);
                }
                mSexListAdapter.notifyDataSetChanged();
            }
        });

        TextView mConfirmButton = editSexPopupWindow.findViewById(R.id.btn_confirm);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no selection the dialog just closes and no request is sent.
                if (selectItem != null) {
                    int selectedSex = -1;
                    // The chosen label is mapped back to a code by comparing it with the same
                    // string resources used to build the list: male gives 0, female gives 1.
                    if (getString(R.string.male).equalsIgnoreCase(selectItem.getSexString())) {//男
                        selectedSex = 0;
                    } else if (getString(R.string.female).equalsIgnoreCase(selectItem.getSexString())) {//女
                        selectedSex = 1;
                    }

                    // If the label matches neither resource, nothing is sent and the dialog stays
                    // open.
                    if (selectedSex != -1) {
                        // Sends the cached name with the new sex code; success and failure come
                        // back through the EDIT_INFO message codes.
                        if (!SettingV3HttpService.editInfo(AboutMeInfoEditActivity.this, mHandler, name, "", selectedSex)) {
                            ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
                        } else {
                            showProgressDialog();
                        }
                        if (editSexPopupWindow.isShowing()) {
                            editSexPopupWindow.dismiss();
                        }
                    }
                } else {
                    if (editSexPopupWindow.isShowing()) {
                        editSexPopupWindow.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Item chosen in the sex dialog; it is shared by the list click handler and the confirm
     * button, and can hold an item from an earlier dialog when the cached sex is neither 0 nor 1.
     */
    private SexItem selectItem = null;

    /**
     * A row of the sex list: its display label and whether it currently carries the check mark.
     */
    class SexItem {
        String sexString = "";
        Boolean isSelected = false;

        public SexItem() {

        }

        public String getSexString() {
            return sexString;
        }

        public void setSexString(String sexString) {
            this.sexString = sexString;
        }

        public Boolean getIsSelected() {
            return isSelected;
        }

        public void setIsSelected(Boolean isSelected) {
            this.isSelected = isSelected;
        }
    }

    /**
     * Shows the left title area with the edit-profile title.
     */
    private void initHeadView() {
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(R.string.edit_self_title);
    }

    @Override
    public void handleMessage(Message msg) {
        // Results of the edit requests and of the contact-detail request both arrive here, told
        // apart by msg.what.
        switch (msg.what) {
            case EDIT_INFO_FAIL:
                hideProgressDialog();
                // A failed edit carries the server response; its message is shown only when it is
                // non-empty.
                NewHttpUtil.BASE_RESPONSE editReponse = (NewHttpUtil.BASE_RESPONSE) msg.obj;
                //如果返回信息有意义，则提示
                if (editReponse != null && !StringUtils.isNull(editReponse.message)) {
                    ToastUtil.showToastDefault(getBaseContext(), editReponse.message);
                }
                break;
            case EDIT_INFO_NO_DATA:
                hideProgressDialog();
                // The no-data toast appears only in the IDE user mode; in any other mode the
                // spinner just disappears.
                if (Constants.USER_MODE.IDE == Constants.userMode) {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.server_no_data_response);
                }
                break;
            case EDIT_INFO_SUCCESS:
                // Marks the profile as changed and redraws the header from preferences, so it
                // shows whatever values are now stored there.
                infoChanged = true;
                hideProgressDialog();
                //个人信息变化刷新公用部分
                initCommonDataFromCache();
                refreshComInfoListByTransfer();
                break;
            // Incomplete, unparsable and failed detail responses all keep the cached display: they
            // redraw the header and tabs from existing state, with a toast only in IDE mode.
            case ContactDetailV3Activity.GET_CONTACT_DETAIL_NO_DATA:
                //联系人详情解析不完整
                if (Constants.USER_MODE.IDE == Constants.userMode) {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.get_analyze_incomplete);
                }
                //UI数据从缓存获取
                refreshUIByDataFromTransfer();
                break;
            case ContactDetailV3Activity.GET_CONTACT_DETAIL_JSON_FAIL:
                //联系人详情解析失败
                if (Constants.USER_MODE.IDE == Constants.userMode) {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.get_analyze_fail);
                }
                //UI数据从缓存获取
                refreshUIByDataFromTransfer();
                break;
            // Only this case rebuilds the tenant entries and the list; it also marks the profile
            // as changed, so leaving the screen will broadcast MIME_INFO_CHANGED_ACTION.
            case ContactDetailV3Activity.GET_CONTACT_DETAIL_SUCCESSL:
                //联系人详情获取成功
                infoChanged = true;
                refreshUIByDataFromServer();
                break;
            case ContactDetailV3Activity.GET_CONTACT_DETAIL_FAIL:
                //联系人详情获取失败
                if (Constants.USER_MODE.IDE == Constants.userMode) {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.get_data_fail);
                }
                //UI数据从缓存获取
                refreshUIByDataFromTransfer();
                break;
            default:
                break;
        }
    }

    /**
     * The receiver is unregistered before the change broadcast is sent, so this instance does not
     * react to its own broadcast; open dialogs and the progress dialog are closed before
     * super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        // infoEdit is set to null after unregistering, so a repeated onDestroy call skips the
        // unregister step.
        if (infoEdit != null) {
            LocalBroadcastManager.getInstance(MySoftDataManager.getInstance().getContext()).unregisterReceiver(infoEdit);
            infoEdit = null;
        }
        // Tells other screens listening for this action that the profile changed, so they can
        // reload it.
        if (infoChanged) {
            LocalBroadcastManager.getInstance(MySoftCommonDataManager.getInstance().getContext()).sendBroadcast(new Intent(MIME_INFO_CHANGED_ACTION));
        }
        if (editNamePopupWindow != null && editNamePopupWindow.isShowing()) {
            editNamePopupWindow.dismiss();
        }
        if (editSexPopupWindow != null && editSexPopupWindow.isShowing()) {
            editSexPopupWindow.dismiss();
        }
        hideProgressDialog();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Setup order is fixed: layout first, then the cached fields, then the views that read them,
     * and only then the network request whose cached render needs those views.
     */
    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_about_me_info_edit);
        initCommonDataFromCache();
        initView();

        getMeInfoFromServerOrTransfer();
    }

    /**
     * Preferences are the single source for the header fields; defaults are an empty avatar, an
     * empty name and sex -1, which shows as blank.
     */
    private void getCacheData() {
        avatar = (String) SpfUtil.getValue("avatar", "");
        name = (String) SpfUtil.getValue("name", "");
        // The stored value is cast to Integer, so it must have been saved as an int;
        // buildMeInfoDataFromServer saves it from the server's sex value.
        sex = (Integer) SpfUtil.getValue("sex", -1);//0男1女
    }

    /**
     * Kept as a separate wrapper, called from creation, the broadcast receiver, edit success and
     * the server refresh path.
     */
    private void initCommonDataFromCache() {
        getCacheData();
    }
}
