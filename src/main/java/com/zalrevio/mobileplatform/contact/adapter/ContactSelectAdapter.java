/*
 * Builds and draws the flat list of rows for the contact picker's organisation screen. initData
 * reads the CHParam flags and adds typed BaseData rows to allList in a fixed order: search panel,
 * group and collect entries, one section per tenant, phone contacts, collect entry, then recent
 * contacts. While it does so it records tenant and org ids for organisation and department rows in
 * two position-keyed maps. The MS* overrides expose that list by position. getMSView picks a
 * layout by the row's ItemType, reuses a ViewHolder kept as the view tag, and fills it from the
 * row's data, reading CHHelper's current selection to draw check marks on contact rows.
 */
package com.zalrevio.mobileplatform.contact.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.RoundedImageView;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.contact.entity.BaseContact;
import com.zalrevio.mobileplatform.contact.entity.CHParam;
import com.zalrevio.mobileplatform.contact.entity.ItemType;
import com.zalrevio.mobileplatform.contact.entity.LocalContact;
import com.zalrevio.mobileplatform.contact.entity.MultiTypeContact;
import com.zalrevio.mobileplatform.contact.entity.SubContact;
import com.zalrevio.mobileplatform.contact.entity.TenantRootAddress;
import com.zalrevio.mobileplatform.contact.net.ContactManager;
import com.zalrevio.mobileplatform.search.SearchActivity;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.mobileplatform.voice.activity.VoiceListenActivity;
import com.zalrevio.util.DrawableUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.MultiStateAdapter;
import com.zalrevio.widget.SearchView;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.MContact.CHHelper;

/**
 * @类名: ContactSelectAdapter
 * @类描述: 选人界面组织架构列表适配器
 */
public class ContactSelectAdapter extends MultiStateAdapter {


    /**
     * Used to inflate layouts and to start the search and voice activities from the search panel
     * row.
     */
    private Context context;
    /**
     * Recent contacts read by initRecentData; the setter replaces null with an empty list.
     */
    private List<MultiTypeContact> multiTypeContacts;
    /**
     * Flat list of rows behind every position-based method; only initData rebuilds it.
     */
    private List<BaseData> allList = new ArrayList<>();
    /**
     * One entry per tenant; each entry with a non-null root becomes a title row, an organisation
     * row and one row per department path.
     */
    private ArrayList<TenantRootAddress> tenantRootAddress = new ArrayList<>();
    /**
     * Maps a row index in allList to its tenant id; only ORGANIZATION and DEPARTMENT rows get
     * entries, keyed by the index the row is about to take.
     */
    private SparseArray<String> positionTenantId = new SparseArray<>();
    private SparseArray<String> positionOrgId = new SparseArray<>();
    /**
     * Kept from the last initData call that had a non-null argument; every bound row reads its
     * select-mode flags, and before initData runs the list has no rows.
     */
    private CHParam chParam;

    public ContactSelectAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Only stores the list; the rows change on the next initData call.
     */
    public void setMultiTypeContacts(List<MultiTypeContact> multiTypeContacts) {
        this.multiTypeContacts = multiTypeContacts == null ? new ArrayList<MultiTypeContact>() : multiTypeContacts;
    }

    public void setTenantRootAddress(ArrayList<TenantRootAddress> tenantRootAddress) {
        this.tenantRootAddress = tenantRootAddress == null ? new ArrayList<TenantRootAddress>() : tenantRootAddress;
    }

    /**
     * Empties the row list and both id maps so that position keys from an earlier build cannot
     * point at new rows; recreates any of them that is null.
     */
    private void clearData() {
        if (allList == null)
            allList = new ArrayList<>();
        else
            allList.clear();
        if (positionTenantId == null) {
            positionTenantId = new SparseArray<>();
        } else {
            positionTenantId.clear();
        }
        if (positionOrgId == null) {
            positionOrgId = new SparseArray<>();
        } else {
            positionOrgId.clear();
        }
    }

    /**
     * For each tenant adds a DIVIDER before every tenant but the first, then an ORG_ROOT title
     * holding the root's name, an ORGANIZATION row holding the root, and a DEPARTMENT row for each
     * department path. Example: two complete tenants with one department each, added to an empty
     * list, give 0 title, 1 org, 2 dept, 3 divider, 4 title, 5 org, 6 dept, with ids stored at 1,
     * 2, 5 and 6.
     */
    private void initTenantData() {
        if (!ListUtil.isEmpty(tenantRootAddress)) {
            int tenantIndex = 0;
            for (TenantRootAddress address : tenantRootAddress) {
                // 添加两个租户时分割
                if (tenantIndex > 0) {
                    BaseData divider = new BaseData();
                    divider.type = ItemType.DIVIDER;
                    allList.add(divider);
                }
                //  租户
                BaseData orgRoot = new BaseData();
                orgRoot.type = ItemType.ORG_ROOT;
                // A null entry or root adds no title or rows but still counts as a tenant, so the
                // next tenant gets a leading divider; if this one is not first, its divider is
                // already in the list.
                if (address == null || address.getRoot() == null) {
                    tenantIndex++;
                    continue;
                }
                orgRoot.data = address.getRoot().getName();
                allList.add(orgRoot);
                //  根节点
                BaseData root = new BaseData();
                root.type = ItemType.ORGANIZATION;
                root.data = address.getRoot();
                // allList.size() before the add equals the index the root row will take, which is
                // why both puts come before allList.add.
                positionTenantId.put(allList.size(), address.getTenantId());
                positionOrgId.put(allList.size(), address.getOrgId());
                allList.add(root);
                //  我的部门
                List<ArrayList<BaseContact>> dptList = address.getMyDepartment();
                for (ArrayList<BaseContact> dptListItem : dptList) {
                    BaseData department = new BaseData();
                    department.type = ItemType.DEPARTMENT;
                    department.data = dptListItem;
                    positionTenantId.put(allList.size(), address.getTenantId());
                    positionOrgId.put(allList.size(), address.getOrgId());
                    allList.add(department);
                }
                tenantIndex++;
            }
        }
    }

    /**
     * Adds a title row and one row per recent contact; returns early when the list is empty, so
     * the title never appears on its own.
     */
    private void initRecentData() {
        // 最近联系人
        if (ListUtil.isEmpty(multiTypeContacts))
            return;
        BaseData recentTip = new BaseData();
        recentTip.type = ItemType.FREQUENT_CONTACT_TITLE;
        // Stores the string resource id as an Integer; getMSView casts it back to int for setText.
        recentTip.data = R.string.contact_recently_contact;
        allList.add(recentTip);
        for (MultiTypeContact mutiContact : multiTypeContacts) {
            BaseData rct = new BaseData();
            // Any type other than the local value is treated as a server contact, whose data
            // getMSView casts to SubContact; local rows are cast to LocalContact.
            if (mutiContact.getType() == ItemType.LOCAL_CONTACT.value()) {
                rct.type = ItemType.LOCAL_CONTACT;
            } else {
                rct.type = ItemType.SERVER_CONTACT;
            }
            rct.data = mutiContact.getBusObj();
            allList.add(rct);
        }
    }

    /**
     * Rebuilds allList from scratch in display order; a null CHParam returns at once and keeps the
     * previous rows and parameters. It sends no change notification itself.
     */
    public void initData(CHParam chParam) {
        if (chParam == null)
            return;
        this.chParam = chParam;
        clearData();
        // This one divider object is reused for every divider the method adds, since it carries
        // only its type.
        BaseData divider = new BaseData();
        divider.type = ItemType.DIVIDER;
        //  搜索框
        if (!this.chParam.isSelectMode()) {
            BaseData searchView = new BaseData();
            searchView.type = ItemType.SEARCH_PANEL;
            allList.add(searchView);
        }
        //  讨论组
        if (this.chParam.isEnableShowImGroup()) {
            BaseData discuss = new BaseData();
            discuss.type = ItemType.DISCUSS;
            allList.add(discuss);
        }
        // COLLECT_TOP is followed at once by a divider that sets it apart from the tenant
        // sections.
        if (this.chParam.isSelectMode() && this.chParam.isEnableShowCollect()) {
            BaseData discuss = new BaseData();
            discuss.type = ItemType.COLLECT_TOP;
            allList.add(discuss);
            allList.add(divider);
        }
        //  添加组织架构
        initTenantData();
        //  手机通讯录
        if (this.chParam.isEnableShowPhoneContact()) {
            // The divider goes in before the entry so that it separates phone contacts from the
            // rows above.
            allList.add(divider);
            BaseData phoneContacts = new BaseData();
            phoneContacts.type = ItemType.PHONE_CONTACTS;
            allList.add(phoneContacts);
        }
        if (!this.chParam.isSelectMode() && this.chParam.isEnableShowCollect()) {
            allList.add(divider);
            BaseData colect = new BaseData();
            colect.type = ItemType.COLLECT;
            allList.add(colect);
        }
        // Recent contacts are added last, so when there are any, the last-row checks in getMSView
        // land on a contact row.
        initRecentData();
    }

    @Override
    public int getMSCount() {
        // A null or empty list gives zero rows.
        if (ListUtil.isEmpty(allList))
            return 0;
        else
            return allList.size();
    }

    @Override
    public int getMSViewTypeCount() {
        // Fixed number of distinct row layouts reported to the base adapter.
        return 12;
    }

    @Override
    public Object getMSItem(int i) {
        // Out-of-range positions give null instead of throwing.
        if (ListUtil.isNotOutOfBounds(allList, i)) {
            return allList.get(i);
        }
        return null;
    }

    /**
     * Returns the tenant id recorded for an ORGANIZATION or DEPARTMENT row, or an empty string for
     * any other position.
     */
    public String getTenantId(int position) {
        return positionTenantId.get(position, "");
    }

    /**
     * Same lookup as getTenantId, against the org-id map.
     */
    public String getOrgId(int position) {
        return positionOrgId.get(position, "");
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getMSItemViewType(int i) {
        if (ListUtil.isNotOutOfBounds(allList, i)) {
            return allList.get(i).type.value();
        }
        // Out-of-range positions fall back to the ORG_ROOT type.
        return ItemType.ORG_ROOT.value();
    }

    /**
     * One row: type picks the layout and the binding, and data holds the payload, which by type is
     * a name, a resource id, a root, a department path or a contact object.
     */
    public static class BaseData {
        public ItemType type;
        public Object data;
    }

    /**
     * Holds the child views of one row; each layout branch in getMSView fills only the fields its
     * binding branch uses and leaves the others null.
     */
    private class ViewHolder {
        public TextView titleName;

        public TextView rightLabel;

        public View topDividerView;

        public ImageView icon;

        public RoundedImageView contactImage;
        public View dividerView;
        public TextView contactName;
        public TextView contact_type;
        public ImageView select;

        SearchView searchView;


    }

    @Override
    public View getMSView(int position, View convertView, ViewGroup parent) {
        // The first half inflates or recovers a view for each type; a recycled convertView is
        // taken to be of the same type, so its tag is cast directly.
        final ContactSelectAdapter.ViewHolder holder;
        if (getItemViewType(position) == ItemType.ORG_ROOT.value) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.view_org_root, parent, false);
                holder = new ContactSelectAdapter.ViewHolder();
                holder.titleName = (TextView) convertView.findViewById(R.id.titleName);
                convertView.setTag(holder);
            } else {
                holder = (ContactSelectAdapter.ViewHolder) convertView.getTag();
            }
        } else if (getItemViewType(position) == ItemType.FREQUENT_CONTACT_TITLE.value) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.frequent_contact_item, parent, false);
                holder = new ContactSelectAdapter.ViewHolder();
                holder.titleName = (TextView) convertView.findViewById(R.id.titleName);
                convertView.setTag(holder);
            } else {
                holder = (ContactSelectAdapter.ViewHolder) convertView
                        .getTag();
            }
        } else if (getItemViewType(position) == ItemType.DIVIDER.value) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.empty_content_divider, parent, false);
                holder = new ContactSelectAdapter.ViewHolder();
                convertView.setTag(holder);
            } else {
                holder = (ContactSelectAdapter.ViewHolder) convertView.getTag();
            }
        } else if (getItemViewType(position) == ItemType.ORGANIZATION.value
                || getItemViewType(position) == ItemType.DEPARTMENT.value) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.company_item, parent, false);
                holder = new ContactSelectAdapter.ViewHolder();
                // Organisation and department rows share one layout; only department rows toggle
                // the divider here.
                holder.icon = (ImageView) convertView.findViewById(androidx.media.R.id.icon);
                holder.topDividerView = convertView.
                        findViewById(com.huawei.updatesdk.R.id.divider);
                holder.titleName = (TextView) convertView
                        .findViewById(R.id.titleName);
                holder.rightLabel = (TextView) convertView
                        .findViewById(R.id.rightLabel);
                convertView.setTag(holder);
            } else {
                holder = (ContactSelectAdapter.ViewHolder) convertView.getTag();
            }
        } else if (getItemViewType(position) == ItemType.COLLECT.value) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.my_collect, parent, false);
                holder = new ContactSelectAdapter.ViewHolder();
                holder.titleName = (TextView) convertView
                        .findViewById(R.id.titleName);
                convertView.setTag(holder);
            } else {
                holder = (ContactSelectAdapter.ViewHolder) convertView
                        .getTag();
            }
        } else if (getItemViewType(position) == ItemType.PHONE_CONTACTS.value) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.my_phone_contacts, parent, false);
                holder = new ContactSelectAdapter.ViewHolder();
                holder.titleName = (TextView) convertView.findViewById(R.id.titleName);
                convertView.setTag(holder);
            } else {
                holder = (ContactSelectAdapter.ViewHolder) convertView
                        .getTag();
            }
        }  else if (getItemViewType(position) == ItemType.SEARCH_PANEL.value) {
            if (convertView == null) {
                // The search row is built in code instead of inflated from a layout.
                convertView = new SearchView(context);
                holder = new ContactSelectAdapter.ViewHolder();
                holder.searchView = (SearchView) convertView;
                convertView.setTag(holder);
            } else {
                holder = (ContactSelectAdapter.ViewHolder) convertView.getTag();
            }
        }else if (getItemViewType(position) == ItemType.DISCUSS.value
                ||getItemViewType(position) == ItemType.COLLECT_TOP.value) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.view_discuss_and_collect, parent, false);
                holder = new ContactSelectAdapter.ViewHolder();
                holder.titleName = (TextView) convertView.findViewById(R.id.titleName);
                holder.dividerView = convertView
                        .findViewById(com.huawei.updatesdk.R.id.divider);
                holder.icon = (ImageView) convertView.findViewById(androidx.media.R.id.icon);
                convertView.setTag(holder);
            } else {
                holder = (ContactSelectAdapter.ViewHolder) convertView
                        .getTag();
            }
        } else {
            // Every type not matched above, server and local contact rows among them, uses the
            // contact item layout.
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.contact_select_item, parent, false);
                holder = new ContactSelectAdapter.ViewHolder();
                holder.contactImage = (RoundedImageView) convertView
                        .findViewById(R.id.contactImage);
                holder.contactName = (TextView) convertView
                        .findViewById(R.id.contactName);
                holder.dividerView = convertView.findViewById(R.id.line);
                holder.contact_type = (TextView) convertView.findViewById(R.id.contact_type);
                holder.select = (ImageView) convertView.findViewById(R.id.select);
                convertView.setTag(holder);
            } else {
                holder = (ContactSelectAdapter.ViewHolder) convertView
                        .getTag();
            }
        }

        // The second half fills the holder, using the same type tests as the first half.
        if (getItemViewType(position) == ItemType.ORG_ROOT.value) {
            BaseData data = (BaseData) getItem(position);
            String rootName = (String) data.data;
            holder.titleName.setText(rootName);
        } else if (getItemViewType(position) == ItemType.FREQUENT_CONTACT_TITLE.value) {
            BaseData data = (BaseData) getItem(position);
            int resId = (int) data.data;
            holder.titleName.setText(resId);
        } else if (getItemViewType(position) == ItemType.ORGANIZATION.value) {
            holder.titleName.setText(R.string.contact_org_level);
            ContactManager.showThumbnail("", holder.icon,
                    R.drawable.organization);
            holder.rightLabel.setText("");
        } else if (getItemViewType(position) == ItemType.DEPARTMENT.value) {
            BaseData data = (BaseData) getItem(position);
            // The stored department path; the right label shows the name of its last entry, or
            // nothing when the path is empty.
            List<BaseContact> dptList = (List<BaseContact>) data.data;
            if (!ListUtil.isEmpty(dptList))
                holder.rightLabel.setText(dptList.get(dptList.size() - 1).getName());
            else
                holder.rightLabel.setText("");
            holder.titleName.setText(R.string.contact_my_dept);
            ContactManager.showThumbnail("", holder.icon,
                    R.drawable.deparment);
            // The department divider shows only when another department row follows. Example: with
            // departments at 2 and 3 and a divider at 4, row 2 shows it and row 3 hides it; the
            // last row of the list also hides it.
            int nextPosition = position + 1;
            if (position == allList.size() - 1) {
                holder.topDividerView.setVisibility(View.GONE);
            } else {
                if (ListUtil.isNotOutOfBounds(allList, nextPosition) && getItemViewType(nextPosition) != ItemType.DEPARTMENT.value) {
                    holder.topDividerView.setVisibility(View.GONE);
                } else {
                    holder.topDividerView.setVisibility(View.VISIBLE);
                }
            }

        } else if (getItemViewType(position) == ItemType.SERVER_CONTACT.value) {
            // Server contacts hide the type label that local contacts show.
            holder.contact_type.setVisibility(View.GONE);
            BaseData data = (BaseData) getItem(position);
            SubContact contact = (SubContact) data.data;
            final String headShotUri = contact.getAvatar();
            final String contactName = contact.getName();
            // Without an avatar URI, a round background drawn from the full pinyin sits behind the
            // default avatar; with one, the background is cleared and the thumbnail loads with a
            // network placeholder.
            if (StringUtils.isNull(headShotUri)) {
                ViewUtil.setBackground(holder.contactImage, DrawableUtil.getDefaultRoundIconDrawable(contact.getFullPinYin()));
                holder.contactImage.setImageResource(R.drawable.avatar_default);
            } else {
                ViewUtil.setBackground(holder.contactImage, null);
                ContactManager.showThumbnail(headShotUri, holder.contactImage, R.drawable.avatar_net_default);
            }
            holder.contactName.setText(contactName);
            // Set back to visible first, because a recycled view may have hidden it when it was
            // bound as the last row.
            holder.dividerView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams dividerParms = (RelativeLayout.LayoutParams) holder.dividerView
                    .getLayoutParams();
            // The final row hides its divider; other rows indent it by 68 dip outside select mode
            // and by 16 dip in select mode.
            if (position == allList.size() - 1) {
                holder.dividerView.setVisibility(View.GONE);
            } else {
                if (!chParam.isSelectMode()) {
                    dividerParms.setMargins(DensityUtils.dip2px(68), 0, 0, 0);
                } else {
                    dividerParms.setMargins(DensityUtils.dip2px(16), 0, 0, 0);
                }
            }
            // Check marks appear only when both select mode and multi-select are on.
            if (chParam.isSelectMode() && chParam.isEnableMultiSelect()) {
                boolean isInGroup = CHHelper.containInJoin(contact.getWzsUserId());
                // Users who have already joined, when joined users are disabled, get a fixed
                // checked icon tinted with the disabled colour instead of a toggleable mark.
                if (chParam.isDisableJoined() && isInGroup) {
                    Drawable drawable = ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_checked);
                    drawable.setTint(ThemeUtils.sPrimaryDisableColor);
                    ViewUtil.setBackground(holder.select, null);
                    holder.select.setVisibility(View.VISIBLE);
                    holder.select.setImageDrawable(drawable);
                } else {
                    // Selection is worked out again from CHHelper's selected list on every bind,
                    // so the contact's own flag follows that list.
                    if (CHHelper.getContact().contains(contact)) {
                        contact.setSelect(true);
                    } else {
                        contact.setSelect(false);
                    }
                    holder.select.setVisibility(View.VISIBLE);
                    // Clears any image left on a recycled view by the joined branch, since this
                    // branch draws its mark as the background.
                    holder.select.setImageBitmap(null);
                    if (contact.isSelect()) {
                        holder.select.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_checked));
                    } else {
                        holder.select.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_uncheck));
                    }
                }
            } else {
                holder.select.setVisibility(View.GONE);
            }
        } else if (getItemViewType(position) == ItemType.LOCAL_CONTACT.value) {
            // Local rows show the type label and never show a selection mark.
            holder.contact_type.setVisibility(View.VISIBLE);
            BaseData data = (BaseData) getItem(position);
            LocalContact contact = (LocalContact) data.data;
            String contactName = contact.getName();
            final String contactUri = contact.getAvatar();
            // The avatar string only decides whether a photo is loaded; the photo itself is
            // requested through a contacts content URI built from the contact id.
            if (StringUtils.isNull(contactUri)) {
                ViewUtil.setBackground(holder.contactImage, DrawableUtil.getDefaultRoundIconDrawable(contact.getFullPinYin()));
                holder.contactImage.setImageResource(R.drawable.avatar_default);
            } else {
                ViewUtil.setBackground(holder.contactImage, null);
                ContactManager.showThumbnail(
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getId()).toString(),
                        holder.contactImage, R.drawable.avatar_net_default);
            }
            holder.contactName.setText(contactName);
            RelativeLayout.LayoutParams dividerParms = (RelativeLayout.LayoutParams) holder.dividerView
                    .getLayoutParams();
            // Here the divider's visibility is left as it is; the last row's margin is cleared,
            // and other rows indent by 60 dip outside select mode and 16 dip in it.
            if (position == allList.size() - 1) {
                dividerParms.setMargins(0, 0, 0, 0);
            } else {
                if (!chParam.isSelectMode()) {
                    dividerParms.setMargins(DensityUtils.dip2px(60), 0, 0, 0);
                } else {
                    dividerParms.setMargins(DensityUtils.dip2px(16), 0, 0, 0);
                }
            }

            holder.select.setVisibility(View.GONE);
        } else if (getItemViewType(position) == ItemType.SEARCH_PANEL.value) {
            holder.searchView.getTextView().setText(R.string.search_edit_hint_default);
            // The listeners are set again on every bind; tapping the panel opens SearchActivity
            // with micVisible set to true, and the mic icon opens VoiceListenActivity.
            holder.searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context, SearchActivity.class).putExtra("micVisible", true));
                }
            });
            // Enlarges the mic icon's touch area by 7 on each side through ViewUtil.
            ViewUtil.enlargeClickRect(holder.searchView.getMicIcon(), 7, 7, 7, 7);
            holder.searchView.getMicIcon().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context, VoiceListenActivity.class));
                }
            });
        } else if (getItemViewType(position) == ItemType.PHONE_CONTACTS.value) {
            holder.titleName.setText(R.string.contact_phone_contact);
        } else if (getItemViewType(position) == ItemType.COLLECT.value) {
            holder.titleName.setText(R.string.contact_my_friend);
        } else if (getItemViewType(position) == ItemType.DISCUSS.value) {
            holder.titleName.setText(R.string.contact_choose_group);
            // The discuss and collect-top rows share a layout; the divider shows under the group
            // entry and is hidden under the collect entry.
            holder.dividerView.setVisibility(View.VISIBLE);
            ViewUtil.setBackground(holder.icon, DrawableUtil.getDefaultRoundIconDrawable(Color.parseColor("#03d480")));
            holder.icon.setImageResource(R.drawable.avatar_group_default);
        } else if (getItemViewType(position) == ItemType.COLLECT_TOP.value){
            holder.titleName.setText(R.string.contact_my_friend);
            holder.dividerView.setVisibility(View.GONE);
            ViewUtil.setBackground(holder.icon, DrawableUtil.getDefaultRoundIconDrawable(Color.parseColor("#ff9400")));
            holder.icon.setImageResource(R.drawable.avatar_default);
        }
        return convertView;
    }


}
