/*
 * Feeds a list of AboutItem rows, inflating one row layout per new view and caching its five child
 * views in a Holder stored as the view's tag. The adapter fills no text or images itself. Every
 * getView call hands the position, row, holder and whole item list to the IBinderViewListener set
 * by the caller, so without a listener rows show only what the layout itself defines.
 */
package com.zalrevio.mobileplatform.mine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrevio.mobileplatform.mine.entity.AboutItem;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

public class AboutAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<AboutItem> items;

    private LayoutInflater inflater;

    /**
     * Public and also set through setBinderViewListener; it may stay null, and then binding is
     * skipped.
     */
    public IBinderViewListener iBinderViewListener;

    public AboutAdapter(Context context, ArrayList<AboutItem> items) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // A null list becomes an empty one so getCount and getItem never meet null. A non-null
        // list is kept by reference, so the caller's later changes to it are seen by this adapter.
        this.items = items == null ? new ArrayList<AboutItem>() : items;
    }

    public void setBinderViewListener(IBinderViewListener iBinderViewListener) {
        this.iBinderViewListener = iBinderViewListener;
    }

    @Override
    public int getCount() {
        if (ListUtil.isEmpty(items)) {
            return 0;
        }
        return items.size();
    }

    @Override
    public AboutItem getItem(int position) {
        // A position rejected by ListUtil.isNotOutOfBounds gives null instead of throwing.
        if (ListUtil.isNotOutOfBounds(items, position)) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row's place, not the item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Holder holder = null;
        // With a single row layout, any recycled view already carries a Holder tag, so only fresh
        // views need inflating and view lookups.
        if (convertView == null) {
            holder = new Holder();
            view = inflater.inflate(R.layout.view_about_yzs_item, parent, false);

            holder.icon = (ImageView) view.findViewById(androidx.media.R.id.icon);
            holder.expandImage = (ImageView) view.findViewById(R.id.expandImage);
            holder.summary = (TextView) view.findViewById(R.id.summary);
            holder.rightImage = (ImageView) view.findViewById(R.id.rightImage);
            holder.title = (TextView) view.findViewById(androidx.media.R.id.title);

            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        // Runs for both fresh and recycled rows, so the listener has to overwrite whatever an
        // earlier item left in the holder's views.
        bindView(position, view, parent, holder);
        return view;
    }

    private void bindView(int position, View convertView, ViewGroup parent, Holder holder) {
        if (iBinderViewListener != null) {
            iBinderViewListener.onBinderView(position, convertView, parent, holder, items);
        }
    }

    public static class Holder {
        public ImageView icon;
        public ImageView expandImage;
        public ImageView rightImage;
        public TextView title;
        public TextView summary;
    }

    public interface IBinderViewListener {
        void onBinderView(int position, View convertView, ViewGroup parent, Holder holder, ArrayList<AboutItem> items);
    }
}
