/*
 * Drives a grouped settings-style list of MineMenuItem rows in which each item's type number picks
 * one of six row layouts: divider, summary text, and single, top, center or bottom rows of a card
 * group. getView inflates the layout for a new row, looks up the views that layout offers into a
 * Holder kept as the tag, then passes everything to the IbinderViewListener, which does all
 * content binding. setData swaps the list and triggers a redraw. Divider and summary rows are
 * reported as not clickable.
 */
package com.zalrevio.mobileplatform.mine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrevio.mobileplatform.mine.entity.MineMenuItem;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

public class AccountSecurityAdapter extends BaseAdapter {
    private Context context;
    /**
     * Never null after construction or setData, because null input is replaced by an empty list.
     */
    private ArrayList<MineMenuItem> datas;

    private LayoutInflater inflater;

    public IbinderViewListener<MineMenuItem> mIbinderViewListener;

    public AccountSecurityAdapter(Context context, ArrayList<MineMenuItem> datas) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.datas = datas == null ? new ArrayList<MineMenuItem>() : datas;
    }

    @Override
    public int getCount() {
        if (ListUtil.isEmpty(datas)) {
            return 0;
        }

        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        if (ListUtil.isNotOutOfBounds(datas, position)) {
            return datas.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The numbers are the view-type ids returned by getItemViewType, so they must stay distinct
     * and within 0..5 to match getViewTypeCount.
     */
    public enum ItemType {
        // 边界分割
        DIVIDER(0),
        // 单个界面风格
        SINGLE(1),
        // 前部分风格
        TOP(2),
        // 中部分风格
        CENTER(3),
        // 底部风格
        BOTTOM(4),
        // 风格说明
        SUMMARY(5);

        public int value = 0;

        private ItemType(int value) {
            this.value = value;
        }

        /**
         * Maps a stored number back to a constant. Anything outside 0..5 falls back to DIVIDER;
         * for example valueOf(4) gives BOTTOM and valueOf(9) gives DIVIDER.
         */
        public static ItemType valueOf(int value) {
            switch (value) {
                case 0:
                    return DIVIDER;
                case 1:
                    return SINGLE;
                case 2:
                    return TOP;
                case 3:
                    return CENTER;
                case 4:
                    return BOTTOM;
                case 5:
                    return SUMMARY;
                default:
                    return DIVIDER;
            }
        }

        public int value() {
            return this.value;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The item's stored type is returned unchanged, so MineMenuItem types must lie in 0..5 for
        // the list's per-type recycling. A position with no item counts as a divider.
        MineMenuItem item = (MineMenuItem) getItem(position);
        if (item != null) {
            return item.getType();
        }

        return ItemType.DIVIDER.value();
    }

    @Override
    public boolean isEnabled(int position) {
        // Divider and summary rows cannot be clicked or selected, while every other type can. A
        // position past the end reports DIVIDER, so it is disabled too.
        return getItemViewType(position) != ItemType.DIVIDER.value() && getItemViewType(position) != ItemType.SUMMARY.value();
    }

    @Override
    public int getViewTypeCount() {
        // Six, one per constant, so the list keeps a separate recycle pool for each layout.
        return ItemType.values().length;
    }

    public void setData(ArrayList<MineMenuItem> datas) {
        this.datas = datas == null ? new ArrayList<MineMenuItem>() : datas;
        // Asks the attached list to redraw with the new data.
        notifyDataSetChanged();
    }

    public void setIbinderViewListener(IbinderViewListener<MineMenuItem> binderViewListener) {
        this.mIbinderViewListener = binderViewListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        View view = convertView;
        Holder holder = null;
        // The list passes back only a view of the same type as this position, so a recycled view's
        // Holder matches the layout chosen here.
        if (convertView == null) {
            holder = new Holder();

            if (type == ItemType.DIVIDER.value()) {
                view = inflater.inflate(R.layout.view_divider, parent, false);
            } else if (type == ItemType.SUMMARY.value()) {
                view = inflater.inflate(R.layout.view_summary, parent, false);
            } else if (type == ItemType.TOP.value()) {
                view = inflater.inflate(R.layout.view_account_protect_top_item, parent, false);
            } else if (type == ItemType.CENTER.value()) {
                view = inflater.inflate(R.layout.view_account_protect_center_item, parent, false);
            } else if (type == ItemType.BOTTOM.value()) {
                view = inflater.inflate(R.layout.view_account_protect_bottom_item, parent, false);
            } else if (type == ItemType.SINGLE.value()) {
                view = inflater.inflate(R.layout.view_account_protect_list_item, parent, false);
            }

            // Only the views the chosen layout contains are looked up. The other Holder fields
            // stay null, so the listener should read only the fields belonging to the row's type.
            if (type == ItemType.DIVIDER.value()) {
                holder.group_divider = view.findViewById(com.lxj.xpopup.R.id.group_divider);
            } else if (type == ItemType.SUMMARY.value()) {
                holder.summary = (TextView) view.findViewById(R.id.summary);
            } else {
                holder.top_divider = view.findViewById(R.id.top_divider);
                holder.left_label = (TextView) view.findViewById(R.id.left_label);
                holder.redDot = (ImageView) view.findViewById(R.id.redDot);
                holder.right_img = (ImageView) view.findViewById(R.id.right_img);
                holder.right_label = (TextView) view.findViewById(R.id.right_label);
                holder.expandImage = (ImageView) view.findViewById(R.id.expandImage);
                holder.bottom_divider = view.findViewById(R.id.bottom_divider);
            }

            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        // Called for both new and recycled rows. The listener receives the whole list and indexes
        // it by position itself.
        bindView(position, view, parent, holder);
        return view;
    }

    private void bindView(int position, View convertView, ViewGroup parent, Holder holder) {
        if (mIbinderViewListener != null) {
            mIbinderViewListener.onBinderView(position, convertView, parent, holder, datas);
        }
    }

    public static class Holder {
        public View group_divider;
        public View top_divider;
        public TextView left_label;
        public ImageView right_img;
        public TextView right_label;
        public ImageView expandImage;
        public View bottom_divider;
        public ImageView redDot;
        public TextView summary;
    }

    public interface IbinderViewListener<T> {
        void onBinderView(int position, View convertView, ViewGroup parent, Holder holder, ArrayList<T> datas);
    }
}
