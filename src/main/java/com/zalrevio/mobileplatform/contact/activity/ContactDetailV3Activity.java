/*
 * Shows one contact's detail screen: a header with avatar, name, gender icon and org name, an
 * optional row of tenant tabs, and a list of info rows with call, SMS, mail and department
 * actions. It first renders a minimal view from the intent's contact and path, then asks
 * AddressHttpService for the full details, which the service fills into detailListFromServer and
 * reports back through handleMessage. On success it builds one tab of rows per returned entry; on
 * any failure it re-renders the intent data. currentTabPositon indexes detailListFromServer,
 * personInfoInTenants and the tabs together, and the per-contact actions read the current entry
 * through it. A local broadcast refreshes the header and name rows when the viewed contact is the
 * signed-in user.
 */
package com.zalrevio.mobileplatform.contact.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.util.Constants;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.activity.ImageActivity;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.analysis.AnalysisUtil;
import com.zalrevio.mobileplatform.app.LockUtil;
import com.zalrevio.mobileplatform.contact.adapter.PersonInfoListAdapter;
import com.zalrevio.mobileplatform.contact.entity.AD_RANGE;
import com.zalrevio.mobileplatform.contact.entity.BaseContact;
import com.zalrevio.mobileplatform.contact.entity.BelongDept;
import com.zalrevio.mobileplatform.contact.entity.ContactDetails;
import com.zalrevio.mobileplatform.contact.entity.CustomField;
import com.zalrevio.mobileplatform.contact.entity.PersonInfoInTenant;
import com.zalrevio.mobileplatform.contact.entity.PersonInfoItem;
import com.zalrevio.mobileplatform.contact.entity.SubContact;
import com.zalrevio.mobileplatform.contact.http.AddressHttpService;
import com.zalrevio.mobileplatform.contact.net.ContactManager;
import com.zalrevio.mobileplatform.contact.util.AddressUtil;
import com.zalrevio.mobileplatform.contact.util.MultiContactUtil;
import com.zalrevio.mobileplatform.contact.util.PersonPermissionHelper;
import com.zalrevio.mobileplatform.contact.view.HorizontalScrollTab;
import com.zalrevio.mobileplatform.im.entity.ConversationCreate;
import com.zalrevio.mobileplatform.im.entity.MysoftShareMessage;
import com.zalrevio.mobileplatform.im.util.ImHelper;
import com.zalrevio.mobileplatform.mine.activity.AboutMeInfoEditActivity;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.util.IntentUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

import jp.wasabeef.glide.transformations.ColorFilterTransformation;

/**
 * @类 描 述： 通信录详情v3
 */

public class ContactDetailV3Activity extends SoftBaseActivity {
    /**
     * Result codes that arrive as msg.what in handleMessage after the detail request; each one
     * picks how the UI is rebuilt there.
     */
    public static final int GET_CONTACT_DETAIL_NO_DATA = 20481;
    public static final int GET_CONTACT_DETAIL_JSON_FAIL = 20482;
    public static final int GET_CONTACT_DETAIL_SUCCESSL = 20483;
    public static final int GET_CONTACT_DETAIL_FAIL = 20484;
    /**
     * Not a result code: sent as the "type" extra when opening ContactExplorerActivity from a
     * department row.
     */
    public static final int GO_TO_CONTACT_EXPLORER_FROM_DETAILS = 20485;
    private View loading;
    private ListView person_info_list;
    private RelativeLayout sendMsg;
    private SubContact subContact;
    private Drawable avatarBgDrawable;
    private ImageView avatarBg;
    private Drawable favoriteDrawable;
    private TextView name_label;
    private TextView org_name;
    private HorizontalScrollTab tenantTab;
    /**
     * Filled by AddressHttpService.getContactDetail, one entry per tenant or org the person
     * belongs to. Its indices line up with personInfoInTenants and the tabs once
     * buildPersonInfoDataFromServer has run.
     */
    private ArrayList<ContactDetails> detailListFromServer;
    /**
     * One entry per tab, each holding that tab's display rows. The intent path builds exactly one
     * entry; the server path builds one per detailListFromServer entry.
     */
    private ArrayList<PersonInfoInTenant> personInfoInTenants;
    /**
     * Department paths used for the intent-based rows. It starts from the intent's single "path"
     * extra and is later replaced with the current tab's getOrg() list once server data is shown.
     */
    private ArrayList<ArrayList<BaseContact>> contactHierarchyPath;
    private PersonInfoListAdapter mPersonalInfoAdapter;
    /**
     * Org id from the intent. When it is non-empty, buildPersonInfoDataFromServer uses it to
     * choose which returned entry becomes the selected tab.
     */
    private String orgIdByTransfer = "";
    /**
     * Shared selection index; every read of detailListFromServer or personInfoInTenants goes
     * through a bounds check because this can exceed the list sizes before server data arrives.
     */
    private int currentTabPositon = 0;
    /**
     * Drives the favorite drawable on the name row, the drop-menu label, and whether the menu adds
     * or removes the favorite.
     */
    private boolean isFavorite = false;
    /**
     * Set by initHeadView when the contact's wzs user id matches the stored one. It hides the
     * send-message button and lets the profile-change broadcast update this screen.
     */
    private boolean isMe = false;
    private Toolbar toolbar;
    private RelativeLayout innerHeadView;
    private View popView;
    private PopupWindow dropMenu;
    private ArrayList<PersonInfoItem> infoItems;
    private ConversationCreate conversationCreate;
    /**
     * Request code for the system insert-or-edit contact screen.
     */
    private final int SAVE_CONTACT_TO_LOCAL = 1;
    private boolean openContactDetailByPlugin = false;  //从插件，IM跳转的人员详情
    /**
     * Guards the one-time share message in the plugin flow, so later taps on send-message only
     * open the chat.
     */
    private boolean openContactDetailByPluginAlreadySendMsg = false;
    /**
     * Passed through to MultiContactUtil when favorite or recent lists are refreshed.
     */
    private int adRange = AD_RANGE.NORMAL.value();//当前ad范围


    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        // initData must run before initView, because initHeadView inside initView reads subContact
        // to decide isMe.
        setContentView(R.layout.activity_contact_detail_v3);
        initData();
        initView();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("MIME_INFO_CHANGED_ACTION");
        // The receiver is registered on the shared application-level context taken from
        // MySoftCommonDataManager, and onDestroy unregisters it on that same instance.
        LocalBroadcastManager.getInstance(MySoftCommonDataManager.getInstance().getContext()).registerReceiver(myReceiver, intentFilter);
        // Runs last so the views and the adapter exist before the first header and list render.
        getContactDetailFromServerOrTransfer();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (myReceiver != null) {
            // Nulling the field after unregistering keeps a second onDestroy call from
            // unregistering twice.
            LocalBroadcastManager.getInstance(MySoftCommonDataManager.getInstance().getContext()).unregisterReceiver(myReceiver);
            myReceiver = null;
        }
    }

    /**
     * 根据调用方传过来的参数，生成基本的数据
     */
    private void buildPersonInfoDataByTransfer() {
        // Rebuilds personInfoInTenants as a single tab from the intent data. Its rows are a name
        // row (if the name is non-empty) plus one department row per non-empty hierarchy path.
        if (personInfoInTenants == null) {
            personInfoInTenants = new ArrayList<>();
        }
        personInfoInTenants.clear();

        PersonInfoInTenant personInfoInTenant = new PersonInfoInTenant();
        if (infoItems == null) {
            infoItems = new ArrayList<>();
        }
        // infoItems is a field and is reused here, so the one-entry list built from the intent
        // shares this same list object.
        infoItems.clear();

        if (subContact != null && !TextUtils.isEmpty(subContact.getName())) {
            infoItems.add(new PersonInfoItem(PersonInfoListAdapter.ItemType.MORE.value(), getString(R.string.contact_name), subContact.getName()));
        }
        if (!ListUtil.isEmpty(contactHierarchyPath)) {
            // Each path joins its node names with "-". For example, nodes named A, B and C give
            // the row text "A-B-C", and the path itself is kept as original data so a row tap can
            // open that department.
            for (int i = 0; i < contactHierarchyPath.size(); i++) {
                StringBuilder stringBuilder = new StringBuilder();
                ArrayList<BaseContact> path = contactHierarchyPath.get(i);
                if (ListUtil.isEmpty(path)) continue;
                for (int j = 0; j < path.size(); j++) {
                    if (j == path.size() - 1) {
                        stringBuilder.append(path.get(j).getName());
                    } else {
                        stringBuilder.append(path.get(j).getName());
                        stringBuilder.append("-");
                    }
                }
                if (!TextUtils.isEmpty(stringBuilder.toString())) {
                    PersonInfoItem deptItem = new PersonInfoItem(PersonInfoListAdapter.ItemType.DEPARTMENT.value(), getString(R.string.contact_department), stringBuilder.toString());
                    deptItem.setOriginalData(path);
                    infoItems.add(deptItem);
                }
            }
        }
        // This single tab sets no tenant or org name, so loadTenantTab later shows the plain
        // enterprise-info title without a suffix.
        personInfoInTenant.setInfoItems(infoItems);
        personInfoInTenants.add(personInfoInTenant);
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            // In the plugin flow only a user id and an org id arrive, inside ConversationCreate.
            // The "contact" parcel is used otherwise.
            openContactDetailByPlugin = intent.getBooleanExtra("openContactDetailByPlugin", false);
            if (contactHierarchyPath == null) {
                contactHierarchyPath = new ArrayList<>();
            }
            if (openContactDetailByPlugin) {
                conversationCreate = intent.getParcelableExtra("conversationCreate");// 会话参数对象
                if (conversationCreate != null) {
                    // subContact gets only userId and orgId here. Its wzs user id stays unset, so
                    // isMe stays false until handleMessage copies that id from the server result
                    // and rebuilds the header.
                    if (subContact == null) {
                        subContact = new SubContact();
                    }
                    subContact.setUserId(StringUtils.getNoneNullString(conversationCreate.userId));
                    subContact.setOrgId(StringUtils.getNoneNullString(conversationCreate.orgId));
                }
            } else {
                subContact = intent.getParcelableExtra("contact");
            }
            // At most one path comes from the intent; a null or empty extra leaves
            // contactHierarchyPath empty.
            ArrayList<BaseContact> path = intent.getParcelableArrayListExtra("path");
            if (!ListUtil.isEmpty(path)) {
                contactHierarchyPath.add(path);
            }
            orgIdByTransfer = intent.getStringExtra("orgId");
        }
    }

    private void initView() {
        // The same theme shape serves as the header's fallback background, placeholder and error
        // image.
        avatarBgDrawable = ThemeUtils.getInstance().getShape(0, ThemeUtils.sPrimaryColor);
        favoriteDrawable = ContextCompat.getDrawable(this, R.drawable.icon_detail_favorite);
        // Bounds must be set explicitly because the binder attaches this drawable with
        // setCompoundDrawables, which does not measure it.
        favoriteDrawable.setBounds(0, 0, favoriteDrawable.getIntrinsicWidth(), favoriteDrawable.getIntrinsicHeight());
        // initHeadView sets isMe, and refreshSendMsgBtn below depends on it, so these two calls
        // must stay in this order.
        initHeadView();
        tenantTab = findViewById(R.id.tab);
        // Hidden until loadTenantTab decides from the number of tenants whether to show it.
        tenantTab.setVisibility(View.GONE);
        tenantTab.setHandler(mHandler);

        avatarBg = findViewById(R.id.avatarBg);
        name_label = findViewById(R.id.name);
        org_name = findViewById(R.id.orgName);
        person_info_list = findViewById(R.id.person_info_list);
        // infoItems is usually still null here, since it is first created in
        // buildPersonInfoDataByTransfer. Rows reach the adapter later through loadPersonInfoList.
        mPersonalInfoAdapter = new PersonInfoListAdapter(this, infoItems);
        mPersonalInfoAdapter.setIbinderViewListener(binderViewListener);
        person_info_list.setAdapter(mPersonalInfoAdapter);
        person_info_list.setOnItemClickListener(onItemClickListener);
        person_info_list.setFocusable(true);
        person_info_list.requestFocus();

        loading = findViewById(R.id.loading);
        sendMsg = findViewById(R.id.sendMsg);
        // Called again from handleMessage in the plugin flow, after isMe may have changed.
        refreshSendMsgBtn();
    }

    /**
     * 刷新发消息按钮
     */
    private void refreshSendMsgBtn() {
        // Shown only when IM is enabled and the contact is someone other than the signed-in user.
        if (ImHelper.enableIM() && !isMe) {
            sendMsg.setVisibility(View.VISIBLE);
            sendMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalysisUtil.eventTriggered("20000_03_06", AnalysisUtil.EventType.EVENT_TYPE_COUNT);
                    // Nothing happens until server details exist for the current tab, because the
                    // chat target's IM id comes only from that data.
                    if (ListUtil.isNotOutOfBounds(detailListFromServer, currentTabPositon)) {
                        ContactDetails detail = detailListFromServer.get(currentTabPositon);
                        if (detail != null) {
                            addRecentlyPeople(detail.getUserId());

                            // In the plugin flow, the first tap sends a share card built from
                            // ConversationCreate, and only when both the title and openUrl are
                            // non-empty. The flag is set before sending, so the card goes out at
                            // most once for this activity instance.
                            if (openContactDetailByPlugin && !openContactDetailByPluginAlreadySendMsg && conversationCreate != null && !TextUtils.isEmpty(conversationCreate.title) && !TextUtils.isEmpty(conversationCreate.openUrl)) {
                                openContactDetailByPluginAlreadySendMsg = true;
                                MysoftShareMessage message = new MysoftShareMessage();
                                message.title = conversationCreate.title;
                                message.icon = conversationCreate.iconUrl;
                                message.description = conversationCreate.description;
                                message.openUrl = conversationCreate.openUrl;
                                ImHelper.sendMysoftShareMessage(detail.getImUserId(), 1, message, null);
                            }

                            // Opens a one-to-one chat, whether or not a share card was sent just
                            // before.
                            ImHelper.startConversationActivity(ContactDetailV3Activity.this,
                                    detail.getImUserId(), detail.getName(),
                                    EaseCommonUtils.conversationTypeToChatType(EMConversation.EMConversationType.Chat));
                        }
                    }
                }
            });
        } else {
            sendMsg.setVisibility(View.GONE);
        }
    }

    /**
     * Records the contact as recently contacted whether or not a SIM is present and the call was
     * placed.
     */
    private void checkMakeCall(String phone) {
        if (ContactManager.haveSim(this)) {
            ContactManager.makeCall(this, phone);
        } else {
            ToastUtil.showToastDefault(getBaseContext(), R.string.contact_sim_check);
        }
        if (ListUtil.isNotOutOfBounds(detailListFromServer, currentTabPositon)) {
            addRecentlyPeople(detailListFromServer.get(currentTabPositon).getUserId());
        }
    }

    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mPersonalInfoAdapter == null) return;
            // Looks the row up with the item id cast to an int rather than with the position.
            PersonInfoItem item = (PersonInfoItem) mPersonalInfoAdapter.getItem((int) id);
            if (item == null) return;
            int infoType = item.getInfoType();
            // Department rows carry their BaseContact path as original data, set when the row was
            // built.
            if (infoType == PersonInfoListAdapter.ItemType.DEPARTMENT.value()) {//部门字段才触发事件
                Object originalData = item.getOriginalData();
                ArrayList<BaseContact> arrayList = (ArrayList<BaseContact>) originalData;
                if (ListUtil.isEmpty(arrayList)) return;
                goToContactExplorerActivity(arrayList);
            } else if (isSupportMakeCall(item)) {
                checkMakeCall(item.getLabelContent());
            } else if (infoType == PersonInfoListAdapter.ItemType.MAIL.value()) {
                ContactManager.sendMail(ContactDetailV3Activity.this, item.getLabelContent());
                if (detailListFromServer != null && detailListFromServer.size() > 0 && currentTabPositon < detailListFromServer.size()) {
                    addRecentlyPeople(detailListFromServer.get(currentTabPositon).getUserId());
                }
            }
        }
    };

    /**
     * Binds each list row. Because adapter rows are recycled, every bind resets the drawables,
     * ids, click listeners and visibility of all three menu buttons instead of relying on earlier
     * state.
     */
    private final PersonInfoListAdapter.IbinderViewListener binderViewListener = new PersonInfoListAdapter.IbinderViewListener() {
        @Override
        public void onBinderView(int position, View currentView, ViewGroup viewGroup, PersonInfoListAdapter.Holder holder, PersonInfoItem data) {
            if (holder == null || data == null) return;
            holder.label.setText(data.getLabel());
            holder.label_content.setText(data.getLabelContent());
            // The favorite star goes only on the first row, and only when that row's label equals
            // the localized name label.
            if (position == 0 && getString(R.string.contact_name).equalsIgnoreCase(data.getLabel())) {
                holder.label_content.setCompoundDrawables(null, null, isFavorite ? favoriteDrawable : null, null);
            } else {
                holder.label_content.setCompoundDrawables(null, null, null, null);
            }
            if (data.getInfoType() == PersonInfoListAdapter.ItemType.MAIL.value()) {
                // The second button's view id is switched per row type, so a mail row's button
                // carries the mail id and every other row keeps the menu_two id.
                holder.menu_two.setId(R.id.contact_detail_mail);
            } else {
                holder.menu_two.setId(R.id.menu_two);
            }
            // The first button sends an SMS only for mobile-phone rows; for other types the
            // listener does nothing, and the button is hidden below anyway.
            holder.menu_one.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (data.getInfoType() == PersonInfoListAdapter.ItemType.MOBILE_PHONE.value()) {
                        ContactManager.sendMessage(ContactDetailV3Activity.this, data.getLabelContent());
                        if (detailListFromServer != null && detailListFromServer.size() > 0 && currentTabPositon < detailListFromServer.size()) {
                            addRecentlyPeople(detailListFromServer.get(currentTabPositon).getUserId());
                        }
                    }
                }
            });
            int infoType = data.getInfoType();
            holder.menu_two.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isSupportMakeCall(data)) {
                        checkMakeCall(data.getLabelContent());
                    }
                }
            });
            // Hidden by default and shown again only for department rows below.
            holder.menu_three.setVisibility(View.GONE);

            // Mobile rows show both the SMS and call buttons, each with a widened touch area.
            if (infoType == PersonInfoListAdapter.ItemType.MOBILE_PHONE.value()) {//移动电话
                holder.menu_one.setVisibility(View.VISIBLE);
                ViewUtil.enlargeClickRect(holder.menu_one, 15, 20, 15, 20);
                holder.menu_one.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_contact_msg));
                holder.menu_two.setVisibility(View.VISIBLE);
                ViewUtil.enlargeClickRect(holder.menu_two, 15, 20, 15, 20);
                holder.menu_two.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_contact_phone));
            } else if (infoType == PersonInfoListAdapter.ItemType.MAIL.value()) {//邮箱
                holder.menu_one.setVisibility(View.GONE);
                holder.menu_two.setVisibility(View.GONE);
            } else if (infoType == PersonInfoListAdapter.ItemType.DEPARTMENT.value()) {
                holder.menu_one.setVisibility(View.GONE);
                holder.menu_two.setVisibility(View.GONE);
                holder.menu_three.setVisibility(View.VISIBLE);
            } else if (infoType == PersonInfoListAdapter.ItemType.MORE.value()) {
                holder.menu_one.setVisibility(View.GONE);
                holder.menu_two.setVisibility(View.GONE);
            } else {
                // Custom fields with supportCall set to "1" show only the call button, with a tel
                // icon instead of the phone icon.
                if (isCustomFieldSupportCall(data)) {//自定义字段中的电话支持拨号
                    holder.menu_one.setVisibility(View.GONE);
                    holder.menu_two.setVisibility(View.VISIBLE);
                    ViewUtil.enlargeClickRect(holder.menu_two, 15, 20, 15, 20);
                    holder.menu_two.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_contact_tel));
                } else {
                    holder.menu_one.setVisibility(View.GONE);
                    holder.menu_two.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * 是否拨号电话
     *
     * @param item
     * @return
     */
    private boolean isSupportMakeCall(PersonInfoItem item) {
        // Returns true for mobile-phone rows and for custom-field rows whose supportCall equals
        // "1" (case-insensitive). Every other row type, and null, gives false.
        if (item == null)
            return false;
        if (item.getInfoType() == PersonInfoListAdapter.ItemType.MOBILE_PHONE.value()) {
            return true;
        } else if (item.getInfoType() == PersonInfoListAdapter.ItemType.CUSTOM_FIELD.value() && item.getCustomField() != null && "1".equalsIgnoreCase(item.getCustomField().supportCall)) {
            return true;
        }
        return false;
    }


    private void goToContactExplorerActivity(ArrayList<BaseContact> path) {
        Intent intent = new Intent(this, ContactExplorerActivity.class);
        intent.putParcelableArrayListExtra("path", path);
        intent.putExtra("type", GO_TO_CONTACT_EXPLORER_FROM_DETAILS);
        // Tenant and org ids come from the current server entry and are empty strings when no
        // server details exist yet.
        intent.putExtra("tanantId", getCurrentTenantId());
        intent.putExtra("orgId", getCurrentOrgId());
        startActivity(intent);
    }

    /**
     * 获取当前选中的tenantId
     *
     * @return
     */
    private String getCurrentTenantId() {
        // Falls back to an empty string when no server detail exists for the current tab, so
        // callers never receive a missing index.
        String tenantId = "";
        if (detailListFromServer != null && ListUtil.isNotOutOfBounds(detailListFromServer, currentTabPositon)) {
            tenantId = StringUtils.getNoneNullString(detailListFromServer.get(currentTabPositon).getTenantId());
        }
        return tenantId;
    }

    private String getCurrentOrgId() {
        // Uses the same fallback as getCurrentTenantId, and supplies the org id for the favorite
        // and recent-contact requests.
        String orgId = "";
        if (detailListFromServer != null && ListUtil.isNotOutOfBounds(detailListFromServer, currentTabPositon)) {
            orgId = StringUtils.getNoneNullString(detailListFromServer.get(currentTabPositon).getOrgId());
        }
        return orgId;
    }


    /**
     * Only used when there are two or more tabs. A tab click switches the selection and re-renders
     * the header, department paths and rows from that tab's data.
     */
    private void bindTabItemClickListener() {
        for (int i = 0; i < personInfoInTenants.size(); i++) {
            final int position = i;
            // The listener is attached inside a runnable posted to that tab's view, so it is set
            // only when the view processes the posted message.
            tenantTab.getView(i).post(new Runnable() {
                @Override
                public void run() {
                    tenantTab.setOnTabItemClickListener(position, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentTabPositon = position;
                            if (contactHierarchyPath == null) {
                                contactHierarchyPath = new ArrayList<>();
                            }
                            // Replaces the department paths with the clicked tab's org paths,
                            // keeping them in step with the tab that is shown.
                            contactHierarchyPath.clear();
                            if (!ListUtil.isEmpty(detailListFromServer) && ListUtil.isNotOutOfBounds(detailListFromServer, currentTabPositon)) {
                                if (!ListUtil.isEmpty(detailListFromServer.get(currentTabPositon).getOrg())) {
                                    contactHierarchyPath.addAll(detailListFromServer.get(currentTabPositon).getOrg());
                                }
                            }
                            updateIndicator(position);
                            if (ListUtil.isNotOutOfBounds(detailListFromServer, position)) {
                                // The header keeps the current isFavorite instead of reading the
                                // clicked entry's favorite flag.
                                loadPersonHeader(detailListFromServer.get(position).getAvatar(), detailListFromServer.get(position).getName(), detailListFromServer.get(position).getSex(), isFavorite, detailListFromServer.get(position).getOrgName());
                            }
                            if (ListUtil.isNotOutOfBounds(personInfoInTenants, position)) {
                                loadPersonInfoList(personInfoInTenants.get(position).getInfoItems());
                            }
                        }
                    });
                }
            });
        }
    }

    private void updateIndicator(int position) {
        // Paints every tab in the unselected color, then repaints only the chosen one as selected.
        for (int j = 0; j < tenantTab.getViews().size(); j++) {
            tenantTab.getView(j).setTextColor(ContextCompat.getColor(this, R.color.contact_tab_unselect));
        }
        tenantTab.getView(position).setTextColor(ContextCompat.getColor(this, R.color.contact_tab_select));
    }


    @Override
    public View getStatusBarView() {
        // Points the base activity at the status bar placeholder inside this screen's custom
        // toolbar header.
        return innerHeadView.findViewById(R.id.status_bar_view);
    }

    private void initHeadView() {
        goneHeadView();
        toolbar = findViewById(R.id.toolbar);
        innerHeadView = toolbar.findViewById(R.id.innerHeadView);
        ImageView back = innerHeadView.findViewById(R.id.back);
        back.setOnClickListener(v -> ContactDetailV3Activity.this.finish());
        ViewUtil.enlargeClickRect(back);
        TextView menu = innerHeadView.findViewById(R.id.menu);
        ViewUtil.enlargeClickRect(menu);
        // The menu button has two meanings. For the signed-in user's own profile it opens the edit
        // screen; for anyone else it toggles the drop menu. With no subContact it gets no text or
        // listener, and isMe keeps its value.
        if (subContact != null) {
            String wzsUserId = StringUtils.getNoneNullString(subContact.getWzsUserId());
            String currentWzsUserId = (String) SpfUtil.getValue("wzs_user_id", "");
            // The comparison is case-insensitive, and an empty wzs user id never counts as the
            // viewer's own profile.
            if (!TextUtils.isEmpty(wzsUserId) && wzsUserId.equalsIgnoreCase(currentWzsUserId)) {
                menu.setText(R.string.contact_edit);
                isMe = true;
                menu.setOnClickListener(v -> startActivity(new Intent(this, AboutMeInfoEditActivity.class)));
            } else {
                menu.setText(R.string.more);
                isMe = false;
                menu.setOnClickListener(v -> {
                    if (subContact != null) {
                        toggleDropMenu(subContact.getUserId());
                    }
                });
            }
        }
    }

    /**
     * 显示或者关闭下拉菜单
     *
     * @param favoritePeople
     */
    private void toggleDropMenu(String favoritePeople) {
        // The popup view and window are created once and reused on later toggles.
        if (popView == null) {
            popView = LayoutInflater.from(this).inflate(R.layout.view_contact_detail_drop_menu, null);
        }
        if (dropMenu == null) {
            // The popup is 230dp wide and focusable, so it takes touches while open.
            dropMenu = new PopupWindow(popView, DensityUtils.dip2px(230), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        }
        dropMenu.setBackgroundDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bg_contact_detail_drop_menu));
        dropMenu.setOutsideTouchable(true);
        // Labels and listeners are rebound only while the popup is closed, so each opening
        // reflects the current isFavorite and current tab.
        if (!dropMenu.isShowing()) {
            final TextView add_favorite_people = popView.findViewById(R.id.add_favorite_people);
            if (isFavorite) {
                add_favorite_people.setText(R.string.contact_cancel_my_friend);
            } else {
                add_favorite_people.setText(R.string.contact_add_my_friend);
            }
            add_favorite_people.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each menu action closes the popup first, then runs.
                    if (dropMenu != null && dropMenu.isShowing()) {
                        dropMenu.dismiss();
                    }
                    if (isFavorite) {
                        // The drop menu is opened with subContact's user id, and a null value
                        // skips the request entirely.
                        if (!StringUtils.isNull(favoritePeople)) {
                            removeCollectFromServer(favoritePeople);
                        }
                    } else {
                        if (!StringUtils.isNull(favoritePeople)) {
                            addCollectToServer(favoritePeople);
                        }
                    }
                }
            });
            final TextView save_contact_to_mobile_phone = popView.findViewById(R.id.save_contact_to_mobile_phone);
            save_contact_to_mobile_phone.setText(R.string.contact_save_to_mobile_phone);
            save_contact_to_mobile_phone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dropMenu != null && dropMenu.isShowing()) {
                        dropMenu.dismiss();
                    }
                    Intent insertIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                    insertIntent.setType("vnd.android.cursor.item/person");
                    insertIntent.setType("vnd.android.cursor.item/contact");
                    insertIntent.setType("vnd.android.cursor.item/raw_contact");
                    // Name, company and phone are filled only when both lists have an entry for
                    // the current tab. Otherwise the contacts screen opens with no prefilled
                    // values.
                    if (ListUtil.isNotOutOfBounds(detailListFromServer, currentTabPositon)
                            && ListUtil.isNotOutOfBounds(personInfoInTenants, currentTabPositon)
                    ) {
                        insertIntent.putExtra("name", detailListFromServer.get(currentTabPositon).getName());
                        insertIntent.putExtra("company", StringUtils.getNoneNullString(personInfoInTenants.get(currentTabPositon).getTenantName()));
                        insertIntent.putExtra("phone", detailListFromServer.get(currentTabPositon).getPhone());
                        insertIntent.putExtra("phone_type", 3);
                    }
                    // Launches only if some app can handle the intent; otherwise it shows the
                    // system-contact error toast.
                    if (IntentUtil.isFound(ContactDetailV3Activity.this, insertIntent)) {
                        try {
                            startActivityForResult(insertIntent, SAVE_CONTACT_TO_LOCAL);
                            // After launching, passes false to LockUtil.setControlEnableLock.
                            LockUtil.setControlEnableLock(false);
                        } catch (Exception e) {
                        }
                    } else {
                        ToastUtil.showToastDefault(getBaseContext(),
                                R.string.contact_system_contact_error);
                    }
                }
            });
        }

        if (dropMenu.isShowing()) {
            dropMenu.dismiss();
        } else {
            // The x offset of screen width minus the 230dp popup width lines the popup's right
            // edge up with the screen's right edge under the header.
            dropMenu.showAsDropDown(innerHeadView, DensityUtils.screenWidth - DensityUtils.dip2px(230), DensityUtils.dip2px(-0.7f));
        }
    }

    private void addCollectToServer(String favoritePeople) {
        // A true return means the request was issued, so the progress dialog is shown; false is
        // treated as no network. Both callbacks hide the dialog.
        if (AddressHttpService.addFavoritePeople(ContactDetailV3Activity.this, getCurrentOrgId(), favoritePeople, AddressHttpService.FAVORITE_TYPE_COLLECT, new AddressHttpService.HttpCallBack() {
            @Override
            public void onSuccess() {
                hideProgressDialog();
                ToastUtil.showToastDefault(getBaseContext(), R.string.contact_add_success);
                // notifyDataSetChanged makes the binder redraw the name row with the favorite
                // star, and the server-side favorites list is refreshed after that.
                isFavorite = true;
                mPersonalInfoAdapter.notifyDataSetChanged();
                MultiContactUtil.getColloctOrRecentlyList(ContactDetailV3Activity.this, 2, adRange, MultiContactUtil.COLLCET_RECENTLY_RANGE.SERVER);
            }

            @Override
            public void onFailed() {
                hideProgressDialog();
                ToastUtil.showToastDefault(getBaseContext(), R.string.contact_add_fail);
            }
        })) {
            showProgressDialog();
        } else {
            ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
        }
    }

    private void removeCollectFromServer(String favoritePeople) {
        // Mirrors addCollectToServer with the remove call: on success isFavorite is cleared and
        // the star disappears on the next bind.
        if (AddressHttpService.removeFavoritePeople(ContactDetailV3Activity.this, getCurrentOrgId(), favoritePeople, AddressHttpService.FAVORITE_TYPE_COLLECT, new AddressHttpService.HttpCallBack() {
            @Override
            public void onSuccess() {
                hideProgressDialog();
                ToastUtil.showToastDefault(getBaseContext(), R.string.contact_cancel_success);
                isFavorite = false;
                mPersonalInfoAdapter.notifyDataSetChanged();
                MultiContactUtil.getColloctOrRecentlyList(ContactDetailV3Activity.this, 2, adRange, MultiContactUtil.COLLCET_RECENTLY_RANGE.SERVER);
            }

            @Override
            public void onFailed() {
                hideProgressDialog();
                ToastUtil.showToastDefault(getBaseContext(), R.string.contact_cancel_fail);
            }
        })) {
            showProgressDialog();
        } else {
            ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
        }
    }

    private void getContactDetailFromServerOrTransfer() {//先根据传过来的数据生成简单的数据UI；然后查询服务器，如果有数据，用服务器的数据刷新UI；没用宁愿用传过来的数据生成新的UI，覆盖老的UI
        // With no contact there is nothing to show; with a contact but no user id, only the
        // intent-based UI is shown and no request is made.
        if (subContact == null) return;
        loadUIByTransfer();
        if (TextUtils.isEmpty(subContact.getUserId())) return;
        if (loading != null) loading.setVisibility(View.VISIBLE);
        if (detailListFromServer == null) {
            detailListFromServer = new ArrayList<>();
        }
        // The same list object is handed to the service to fill, and handleMessage reads it
        // afterward, so it is cleared before each request.
        detailListFromServer.clear();
        // A false return is treated as no network: the spinner is hidden and a toast shown, while
        // the intent-based UI stays on screen.
        if (!AddressHttpService.getContactDetail(this, mHandler, subContact.getOrgId(), subContact.getOrgUserId(), subContact.getUserId(), detailListFromServer,isMe)) {
            if (loading != null) loading.setVisibility(View.GONE);
            ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
        }
    }

    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing()) return;
            // Reacts only when the viewed contact is the signed-in user, and reloads avatar, name
            // and sex from stored preferences.
            if (intent.getAction().equalsIgnoreCase("MIME_INFO_CHANGED_ACTION") && subContact != null && isMe) {
                String avatar = (String) SpfUtil.getValue("avatar", "");
                String name = (String) SpfUtil.getValue("name", "");
                int sex = (int) SpfUtil.getValue("sex", -1);
                isFavorite = false;
                // The org name is kept from the header's current text, since the broadcast carries
                // no org.
                loadPersonHeader(avatar, name, sex, isFavorite, org_name.getText().toString());
                if (!ListUtil.isEmpty(personInfoInTenants)) {
                    for (PersonInfoInTenant personInfoInTenant : personInfoInTenants) {
                        if (ListUtil.isEmpty(personInfoInTenant.getInfoItems())) continue;
                        ArrayList<PersonInfoItem> infoItems = personInfoInTenant.getInfoItems();
                        for (PersonInfoItem item : infoItems) {
                            // Only the first row labeled as the name in each tab is updated; the
                            // loop breaks after it.
                            if (getString(R.string.contact_name).equalsIgnoreCase(item.getLabel())) {
                                item.setLabelContent(name);
                                break;
                            }
                        }
                    }
                    mPersonalInfoAdapter.notifyDataSetChanged();
                }
                if (!ListUtil.isEmpty(detailListFromServer)) {
                    // The cached server entries are patched as well, so later tab switches show
                    // the new avatar, name and sex.
                    for (ContactDetails details : detailListFromServer) {
                        details.setAvatar(avatar);
                        details.setName(name);
                        details.setSex(sex);
                    }
                }
            }
        }
    };

    private void loadUIByTransfer() {
        if (subContact != null) {
            isFavorite = false;
            // A sex of -1 matches neither gender value in loadPersonHeader, so no gender icon is
            // set, and the org line is blank.
            loadPersonHeader(subContact.getAvatar(), subContact.getName(), -1, false, "");
        }
        buildPersonInfoDataByTransfer();
        loadTenantTab();
        if (personInfoInTenants != null && personInfoInTenants.size() > 0) {
            // Always shows the first tab's rows, since the intent data builds exactly one tab.
            loadPersonInfoList(personInfoInTenants.get(0).getInfoItems());
        }
    }


    /**
     * 判断自定义字段中的type是phone并且可以拨号
     *
     * @param data
     * @return 如果此自定义字段的type为phone并且可以拨号
     */
    private boolean isCustomFieldSupportCall(PersonInfoItem data) {
        if (data == null) {
            return false;
        }
        // Unlike isSupportMakeCall, this is true only for custom fields with supportCall "1",
        // never for mobile rows; the binder uses it to pick the tel-icon layout.
        return data.getInfoType() == PersonInfoListAdapter.ItemType.CUSTOM_FIELD.value() && data.getCustomField() != null && "1".equalsIgnoreCase(data.getCustomField().supportCall);
    }


    private void loadUIByDataFromServer() {
        // buildPersonInfoDataFromServer runs first because it sets currentTabPositon, which the
        // header, tab indicator and row list below all read.
        buildPersonInfoDataFromServer();
        loadPersonHeaderByDataFromServer();
        loadTenantTab();
        if (personInfoInTenants != null && personInfoInTenants.size() > 0 && currentTabPositon < personInfoInTenants.size()) {
            loadPersonInfoList(personInfoInTenants.get(currentTabPositon).getInfoItems());
            if (contactHierarchyPath == null) {
                contactHierarchyPath = new ArrayList<>();
            }
            // Department paths are reset to the selected tab's org paths, matching what a tab
            // click does.
            contactHierarchyPath.clear();
            if (ListUtil.isNotOutOfBounds(detailListFromServer, currentTabPositon)) {
                ContactDetails contactDetails = detailListFromServer.get(currentTabPositon);
                if (contactDetails != null) {
                    ArrayList<ArrayList<BaseContact>> org = contactDetails.getOrg();
                    if (org != null) {
                        contactHierarchyPath.addAll(org);
                    }
                }
            }
        }
    }

    private void loadPersonInfoList(ArrayList<PersonInfoItem> infoItems) {
        // The adapter receives the tab's list object itself, so later edits to it, such as the
        // broadcast's name update, show after notifyDataSetChanged.
        mPersonalInfoAdapter.setData(infoItems);
    }

    private void loadTenantTab() {
        if (personInfoInTenants == null) return;
        // With no tabs the bar is hidden. With one tab a single selected title is shown, followed
        // by "(org name)" when an org name exists, and no click listener is bound. With more tabs,
        // every tab gets a listener and the current one is highlighted.
        if (personInfoInTenants.size() == 0) {
            tenantTab.setVisibility(View.GONE);
        } else if (personInfoInTenants.size() == 1) {
            tenantTab.setVisibility(View.VISIBLE);
            tenantTab.removeAllTabs();
            if (TextUtils.isEmpty(personInfoInTenants.get(0).getOrgName())) {
                tenantTab.addTab("", getString(R.string.contact_ent_info), 0);
            } else {
                tenantTab.addTab("", getString(R.string.contact_ent_info) + "(" + personInfoInTenants.get(0).getOrgName() + ")", 0);
            }
            tenantTab.getView(0).setTextColor(ContextCompat.getColor(this, R.color.contact_tab_select));
        } else {
            tenantTab.setVisibility(View.VISIBLE);
            tenantTab.addTabs(personInfoInTenants);
            bindTabItemClickListener();
            // The highlight is skipped if the stored index is past the new tab count.
            if (currentTabPositon < personInfoInTenants.size()) {
                updateIndicator(currentTabPositon);
            }
        }
    }

    /**
     * Joins the path's node names with "-". For example, nodes named HQ, Sales and East give
     * "HQ-Sales-East". It returns null when the joined text is empty, and the row keeps the path
     * for department navigation.
     */
    private PersonInfoItem generateDeptPath(ArrayList<BaseContact> path) {
        PersonInfoItem deptItem = null;
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < path.size(); i++) {
            if (i == path.size() - 1) {
                stringBuilder.append(path.get(i).getName());
            } else {
                stringBuilder.append(path.get(i).getName());
                stringBuilder.append("-");
            }
        }
        if (!TextUtils.isEmpty(stringBuilder.toString())) {
            deptItem = new PersonInfoItem(PersonInfoListAdapter.ItemType.DEPARTMENT.value(), getString(R.string.contact_department), stringBuilder.toString());
            deptItem.setOriginalData(path);
        }
        return deptItem;
    }

    /**
     * 根据从服务器查询到的数据，生成PersonInfoList
     */
    private void buildPersonInfoDataFromServer() {
        if (personInfoInTenants == null) {
            personInfoInTenants = new ArrayList<>();
        }
        personInfoInTenants.clear();
        // Expects detailListFromServer to be non-null, which holds because
        // getContactDetailFromServerOrTransfer creates it before any request.
        if (detailListFromServer.size() == 0) return;
        for (int i = 0; i < detailListFromServer.size(); i++) {
            PersonInfoInTenant PersonInfoInTenantItem = new PersonInfoInTenant();
            PersonInfoInTenantItem.setTenantId(detailListFromServer.get(i).getTenantId());
            PersonInfoInTenantItem.setTenantName(detailListFromServer.get(i).getTenantName());
            PersonInfoInTenantItem.setOrgId(detailListFromServer.get(i).getOrgId());
            PersonInfoInTenantItem.setOrgName(detailListFromServer.get(i).getOrgName());
            ArrayList<PersonInfoItem> itemList = new ArrayList<>();
            // Rows are added in a fixed order: name, mobile, mail, department paths, user code, qy
            // wx id, yzs user code, then custom fields. Fields with empty values are skipped.
            if (!TextUtils.isEmpty(detailListFromServer.get(i).getName())) {
                itemList.add(new PersonInfoItem(PersonInfoListAdapter.ItemType.MORE.value(), getString(R.string.contact_name), detailListFromServer.get(i).getName()));
            }
            if (!TextUtils.isEmpty(detailListFromServer.get(i).getPhone())) {
                itemList.add(new PersonInfoItem(PersonInfoListAdapter.ItemType.MOBILE_PHONE.value(), getString(R.string.contact_mobile_phone), detailListFromServer.get(i).getPhone()));
            }
            if (!TextUtils.isEmpty(detailListFromServer.get(i).getEmail())) {
                itemList.add(new PersonInfoItem(PersonInfoListAdapter.ItemType.MAIL.value(), getString(R.string.contact_mail), detailListFromServer.get(i).getEmail()));
            }
            if (!ListUtil.isEmpty(detailListFromServer.get(i).getOrg())) {
                for (int j = 0; j < detailListFromServer.get(i).getOrg().size(); j++) {
                    ArrayList<BaseContact> path = detailListFromServer.get(i).getOrg().get(j);
                    if (ListUtil.isEmpty(path)) continue;
                    BaseContact lastBaseContact = path.get(path.size() - 1);
                    // A path whose last node has no single dept code is always shown. Otherwise
                    // the path is shown only when PersonPermissionHelper.checkMultiPersonVisible
                    // returns non-null for a one-entry BelongDept list holding that code.
                    if (TextUtils.isEmpty(lastBaseContact.getSingleDeptCode())) {
                        PersonInfoItem deptItem = generateDeptPath(path);
                        if (deptItem != null) itemList.add(deptItem);
                    } else {
                        ArrayList<BelongDept> belongDepts = new ArrayList<>();
                        BelongDept belongDept = new BelongDept();
                        belongDept.hierarchyCode = lastBaseContact.getSingleDeptCode();
                        belongDepts.add(belongDept);
                        if (PersonPermissionHelper.checkMultiPersonVisible(AddressUtil.getSelfDept(), AddressUtil.getSelfUserId(), belongDepts, detailListFromServer.get(i).getUserId()) != null) {
                            PersonInfoItem deptItem = generateDeptPath(path);
                            if (deptItem != null) itemList.add(deptItem);
                        }
                    }

                }
            }
            if (!TextUtils.isEmpty(detailListFromServer.get(i).getUserCode())) {
                itemList.add(new PersonInfoItem(PersonInfoListAdapter.ItemType.MORE.value(), getString(R.string.contact_user_code), detailListFromServer.get(i).getUserCode()));
            }
            if (!TextUtils.isEmpty(detailListFromServer.get(i).getQyWxUserId())) {
                itemList.add(new PersonInfoItem(PersonInfoListAdapter.ItemType.MORE.value(), getString(R.string.contact_qy_wx_id), detailListFromServer.get(i).getQyWxUserId()));
            }
            if (!TextUtils.isEmpty(detailListFromServer.get(i).getYzsUserCode())) {
                itemList.add(new PersonInfoItem(PersonInfoListAdapter.ItemType.MORE.value(), getString(R.string.contact_yzs_user_code), detailListFromServer.get(i).getYzsUserCode()));
            }
            ArrayList<CustomField> customFields = detailListFromServer.get(i).getCustomFields();
            if (!ListUtil.isEmpty(customFields)) {
                for (int j = 0; j < customFields.size(); j++) {
                    CustomField customField = customFields.get(j);
                    if (customField == null) continue;
                    // Custom fields with an empty value produce no row. The CustomField is
                    // attached so the call checks can read supportCall.
                    if (TextUtils.isEmpty(customField.value)) {
                        continue;
                    }
                    PersonInfoItem item = new PersonInfoItem(PersonInfoListAdapter.ItemType.CUSTOM_FIELD.value(), customField.label, customField.value);
                    item.setCustomField(customField);
                    itemList.add(item);
                }
            }
            PersonInfoInTenantItem.setInfoItems(itemList);
            personInfoInTenants.add(PersonInfoInTenantItem);
            // With no orgId from the intent the first tab is chosen. Otherwise the last entry
            // whose orgId matches case-insensitively wins; for example, org ids a, b, c with "B"
            // passed in select index 1. If nothing matches, currentTabPositon keeps its earlier
            // value.
            if (TextUtils.isEmpty(orgIdByTransfer)) {
                currentTabPositon = 0;
            } else {
                if (orgIdByTransfer.equalsIgnoreCase(detailListFromServer.get(i).getOrgId())) {
                    currentTabPositon = i;
                }
            }
        }
    }

    private void loadPersonHeaderByDataFromServer() {
        if (ListUtil.isEmpty(detailListFromServer)) return;
        if (ListUtil.isNotOutOfBounds(detailListFromServer, currentTabPositon)) {
            // The favorite flag is taken from the selected entry and stored in the field, so the
            // star and the drop-menu label follow it.
            isFavorite = detailListFromServer.get(currentTabPositon).isFavorite();
            loadPersonHeader(detailListFromServer.get(currentTabPositon).getAvatar(), detailListFromServer.get(currentTabPositon).getName(), detailListFromServer.get(currentTabPositon).getSex(), isFavorite, detailListFromServer.get(currentTabPositon).getOrgName());
        }
    }

    private void loadPersonHeader(String url, String nameLabel, int sex, boolean isFavorite, String orgNameLabel) {
        // A null or empty URL shows the theme shape. Otherwise Glide loads the image with a color
        // filter, uses the same shape as placeholder and error image, and a tap opens the remote
        // image full screen.
        if (StringUtils.isNull(url)) {
            ViewUtil.setBackground(avatarBg, avatarBgDrawable);
        } else {
            Glide.with(this).load(url)
                    .apply(RequestOptions.bitmapTransform(new ColorFilterTransformation(0x7F317CC6))
                            .placeholder(avatarBgDrawable)
                            .error(avatarBgDrawable)).into(avatarBg);
            avatarBg.setOnClickListener(view -> {
                Intent intent = new Intent(ContactDetailV3Activity.this, ImageActivity.class);
                intent.putExtra("remoteUrl", url);
                startActivity(intent);
            });
        }
        name_label.setText(nameLabel);
        int resId = -1;
        // Values other than 0 and 1, such as the -1 passed for intent-based data, skip the gender
        // icon step.
        if (sex == 0) {//0为男，1为女
            resId = R.drawable.icon_about_me_male_white;
        } else if (sex == 1) {
            resId = R.drawable.icon_about_me_female_white;
        }
        if (resId != -1) {
            Drawable drawable = ContextCompat.getDrawable(this, resId);
            if (drawable != null) {
                // Bounds are required for setCompoundDrawables, which uses the drawable at its
                // given bounds.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                name_label.setCompoundDrawables(null, null, drawable, null);
            }
        }
        org_name.setText(orgNameLabel);
    }

    @Override
    public void handleMessage(Message msg) {
        // Every result hides the spinner, whatever its code.
        if (loading != null) loading.setVisibility(View.GONE);
        if (openContactDetailByPlugin) { //如果是插件传过来的人员详情，需要对数据和UI进行一些处理
            if (subContact != null && ListUtil.isNotOutOfBounds(detailListFromServer, currentTabPositon) && detailListFromServer.get(currentTabPositon) != null) {
                // The plugin flow lacks the wzs user id until now. Copying it from the current
                // server entry and re-running initHeadView and refreshSendMsgBtn lets isMe, the
                // menu button and the send-message button be decided again.
                subContact.setWzsUserId(detailListFromServer.get(currentTabPositon).getWzsUserId());
            }
            initHeadView();
            refreshSendMsgBtn();
        }
        switch (msg.what) {
            case GET_CONTACT_DETAIL_NO_DATA:
                // Failure toasts appear only in IDE user mode. In every failure case the
                // intent-based UI is rebuilt so the screen still shows the passed-in data.
                if (Constants.USER_MODE.IDE == Constants.userMode) {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.get_analyze_incomplete);
                }
                loadUIByTransfer();
                break;
            case GET_CONTACT_DETAIL_JSON_FAIL:
                if (Constants.USER_MODE.IDE == Constants.userMode) {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.get_analyze_fail);
                }
                loadUIByTransfer();
                break;
            case GET_CONTACT_DETAIL_SUCCESSL:
                loadUIByDataFromServer();
                break;
            case GET_CONTACT_DETAIL_FAIL:
                if (Constants.USER_MODE.IDE == Constants.userMode) {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.get_data_fail);
                }
                loadUIByTransfer();
                break;
        }
    }

    private void addRecentlyPeople(String favoritePeople) {
        // Records the contact as recently contacted. The call's return value is ignored, failures
        // are silent, and success refreshes the lists with the BOTH range.
        AddressHttpService.addFavoritePeople(ContactDetailV3Activity.this, getCurrentOrgId(), favoritePeople, AddressHttpService.FAVORITE_TYPE_RECENTLY, new AddressHttpService.HttpCallBack() {
            @Override
            public void onSuccess() {
                MultiContactUtil.getColloctOrRecentlyList(ContactDetailV3Activity.this, 1, adRange, MultiContactUtil.COLLCET_RECENTLY_RANGE.BOTH);
            }

            @Override
            public void onFailed() {

            }
        });
    }

}
