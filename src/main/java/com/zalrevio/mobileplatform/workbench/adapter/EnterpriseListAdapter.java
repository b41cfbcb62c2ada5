/*
 * Backs a ListView of enterprise rows and leaves all data binding to a listener the caller
 * supplies. getView inflates a row once and stores its content container, name, select icon and
 * divider in an EnterpriseHolder kept in the view's tag; recycled rows reuse that holder. Each
 * call then passes the position, views, holder and item to the listener. Without a listener, rows
 * show only the layout's defaults.
 */
package com.zalrevio.mobileplatform.workbench.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

public class EnterpriseListAdapter<T> extends BaseAdapter {
    private LayoutInflater inflater = null;
    private ArrayList<T> mDatas;
    private IbinderViewEnterpriseListener<T> mIbinderViewListener;
    /**
     * 自定义接口，用于回调列表项数据绑定
     */
    public interface IbinderViewEnterpriseListener<T> {
        void onBinderView(int position, View convertView, ViewGroup parent, EnterpriseHolder holder, T data);
    }
    public EnterpriseListAdapter(Context context, ArrayList<T> datas) {
        this.inflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so getCount and getItem never see null.
        mDatas = null == datas ? new ArrayList<>() : datas;
    }
    public void setIbinderViewListener(IbinderViewEnterpriseListener<T> Listener) {
        this.mIbinderViewListener = Listener;
    }
    /**
     * A null argument is ignored and the old list stays; otherwise the given list is kept by
     * reference, not copied.
     */
    public void setData(ArrayList<T> datas) {
        if (null != datas) {
            this.mDatas = datas;
            this.notifyDataSetChanged();
        }
    }
    @Override
    public int getCount() {
        if (ListUtil.isEmpty(mDatas))return 0;
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null, which the listener then gets as its data argument.
        if (ListUtil.isNotOutOfBounds(mDatas, position)){
            return mDatas.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EnterpriseHolder myHolder = null;
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.view_enterprise_item, parent, false);
            myHolder = new EnterpriseHolder();
            myHolder.item_content = convertView.findViewById(R.id.item_content);
            // The full-width, 50 dp row height is set only on first inflate; recycled rows keep
            // it.
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(50));
            myHolder.item_content.setLayoutParams(layoutParams);
            myHolder.enterpriseName = convertView.findViewById(R.id.enterpriseName);
            myHolder.divider = convertView.findViewById(R.id.divider);
            myHolder.btn_select = convertView.findViewById(R.id.btn_select);
            convertView.setTag(myHolder);
        } else {
            myHolder = (EnterpriseHolder) convertView.getTag();
        }
        // 绑定数据
        bindView(position, convertView, parent, myHolder);
        return convertView;
    }

    /**
     * 界面item控件绑定数据
     */
    private void bindView(int position, View convertView, ViewGroup parent, EnterpriseHolder holder) {
        if (null != mIbinderViewListener) {
            // getItem returns Object, so the item is cast back to T here without a check.
            mIbinderViewListener.onBinderView(position, convertView, parent, holder, (T)getItem(position));
        }
    }
    public static class EnterpriseHolder {
        public RelativeLayout item_content;
        public TextView enterpriseName;
        public ImageView btn_select;
        public View divider;
    }
}
