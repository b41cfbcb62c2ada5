/*
 * Adapts a list of items of any type into contact rows, using contact_item with a Holder of its
 * views. Row contents are not filled in here: each bind passes the row, its Holder and the whole
 * list to an externally set IbinderViewListener. When the list is empty, bindEmptyView chooses the
 * empty-state icon and label from chParam's select mode.
 */
package com.zalrevio.mobileplatform.contact.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.RoundedImageView;
import com.zalrevio.mobileplatform.contact.entity.CHParam;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.MultiStateAdapter;

import java.util.ArrayList;

public class AddressCollectAdapter<T> extends MultiStateAdapter {

    private CHParam chParam;
    private Context context;

    public AddressCollectAdapter(Context context, ArrayList<T> d, CHParam chParam) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // A null list is replaced by an empty one, so datas is never null after construction or
        // setData.
        this.datas = d == null ? new ArrayList<T>() : d;
        this.chParam = chParam;
    }

    private ArrayList<T> datas;
    private LayoutInflater inflater;
    /**
     * Optional; if it is never set, getMSView returns rows with only the inflated layout's
     * defaults or a recycled row's old content.
     */
    public IbinderViewListener<T> mIbinderViewListener;

    @Override
    public int getMSCount() {
        return ListUtil.isEmpty(datas) ? 0 : datas.size();
    }

    @Override
    public Object getMSItem(int position) {
        // Out-of-range positions give null instead of an IndexOutOfBoundsException.
        if (ListUtil.isNotOutOfBounds(datas, position)) {
            return datas.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when setData replaces the list.
        return position;
    }

    /**
     * This method does not call notifyDataSetChanged, so the caller decides when the list redraws.
     */
    public void setData(ArrayList<T> d) {
        this.datas = d == null ? new ArrayList<T>() : d;
    }

    public interface IbinderViewListener<T> {
        /**
         * The full list is passed rather than a single item, so the listener looks up
         * datas.get(position) itself.
         */
        void onBinderView(int position, View view, ViewGroup group, Holder holder, ArrayList<T> datas);
    }

    public void setIbinderViewListener(IbinderViewListener<T> listener) {
        mIbinderViewListener = listener;
    }

    @Override
    public View getMSView(int i, View view, ViewGroup viewGroup) {

        Holder holder;
        // A fresh row is inflated and its views are cached in a Holder tag; recycled rows reuse
        // that tag and skip findViewById.
        if (view == null) {
            holder = new Holder();
            view = LayoutInflater.from(context).inflate(R.layout.contact_item, viewGroup, false);
            holder.contactImage = (RoundedImageView) view.findViewById(R.id.contactImage);
            holder.contactName = (TextView) view.findViewById(R.id.contactName);
            holder.dividerView = view.findViewById(R.id.line);
            holder.contact_type = (TextView) view.findViewById(R.id.contact_type);
            holder.select = (ImageView) view.findViewById(R.id.select);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        bindView(i, view, viewGroup, holder);
        return view;
    }

    private void bindView(int i, View view, ViewGroup viewGroup, Holder holder) {
        if (mIbinderViewListener != null) {
            mIbinderViewListener.onBinderView(i, view, viewGroup, holder, datas);
        }
    }

    @Override
    public void bindEmptyView(View emptyView) {
        ImageView addIcon = (ImageView) emptyView.findViewById(R.id.addIcon);
        TextView noPersonLabel = (TextView) emptyView.findViewById(R.id.noPersonLabel);
        // In select mode the add icon is hidden but keeps its space (INVISIBLE), and the label
        // switches to the no-add text.
        if (chParam.isSelectMode()) {
            addIcon.setVisibility(View.INVISIBLE);
            noPersonLabel.setText(R.string.contact_no_add);
        } else {
            addIcon.setVisibility(View.VISIBLE);
            noPersonLabel.setText(R.string.contact_click_add);
        }
    }

    /**
     * Holder fields are public so the external IbinderViewListener can fill them.
     */
    public static class Holder {
        public RoundedImageView contactImage;
        public TextView contactName;
        public View dividerView;
        public TextView contact_type;
        public ImageView select;
    }
}
