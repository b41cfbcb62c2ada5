/*
 * A list adapter for the quick-entry edit screen that builds one row per QuickEntryBean, using the
 * bean's view type to choose a data, category or "more" layout. It inflates each row once and
 * stores a Holder of child views in the view's tag for reuse. Filling the rows is left to the
 * IbinderViewListener set by the caller. Error rows show a no-network or retry message depending
 * on the current network status.
 */
package com.zalrevio.mobileplatform.quick.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrevio.common.http.NetWorkUtil;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.mobileplatform.quick.entity.QuickEntryBean;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.MultiStateAdapter;

import java.util.ArrayList;

public class EditQuickEntryAdapter extends MultiStateAdapter {
    private ArrayList<QuickEntryBean> datas;
    private Context context;
    private LayoutInflater inflater;
    public IbinderViewListener<QuickEntryBean> mIbinderViewListener;

    public ArrayList<QuickEntryBean> getData() {
        return datas;
    }

    public EditQuickEntryAdapter(Context context, ArrayList<QuickEntryBean> data) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        // A null list is replaced by an empty one, so the count and lookup methods never see null.
        datas = data == null ? new ArrayList<>() : data;
    }

    @Override
    public int getMSCount() {
        // Empty input gives a count of 0.
        if (!ListUtil.isEmpty(datas)) {
            return datas.size();
        }
        return 0;
    }

    @Override
    public Object getMSItem(int position) {
        // Out-of-range positions return null instead of throwing.
        if (ListUtil.isNotOutOfBounds(datas, position)) {
            return datas.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setData(ArrayList<QuickEntryBean> data) {
        // Swaps the backing list; nothing is redrawn here.
        datas = data == null ? new ArrayList<>() : data;
    }

    @Override
    public int getMSViewTypeCount() {
        return 2;
    }

    public void setIbinderViewListener(IbinderViewListener<QuickEntryBean> ibinderViewListener) {
        mIbinderViewListener = ibinderViewListener;
    }

    @Override
    public int getMSItemViewType(int position) {
        if (ListUtil.isNotOutOfBounds(datas, position)) {
            return datas.get(position).getViewType();
        }
        // Same fallback as the grid adapter: an invalid position counts as REAL_DATA.
        return DraggableGridAdapter.ItemType.REAL_DATA.value();
    }

    @Override
    public View getMSView(int position, View status, ViewGroup parent) {
        // This new Holder is replaced by the tagged one when a recycled view is passed in.
        Holder holder = new Holder();
        if (status == null) {
            // Each type fills only its own Holder fields. name is shared by the data and "more"
            // layouts.
            if (getMSItemViewType(position) == DraggableGridAdapter.ItemType.REAL_DATA.value()) {
                status = inflater.inflate(R.layout.view_edit_quick_entry_item, parent, false);
                holder.icon = (ImageView) status.findViewById(R.id.icon);
                holder.name = (TextView) status.findViewById(R.id.name);
                holder.select = (ImageView) status.findViewById(R.id.select);
            } else if (getMSItemViewType(position) == DraggableGridAdapter.ItemType.ALL_OFTEN_USE_CATEGORY.value()) {
                status = inflater.inflate(R.layout.view_edit_quick_entry_catgory, parent, false);
                holder.catgory = (TextView) status.findViewById(R.id.catgory);
            } else if (getMSItemViewType(position) == DraggableGridAdapter.ItemType.ALL_OFTEN_USE_MORE.value()) {
                status = inflater.inflate(R.layout.view_edit_quick_entry_more, parent, false);
                holder.name = (TextView) status.findViewById(R.id.name);
            }
            // The tag lets a later call for the same recycled view reuse these lookups instead of
            // searching again.
            status.setTag(holder);
        } else {
            holder = (Holder) status.getTag();
        }
        bindView(position, status, parent, holder);
        return status;
    }

    private void bindView(int position, View status, ViewGroup parent, Holder holder) {
        // Without a listener or a valid position, the row keeps whatever it showed before.
        if (mIbinderViewListener != null && ListUtil.isNotOutOfBounds(datas, position)) {
            mIbinderViewListener.onBinderView(position, status, parent, holder, datas.get(position));
        }
    }

    @Override
    public void bindErrorView(View status) {
        TextView errorText = null;
        if (status != null) {
            errorText = (TextView) status.findViewById(R.id.errorText);
        }
        if (errorText == null) {
            return;
        }
        // The message depends on the network status at bind time: no network gives no_net,
        // anything else gives a retry prompt.
        NetWorkUtil.NetType netType = NewHttpUtil.getInstance().getNetStatus();
        if (netType == NetWorkUtil.NetType.noneNet) {
            errorText.setText(R.string.no_net);
        } else {
            errorText.setText(R.string.get_data_fail_to_retry);
        }
    }

    /**
     * The type parameter is named QuickEntryBean, which hides the entity class inside this
     * interface. The adapter binds it to the real QuickEntryBean.
     */
    public interface IbinderViewListener<QuickEntryBean> {
        void onBinderView(int position, View status, ViewGroup parent, Holder holder, QuickEntryBean quick);
    }

    /**
     * Which fields are set depends on the row's view type. Those not used by that layout stay
     * null.
     */
    public static class Holder {
        public ImageView icon;
        public TextView name;
        public ImageView select;

        public TextView catgory;
    }
}
