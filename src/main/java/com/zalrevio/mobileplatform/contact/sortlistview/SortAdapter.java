/*
 * Backs an alphabetical contact list with section headers: each PhoneContact row shows a letter
 * header when it opens its first-letter group, then an avatar and a name. The grouping assumes the
 * list is already ordered by first letter. getSectionForPosition turns a row into the uppercase
 * char code of its letter, and getPositionForSection scans for the first row with that code.
 * getMSView compares the two to decide whether a row heads its group, and isSelectionBottom looks
 * one row ahead to mark the group's last row.
 */
package com.zalrevio.mobileplatform.contact.sortlistview;

import android.content.ContentUris;
import android.content.Context;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.RoundedImageView;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.contact.entity.PhoneContact;
import com.zalrevio.mobileplatform.contact.net.ContactManager;
import com.zalrevio.util.DrawableUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.MultiStateAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SortAdapter extends MultiStateAdapter implements SectionIndexer {
    /**
     * Never null after construction or updateListView, because a null argument is replaced by an
     * empty list, so the count and bounds checks can use it directly.
     */
    private List<PhoneContact> list = null;
    private Context mContext;

    public SortAdapter(Context mContext, List<PhoneContact> list) {
        this.mContext = mContext;
        this.list = list == null ? new ArrayList<PhoneContact>() : list;
    }

    /**
     * Swaps in the given list as the backing list, replacing any earlier one, and asks attached
     * views to redraw.
     */
    public void updateListView(List<PhoneContact> list) {
        this.list = list == null ? new ArrayList<PhoneContact>() : list;
        notifyDataSetChanged();
    }

    /**
     * 根据位置取得分组首字母的char值，无首字母时返回-1
     */
    public int getSectionForPosition(int position) {
        if (ListUtil.isNotOutOfBounds(list, position)) {
            if (!StringUtils.isNull(list.get(position).getFirstLetter())) {
                // The section value is the char code of the uppercased first letter, so "b" gives
                // 'B', which is 66. Locale.US keeps the uppercasing the same whatever the device
                // language.
                return list.get(position).getFirstLetter().toUpperCase(Locale.US).charAt(0);
            }
        }
        return -1;
    }

    /**
     * 根据分组首字母的char值取得该分组第一次出现的位置
     */
    public int getPositionForSection(int section) {
        // Scans from the top, so the first matching row wins. Rows with an empty first letter can
        // never match, and -1 means no row carries that letter.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = StringUtils.getNoneNullString(list.get(i).getFirstLetter());
            if (sortStr.length() == 0) {
                continue;
            }
            char firstChar = sortStr.toUpperCase(Locale.US).charAt(0);
            if (firstChar == section) {
                return i;
            }
        }

        return -1;
    }

    public Object[] getSections() {
        return null;
    }

    @Override
    public int getMSCount() {
        if (ListUtil.isEmpty(list)) {
            return 0;
        }
        return list.size();
    }

    @Override
    public Object getMSItem(int position) {
        // An out-of-range position yields null instead of throwing.
        if (ListUtil.isNotOutOfBounds(list, position)) {
            return list.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids follow rows as they move after
        // updateListView.
        return position;
    }

    @Override
    public View getMSView(int position, View view, ViewGroup arg2) {
        PhoneContact mContent = list.get(position);
        ViewHolder viewHolder = null;
        // Rows are recycled: a view is inflated and its child views cached in a ViewHolder tag
        // only when no old view is passed in.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.view_local_contacts_item, arg2, false);
            viewHolder.catalog = view.findViewById(R.id.catalog);
            viewHolder.top_divider = view.findViewById(R.id.top_divider);
            viewHolder.content = view.findViewById(R.id.content);
            viewHolder.personImage = view.findViewById(R.id.personImage);
            viewHolder.personName = view.findViewById(R.id.personName);
            viewHolder.bottom_divider = view.findViewById(R.id.bottom_divider);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // 分组的第一项显示字母标题，其余项的分隔线左缩进
        int section = getSectionForPosition(position);
        // A fresh layout is built for every row because the indent differs per row. Heading rows
        // keep a full-width 0.7dp divider, and other rows start 57dp in.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(0.7f));
        // A row without a letter gets section -1, and no char equals -1, so getPositionForSection
        // returns -1. The position never matches, so such a row never shows a header.
        if (position == getPositionForSection(section)) {
            viewHolder.catalog.setVisibility(View.VISIBLE);
            viewHolder.catalog.setText(mContent.getFirstLetter());
        } else {
            lp.leftMargin = DensityUtils.dip2px(57);
            viewHolder.catalog.setVisibility(View.GONE);
        }
        viewHolder.top_divider.setLayoutParams(lp);
        final String name = mContent.getName();
        // Every branch sets both background and image, since a recycled row may still show the
        // previous contact's avatar. Without an avatar value, a round background derived from the
        // full pinyin sits behind the default avatar. Otherwise the background is cleared and a
        // thumbnail is loaded from the system contacts URI built from the contact id.
        if (StringUtils.isNull(mContent.getAvatar())) {
            ViewUtil.setBackground(viewHolder.personImage, DrawableUtil.getDefaultRoundIconDrawable(mContent.getFullPinYin()));
            viewHolder.personImage.setImageResource(R.drawable.avatar_default);
        } else {
            ViewUtil.setBackground(viewHolder.personImage, null);
            String contentUrl = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mContent.getId()).toString();
            ContactManager.showThumbnail(contentUrl, viewHolder.personImage, R.drawable.avatar_net_default);
        }
        viewHolder.personName.setText(name);
        // Both visibility states are set because the view may be a reused row.
        if (isSelectionBottom(position)) {
            viewHolder.bottom_divider.setVisibility(View.VISIBLE);
        } else {
            viewHolder.bottom_divider.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * 是否为分组的最后一个item
     *
     * @param position
     * @return
     */
    private boolean isSelectionBottom(int position) {
        // The final row always closes its group, which also keeps the lookahead below from reading
        // past the end.
        if (position == list.size() - 1) {
            return true;
        }
        if (ListUtil.isNotOutOfBounds(list, position)) {
            PhoneContact currentStr = list.get(position);
            PhoneContact nextStr = null;
            // First letters are compared ignoring case, with null treated as empty. For letters A,
            // A, B, row 1 is a group bottom and row 0 is not.
            if (position + 1 < list.size()) {
                nextStr = list.get(position + 1);
                if (currentStr == null || nextStr == null) {
                    return false;
                }
                // 下一项首字母不同，说明当前项是本分组的最后一项
                if (!StringUtils.getNoneNullString(currentStr.getFirstLetter()).equalsIgnoreCase(StringUtils.getNoneNullString(nextStr.getFirstLetter()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Caches the child views of one inflated row so recycling skips the findViewById lookups.
     */
    final static class ViewHolder {
        TextView catalog;
        View top_divider;
        LinearLayout content;
        RoundedImageView personImage;
        TextView personName;
        View bottom_divider;
    }
}
