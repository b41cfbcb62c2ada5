/*
 * Shows one phone contact's details: a header with avatar and name, a single self-info tab, and a
 * list of attribute rows with message, call and mail actions. The PhoneContact comes from the
 * "contact" parcelable extra, and the header is filled from it at once. LocalContactUtil then
 * loads the detail, and its callback posts LOAD_DETAIL_SUCCESS or LOAD_DETAIL_FAIL to mHandler so
 * that handleMessage fills the list. A true result from a message, call or mail launch sets a
 * flag, and the contact is recorded as recent when the activity becomes visible again; a false
 * result records it at once. The toolbar drop menu adds or removes the contact from favourites.
 * Its outcome also reaches handleMessage, which reads an Integer msg.obj as the list type: 1 is
 * sent for recents and 2 for favourites.
 */
package com.zalrevio.mobileplatform.contact.activity;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.db.LocalContactUtil;
import com.zalrevio.db.LocalContactUtil.ConatctDetailSelectInterface;
import com.zalrevio.mobileplatform.activity.ImageActivity;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.contact.adapter.LocalContactAttributeAdapter;
import com.zalrevio.mobileplatform.contact.entity.AD_RANGE;
import com.zalrevio.mobileplatform.contact.entity.LocalContact;
import com.zalrevio.mobileplatform.contact.entity.PhoneContact;
import com.zalrevio.mobileplatform.contact.entity.PhoneContactDetail;
import com.zalrevio.mobileplatform.contact.entity.PhoneContactDetail.ATTRIBUTE_TYPE;
import com.zalrevio.mobileplatform.contact.net.ContactManager;
import com.zalrevio.mobileplatform.contact.util.MultiContactUtil;
import com.zalrevio.mobileplatform.contact.view.HorizontalScrollTab;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

import jp.wasabeef.glide.transformations.ColorFilterTransformation;

/**
 * 本地联系人详情界面
 *
 */
public class LocalContactDetailActivity extends SoftBaseActivity {

    /**
     * Codes the detail callback posts to mHandler; handleMessage tells them apart from
     * LocalContactUtil's codes.
     */
    private static final int LOAD_DETAIL_SUCCESS = 1;
    private static final int LOAD_DETAIL_FAIL = 2;

    /**
     * Never changed in this class; it is passed as-is whenever MultiContactUtil refreshes the
     * lists.
     */
    private int adRange = AD_RANGE.NORMAL.value();
    private RelativeLayout innerHeadView;
    private HorizontalScrollTab tenantTab;

    private ListView person_info_list;
    private LocalContactAttributeAdapter mAdapter;
    private TextView name_label;
    private View loading;
    private ImageView avatarBg;
    private Drawable favoriteDrawable;
    private Drawable avatarBgDrawable;

    private PhoneContactDetail mPhoneContactDetail;
    /**
     * Null until a load succeeds, then the detail's own list with the name row at index 0; the
     * adapter receives it through setData.
     */
    private ArrayList<PhoneContactDetail.CONTACT_ATTRIBUTE> attributes;

    /**
     * 标记是否需要增加最近联系人
     */
    private boolean addRencentContact = false;
    private Toolbar toolbar;
    private PopupWindow dropMenu;
    private View popView;
    private PhoneContact phoneContact;

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        // Has to come before initView, whose findViewById calls need the inflated layout.
        setContentView(R.layout.activity_local_contact_detail);
        // Since initData always leaves mPhoneContactDetail non-null, initHeadView will show the
        // "more" menu.
        initData();
        initView();
        getContactDetailFromLocal();
    }

    private void initData() {
        Intent mIntent = getIntent();
        if (mIntent != null) {
            phoneContact = mIntent.getParcelableExtra("contact");
        }
        // Placeholder only; the load callback replaces it with its result, which may be null.
        if (mPhoneContactDetail == null) {
            mPhoneContactDetail = new PhoneContactDetail();
        }
    }

    /**
     * 优先从本地加载数据
     */
    private void getContactDetailFromLocal() {
        // The header is shown from the intent data without waiting for the detail, and it is drawn
        // again on LOAD_DETAIL_SUCCESS.
        if (phoneContact != null) {
            loadPersonHeader(phoneContact, false);
        }
        loadTenantTab();
        getContactDetail();
    }

    /**
     * 获取详情
     */
    private void getContactDetail() {
        // Every message hides the spinner again in handleMessage, not only the load results.
        loading.setVisibility(View.VISIBLE);
        if (phoneContact != null) {
            // The callback does not touch the list itself: it hands off through mHandler, and the
            // adapter is updated in handleMessage.
            LocalContactUtil.getPhoneContactDetail(this, phoneContact.getId(), new ConatctDetailSelectInterface() {
                @Override
                public void onResult(PhoneContactDetail info) {
                    mPhoneContactDetail = info;
                    // 手动添加名字属性
                    if (mPhoneContactDetail != null && mPhoneContactDetail.getAttributes() != null && phoneContact != null) {
                        PhoneContactDetail.CONTACT_ATTRIBUTE contact_name = new PhoneContactDetail.CONTACT_ATTRIBUTE();
                        contact_name.lable = getString(R.string.contact_name);
                        contact_name.value = StringUtils.getNoneNullString(phoneContact.getName());
                        contact_name.type = ATTRIBUTE_TYPE.NAME;
                        mPhoneContactDetail.getAttributes().add(0, contact_name);
                    }
                    if (mPhoneContactDetail != null) {
                        attributes = mPhoneContactDetail.getAttributes() ;
                        setRightTwoVisibility(View.VISIBLE);
                        mHandler.sendMessage(mHandler.obtainMessage(LOAD_DETAIL_SUCCESS, null));
                    } else {
                        setRightTwoVisibility(View.GONE);
                        mHandler.sendMessage(mHandler.obtainMessage(LOAD_DETAIL_FAIL, null));
                    }
                }
            });
        }
    }

    private void loadTenantTab() {
        tenantTab.setVisibility(View.VISIBLE);
        // Clearing first means a repeated call still leaves exactly one tab. Tab 0 is then
        // coloured as the selected one.
        tenantTab.removeAllTabs();
        tenantTab.addTab("", getString(R.string.contact_self_info), 0);
        tenantTab.getView(0).setTextColor(ContextCompat.getColor(this, R.color.contact_tab_select));

    }

    /**
     * 加载头像, 标题
     */
    private void loadPersonHeader(PhoneContact phoneContact, boolean isCollection) {

        String headIconUrl = phoneContact.getAvatar();
        String titleLabel = phoneContact.getName();
        // The ImageActivity intent carries this contacts-provider URI built from the contact id
        // under "remoteUrl", not the avatar URL.
        final Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, phoneContact.getId());
        // With no avatar URL, the themed shape becomes the background and no click handler is set.
        if (StringUtils.isNull(headIconUrl)) {
            ViewUtil.setBackground(avatarBg, avatarBgDrawable);
        } else {
            // Tints the loaded avatar through ColorFilterTransformation and uses the themed shape
            // both as the placeholder and as the error image.
            Glide.with(this).load(headIconUrl).apply(
                    RequestOptions.bitmapTransform(new ColorFilterTransformation(0x7F317CC6))
                            .placeholder(avatarBgDrawable).error(avatarBgDrawable))
                    .into(avatarBg);
            avatarBg.setOnClickListener(view -> {
                Intent intent = new Intent(this, ImageActivity.class);
                intent.putExtra("remoteUrl", uri.toString());
                startActivity(intent);
            });
        }
        name_label.setText(titleLabel);
    }

    /**
     * List
     */
    private void loadContactDetailItem() {
        // The list changes only through setData; attributes stays null until a load succeeds.
        if (mAdapter != null) {
            mAdapter.setData(attributes);
        }
    }

    private void initView() {
        // Built before any header is loaded, because loadPersonHeader uses it as the fallback and
        // the placeholder.
        avatarBgDrawable = ThemeUtils.getInstance().getShape(0, ThemeUtils.sPrimaryColor);
        favoriteDrawable = ContextCompat.getDrawable(this, R.drawable.icon_detail_favorite);
        // setCompoundDrawables draws with the drawable's existing bounds, so without this the
        // favourite star on the name row would not appear.
        favoriteDrawable.setBounds(0, 0, favoriteDrawable.getIntrinsicWidth(), favoriteDrawable.getIntrinsicHeight());
        initHeadView();
        tenantTab = (HorizontalScrollTab) findViewById(R.id.tab);
        tenantTab.setVisibility(View.GONE);
        // Tab events go to the same handler as the load and favourite results.
        tenantTab.setHandler(mHandler);
        avatarBg = (ImageView) findViewById(R.id.avatarBg);
        name_label = (TextView) findViewById(com.hyphenate.easeui.R.id.name);
        person_info_list = (ListView) findViewById(R.id.person_info_list);
        // attributes is still null here, so the list starts empty until loadContactDetailItem
        // pushes data.
        mAdapter = new LocalContactAttributeAdapter(this, attributes);
        mAdapter.setIbinderViewListener(binderViewListener);
        person_info_list.setAdapter(mAdapter);
        person_info_list.setOnItemClickListener(onItemClickListener);
        person_info_list.setFocusable(true);
        person_info_list.requestFocus();
        loading = (View) findViewById(R.id.loading);
    }

    /**
     * ListView reuses row views, so each bind resets menu_three, the name-row drawable and the
     * menu visibility for NAME, PHONE, PHONE_OTHER and EMAIL. Each bind also attaches new click
     * listeners bound to this row's data.
     */
    private LocalContactAttributeAdapter.IbinderViewListener binderViewListener = new LocalContactAttributeAdapter.IbinderViewListener() {

        @Override
        public void onBinderView(int position, View view, ViewGroup parent, LocalContactAttributeAdapter.Holder holder,
                                 final PhoneContactDetail.CONTACT_ATTRIBUTE data) {
            if (holder != null && data != null) {

                holder.label.setText(data.lable);
                holder.label_content.setText(data.value);

                holder.menu_three.setVisibility(View.GONE);
                holder.menu_two.setId(R.id.menu_two);
                if (data.type == ATTRIBUTE_TYPE.NAME) {
                    // Read at bind time, so the notifyDataSetChanged after a favourite change
                    // redraws the star.
                    boolean isCollection = mPhoneContactDetail != null && mPhoneContactDetail.isCollection();
                    holder.label_content.setCompoundDrawables(null, null, isCollection ? favoriteDrawable : null, null);
                } else {
                    holder.label_content.setCompoundDrawables(null, null, null, null);
                }
                if (data.type == ATTRIBUTE_TYPE.NAME) {
                    holder.menu_one.setVisibility(View.GONE);
                    holder.menu_two.setVisibility(View.GONE);
                } else if (data.type == ATTRIBUTE_TYPE.PHONE) {
                    holder.menu_one.setVisibility(View.VISIBLE);
                    // Widens the tap area around the small icon on each side.
                    ViewUtil.enlargeClickRect(holder.menu_one, 15, 20, 15, 20);
                    holder.menu_one.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_contact_msg));

                    holder.menu_two.setVisibility(View.VISIBLE);
                    ViewUtil.enlargeClickRect(holder.menu_two, 15, 20, 15, 20);
                    holder.menu_two
                            .setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_contact_phone));
                } else if (data.type == ATTRIBUTE_TYPE.PHONE_OTHER) {
                    holder.menu_one.setVisibility(View.GONE);
                    holder.menu_two.setVisibility(View.VISIBLE);
                    ViewUtil.enlargeClickRect(holder.menu_two, 15, 20, 15, 20);
                    holder.menu_two.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_contact_tel));
                } else if (data.type == ATTRIBUTE_TYPE.EMAIL) {
                    holder.menu_one.setVisibility(View.GONE);
                    holder.menu_two.setVisibility(View.GONE);
                }
                // 发短信
                holder.menu_one.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 短信
                        if (data.type == ATTRIBUTE_TYPE.PHONE) {
                            // A true result defers the recent record to onHideToVisible, once the
                            // user comes back; false records it now.
                            boolean isValid = ContactManager.sendMessage(LocalContactDetailActivity.this, data.value);
                            if (isValid) {
                                addRencentContact = true;
                            } else{
                                addRencentContact();
                            }
                        }
                    }
                });

                // 拨打电话
                holder.menu_two.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // menu_two is visible only for these two types, so the check mirrors the
                        // bind logic.
                        if (data.type == ATTRIBUTE_TYPE.PHONE || data.type == ATTRIBUTE_TYPE.PHONE_OTHER) {
                            makeCall(data);
                        }
                    }
                });

            }

        }
    };

    /**
     * 电话 or 邮箱
     */
    private OnItemClickListener onItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mAdapter == null) {
                return;
            }
            // Uses the row id, cast to int, as the adapter index. The result goes to Object so
            // that a null item is skipped below.
            Object obj = (PhoneContactDetail.CONTACT_ATTRIBUTE) mAdapter.getItem((int) id);
            if (obj != null) {
                PhoneContactDetail.CONTACT_ATTRIBUTE data = (PhoneContactDetail.CONTACT_ATTRIBUTE) obj;
                // Tapping a phone row acts like the call button, an email row opens mail, and name
                // rows do nothing.
                if (data.type == ATTRIBUTE_TYPE.PHONE || data.type == ATTRIBUTE_TYPE.PHONE_OTHER) {
                    makeCall(data);
                } else if (data.type == ATTRIBUTE_TYPE.EMAIL) {
                    // 发邮件
                    boolean isValid = ContactManager.sendMail(LocalContactDetailActivity.this, data.value);
                    if (isValid) {
                        addRencentContact = true;
                    } else{
                        addRencentContact();
                    }
                }
            }

        }
    };

    /**
     * 拨打电话
     */
    private void makeCall(PhoneContactDetail.CONTACT_ATTRIBUTE data) {
        // With no SIM, no call is attempted: a toast is shown and the contact is still recorded as
        // recent at once.
        if (ContactManager.haveSim(this)) {
            boolean isValid = ContactManager.makeCall(LocalContactDetailActivity.this, data.value);
            if (isValid) {
                addRencentContact = true;
            } else{
                addRencentContact();
            }
        } else {
            ToastUtil.showToastDefault(getBaseContext(), R.string.contact_sim_check);
            addRencentContact();
        }
    }

    /**
     * List type 1 marks the recent list. The result returns to handleMessage, where a non-2 type
     * takes the BOTH-range refresh on success.
     */
    private void addRencentContact() {
        if (phoneContact != null) {
            LocalContact contact = new LocalContact();
            contact.setId(phoneContact.getId());
            contact.setUpdateTime(LocalContactUtil.getCurrentTime());
            LocalContactUtil.addContactToCollectOrRecently(contact, 1, mHandler);
        }
    }

    @Override
    protected void onHideToVisible() {

        super.onHideToVisible();
        // 添加最近联系人
        if (addRencentContact) {
            // The flag is cleared before recording, so a later return to visible does not record
            // the same launch twice.
            addRencentContact = false;
            addRencentContact();
        }
    }

    @Override
    public View getStatusBarView() {
        // Relies on initHeadView having set innerHeadView.
        return innerHeadView.findViewById(R.id.status_bar_view);
    }

    private void initHeadView() {
        // The base header is hidden; the layout's own toolbar and inner header replace it.
        goneHeadView();
        toolbar = findViewById(R.id.toolbar);
        innerHeadView = toolbar.findViewById(R.id.innerHeadView);
        ImageView back = innerHeadView.findViewById(com.zalrevio.libqrcode.R.id.back);
        back.setOnClickListener(v -> finish());
        ViewUtil.enlargeClickRect(back);
        TextView menu = innerHeadView.findViewById(R.id.menu);
        ViewUtil.enlargeClickRect(menu);
        // Runs after initData, which has already set mPhoneContactDetail to a non-null object.
        if(mPhoneContactDetail == null){
            menu.setVisibility(View.GONE);
        } else {
            menu.setVisibility(View.VISIBLE);
            menu.setText(R.string.more);
        }
        menu.setOnClickListener(v -> toggleDropMenu());
    }
    
    private void toggleDropMenu() {
        // The view and the popup are built once and reused. The focusable flag, together with the
        // background and outside-touch settings below, lets a tap outside dismiss it.
        if (popView == null) {
            popView = LayoutInflater.from(this).inflate(R.layout.view_contact_detail_drop_menu, null);
        }
        if (dropMenu == null) {
            dropMenu = new PopupWindow(popView, DensityUtils.dip2px(230), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        }
        dropMenu.setBackgroundDrawable(
                ContextCompat.getDrawable(getBaseContext(), R.drawable.bg_contact_detail_drop_menu));
        dropMenu.setOutsideTouchable(true);
        // Entries are refreshed only when about to show, since the same call also closes an open
        // menu.
        if (!dropMenu.isShowing()) {
            TextView favorite = popView.findViewById(R.id.menu_favorite);
            if (mPhoneContactDetail != null) {
                favorite.setEnabled(true);
                // The label follows the current favourite state, which handleMessage updates after
                // each add or remove.
                if (mPhoneContactDetail.isCollection()) {
                    favorite.setText(R.string.contact_cancel_my_friend);
                } else {
                    favorite.setText(R.string.contact_add_my_friend);
                }
            } else {
                favorite.setEnabled(false);
                favorite.setText(R.string.contact_add_my_friend);
            }
            favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dropMenu != null && dropMenu.isShowing()) {
                        dropMenu.dismiss();
                    }
                    // handleMessage hides the progress dialog again for any message, including the
                    // add or remove result.
                    if (phoneContact != null && mPhoneContactDetail != null) {
                        showProgressDialog();
                        LocalContact contact = new LocalContact();
                        contact.setAvatar(phoneContact.getAvatar());
                        contact.setId(phoneContact.getId());
                        contact.setName(phoneContact.getName());
                        contact.setUpdateTime(LocalContactUtil.getCurrentTime());
                        // List type 2 is the favourite list, which handleMessage uses to pick the
                        // toast and the star update.
                        if (mPhoneContactDetail.isCollection()) {
                            LocalContactUtil.removeContactFromCollectOrRecently(contact, 2, mHandler);
                        } else {
                            LocalContactUtil.addContactToCollectOrRecently(contact, 2, mHandler);
                        }
                    }
                }
            });
            // The menu layout is shared, and only the favourite entry is used here.
            View divider = popView.findViewById(R.id.divider_one);
            divider.setVisibility(View.GONE);
            TextView select = popView.findViewById(R.id.menu_select);
            select.setVisibility(View.GONE);
        }
        if (dropMenu.isShowing()) {
            dropMenu.dismiss();
        } else {
            // The x offset puts the menu's right edge near the screen's right edge: if the screen
            // is 1080 px and dip2px(230) gives 690, the offset is 390.
            dropMenu.showAsDropDown(innerHeadView, DensityUtils.screenWidth - DensityUtils.dip2px(230),
                    DensityUtils.dip2px(-0.7f));
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }
        // Stays -1 when obj is not an Integer, so the type-2 branches are skipped.
        int type = -1;
        if (msg.obj != null && msg.obj instanceof Integer) {
            type = (int) msg.obj;
        }
        hideProgressDialog();
        switch (msg.what) {
            case LOAD_DETAIL_SUCCESS:
                // On success both fields are set, so the header is redrawn and the list gets the
                // loaded attributes.
                if(phoneContact != null && mPhoneContactDetail != null){
                    loadPersonHeader(phoneContact, mPhoneContactDetail.isCollection());
                    loadContactDetailItem();
                }
                break;
            case LOAD_DETAIL_FAIL:
                ToastUtil.showToastDefault(getBaseContext(), R.string.contact_get_detail_fail);
                break;
            case LocalContactUtil.ADD_COLLECT_OR_RECENT_FAILED:
                if (type == 2) {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.contact_add_fail);
                }
                break;
            case LocalContactUtil.ADD_COLLECT_OR_RECENT_SUCCESS:
                // Favourite adds show a toast, set the flag the star and menu read, and refresh
                // the LOCAL range. A recent add, type 1, refreshes the BOTH range without a toast.
                if (type == 2) {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.contact_add_success);
                    // The favourite toggle only sends after a null check on mPhoneContactDetail,
                    // so it is set when this runs.
                    mPhoneContactDetail.setCollection(true);
                    mAdapter.notifyDataSetChanged();
                    MultiContactUtil.getColloctOrRecentlyList(this, type, adRange,
                            MultiContactUtil.COLLCET_RECENTLY_RANGE.LOCAL);
                } else {
                    MultiContactUtil.getColloctOrRecentlyList(this, type, adRange,
                            MultiContactUtil.COLLCET_RECENTLY_RANGE.BOTH);
                }
                break;
            case LocalContactUtil.REMOVE_COLLECT_OR_RECENT_FAILED:
                if (type == 2) {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.contact_cancel_fail);
                }
                break;
            // This class sends removals only from the favourite toggle with type 2, so only that
            // branch acts.
            case LocalContactUtil.REMOVE_COLLECT_OR_RECENT_SUCCESS:
                if (type == 2) {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.contact_cancel_success);
                    mPhoneContactDetail.setCollection(false);
                    mAdapter.notifyDataSetChanged();
                    MultiContactUtil.getColloctOrRecentlyList(this, type, adRange,
                            MultiContactUtil.COLLCET_RECENTLY_RANGE.LOCAL);
                }
                break;
        }
    }
}
