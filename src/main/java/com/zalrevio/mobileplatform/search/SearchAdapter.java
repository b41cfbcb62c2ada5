/*
 * Turns stored search results into rows for a two-level expandable list: group headers, then
 * either result rows or a trailing "more" or "no more" footer row. initData reads either every
 * result group or a single group from MySoftDataManager and copies each group and its records into
 * the adapter's own list. Footer rows reuse a real record class, with MORE_ID or NO_MORE_ID
 * written into one field; getChildType reads that field back to choose the row layout. When result
 * rows are bound, the current keyword is highlighted and the text is shortened around it. In
 * select mode, the CHParam flags decide what each contact's check mark shows.
 */
package com.zalrevio.mobileplatform.search;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.RoundedImageView;
import com.hyphenate.easeui.utils.PinYinUtil;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.contact.entity.BelongDept;
import com.zalrevio.mobileplatform.contact.entity.CHParam;
import com.zalrevio.mobileplatform.contact.entity.LocalSearchContact;
import com.zalrevio.mobileplatform.contact.net.ContactManager;
import com.zalrevio.mobileplatform.contact.util.AdPermission;
import com.zalrevio.mobileplatform.contact.util.AddressUtil;
import com.zalrevio.mobileplatform.contact.util.PersonPermissionHelper;
import com.zalrevio.mobileplatform.search.entity.SearchResultContact;
import com.zalrevio.mobileplatform.search.entity.SearchResultGroup;
import com.zalrevio.mobileplatform.search.entity.SearchResultMessage;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.util.DrawableUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.cordova.MContact.CHHelper;

/**
 * Each group holds one kind of record: server contacts, local contacts or messages, chosen by its
 * group type. Every child lookup branches on that type first. Call initData and then notify the
 * list before showing rows, because the group list starts empty.
 */
public class SearchAdapter extends BaseExpandableListAdapter {
    /**
     * Sentinel values that mark footer rows. They go in a contact's id, a local contact's phone or
     * a message's app code. getChildType compares them case-insensitively.
     */
    public static final String MORE_ID = "MORE";
    public static final String NO_MORE_ID = "NO_MORE";
    /**
     * Search text used for highlighting. It is read on every child bind, so a new value shows up
     * the next time rows are rebound.
     */
    private String keyword;
    /**
     * Used to inflate row layouts and to load footer labels. When it is null, footer rows get the
     * sentinel but no label.
     */
    private Context context;
    /**
     * Rebuilt from scratch by every initData call. Group and child positions index straight into
     * this list and its inner lists.
     */
    private ArrayList<SearchResultGroup> groups = new ArrayList();
    /**
     * Holds the selection-mode flags. They decide whether check marks are shown and how far the
     * divider is indented.
     */
    private CHParam chParam;


    /**
     * The CHParam is dereferenced without a null check whenever a result row is bound, so a null
     * value here would fail at bind time.
     */
    public SearchAdapter(Context context, CHParam chParam) {
        this.context = context;
        this.chParam = chParam;
    }


    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }


    public String getKeyword() {
        return keyword;
    }

    /**
     * Only stores the value and does not refresh anything. Rows pick it up the next time they are
     * bound.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * When fullGroup is true, this copies every group from the manager's search result and adds a
     * "more" row to each group that holds fewer records than its total. When it is false, it
     * copies only the manager's single group and always ends it with a "no more" row. Null groups
     * are skipped. Groups whose type matches none of the three known values are dropped without
     * notice.
     */
    public void initData(boolean fullGroup) {
        if (groups == null) {
            groups = new ArrayList<>();
        }
        // Clearing first means repeated calls replace the content rather than add to it.
        groups.clear();
        if (fullGroup) {
            ArrayList<SearchResultGroup> localGroups = MySoftDataManager.getInstance().getSearchResult();
            if (!ListUtil.isEmpty(localGroups)) {
                for (SearchResultGroup localGroup : localGroups) {
                    if (localGroup != null) {
                        if (localGroup.getGroupType() == GroupType.CONTACT_SERVER.value()) {
                            initServerContactGroup(localGroup, fullGroup);
                        } else if (localGroup.getGroupType() == GroupType.CONTACT_LOCAL.value()) {
                            initLocalContactGroup(localGroup, fullGroup);
                        } else if (localGroup.getGroupType() == GroupType.MESSAGE.value()) {
                            initMessageGroup(localGroup, fullGroup);
                        }
                    }
                }
            }
        } else {
            // This is the single-group view, reached after choosing "more" on a group. Here the
            // whole group is shown, so it ends with a "no more" row instead.
            SearchResultGroup localGroup = MySoftDataManager.getInstance().getSearchSingleGroup();
            if (localGroup != null) {
                if (localGroup.getGroupType() == GroupType.CONTACT_SERVER.value()) {
                    initServerContactGroup(localGroup, fullGroup);
                } else if (localGroup.getGroupType() == GroupType.CONTACT_LOCAL.value()) {
                    initLocalContactGroup(localGroup, fullGroup);
                } else if (localGroup.getGroupType() == GroupType.MESSAGE.value()) {
                    initMessageGroup(localGroup, fullGroup);
                }
            }
        }
    }

    /**
     * Copies the group header fields and each non-null message into new objects, so later changes
     * to the adapter's rows leave the manager's stored objects alone. It then adds the footer row.
     * Example: with totalCount 12 and 3 messages in full mode, a fourth "more" row is added; with
     * 12 of 12, nothing is added.
     */
    private void initMessageGroup(SearchResultGroup localGroup, boolean fullGroup) {
        SearchResultGroup group = new SearchResultGroup();
        group.setGroupName(localGroup.getGroupName());
        group.setGroupId(localGroup.getGroupId());
        group.setGroupType(localGroup.getGroupType());
        group.setTotalCount(localGroup.getTotalCount());
        group.setOrgId(localGroup.getOrgId());
        group.setFullPinYin(localGroup.getFullPinYin());
        group.setFirstLetter(localGroup.getFirstLetter());
        if (localGroup.getMessages() != null) {
            for (SearchResultMessage temp : localGroup.getMessages()) {
                if (temp != null) {
                    SearchResultMessage message = new SearchResultMessage();
                    message.setAppCode(temp.getAppCode());
                    message.setAppLogoUrl(temp.getAppLogoUrl());
                    message.setAppName(temp.getAppName());
                    message.setContent(temp.getContent());
                    message.setOpenUrl(temp.getOpenUrl());
                    message.setSchemeUrl(temp.getSchemeUrl());
                    message.setMsgType(temp.getMsgType());
                    message.setTitle(temp.getTitle());
                    message.setTime(temp.getTime());
                    message.setOriginal(temp.getOriginal());
                    message.setApp(temp.isApp());
                    message.setAppOpenUrl(temp.getAppOpenUrl());
                    message.setShareType(temp.getShareType());
                    message.setShareLogoUrl(temp.getShareLogoUrl());
                    message.setAppSecret(temp.getAppSecret());
                    message.setAppType(temp.getAppType());
                    message.setBundleId(temp.getBundleId());
                    message.setScheme(temp.getScheme());
                    message.setVersionName(temp.getVersionName());
                    message.setAppStoreUrl(temp.getAppStoreUrl());
                    message.setMsgId(temp.getMsgId());
                    group.getMessages().add(message);
                }
            }
        }
        // The comparison uses the number of source messages, null entries included, against the
        // reported total.
        if (fullGroup) {
            if (localGroup.getMessages() != null && localGroup.getMessages().size() < localGroup.getTotalCount()) {
                SearchResultMessage message = new SearchResultMessage();
                // The footer label goes in the app name because bound message footers display
                // getAppName.
                if (context != null)
                    message.setAppName(context.getString(R.string.search_more_message));
                message.setAppCode(MORE_ID);
                group.getMessages().add(message);
            }
        } else {
            // In single-group mode the footer is always added, even when the group has no messages
            // at all.
            SearchResultMessage message = new SearchResultMessage();
            if (context != null)
                message.setAppName(context.getString(R.string.search_no_more));
            message.setAppCode(NO_MORE_ID);
            group.getMessages().add(message);
        }
        // The group is added even when it has no records, so it still shows a header.
        groups.add(group);
    }

    /**
     * Works the same way as initMessageGroup, but for device contacts. The footer sentinel goes in
     * the phone field, and the footer label goes in the name.
     */
    private void initLocalContactGroup(SearchResultGroup localGroup, boolean fullGroup) {
        SearchResultGroup group = new SearchResultGroup();
        group.setGroupName(localGroup.getGroupName());
        group.setGroupId(localGroup.getGroupId());
        group.setGroupType(localGroup.getGroupType());
        group.setTotalCount(localGroup.getTotalCount());
        group.setOrgId(localGroup.getOrgId());
        group.setFullPinYin(localGroup.getFullPinYin());
        group.setFirstLetter(localGroup.getFirstLetter());
        if (localGroup.getLocalContacts() != null) {
            for (LocalSearchContact temp : localGroup.getLocalContacts()) {
                if (temp != null) {
                    LocalSearchContact record = new LocalSearchContact();
                    record.setName(temp.getName());
                    record.setPhone(temp.getPhone());
                    record.setId(temp.getId());
                    record.setAvatar(temp.getAvatar());
                    record.setFirstLetter(temp.getFirstLetter());
                    record.setFullPinYin(temp.getFullPinYin());
                    group.getLocalContacts().add(record);
                }
            }
        }
        if (fullGroup) {
            if (localGroup.getLocalContacts() != null && localGroup.getLocalContacts().size() < localGroup.getTotalCount()) {
                LocalSearchContact localContact = new LocalSearchContact();
                if (context != null)
                    localContact.setName(context.getString(R.string.search_more_local_contact));
                // getChildType spots footer rows for local contacts by this phone value. A real
                // phone number equal to the sentinel would be shown as a footer.
                localContact.setPhone(MORE_ID);
                group.getLocalContacts().add(localContact);
            }
        } else {
            LocalSearchContact localContact = new LocalSearchContact();
            if (context != null)
                localContact.setName(context.getString(R.string.search_no_more));
            localContact.setPhone(NO_MORE_ID);
            group.getLocalContacts().add(localContact);
        }
        groups.add(group);
    }

    /**
     * Copies server contacts and filters them by department visibility. A contact that passes
     * AdPermission.isMainAd is kept only when checkMultiPersonVisible returns a department for the
     * current user. That department's name then replaces the copied one. Contacts that fail the
     * first check are kept unchanged. The "more" decision counts the source list before filtering,
     * so the shown rows can be fewer than the count used.
     */
    private void initServerContactGroup(SearchResultGroup localGroup, boolean fullGroup) {
        SearchResultGroup group = new SearchResultGroup();
        group.setGroupName(localGroup.getGroupName());
        group.setGroupId(localGroup.getGroupId());
        group.setGroupType(localGroup.getGroupType());
        group.setTotalCount(localGroup.getTotalCount());
        group.setOrgId(localGroup.getOrgId());
        group.setFullPinYin(localGroup.getFullPinYin());
        group.setFirstLetter(localGroup.getFirstLetter());
        if (localGroup.getServerContacts() != null) {
            for (SearchResultContact temp : localGroup.getServerContacts()) {
                if (temp != null) {
                    SearchResultContact record = new SearchResultContact();
                    record.setAvatar(temp.getAvatar());
                    record.setDepartment(temp.getDepartment());
                    record.setName(temp.getName());
                    record.setPhone(temp.getPhone());
                    record.setWzsUserId(temp.getWzsUserId());
                    record.setUserId(temp.getUserId());
                    record.setId(temp.getId());
                    record.setImUserId(temp.getImUserId());
                    record.setOrgUserId(temp.getOrgUserId());
                    record.setFullPinYin(temp.getFullPinYin());
                    // The department list is appended into the new record's own list, and the
                    // permission checks below read that list.
                    record.getBelongDept().addAll(temp.getBelongDept());
                    if (AdPermission.isMainAd(true, "", record.getBelongDept())) {
                        // A null result drops the contact from the copy entirely. It does not keep
                        // the contact with its old department.
                        BelongDept belongDept = PersonPermissionHelper.checkMultiPersonVisible(AddressUtil.getSelfDept(), AddressUtil.getSelfUserId(), record.getBelongDept(), record.getUserId());
                        if (belongDept != null) {
                            record.setDepartment(belongDept.deptName);
                            group.getServerContacts().add(record);
                        }
                    } else {
                        group.getServerContacts().add(record);
                    }
                }
            }
        }
        if (fullGroup) {
            if (localGroup.getServerContacts() != null && localGroup.getServerContacts().size() < localGroup.getTotalCount()) {
                SearchResultContact contact = new SearchResultContact();
                if (context != null)
                    contact.setName(context.getString(R.string.search_more_contact));
                // Footers for server contacts are identified by the id field.
                contact.setId(MORE_ID);
                group.getServerContacts().add(contact);
            }
        } else {
            SearchResultContact contact = new SearchResultContact();
            if (context != null)
                contact.setName(context.getString(R.string.search_no_more));
            contact.setId(NO_MORE_ID);
            group.getServerContacts().add(contact);
        }
        groups.add(group);
    }

    /**
     * 高亮展示
     */
    private void updateHighlightText(TextView textView, String orgText, String keyword) {
        // With no keyword or no text, the plain text is set, or an empty string is set if the text
        // is null, and no spans are added.
        if (StringUtils.isNull(keyword) || StringUtils.isNull(orgText)) {
            textView.setText(StringUtils.getNoneNullString(orgText));
            return;
        }
        // The text may first be trimmed at the front so the first match stays visible within the
        // width budget.
        String text = updateEllipsizeText(textView, orgText, keyword);
        SpannableString spannableString = new SpannableString(text);
        // Matching ignores case because both strings are upper-cased with a fixed locale, and the
        // span offsets are then applied to the original text. Example: text "Zhang San", keyword
        // "an": upper-case matches sit at 2 and 7, so spans cover 2–4 and 7–9.
        int index = text.toUpperCase(Locale.US).indexOf(keyword.toUpperCase(Locale.US), 0);
        // Each search restarts just past the previous match, so matches never overlap and every
        // occurrence gets a span.
        while (index >= 0) {
            // Each match is colored with a fixed foreground color, and its span is exclusive at
            // both ends.
            spannableString.setSpan(new ForegroundColorSpan(
                            Color.parseColor("#229AFF")), index,
                    index + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            index = text.toUpperCase(Locale.US)
                    .indexOf(keyword.toUpperCase(Locale.US), index + keyword.length());
        }
        textView.setText(spannableString);
    }

    /**
     * Keeps the first keyword occurrence visible inside the screen width minus a fixed margin. If
     * the whole text fits, it is returned unchanged. If the text up to the keyword's end fits, it
     * is also returned unchanged, leaving any tail overflow to the TextView. Otherwise characters
     * are cut from the front three at a time until the slice ending at the keyword fits, and "..."
     * is put before the remaining text.
     */
    private String updateEllipsizeText(TextView textView, String text, String keywords) {
        // The margin is 38 + 12 + 12 = 62 dp, converted to pixels and taken off the screen width.
        int rightMargin = DensityUtils.dip2px(38+12+12);
        int maxWidth = DensityUtils.screenWidth - rightMargin;
        TextPaint textPaint = textView.getPaint();
        int fitWidth = (int) textPaint.measureText(text);
        // This lookup is case-sensitive, unlike the highlighting loop.
        int pos = text.indexOf(keywords, 0);
        if (fitWidth > maxWidth) {
            fitWidth = (int) textPaint.measureText(text.substring(0, pos + keywords.length()));
            if (fitWidth > maxWidth) {
                // Example: if the slice fits after cutting 6 characters, the loop measures from 3,
                // then from 6 and stops with i at 9. The result is then "..." plus text from index
                // 6, with everything after the keyword kept.
                int i = 3;
                while (fitWidth > maxWidth) {
                    fitWidth = (int) textPaint.measureText(text.substring(i, pos + keywords.length()));
                    i = i + 3;
                }
                text = "..." + text.substring(i - 3);
            }
        }
        return text;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    /**
     * Groups whose type is neither contact kind are counted as message groups. The count includes
     * any footer row.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        int groupType = groups.get(groupPosition).getGroupType();
        if (groupType == GroupType.CONTACT_SERVER.value()) {
            return groups.get(groupPosition).getServerContacts().size();
        } else if (groupType == GroupType.CONTACT_LOCAL.value()) {
            return groups.get(groupPosition).getLocalContacts().size();
        } else {
            return groups.get(groupPosition).getMessages().size();
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    /**
     * Returns null for an out-of-range group or child instead of throwing. Callers below cast the
     * result and read fields without a null check.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (ListUtil.isNotOutOfBounds(groups, groupPosition)) {
            int groupType = groups.get(groupPosition).getGroupType();
            if (groupType == GroupType.CONTACT_SERVER.value() && ListUtil.isNotOutOfBounds(groups.get(groupPosition).getServerContacts(), childPosition)) {
                return groups.get(groupPosition).getServerContacts().get(childPosition);
            } else if (groupType == GroupType.CONTACT_LOCAL.value() && ListUtil.isNotOutOfBounds(groups.get(groupPosition).getLocalContacts(), childPosition)) {
                return groups.get(groupPosition).getLocalContacts().get(childPosition);
            } else if (ListUtil.isNotOutOfBounds(groups.get(groupPosition).getMessages(), childPosition)) {
                return groups.get(groupPosition).getMessages().get(childPosition);
            }
        }
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Packs both positions into one id. Example: group 2, child 5 gives 2 × 10000 + 5 = 20005. Ids
     * stay distinct only while a group has fewer than 10000 children.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groupPosition * 10000 + childPosition;
    }

    /**
     * Ids come from positions, so they change whenever initData rebuilds the groups.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Inflates the header layout only when there is no recycled view. The looked-up TextView is
     * stored in the view's tag so later binds skip findViewById.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        if (convertView == null) {
            holder = new GroupViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.search_group_item, parent, false);
            holder.groupName = (TextView) convertView.findViewById(R.id.groupName);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        SearchResultGroup group = (SearchResultGroup) getGroup(groupPosition);
        holder.groupName.setText(group.getGroupName());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Must cover every value getChildType returns, 0 to 2 here. The list recycles convert views
     * only between rows of the same type, which keeps each holder's fields matched to its layout.
     */
    @Override
    public int getChildTypeCount() {
        return 3;
    }

    /**
     * Sorts a row into result, more or no more by reading the sentinel field for its group type.
     * It casts getChild's result directly, so the positions must be valid.
     */
    @Override
    public int getChildType(int groupPosition, int childPosition) {
        int groupType = groups.get(groupPosition).getGroupType();
        if (groupType == GroupType.CONTACT_SERVER.value()) {
            SearchResultContact contact = (SearchResultContact) getChild(groupPosition, childPosition);
            if (MORE_ID.equalsIgnoreCase(contact.getId())) {
                return ChildItemType.MORE.value();
            } else if (NO_MORE_ID.equalsIgnoreCase(contact.getId())) {
                return ChildItemType.NOMORE.value();
            }
            return ChildItemType.RESULT.value();
        } else if (groupType == GroupType.CONTACT_LOCAL.value()) {
            LocalSearchContact localContact = (LocalSearchContact) getChild(groupPosition, childPosition);
            if (MORE_ID.equalsIgnoreCase(localContact.getPhone())) {
                return ChildItemType.MORE.value();
            } else if (NO_MORE_ID.equalsIgnoreCase(localContact.getPhone())) {
                return ChildItemType.NOMORE.value();
            }
            return ChildItemType.RESULT.value();
        } else {
            SearchResultMessage appMessage = (SearchResultMessage) getChild(groupPosition, childPosition);
            if (MORE_ID.equalsIgnoreCase(appMessage.getAppCode())) {
                return ChildItemType.MORE.value();
            } else if (NO_MORE_ID.equalsIgnoreCase(appMessage.getAppCode())) {
                return ChildItemType.NOMORE.value();
            }
            return ChildItemType.RESULT.value();
        }
    }

    /**
     * NewApi is suppressed for lint's minimum-SDK check on calls such as setTint and setBackground
     * below. The view is inflated by type: result rows use the contact layout with image,
     * department, divider and check mark, and footer rows use the "more" layout with only a label
     * and an arrow. Holder fields that belong to the other layout stay null, so each branch below
     * touches only its own fields.
     */
    @SuppressLint("NewApi")
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            holder = new ChildViewHolder();
            if (getChildType(groupPosition, childPosition) == ChildItemType.RESULT.value()) {
                convertView = LayoutInflater.from(context).inflate(R.layout.search_contact_item, parent, false);
                holder.contactImage = (RoundedImageView) convertView.findViewById(R.id.contactImage);
                holder.contactName = (TextView) convertView.findViewById(R.id.contactName);
                holder.contactDepartment = (TextView) convertView.findViewById(R.id.departmentName);
                holder.dividerView = convertView.findViewById(R.id.line);
                holder.select = (ImageView) convertView.findViewById(R.id.select);
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.search_more_item, parent, false);
                holder.contactName = (TextView) convertView.findViewById(R.id.tv_more);
                holder.arrowView = convertView.findViewById(com.zhihu.matisse.R.id.arrow);
            }
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        // For "more" rows, the footer label stored at initData time is shown with the arrow
        // visible.
        if (getChildType(groupPosition, childPosition) == ChildItemType.MORE.value()) {
            int groupType = groups.get(groupPosition).getGroupType();
            if (groupType == GroupType.CONTACT_SERVER.value()) {
                SearchResultContact contact = (SearchResultContact) getChild(groupPosition, childPosition);
                holder.contactName.setText(contact.getName());
                holder.arrowView.setVisibility(View.VISIBLE);
            } else if (groupType == GroupType.CONTACT_LOCAL.value()) {
                LocalSearchContact localContact = (LocalSearchContact) getChild(groupPosition, childPosition);
                holder.contactName.setText(localContact.getName());
                holder.arrowView.setVisibility(View.VISIBLE);
            } else if (groupType == GroupType.MESSAGE.value()) {
                SearchResultMessage appMessage = (SearchResultMessage) getChild(groupPosition, childPosition);
                holder.contactName.setText(appMessage.getAppName());
                holder.arrowView.setVisibility(View.VISIBLE);
            }
        } else if (getChildType(groupPosition, childPosition) == ChildItemType.NOMORE.value()) {
            int groupType = groups.get(groupPosition).getGroupType();
            if (groupType == GroupType.CONTACT_SERVER.value()) {
                SearchResultContact contact = (SearchResultContact) getChild(groupPosition, childPosition);
                holder.contactName.setText(contact.getName());
            } else if (groupType == GroupType.CONTACT_LOCAL.value()) {
                LocalSearchContact localContact = (LocalSearchContact) getChild(groupPosition, childPosition);
                holder.contactName.setText(localContact.getName());
            } else if (groupType == GroupType.MESSAGE.value()) {
                SearchResultMessage appMessage = (SearchResultMessage) getChild(groupPosition, childPosition);
                holder.contactName.setText(appMessage.getAppName());
            }
            // "No more" rows use the same layout but hide the arrow, because a recycled view may
            // have shown it before.
            holder.arrowView.setVisibility(View.GONE);
        } else {
            // The check mark is hidden by default. Only server contacts in multi-select mode turn
            // it back on, so recycled rows never keep a stale mark.
            holder.select.setVisibility(View.GONE);
            int groupType = groups.get(groupPosition).getGroupType();
            if (groupType == GroupType.CONTACT_SERVER.value()) {
                SearchResultContact contact = (SearchResultContact) getChild(groupPosition, childPosition);
                String name = contact.getName();
                // With no avatar, a generated round background based on the name's pinyin sits
                // behind the default image. With an avatar, that background is cleared so one left
                // by a recycled row does not show through the thumbnail.
                if (StringUtils.isNull(contact.getAvatar())) {
                    ViewUtil.setBackground(holder.contactImage, DrawableUtil.getDefaultRoundIconDrawable(PinYinUtil.getInstance().getFullPinYin(name)));
                    holder.contactImage.setImageResource(R.drawable.avatar_default);
                } else {
                    ViewUtil.setBackground(holder.contactImage, null);
                    ContactManager.showThumbnail(contact.getAvatar(), holder.contactImage, R.drawable.avatar_net_default);
                }
                updateHighlightText(holder.contactName, name, getKeyword());
                updateHighlightText(holder.contactDepartment, contact.getDepartment(), getKeyword());
                if (StringUtils.isNull(contact.getDepartment())) {
                    holder.contactDepartment.setVisibility(View.GONE);
                } else {
                    holder.contactDepartment.setVisibility(View.VISIBLE);
                }
                // Check marks appear only when select mode and multi-select are both on.
                if (chParam.isSelectMode() && chParam.isEnableMultiSelect()) {
                    // The current user's id comes from stored preferences and defaults to an empty
                    // string, then is compared case-insensitively with the contact's id.
                    String wzsUserId = (String) SpfUtil.getValue("wzs_user_id", "");
                    boolean containInExclude = CHHelper.containInJoin(contact.getWzsUserId());
                    // A contact that is already joined while joined contacts are disabled, or the
                    // user's own entry while self-selection is off, gets a checked icon tinted
                    // with the disabled color.
                    if ((chParam.isDisableJoined() && containInExclude) || (!chParam.isEnableSelectSelf() && wzsUserId.equalsIgnoreCase(contact.getWzsUserId()))) {
                        Drawable cbDrawable = ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_checked);
                        cbDrawable.setTint(ThemeUtils.sPrimaryDisableColor);
                        holder.select.setVisibility(View.VISIBLE);
                        // The disabled look uses the image slot and clears the background. The
                        // selectable branch does the opposite, so whichever branch runs undoes
                        // what a recycled view left behind.
                        ViewUtil.setBackground(holder.select, null);
                        holder.select.setImageDrawable(cbDrawable);
                    } else {
                        // The selected flag is refreshed from CHHelper on each bind and written
                        // back to the contact, so the row follows the current selection.
                        contact.setSelect(CHHelper.containInSearch(contact));
                        holder.select.setVisibility(View.VISIBLE);
                        // Clears any tinted image left from a disabled row before the check-state
                        // background is set.
                        holder.select.setImageBitmap(null);
                        if (contact.isSelect()) {
                            holder.select.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_checked));
                        } else {
                            holder.select.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_uncheck));
                        }
                    }
                }
            } else if (groupType == GroupType.CONTACT_LOCAL.value()) {
                LocalSearchContact localContac = (LocalSearchContact) getChild(groupPosition, childPosition);
                String name = localContac.getName();
                if (StringUtils.isNull(localContac.getAvatar())) {
                    ViewUtil.setBackground(holder.contactImage, DrawableUtil.getDefaultRoundIconDrawable(localContac.getFullPinYin()));
                    holder.contactImage.setImageResource(R.drawable.avatar_default);
                } else {
                    ViewUtil.setBackground(holder.contactImage, null);
                    // The thumbnail is requested by the device contact's content URI, built from
                    // the local contact id, not from the stored avatar string.
                    Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, localContac.getId());
                    ContactManager.showThumbnail(uri.toString(), holder.contactImage, R.drawable.avatar_net_default);
                }

                updateHighlightText(holder.contactName, name, getKeyword());
                updateHighlightText(holder.contactDepartment, localContac.getPhone(), getKeyword());
                if (StringUtils.isNull(localContac.getPhone())) {
                    holder.contactDepartment.setVisibility(View.GONE);
                } else {
                    holder.contactDepartment.setVisibility(View.VISIBLE);
                }
            } else if (groupType == GroupType.MESSAGE.value()) {
                // The image is made visible again explicitly because this row may have been
                // recycled.
                holder.contactImage.setVisibility(View.VISIBLE);
                SearchResultMessage message = (SearchResultMessage) getChild(groupPosition, childPosition);
                // The message's app logo is loaded into the round image, with the same placeholder
                // used while loading and on error.
                DisplayImageView(R.drawable.img_placeholder_6, R.drawable.img_placeholder_6, holder.contactImage, message.getAppLogoUrl(), false);
                updateHighlightText(holder.contactName, message.getTitle(), getKeyword());
                updateHighlightText(holder.contactDepartment, message.getContent(), getKeyword());
                if (StringUtils.isNull(message.getContent())) {
                    holder.contactDepartment.setVisibility(View.GONE);
                } else {
                    holder.contactDepartment.setVisibility(View.VISIBLE);
                }
            }
            // The divider must be inside a LinearLayout, because its layout params are cast to
            // LinearLayout.LayoutParams.
            LinearLayout.LayoutParams dividerParams = (LinearLayout.LayoutParams) holder.dividerView.getLayoutParams();
            // The last child gets a full-width divider. Footer rows never reach this branch, so
            // this applies only when a group ends on a result row.
            if (getChildrenCount(groupPosition) - 1 == childPosition) {
                dividerParams.setMargins(0, 0, 0, 0);
            } else {
                // The indent depends on the mode: 12 + 4 = 16 dp in select mode and 60 dp
                // otherwise, both converted to pixels.
                if (chParam.isSelectMode()) {
                    dividerParams.setMargins(DensityUtils.dip2px(12 + 4), 0, 0, 0);
                } else {
                    dividerParams.setMargins(DensityUtils.dip2px(60), 0, 0, 0);
                }


            }
        }
        return convertView;
    }

    /**
     * Passes a corner value of 0 to MyAppUtil.displayImageView, along with the placeholder and
     * error images and the circle flag.
     */
    private void DisplayImageView(int defaultRid, int errorRid, ImageView imageView, String url, boolean isCircle) {
        MyAppUtil.displayImageView(defaultRid, errorRid, imageView, url, 0f, isCircle);
    }


    /**
     * Integer codes stored as a group's type and compared against value() throughout the adapter.
     */
    public enum GroupType {
        CONTACT_SERVER(1),
        CONTACT_LOCAL(2),
        MESSAGE(3);
        /**
         * The default of 1 is always replaced by the constructor argument.
         */
        private int value = 1;

        GroupType(int value) {
            this.value = value;
        }

        /**
         * An int overload next to the generated valueOf(String). It returns null for any code
         * other than 1 to 3.
         */
        public static GroupType valueOf(int value) {
            switch (value) {
                case 1:
                    return CONTACT_SERVER;
                case 2:
                    return CONTACT_LOCAL;
                case 3:
                    return MESSAGE;
                default:
                    return null;
            }
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * Child view type codes. They must stay 0-based and below getChildTypeCount.
     */
    public enum ChildItemType {
        RESULT(0),
        MORE(1),
        NOMORE(2);

        /**
         * The field is public and not final, so outside code can change the code a constant
         * reports.
         */
        public int value = 0;

        ChildItemType(int value) {
            this.value = value;
        }

        /**
         * Maps codes 0 to 2 back to constants and returns null for anything else.
         */
        public static ChildItemType valueOf(int value) {
            switch (value) {
                case 0:
                    return RESULT;
                case 1:
                    return MORE;
                case 2:
                    return NOMORE;
                default:
                    return null;
            }
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * Caches the header's label view in the convert view's tag.
     */
    private class GroupViewHolder {
        TextView groupName;
    }

    /**
     * Holds the views of both child layouts. A result row fills image, name, department, divider
     * and check mark; a footer row fills only name and arrow.
     */
    private class ChildViewHolder {
        RoundedImageView contactImage;
        TextView contactName;
        TextView contactDepartment;
        View dividerView;
        View arrowView;
        ImageView select;
    }

}
