/*
 * Shows the user's collected contacts ("my friends") as a list. Local phone contacts and server
 * contacts are mixed in one list, and the list supports opening a contact, removing it, adding
 * one, and, when the launch parameters ask for it, selection. The CHParam read from the launch
 * intent controls most branches. The activity asks MultiContactUtil to load data and never fills
 * the list directly. The list is refilled only when the collect-change observer fires refreshUI,
 * which reads the finished list from MySoftDataManager. Add and remove results for local contacts
 * return through mHandler to handleMessage, while server requests report through
 * AddressHttpService callbacks.
 */
package com.zalrevio.mobileplatform.contact.activity;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.db.LocalContactUtil;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.contact.adapter.AddressCollectAdapter;
import com.zalrevio.mobileplatform.contact.entity.CHListener;
import com.zalrevio.mobileplatform.contact.entity.CHParam;
import com.zalrevio.mobileplatform.contact.entity.CH_TYPE;
import com.zalrevio.mobileplatform.contact.entity.ItemType;
import com.zalrevio.mobileplatform.contact.entity.LocalContact;
import com.zalrevio.mobileplatform.contact.entity.MultiTypeContact;
import com.zalrevio.mobileplatform.contact.entity.PhoneContact;
import com.zalrevio.mobileplatform.contact.entity.SubContact;
import com.zalrevio.mobileplatform.contact.entity.TypeContact;
import com.zalrevio.mobileplatform.contact.http.AddressHttpService;
import com.zalrevio.mobileplatform.contact.net.ContactManager;
import com.zalrevio.mobileplatform.contact.util.MultiContactUtil;
import com.zalrevio.mobileplatform.contact.util.ServerContactUtil;
import com.zalrevio.mobileplatform.im.entity.ConversationCreate;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.util.ContentUrl;
import com.zalrevio.util.DrawableUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.MultiStateListView;

import java.util.ArrayList;

import org.apache.cordova.MContact.CHHelper;

public class AddressCollectActivity extends SoftBaseActivity {

    private final String TAG = "AddressCollectActivity";
    private CHParam chParam;
    private ArrayList<MultiTypeContact> myData;
    private AddressCollectAdapter<MultiTypeContact> mAdapter;
    private MultiStateListView collectList;
    private AlertDialog removeDialog;
    private CollectChangeObserver collectChangeObserver;
    private SystemContactChangeObserver systemContactChangeObserver;
    private boolean isSystemContactChanged = false;
    private ConversationCreate conversationCreate = null;

    /**
     * Binds one row. It reads avatar, name and pinyin from the wrapped LocalContact or SubContact
     * according to the item type. If the item is null or of another type, all three stay empty, so
     * the row gets the default avatar and an empty name.
     */
    private AddressCollectAdapter.IbinderViewListener<MultiTypeContact> mBindViewListener = new AddressCollectAdapter.IbinderViewListener<MultiTypeContact>() {

        @Override
        public void onBinderView(int position, View convertView, ViewGroup parent, AddressCollectAdapter.Holder holder, ArrayList<MultiTypeContact> sofeDatas) {
            if (!ListUtil.isNotOutOfBounds(sofeDatas, position)) {
                return;
            }
            String img = "";
            String name = "";
            String pinYin = "";
            MultiTypeContact busObj = sofeDatas.get(position);
            if (busObj != null) {
                if (busObj.getType() == ItemType.LOCAL_CONTACT.value()) {
                    LocalContact localContact = (LocalContact) busObj.getBusObj();
                    img = StringUtils.getNoneNullString(localContact.getAvatar());
                    name = StringUtils.getNoneNullString(localContact.getName());
                    pinYin = StringUtils.getNoneNullString(localContact.getFullPinYin());
                } else if (busObj.getType() == ItemType.SERVER_CONTACT.value()) {
                    SubContact subContact = (SubContact) busObj.getBusObj();
                    img = StringUtils.getNoneNullString(subContact.getAvatar());
                    name = StringUtils.getNoneNullString(subContact.getName());
                    pinYin = StringUtils.getNoneNullString(subContact.getFullPinYin());
                }
            }
            // With no avatar, the background is a round icon derived from the pinyin and the image
            // is the default avatar. For a local contact, the avatar string only decides this
            // branch: the thumbnail is loaded from the system contacts URI built from the contact
            // id, for example id 42 becomes the contacts content URI ending in /42.
            if (StringUtils.isNull(img)) {
                ViewUtil.setBackground(holder.contactImage, DrawableUtil.getDefaultRoundIconDrawable(pinYin));
                holder.contactImage.setImageResource(R.drawable.avatar_default);
            } else {
                ViewUtil.setBackground(holder.contactImage, null);
                if (busObj != null) {
                    if (busObj.getType() == ItemType.SERVER_CONTACT.value()) {
                        ContactManager.showThumbnail(img, holder.contactImage,R.drawable.avatar_net_default);
                    } else {
                        LocalContact localContact = (LocalContact) busObj.getBusObj();
                        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, localContact.getId());
                        ContactManager.showThumbnail(uri.toString(), holder.contactImage,R.drawable.avatar_net_default);
                    }
                }

            }

            holder.contactName.setText(name);
            if (busObj != null) {
                if (busObj.getType() == ItemType.LOCAL_CONTACT.value()) {
                    holder.contact_type.setVisibility(View.VISIBLE);
                } else if (busObj.getType() == ItemType.SERVER_CONTACT.value()) {
                    holder.contact_type.setVisibility(View.GONE);
                }
            }
            holder.dividerView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.dividerView.getLayoutParams();
            // The last row hides its divider. Other rows indent the divider 15dp in select mode
            // and 64dp otherwise.
            if (sofeDatas != null && position > -1 && position == sofeDatas.size() - 1) {
                holder.dividerView.setVisibility(View.GONE);
            } else {
                if (chParam.isSelectMode()) {
                    params.setMargins(DensityUtils.dip2px(15), 0, 0, 0);
                } else {
                    params.setMargins(DensityUtils.dip2px(64), 0, 0, 0);
                }
            }
            holder.select.setVisibility(View.GONE);
            // The check mark is only shown for server contacts when multi-select is enabled. A
            // contact is drawn as a greyed, checked mark when it is already joined and joined
            // contacts are disabled, or when it is the signed-in user and selecting self is not
            // allowed.
            if (busObj != null && busObj.getType() == ItemType.SERVER_CONTACT.value() && chParam.isEnableMultiSelect()) {
                SubContact subContact = (SubContact) busObj.getBusObj();
                boolean isExist = CHHelper.containInJoin(subContact.getWzsUserId());
                String wzs_user_id = (String) SpfUtil.getValue("wzs_user_id", "");
                if ((chParam.isDisableJoined() && isExist)
                        || (!chParam.isEnableSelectSelf() && wzs_user_id.equalsIgnoreCase(subContact.getWzsUserId()))) {
                    Drawable framgmentRight = ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_checked);
                    framgmentRight.setTint(ThemeUtils.sPrimaryDisableColor);
                    ViewUtil.setBackground(holder.select, null);
                    holder.select.setVisibility(View.VISIBLE);
                    holder.select.setImageDrawable(framgmentRight);
                } else {
                    // The contact's select flag is re-synced from CHHelper's current selection on
                    // every bind, so notifyDataSetChanged is enough to redraw the selection.
                    boolean contain = CHHelper.getContact().contains(subContact);
                    subContact.setSelect(contain);
                    holder.select.setVisibility(View.VISIBLE);
                    holder.select.setImageBitmap(null);
                    if (subContact.isSelect()) {
                        holder.select.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_checked));
                    } else {
                        holder.select.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_uncheck));
                    }
                }
            }
        }
    };

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case LocalContactUtil.ADD_COLLECT_OR_RECENT_SUCCESS:
                hideProgressDialog();
                MultiContactUtil.getColloctOrRecentlyList(this, 2, chParam.getAdRange(), MultiContactUtil.COLLCET_RECENTLY_RANGE.LOCAL);
                break;
            case LocalContactUtil.ADD_COLLECT_OR_RECENT_FAILED:
                hideProgressDialog();
                ToastUtil.showToastDefault(getBaseContext(), R.string.contact_add_fail);
                break;
            case LocalContactUtil.REMOVE_COLLECT_OR_RECENT_SUCCESS:
                // Unlike the add case, the progress dialog is not hidden here; refreshUI hides it
                // whenever the collect observer fires.
                MultiContactUtil.getColloctOrRecentlyList(this, 2, chParam.getAdRange(), MultiContactUtil.COLLCET_RECENTLY_RANGE.LOCAL);
                break;
        }
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_address_collect);
        initData();
        initView();
        collectChangeObserver = new CollectChangeObserver();
        getContentResolver().registerContentObserver(ContentUrl.ADDRESSBOOK_COLLECT__LIST_CHANGED, true, collectChangeObserver);
        systemContactChangeObserver = new SystemContactChangeObserver();
        getContentResolver().registerContentObserver(ContentUrl.SYSTEM_CONTACT__LIST_CHANGED, true, systemContactChangeObserver);
        // The load call depends on whether phone contacts are shown: BOTH ranges through the
        // general loader, or only the SERVER range through the IM loader. refreshUI reads the
        // matching manager list for each case.
        if (chParam.isEnableShowPhoneContact()) {
            MultiContactUtil.getColloctOrRecentlyList(this, 2, chParam.getAdRange(), MultiContactUtil.COLLCET_RECENTLY_RANGE.BOTH);
        } else {
            MultiContactUtil.getImColloctOrRecentlyList(this, 2, chParam.getAdRange(), MultiContactUtil.COLLCET_RECENTLY_RANGE.SERVER);
        }
    }

    /**
     * Reads the optional conversationCreate extra. It then builds chParam from the intent even
     * when getIntent returned null.
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            conversationCreate = intent.getParcelableExtra("conversationCreate");
        }
        chParam = CHHelper.defaultCHParam(intent);
    }

    @Override
    protected void onDestroy() {
        if (collectChangeObserver != null) {
            getContentResolver().unregisterContentObserver(collectChangeObserver);
            collectChangeObserver = null;
        }
        if (systemContactChangeObserver != null) {
            getContentResolver().unregisterContentObserver(systemContactChangeObserver);
            systemContactChangeObserver = null;
        }

        // choosePerChange was registered in initView only when multi-select is enabled, so it is
        // unregistered under the same condition.
        if (chParam.isEnableMultiSelect()) {
            getContentResolver().unregisterContentObserver(choosePerChange);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Replaces myData with the manager's current list so that the click handlers index the same
     * list the adapter shows. It then switches the list between the EMPTY and NORMAL states.
     */
    private void refreshUI() {
        hideProgressDialog();
        if (!chParam.isEnableShowPhoneContact()) {
            myData = MySoftDataManager.getInstance().getImCollectContacts();
        } else {
            myData = MySoftDataManager.getInstance().getCollectContacts();
        }

        if (mAdapter != null) {
            mAdapter.setData(myData);
        }
        checkEmptyUI();
    }

    private void checkEmptyUI() {
        if (mAdapter == null) {
            return;
        }
        if (ListUtil.isEmpty(myData)) {
            mAdapter.setState(MultiStateListView.State.EMPTY);
        } else {
            mAdapter.setState(MultiStateListView.State.NORMAL);
        }
    }

    private void initView() {
        initHeadView();
        collectList = (MultiStateListView) findViewById(R.id.collectList);
        mAdapter = new AddressCollectAdapter<MultiTypeContact>(this, myData, chParam);
        mAdapter.setIbinderViewListener(mBindViewListener);
        mAdapter.setState(MultiStateListView.State.LOADING);
        collectList.setAdapter(mAdapter);
        collectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Clicks are ignored unless the list is in the NORMAL state, so taps during
                // LOADING or EMPTY do nothing.
                if (mAdapter != null && mAdapter.getState() == MultiStateListView.State.NORMAL) {
                    if (ListUtil.isNotOutOfBounds(myData, i)) {
                        MultiTypeContact contact = myData.get(i);
                        if (contact != null) {
                            // In select mode, a tap hands the contact to CHHelper. Otherwise a tap
                            // opens the detail screen by class name: LocalContactDetailActivity
                            // for local contacts, passed as a PhoneContact, and
                            // ContactDetailV3Activity for server contacts, passed as a SubContact.
                            if (chParam.isSelectMode()) {
                                if (contact.getBusObj() instanceof TypeContact) {
                                    CHHelper.selectContact((TypeContact) contact.getBusObj());
                                }
                            } else {
                                Intent intent = new Intent();
                                if (contact.getType() == ItemType.LOCAL_CONTACT.value()) {
                                    intent.setClassName(AddressCollectActivity.this, "com.zalrevio.mobileplatform.contact.activity.LocalContactDetailActivity");
                                    intent.putExtra("contact", (PhoneContact) contact.getBusObj());
                                }else if(contact.getType() == ItemType.SERVER_CONTACT.value()){
                                    intent.setClassName(AddressCollectActivity.this, "com.zalrevio.mobileplatform.contact.activity.ContactDetailV3Activity");
                                    intent.putExtra("contact", (SubContact)contact.getBusObj());
                                }
                                startActivity(intent);
                            }
                        }
                    }
                }
            }
        });

        collectList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (mAdapter != null && mAdapter.getState() == MultiStateListView.State.NORMAL) {
                    if (!chParam.isSelectMode() && ListUtil.isNotOutOfBounds(myData, i)) {
                        final MultiTypeContact item = myData.get(i);
                        showRemoveDialog(item);
                    }
                }
                return true;
            }
        });
        // In multi-select mode, the chosen-people bar is shown and the activity listens for
        // selection changes, which onChoosePerChange turns into a redraw.
        if (chParam.isEnableMultiSelect()) {
            choosePerLayout.setVisibility(View.VISIBLE);
            getContentResolver().registerContentObserver(ContentUrl.CHOOSE_PER_CHANGE, true, choosePerChange);
        } else {
            choosePerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onChoosePerChange() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only one remove dialog exists at a time. show() is called before setting the custom layout
     * on the dialog's window, so that layout replaces the default AlertDialog content.
     */
    private void showRemoveDialog(final MultiTypeContact contact) {
        if (removeDialog != null && removeDialog.isShowing()) {
            removeDialog.dismiss();
        }
        removeDialog = new AlertDialog.Builder(this).create();
        removeDialog.show();
        removeDialog.getWindow().setContentView(R.layout.msg_detail_delete_pop_up_window);
        TextView tv_delete_msg = (TextView) removeDialog.findViewById(R.id.tv_delete_msg);
        tv_delete_msg.setText(R.string.address_collect_cancel_friend);
        tv_delete_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (removeDialog != null && removeDialog.isShowing()) {
                    removeDialog.dismiss();
                }
                // A local contact is removed through LocalContactUtil with a LocalContact that
                // carries only the id parsed from the item id. A non-numeric id throws
                // NumberFormatException here. Any other type is removed on the server by org id
                // and user id.
                if (contact != null) {
                    if (contact.getType() == ItemType.LOCAL_CONTACT.value()) {
                        showProgressDialog();
                        LocalContact localContact = new LocalContact();
                        localContact.setId(Long.parseLong(contact.getId()));
                        LocalContactUtil.removeContactFromCollectOrRecently(localContact, 2, mHandler);
                    } else {
                        removeCollectFromServer(contact.getOrgId(), contact.getId());
                    }
                }
            }
        });
    }

    private void removeCollectFromServer(String orgId, String userId) {
        // removeFavoritePeople returns false when the request cannot be sent, which leads to the
        // no-network toast. When it returns true, the progress dialog shows until a callback runs.
        // On success, the SERVER range is reloaded and the dialog is left for refreshUI to hide.
        if (AddressHttpService.removeFavoritePeople(this, orgId, userId, AddressHttpService.FAVORITE_TYPE_COLLECT, new AddressHttpService.HttpCallBack() {
            @Override
            public void onSuccess() {
                MultiContactUtil.getColloctOrRecentlyList(AddressCollectActivity.this, 2, chParam.getAdRange(), MultiContactUtil.COLLCET_RECENTLY_RANGE.SERVER);
            }

            @Override
            public void onFailed() {
                hideProgressDialog();
                ToastUtil.showToastDefault(getBaseContext(), R.string.address_collect_cancel_fail);
            }
        })) {
            showProgressDialog();
        } else {
            ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
        }
    }

    /**
     * Listener for the add-contact chooser opened from the header button.
     */
    private CHListener chListener = new CHListener() {
        @Override
        public boolean onSelect(TypeContact contact) {
            if (contact == null) {
                return true;
            }
            if(contact.getContactType() == ItemType.SERVER_CONTACT.value()) {
                SubContact subContact = (SubContact)contact;
                String wzs_user_id = (String) SpfUtil.getValue("wzs_user_id", "");
                if(StringUtils.getNoneNullString(subContact.getWzsUserId()).equalsIgnoreCase(wzs_user_id)) {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.contact_not_add_self_to_friend);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onFinish() {
            TypeContact contact = CHHelper.getTypeContact();
            if (contact == null) {
                return;
            }
            if (contact.getContactType() == ItemType.SERVER_CONTACT.value()) {
                SubContact subContact = (SubContact) contact;
                if (!ServerContactUtil.isCollectedInMemory(subContact)) {
                    if (AddressHttpService.addFavoritePeople(AddressCollectActivity.this, subContact.getOrgId(), subContact.getUserId(), AddressHttpService.FAVORITE_TYPE_COLLECT, new AddressHttpService.HttpCallBack() {
                        @Override
                        public void onSuccess() {
                            hideProgressDialog();
                            MultiContactUtil.getColloctOrRecentlyList(AddressCollectActivity.this, 2, chParam.getAdRange(), MultiContactUtil.COLLCET_RECENTLY_RANGE.SERVER);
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
            } else {
                LocalContact localContact = (LocalContact) contact;
                if (!LocalContactUtil.isCollectedInMemory(localContact)) {
                    showProgressDialog();
                    LocalContactUtil.addContactToCollectOrRecently(localContact, 2, mHandler);
                }
            }
        }
    };

    private void initHeadView() {
        setLeftEnableClick(true);
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(getResources().getString(R.string.contact_my_friend));
        if (chParam.isSelectMode()) {
            setRightTwoVisibility(View.GONE);
        } else {
            setRightTwoVisibility(View.VISIBLE);
            setRightTwoContent(R.string.address_collect_add);
            // The header button clears any earlier chooser state before starting a new ADD_COLLECT
            // chooser bound to chListener.
            getHeadView().getRightTwo().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CHHelper.releaseSource();
                    CHHelper.init(AddressCollectActivity.this, CHHelper.createCHParam(CH_TYPE.ADD_COLLECT), chListener);
                    CHHelper.jumpToChoose();
                }
            });
        }
    }


    /**
     * Starts the screen only when the context is an Activity; any other context does nothing.
     * CLEAR_TOP together with SINGLE_TOP reuses an existing instance instead of stacking a new
     * one.
     */
    public static void LaunchAddressCollectActivity(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, AddressCollectActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (context instanceof Activity) {
                context.startActivity(intent);
            }
        }
    }

    @Override
    protected void onHideToVisible() {
        if (isSystemContactChanged) {
            LogUtil.i(TAG, "系统联系人发生变化,重新获取一下我的好友");
            if (!chParam.isSelectMode()) {
                MultiContactUtil.getColloctOrRecentlyList(this, 2, chParam.getAdRange(), MultiContactUtil.COLLCET_RECENTLY_RANGE.LOCAL);
            }
        }
        isSystemContactChanged = false;
    }

    /**
     * Only marks system contacts as changed, leaving the reload to onHideToVisible. Its callbacks
     * are delivered through mHandler.
     */
    private class SystemContactChangeObserver extends ContentObserver {

        public SystemContactChangeObserver() {
            super(mHandler);
        }

        @Override
        public void onChange(boolean selfChange) {
            LogUtil.i(TAG, "系统联系人发生变化,标记一下状态");
            if (isFinishing()) {
                return;
            }
            isSystemContactChanged = true;
        }
    }

    /**
     * Refreshes the list as soon as the collected data changes, unless the activity is finishing.
     */
    private class CollectChangeObserver extends ContentObserver {

        public CollectChangeObserver() {
            super(mHandler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (isFinishing()) {
                return;
            }
            refreshUI();
        }
    }
}
