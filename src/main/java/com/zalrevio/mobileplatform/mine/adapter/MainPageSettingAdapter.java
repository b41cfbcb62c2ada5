/*
 * Serves MainPageSettingItem rows to a MultiStateAdapter through its MS-prefixed overrides, with
 * three row styles: category, single and summary. A new row is inflated for its type. Its icon,
 * title and select image, or for summary rows its summary text, are cached in a Holder tag. The
 * IbinderViewListener then receives the position, row, holder and whole list to fill content.
 * setData swaps the list and notifies, and every row is reported as enabled.
 */
package com.zalrevio.mobileplatform.mine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrevio.mobileplatform.mine.entity.MainPageSettingItem;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.MultiStateAdapter;

import java.util.ArrayList;

public class MainPageSettingAdapter extends MultiStateAdapter {
    private Context context;
    private ArrayList<MainPageSettingItem> datas;

    private LayoutInflater inflater;

    public IbinderViewListener<MainPageSettingItem> mIbinderViewListener;

    public MainPageSettingAdapter(Context context, ArrayList<MainPageSettingItem> items) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.datas = items == null ? new ArrayList<MainPageSettingItem>() : items;
    }

    @Override
    public int getMSCount() {
        // Zero when ListUtil reports the list empty, otherwise the list's size.
        if (!ListUtil.isEmpty(datas)) {
            return datas.size();
        }
        return 0;
    }

    @Override
    public Object getMSItem(int position) {
        // A position rejected by the bounds check gives null, which getMSItemViewType treats as a
        // SINGLE row.
        if (ListUtil.isNotOutOfBounds(datas, position)) {
            return datas.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public enum ItemType {
        SINGLE(0),
        CATEGORY(1),
        SUMMARY(2);

        public int value = 0;

        ItemType(int value) {
            this.value = value;
        }

        /**
         * Only 0 maps to SINGLE; any other number maps to CATEGORY.
         */
        public static ItemType valueOf(int value) {
            switch (value) {
                case 0:
                    return SINGLE;
                default:
                    return CATEGORY;
            }
        }

        public int value() {
            return this.value;
        }
    }

    @Override
    public int getMSItemViewType(int position) {
        // getMSItem guards the bounds, and a missing item counts as SINGLE. The item's stored type
        // is returned unchanged, so it should be 0, 1 or 2 to fit getMSViewTypeCount.
        if (getMSItem(position) != null) {
            return ((MainPageSettingItem) getItem(position)).getType();
        }
        return ItemType.SINGLE.value();
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row, including category and summary rows, accepts clicks.
        return true;
    }

    @Override
    public int getMSViewTypeCount() {
        // Three, one per ItemType constant.
        return ItemType.values().length;
    }

    /**
     * Null becomes an empty list, and the list is then asked to redraw.
     */
    public void setData(ArrayList<MainPageSettingItem> datas) {
        this.datas = datas == null ? new ArrayList<MainPageSettingItem>() : datas;
        notifyDataSetChanged();
    }

    public void setIbinderViewListener(IbinderViewListener<MainPageSettingItem> binderViewListener) {
        this.mIbinderViewListener = binderViewListener;
    }

    @Override
    public View getMSView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        View view = convertView;
        Holder holder = null;
        // The layout is chosen only for fresh views. A recycled view keeps the holder set when it
        // was made.
        if (convertView == null) {
            holder = new Holder();

            if (type == ItemType.CATEGORY.value()) {
                view = inflater.inflate(R.layout.view_main_page_setting_category, parent, false);
            } else if (type == ItemType.SINGLE.value()) {
                view = inflater.inflate(R.layout.view_main_page_setting_single, parent, false);
            } else if (type == ItemType.SUMMARY.value()) {
                view = inflater.inflate(R.layout.view_main_page_setting_summary, parent, false);
            }

            // Category and single rows share the icon, title and select lookups. Summary rows get
            // only summary, leaving the other fields null.
            if (type != ItemType.SUMMARY.value()) {
                holder.icon = (ImageView) view.findViewById(androidx.media.R.id.icon);
                holder.title = (TextView) view.findViewById(androidx.media.R.id.title);
                holder.select = (ImageView) view.findViewById(R.id.select);
            } else {
                holder.summary = (TextView) view.findViewById(R.id.summary);
            }

            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        // Runs on every call, so the listener can reset a reused row for its new item.
        bindView(position, view, parent, holder);
        return view;
    }

    private void bindView(int position, View convertView, ViewGroup parent, Holder holder) {
        if (mIbinderViewListener != null) {
            mIbinderViewListener.onBinderView(position, convertView, parent, holder, datas);
        }
    }

    public static class Holder {
        public ImageView icon;
        public TextView title;
        public TextView summary;
        public ImageView select;
    }

    public interface IbinderViewListener<T> {
        void onBinderView(int position, View convertView, ViewGroup parent, Holder holder, ArrayList<T> datas);
    }
}
