/*
 * Shows grouped search results in an ExpandableListView, where each VSGroup holds child rows for
 * contacts, messages or apps, plus "more" and "no more" rows. setData swaps in the group list and
 * expands every group. The get methods read that list with bounds checks and return null or zero
 * when a position is invalid. A child's row type comes from matching its tag string against
 * localized strings, and that type decides both which layout is inflated and how getChildView
 * fills it. Contact rows choose their avatar and second line by contact type, while message and
 * app rows load an image through MyAppUtil.
 */
package com.zalrevio.mobileplatform.voice.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.RoundedImageView;
import com.hyphenate.easeui.utils.PinYinUtil;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.contact.entity.ItemType;
import com.zalrevio.mobileplatform.contact.net.ContactManager;
import com.zalrevio.mobileplatform.voice.entity.VSApp;
import com.zalrevio.mobileplatform.voice.entity.VSBase;
import com.zalrevio.mobileplatform.voice.entity.VSContact;
import com.zalrevio.mobileplatform.voice.entity.VSGroup;
import com.zalrevio.mobileplatform.voice.entity.VSMsg;
import com.zalrevio.mobileplatform.voice.entity.VSType;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.util.DrawableUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

public class VSAdapter extends BaseExpandableListAdapter {
    private ArrayList<VSGroup> group;
    private Context context;
    private ExpandableListView listView;

    /**
     * The numeric values are the view types reported to the list, so they must stay between 0 and
     * getChildTypeCount() - 1.
     */
    public enum ChildType {
        RESULT(0), MORE(1), NO_MORE(2);
        public int value = 0;

        ChildType(int value) {  //    必须是private的，否则编译错误
            this.value = value;
        }

        /**
         * Maps an int back to a constant; any value other than 1 or 2 falls back to RESULT.
         */
        public static ChildType valueOf(int value) {    //    手写的从int到enum的转换函数
            switch (value) {
                case 0:
                    return RESULT;
                case 1:
                    return MORE;
                case 2:
                    return NO_MORE;
                default:
                    return RESULT;
            }
        }

        public int value() {
            return this.value;
        }
    }


    /**
     * Cached on each group row's tag so recycled rows skip findViewById.
     */
    private class GroupViewHolder {
        TextView groupName;
    }

    /**
     * Shared by both child layouts. Result rows fill the image, name, department, divider and
     * select fields. More rows fill only contactName (bound to tv_more) and arrowView, leaving the
     * other fields null.
     */
    private class ChildViewHolder {
        RoundedImageView contactImage;
        TextView contactName;
        TextView contactDepartment;
        View dividerView;
        View arrowView;

        ImageView select;
    }

    /**
     * A null list is replaced by an empty one so the counts report zero.
     */
    public void setData(ArrayList<VSGroup> data) {
        group = data;
        if (group == null) {
            group = new ArrayList<>();
        }
        notifyDataSetChanged();
        // Expansion runs after notifyDataSetChanged so it uses the new group count; with no list
        // view passed in, groups keep the list's default state.
        if (listView != null) {
            for (int i = 0; i < getGroupCount(); i++) {
                listView.expandGroup(i);
            }
        }
    }

    public VSAdapter(Context mContext, ExpandableListView listView) {
        context = mContext;
        this.listView = listView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getGroupCount() {
        if (ListUtil.isEmpty(group)) {
            return 0;
        }
        return group.size();
    }

    /**
     * Returns zero for an invalid group position or for a group whose child list is empty.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        Object object = getGroup(groupPosition);

        if (object != null && object instanceof VSGroup) {
            VSGroup vsGroup = (VSGroup) object;
            if (!ListUtil.isEmpty(vsGroup.getChildData())) {
                return vsGroup.getChildData().size();
            }
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        if (ListUtil.isNotOutOfBounds(group, groupPosition)) {
            return group.get(groupPosition);
        }
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Object groupObject = getGroup(groupPosition);
        if (groupObject != null && groupObject instanceof VSGroup) {
            VSGroup vsGroup = (VSGroup) groupObject;
            if (ListUtil.isNotOutOfBounds(vsGroup.getChildData(), childPosition)) {
                return vsGroup.getChildData().get(childPosition);
            }
        }
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Packs both positions into one id; for example, group 2, child 5 gives 20005. The ids are
        // not stable across data changes, as hasStableIds reports.
        return groupPosition * 10000 + childPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        //内存缓存
        GroupViewHolder groupViewHolder;
        if (convertView == null) {
            groupViewHolder = new GroupViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.search_group_item, parent, false);
            groupViewHolder.groupName = (TextView) convertView.findViewById(R.id.groupName);
            convertView.setTag(groupViewHolder);
        } else {
            // Group rows share one layout, so any recycled view carries a GroupViewHolder tag.
            groupViewHolder = ((GroupViewHolder) convertView.getTag());
        }

        Object object = getGroup(groupPosition);
        if (object != null && object instanceof VSGroup) {
            VSGroup vsGroup = (VSGroup) object;
            groupViewHolder.groupName.setText(StringUtils.getNoneNullString(vsGroup.getGroupName()));
        }
        return convertView;
    }

    @Override
    public int getChildTypeCount() {
        // Matches the three ChildType values that getChildType can return.
        return 3;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        Object object = getChild(groupPosition, childPosition);
        if (object != null && object instanceof VSBase) {
            // Children that are not VSBase, including the null returned for a bad position, are
            // treated as result rows.
            return VSTypeToInt(((VSBase) object).getTag());
        }
        return ChildType.RESULT.value();
    }

    /**
     * Compares the tag case-insensitively with the four "more" strings and the "no more" string
     * from resources; any other tag is a normal result. The tag must not be null, since
     * equalsIgnoreCase is called on it.
     */
    private int VSTypeToInt(String type) {
        int result = ChildType.RESULT.value();
        if (type.equalsIgnoreCase(context.getString(R.string.search_more_local_contact))
                || type.equalsIgnoreCase(context.getString(R.string.search_more_contact))
                || type.equalsIgnoreCase(context.getString(R.string.search_more_app))
                || type.equalsIgnoreCase(context.getString(R.string.search_more_message))) {
            result = ChildType.MORE.value();
        } else if (type.equalsIgnoreCase(context.getString(R.string.search_no_more))) {
            result = ChildType.NO_MORE.value();
        }
        return result;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        //内存缓存
        ChildViewHolder childViewHolder;
        if (convertView == null) {
            childViewHolder = new ChildViewHolder();
            // The layout depends on the row type. Because getChildType and getChildTypeCount are
            // reported, the list passes back only a convertView inflated for the same type, which
            // keeps the tag cast below consistent.
            if (getChildType(groupPosition, childPosition) == ChildType.RESULT.value) {
                view = LayoutInflater.from(context).inflate(R.layout.search_contact_item, parent, false);
                childViewHolder.contactImage = (RoundedImageView) view.findViewById(R.id.contactImage);
                childViewHolder.contactName = (TextView) view.findViewById(R.id.contactName);
                childViewHolder.contactDepartment = (TextView) view.findViewById(R.id.departmentName);
                childViewHolder.dividerView = view.findViewById(R.id.line);
                childViewHolder.select = (ImageView) view.findViewById(R.id.select);
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.search_more_item, parent, false);
                childViewHolder.contactName = (TextView) view.findViewById(R.id.tv_more);
                childViewHolder.arrowView = view.findViewById(R.id.arrow);
            }
            view.setTag(childViewHolder);
        } else {
            childViewHolder = ((ChildViewHolder) view.getTag());
        }

        // The select icon is hidden on every bind of a result row; holders for more rows have no
        // select view.
        if (childViewHolder.select != null) {
            childViewHolder.select.setVisibility(View.GONE);
        }

        Object child = getChild(groupPosition, childPosition);
        VSBase vsBase = null;
        if (child != null && child instanceof VSBase) {
            vsBase = (VSBase) child;
        }

        // More rows show an arrow and no-more rows hide it; both display the tag itself as their
        // text, or an empty string when the child is missing.
        if (getChildType(groupPosition, childPosition) == ChildType.MORE.value()) {
            childViewHolder.arrowView.setVisibility(View.VISIBLE);
            childViewHolder.contactName.setText(vsBase != null ? ((vsBase.getTag())) : "");
        } else if (getChildType(groupPosition, childPosition) == ChildType.NO_MORE.value()) {
            childViewHolder.arrowView.setVisibility(View.GONE);
            childViewHolder.contactName.setText(vsBase != null ? ((vsBase.getTag())) : "");
        } else {
            if (vsBase != null) {
                // The group type string decides the row content, and the instanceof check then
                // guards the cast; when the two disagree, nothing is set on the row.
                if (VSType.CONTACT.value().equalsIgnoreCase(vsBase.getGroupType())) {// 联系人
                    if (vsBase instanceof VSContact) {
                        VSContact contact = (VSContact) vsBase;

                        // Without an avatar, the background becomes a round icon built from the
                        // name's full pinyin, with the default avatar image drawn on top.
                        if (StringUtils.isNull(contact.getAvatar())) {//无头像
                            ViewUtil.setBackground(childViewHolder.contactImage, DrawableUtil.getDefaultRoundIconDrawable(PinYinUtil.getInstance().getFullPinYin(contact.getName())));
                            childViewHolder.contactImage.setImageResource(R.drawable.avatar_default);
                        } else {//有头像
                            if (contact.getContactType() == ItemType.SERVER_CONTACT.value()) {
                                ViewUtil.setBackground(childViewHolder.contactImage, null);
                                ContactManager.showThumbnail(contact.getAvatar(), childViewHolder.contactImage, R.drawable.avatar_net_default);
                            } else {
                                // Local contacts load their thumbnail from a contacts content URI
                                // built from the contact id, which must parse as a long or
                                // Long.parseLong throws NumberFormatException.
                                ViewUtil.setBackground(childViewHolder.contactImage, null);
                                // 本地联系人
                                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contact.getId()));
                                ContactManager.showThumbnail(uri.toString(), childViewHolder.contactImage, R.drawable.avatar_net_default);
                            }
                        }
                        childViewHolder.contactName.setText(contact.getName());
                        // Server contacts show their department as the second line, and local
                        // contacts show their phone number; an empty value hides the line.
                        if (contact.getContactType() == ItemType.SERVER_CONTACT.value()) {
                            if (StringUtils.isNull(contact.getDept())) {
                                childViewHolder.contactDepartment.setVisibility(View.GONE);
                            } else {
                                childViewHolder.contactDepartment.setText(contact.getDept());
                                childViewHolder.contactDepartment.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (StringUtils.isNull(contact.getPhone())) {
                                childViewHolder.contactDepartment.setVisibility(View.GONE);
                            } else {
                                childViewHolder.contactDepartment.setText(contact.getPhone());
                                childViewHolder.contactDepartment.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else if (VSType.MSG.value().equalsIgnoreCase(vsBase.getGroupType())) {  //消息
                    if (vsBase instanceof VSMsg) {
                        VSMsg msg = (VSMsg) vsBase;
                        DisplayImageView(R.drawable.img_placeholder_6, R.drawable.img_placeholder_6, childViewHolder.contactImage, msg.getAppLogoUrl(), false);
                        childViewHolder.contactName.setText(msg.getTitle());
                        if (StringUtils.isNull(msg.getContent())) {
                            childViewHolder.contactDepartment.setVisibility(View.GONE);
                        } else {
                            childViewHolder.contactDepartment.setText(msg.getContent());
                            childViewHolder.contactDepartment.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (VSType.APP.value().equalsIgnoreCase(vsBase.getGroupType())) { //工作台
                    if (vsBase instanceof VSApp) {
                        VSApp app = (VSApp) vsBase;
                        // The app's own icon is preferred; the logo URL is used only when the icon
                        // is empty.
                        if (TextUtils.isEmpty(app.getIcon())) {
                            DisplayImageView(R.drawable.img_placeholder_6, R.drawable.img_placeholder_6, childViewHolder.contactImage, app.getAppLogoUrl(), false);
                        } else {
                            DisplayImageView(R.drawable.img_placeholder_6, R.drawable.img_placeholder_6, childViewHolder.contactImage, app.getIcon(), false);
                        }
                        childViewHolder.contactName.setText(app.getTitle());
                        if (StringUtils.isNull(app.getDescription())) {
                            childViewHolder.contactDepartment.setVisibility(View.GONE);
                        } else {
                            childViewHolder.contactDepartment.setText(app.getDescription());
                            childViewHolder.contactDepartment.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            // The cast relies on the divider in the result layout having LinearLayout params; more
            // rows never reach this code.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) childViewHolder.dividerView.getLayoutParams();
            // The last child's divider spans the full width, while the others are indented by 60
            // units passed through dip2px. In a group of three children, only childPosition 2 gets
            // zero margins.
            if ((getChildrenCount(groupPosition) - 1) == childPosition) {// 最后一个元素，需要重新布局，否则会违背最后一条分割线
                params.setMargins(0, 0, 0, 0);
            } else {
                params.setMargins(DensityUtils.dip2px(60), 0, 0, 0);
            }
        }
        return view;
    }

    /**
     * Passes 0 as MyAppUtil's extra argument, alongside the placeholder, error image, target view
     * and URL.
     */
    private void DisplayImageView(int res, int errRes, final ImageView imageView, String url, boolean isFitCenter) {
        MyAppUtil.displayImageView(res, errRes, imageView, url, 0, isFitCenter);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row, including more and no-more rows, reports itself as selectable, so
        // clicks on any row reach the list's child click listener.
        return true;
    }

}
