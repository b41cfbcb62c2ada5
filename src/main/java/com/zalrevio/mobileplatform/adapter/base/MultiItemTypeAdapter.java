/*
 * Feeds a ListView where each row's layout and binding come from the first registered
 * ItemViewDelegate whose isForViewType accepts the item. The delegate's index doubles as the view
 * type. getView and convert look the delegate up again for each position, and ViewHolder reuses a
 * recycled row of that type. getViewTypeCount reports how many delegates are registered.
 */
package com.zalrevio.mobileplatform.adapter.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView adapter whose rows are built by ItemViewDelegates; the first delegate that claims an
 * item decides its layout and binding.
 */
public class MultiItemTypeAdapter<T> extends BaseAdapter {
    protected Context mContext;
    protected List<T> mDatas;
    private final List<ItemViewDelegate<T>> mDelegates = new ArrayList<>();

    public MultiItemTypeAdapter(Context context, List<T> datas) {
        mContext = context;
        // A null list becomes an empty one, so getCount returns 0 instead of throwing.
        mDatas = datas == null ? new ArrayList<T>() : datas;
    }

    public MultiItemTypeAdapter<T> addItemViewDelegate(ItemViewDelegate<T> delegate) {
        mDelegates.add(delegate);
        return this;
    }

    @Override
    public int getViewTypeCount() {
        // At least one type is reported, because ListView needs a count of one or more even when
        // no delegate is registered.
        return Math.max(1, mDelegates.size());
    }

    @Override
    public int getItemViewType(int position) {
        T item = mDatas.get(position);
        for (int i = 0; i < mDelegates.size(); i++) {
            // Registration order settles overlaps: if delegates 0 and 1 both accept an item, index
            // 0 is used.
            if (mDelegates.get(i).isForViewType(item, position)) {
                return i;
            }
        }
        // An item that no delegate accepts throws rather than falling back to some default row.
        throw new IllegalArgumentException("No ItemViewDelegate for item at position " + position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewDelegate<T> delegate = mDelegates.get(getItemViewType(position));
        ViewHolder holder = ViewHolder.get(mContext, convertView, parent, delegate.getItemViewLayoutId());
        convert(holder, getItem(position), position);
        return holder.getConvertView();
    }

    protected void convert(ViewHolder holder, T t, int position) {
        mDelegates.get(getItemViewType(position)).convert(holder, t, position);
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
