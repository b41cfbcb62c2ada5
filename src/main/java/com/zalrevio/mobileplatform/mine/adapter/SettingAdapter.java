/*
 * Feeds a ListView of settings rows built from HeaderItem entries, where each item's int type
 * picks one of seven row layouts. getView inflates a layout only when no recycled view is offered.
 * It looks up that layout's child views once into a Holder stored as the view's tag, and sets
 * margins and left-icon visibility from the flag given at construction. Filling rows with text and
 * images is left to an IbinderViewListener set by the caller, which is called for every row, new
 * or recycled.
 */
package com.zalrevio.mobileplatform.mine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.mobileplatform.mine.entity.HeaderItem;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

public class SettingAdapter extends BaseAdapter {
    /**
     * Row kinds; each value equals the int stored in HeaderItem.type and the index ListView uses
     * for recycling, so 0..6 must stay in step with getViewTypeCount.
     */
    public enum ItemType {
        CATEGORY(0), TOP(1), CENTER(2), BOTTOM(3), TOP_BOTTOM(4), LOGIN_OUT_ITEM(5), SUMMARY(6);
        public int value = 0;

        private ItemType(int value) {
            this.value = value;
        }

        /**
         * Maps a stored int back to a kind; any number outside 0..6, such as 9 or -1, falls back
         * to CATEGORY instead of throwing as the inherited valueOf(String) does for unknown names.
         */
        public static ItemType valueOf(int value) {
            switch (value) {
                case 0:
                    return CATEGORY;
                case 1:
                    return TOP;
                case 2:
                    return CENTER;
                case 3:
                    return BOTTOM;
                case 4:
                    return TOP_BOTTOM;
                case 5:
                    return LOGIN_OUT_ITEM;
                case 6:
                    return SUMMARY;
                default:
                    return CATEGORY;
            }
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * Child views looked up once per inflated row and cached in the view tag. Which fields are
     * assigned depends on the row kind: CATEGORY and LOGIN_OUT_ITEM rows leave all of them null,
     * SUMMARY rows assign only summary, and the other four kinds assign every field but summary,
     * so a listener must check the type before using them.
     */
    public static class Holder {
        public ImageView leftImg;
        public TextView leftLabel;
        public ImageView redDot;
        public ImageView rightImg;
        public TextView rightLabel;
        public TextView summary;
        public View top_divider;
        public View bottom_divider;
    }

    /**
     * Callback that does the actual data binding; it receives the whole item list and indexes it
     * by position itself.
     */
    public interface IbinderViewListener<T> {
        void onBinderView(int position, View view, ViewGroup parent, Holder holder, ArrayList<T> datas);
    }

    private Context context;
    private ArrayList<HeaderItem> datas;
    private LayoutInflater inflater;
    public IbinderViewListener<HeaderItem> mIbinderViewListener;//自定绑定view的接口
    /**
     * Fixed at construction; decides both the left icon's visibility and whether label and divider
     * are indented by 52dp or 12dp.
     */
    private boolean isShowLeftIcon=false;

    /**
     * Keeps the caller's list reference, not a copy, so later changes to that list show once
     * notifyDataSetChanged is called; null becomes an empty list.
     */
    public SettingAdapter(Context context, ArrayList<HeaderItem> datas, boolean isShowLeftIcon) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.datas = datas == null ? new ArrayList<>() : datas;
        this.isShowLeftIcon=isShowLeftIcon;
    }

    public int getCount() {
        if (ListUtil.isEmpty(this.datas)) {
            return 0;
        }
        return this.datas.size();
    }

    /**
     * Returns null instead of throwing when ListUtil reports the position as out of range.
     */
    public Object getItem(int position) {
        if (ListUtil.isNotOutOfBounds(this.datas, position)) {
            return this.datas.get(position);
        }
        return null;
    }

    /**
     * A position with no item counts as CATEGORY so the row still gets a valid type.
     */
    public int getItemViewType(int position) {
        if (getItem(position) != null) {
            return ((HeaderItem) getItem(position)).getType();
        }
        return ItemType.CATEGORY.value();
    }

    /**
     * Must cover every type getItemViewType can return; ListView hands a convertView back only to
     * a row of the same type.
     */
    public int getViewTypeCount() {
        return 7;
    }

    /**
     * CATEGORY separators and SUMMARY text rows cannot be clicked or selected; every other kind
     * can.
     */
    public boolean isEnabled(int position) {
        return (getItemViewType(position) == ItemType.CATEGORY.value() || getItemViewType(position) == ItemType.SUMMARY.value()) ? false : true;
    }

    public long getItemId(int position) {
        return (long) position;
    }

    /**
     * Swaps in the new list and redraws; passing null empties the list.
     */
    public void setData(ArrayList<HeaderItem> data) {
        this.datas = data == null ? new ArrayList<>() : data;
        notifyDataSetChanged();
    }

    public void setIbinderViewListener(IbinderViewListener<HeaderItem> ibinderViewListener) {
        this.mIbinderViewListener = ibinderViewListener;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        int type = getItemViewType(position);
        RelativeLayout.LayoutParams pl;
        // Inflation and Holder lookups run only for a fresh view; a recycled convertView already
        // has the right layout because it comes from a row of the same type.
        if (convertView == null) {
            holder = new Holder();
            if (type == ItemType.CATEGORY.value()) {
                convertView = this.inflater.inflate(R.layout.view_divider, parent, false);
            } else if (type == ItemType.TOP.value()) {
                convertView = this.inflater.inflate(R.layout.preference_top_item, parent, false);
            } else if (type == ItemType.CENTER.value()) {
                convertView = this.inflater.inflate(R.layout.preference_center_item, parent, false);
            } else if (type == ItemType.BOTTOM.value()) {
                convertView = this.inflater.inflate(R.layout.preference_bottom_item, parent, false);
            } else if (type == ItemType.TOP_BOTTOM.value()) {
                convertView = this.inflater.inflate(R.layout.preference_top_bottom_item, parent, false);
            } else if (type == ItemType.LOGIN_OUT_ITEM.value()) {
                convertView = this.inflater.inflate(R.layout.preference_login_out, parent, false);
            } else if (type == ItemType.SUMMARY.value()) {
                convertView = this.inflater.inflate(R.layout.view_summary, parent, false);
                holder.summary = (TextView) convertView.findViewById(R.id.summary);
            }
            // Only TOP, CENTER, BOTTOM and TOP_BOTTOM rows have icon, label, red dot, right-side
            // and divider children.
            if (type != ItemType.CATEGORY.value() && type != ItemType.LOGIN_OUT_ITEM.value() && type != ItemType.SUMMARY.value()) {
                holder.leftImg = (ImageView) convertView.findViewById(androidx.media.R.id.icon);
                holder.leftLabel = (TextView) convertView.findViewById(androidx.media.R.id.title);
                holder.redDot = (ImageView) convertView.findViewById(R.id.redDot);
                holder.rightImg = (ImageView) convertView.findViewById(R.id.icon_protect);
                holder.rightLabel = (TextView) convertView.findViewById(R.id.right_label);
                holder.top_divider = convertView.findViewById(R.id.top_divider);
                holder.bottom_divider = convertView.findViewById(R.id.bottom_divider);

                // Bottom divider 0.7dp tall across the full width, and a wrap-content label; both
                // get the same left indent below.
                pl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, DensityUtils.dip2px(0.7F));
                pl.addRule(12);
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                param.addRule(9);
                param.addRule(15);
                // Example: with the icon shown, label and divider start 52dp from the left edge;
                // without it the icon is removed from layout and both start at 12dp.
                if (isShowLeftIcon){
                    pl.leftMargin = DensityUtils.dip2px(52);
                    param.leftMargin=DensityUtils.dip2px(52);
                    holder.leftImg.setVisibility(View.VISIBLE);
                }else {
                    pl.leftMargin = DensityUtils.dip2px(12);
                    param.leftMargin=DensityUtils.dip2px(12);
                    holder.leftImg.setVisibility(View.GONE);
                }
                // BOTTOM and TOP_BOTTOM rows keep the divider parameters from their own layout;
                // only TOP and CENTER rows get the indented divider.
                if (!(type == ItemType.BOTTOM.value() || type == ItemType.TOP_BOTTOM.value())) {
                    holder.bottom_divider.setLayoutParams(pl);
                }
                holder.leftLabel.setLayoutParams(param);
            }
            // The tag is set for every kind, even when the Holder stays empty, so the cast on
            // reuse always finds a Holder.
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // Runs for new and recycled rows alike, so the listener must reset anything it changed for
        // an earlier position.
        bindView(position, convertView, parent, holder);
        return convertView;
    }

    private void bindView(int position, View view, ViewGroup parent, Holder holder) {
        // With no listener set, rows show only what their layouts contain.
        if (this.mIbinderViewListener != null) {
            this.mIbinderViewListener.onBinderView(position, view, parent, holder, this.datas);
        }
    }
}
