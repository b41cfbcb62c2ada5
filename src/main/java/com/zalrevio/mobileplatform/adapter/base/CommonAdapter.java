/*
 * Narrows MultiItemTypeAdapter to a single layout. The constructor registers one delegate that
 * claims every item and forwards binding to the subclass's convert, so subclasses only write the
 * binding step.
 */
package com.zalrevio.mobileplatform.adapter.base;

import android.content.Context;

import java.util.List;

public abstract class CommonAdapter<T> extends MultiItemTypeAdapter<T> {

    public CommonAdapter(Context context, final int layoutId, List<T> datas) {
        super(context, datas);

        addItemViewDelegate(new ItemViewDelegate<T>() {
            @Override
            public int getItemViewLayoutId() {
                return layoutId;
            }

            @Override
            public boolean isForViewType(T item, int position) {
                return true;
            }

            @Override
            public void convert(ViewHolder holder, T t, int position) {
                CommonAdapter.this.convert(holder, t, position);
            }

        });
    }

    @Override
    abstract protected void convert(ViewHolder holder, T t, int position);
}
