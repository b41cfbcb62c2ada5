/*
 * Lists the contacts and groups already chosen, read live from the shared list
 * CHHelper.getContact() instead of a copy held by the adapter. Each row shows an avatar for
 * people, or a name with a grey member count for groups, plus a delete button. A divider is drawn
 * where a group row is followed by a person row. Delete calls CHHelper.removeChoose and then sets
 * the adapter state to EMPTY or NORMAL, depending on how many chosen contacts remain.
 */
package com.zalrevio.mobileplatform.contact.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.contact.entity.SubContact;
import com.zalrevio.mobileplatform.contact.net.ContactManager;
import com.zalrevio.util.DrawableUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.MultiStateAdapter;
import com.zalrevio.widget.MultiStateListView;

import org.apache.cordova.MContact.CHHelper;

public class CHContactAlreadyAdapter extends MultiStateAdapter {

    private Context context;

    public CHContactAlreadyAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getMSCount() {
        // The count is read from CHHelper on every call, so changes made elsewhere appear on the
        // next refresh.
        return CHHelper.getContact().size();
    }

    @Override
    public Object getMSItem(int idx) {
        // Returns the index itself, not the contact; callers must fetch
        // CHHelper.getContact().get(idx).
        return idx;
    }

    @Override
    public long getItemId(int idx) {
        return idx;
    }

    @Override
    public View getMSView(int i, View view, ViewGroup viewGroup) {
        Holder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.view_ch_contact_already_item, viewGroup, false);
            holder = new Holder();
            holder.icon = (ImageView) view.findViewById(androidx.media.R.id.icon);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.delete = (ImageView) view.findViewById(R.id.delete);
            holder.divider = view.findViewById(R.id.divider);
            if (view != null) {
                view.setTag(holder);
            }
        } else {
            holder = (Holder) view.getTag();
        }
        // Reset to GONE first because a recycled row may still show the divider from an earlier
        // group-before-person position.
        holder.divider.setVisibility(View.GONE);
        // For an out-of-range index the row is returned without rebinding, so it keeps its
        // recycled content.
        if (ListUtil.isNotOutOfBounds(CHHelper.getContact(), i)) {
            final SubContact subContact = CHHelper.getContact().get(i);
            // 下一条数据
            SubContact next = null;
            // The following entry is looked up only to decide whether this row draws a divider;
            // for the last row next stays null.
            if (ListUtil.isNotOutOfBounds(CHHelper.getContact(), i + 1)) {
                next = CHHelper.getContact().get(i + 1);
            }
            if (subContact != null) {
                if (subContact.isPerson()) {
                    // 如果是人的话，显示头像
                    holder.icon.setVisibility(View.VISIBLE);
                    // With no avatar URL, a round drawable generated from the full pinyin becomes
                    // the background and avatar_default is set on top; otherwise the background is
                    // cleared and a thumbnail is loaded, with avatar_net_default as the
                    // placeholder.
                    if (StringUtils.isNull(subContact.getAvatar())) {
                        ViewUtil.setBackground(holder.icon, DrawableUtil.getDefaultRoundIconDrawable(subContact.getFullPinYin(), 4));
                        holder.icon.setImageResource(R.drawable.avatar_default);
                    } else {
                        ViewUtil.setBackground(holder.icon, null);
                        ContactManager.showThumbnail(subContact.getAvatar(), holder.icon, R.drawable.avatar_net_default);
                    }
                } else {
                    // 不加载头像
                    holder.icon.setVisibility(View.GONE);
                }
                // 设置文字间距
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.name.getLayoutParams();
                // The name sits 10dp from a visible icon, or 16dp from the edge when the icon is
                // gone, as it is for groups.
                if (holder.icon.getVisibility() == View.VISIBLE) {
                    params.leftMargin = DensityUtils.dip2px(10);
                } else {
                    params.leftMargin = DensityUtils.dip2px(16);
                }
                holder.name.setLayoutParams(params);
                if (subContact.isPerson()) {
                    // 如果是人的话，设置文案
                    holder.name.setText(subContact.getName());
                } else {
                    // 是分组的话，设置文案
                    String allText = subContact.getName() + "  ";
                    // Example: a group "Sales" with count 3 gives "Sales  (3)" and greys
                    // characters 7 to 10, which is "(3)". With count 0 the text is "Sales  " and
                    // the span covers zero characters.
                    if (subContact.getCount() > 0) {
                        allText = allText + "(" + subContact.getCount() + ")";
                    }
                    ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#FFAAAAAA"));
                    SpannableString spannableString = new SpannableString(allText);
                    spannableString.setSpan(span, (subContact.getName() + "  ").length(), allText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    holder.name.setText(spannableString);
                }
                // 如果是分组时，下条数据为人时显示分割线
                if (i != CHHelper.getContact().size() - 1 && next != null && !subContact.isPerson() && next.isPerson()) {
                    // Example: entries [group A, group B, person C] draw a divider only under
                    // group B, because only there a group is followed by a person.
                    holder.divider.setVisibility(View.VISIBLE);
                }
            }
            // 点击事件
            ViewUtil.enlargeClickRect(holder.delete);
            // The listener is replaced on every bind, so a recycled row's delete button removes
            // the contact it currently shows, captured as subContact.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CHHelper.removeChoose(subContact);
                    // 移除了之后，判断数据，如果已经没有数据了，就设置为空视图
                    if (CHHelper.getContact().size() == 0) {
                        // If no chosen contacts remain, the list switches to the empty view;
                        // otherwise it stays NORMAL.
                        CHContactAlreadyAdapter.this.setState(MultiStateListView.State.EMPTY);
                    } else {
                        CHContactAlreadyAdapter.this.setState(MultiStateListView.State.NORMAL);
                    }
                }
            });
        }
        return view;
    }

    class Holder {
        ImageView icon;
        TextView name;
        ImageView delete;
        View divider;
    }
}
