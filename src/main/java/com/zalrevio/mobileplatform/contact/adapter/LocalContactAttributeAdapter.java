/*
 * Backs a list of phone contact detail attributes that all use one row layout. getView inflates
 * view_person_info_item only when no view is recycled, keeps its children in a Holder tag, then
 * passes the holder and the attribute at that position to the registered IbinderViewListener,
 * which does all content binding. Without a listener, rows stay as inflated. getItemViewType
 * reports each attribute's own type value.
 */
package com.zalrevio.mobileplatform.contact.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrevio.mobileplatform.contact.entity.PhoneContactDetail;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

/**
 * 
 * @类名: LocalContactAttributeAdapter 
 * @类描述: 手机号码详情属性的Adapter
 */
public class LocalContactAttributeAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;

    private ArrayList<PhoneContactDetail.CONTACT_ATTRIBUTE> mDatas;

    /**
     * Optional; while it is null, bindView does nothing.
     */
    private IbinderViewListener mIbinderViewListener;

    /**
     *
     * @类描述：绑定view的回调接口
     */
    public interface IbinderViewListener {
        /**
         * Called once per getView with the cached holder and the attribute at that position.
         */
        public void onBinderView(int position, View convertView,
                                 ViewGroup parent, Holder holder, PhoneContactDetail.CONTACT_ATTRIBUTE data);
    }

    public LocalContactAttributeAdapter(Context context,
                                        ArrayList<PhoneContactDetail.CONTACT_ATTRIBUTE> datas) {
        inflater = LayoutInflater.from(context);
        // Null input becomes an empty list, so getCount and getItem never see null.
        mDatas = datas == null ? new ArrayList<PhoneContactDetail.CONTACT_ATTRIBUTE>() : datas;
    }

    public void setIbinderViewListener(IbinderViewListener ibinder) {
        this.mIbinderViewListener = ibinder;
    }

    public void setData(ArrayList<PhoneContactDetail.CONTACT_ATTRIBUTE> datas) {
        // Replaces the data and notifies the list so it redraws; null becomes an empty list.
        mDatas = datas == null ? new ArrayList<PhoneContactDetail.CONTACT_ATTRIBUTE>() : datas;
        notifyDataSetChanged();
    }

    public static class Holder {
        public TextView label;// 标签名称
        public TextView label_content;// 当前标签的标题名称
        /**
         * The adapter never sets these icons; the listener decides their content and visibility.
         */
        public ImageView menu_one, menu_two, menu_three;
        public View divider;
    }

    @Override
    public int getCount() {
        if (ListUtil.isEmpty(mDatas))
            return 0;
        else
            return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        if(ListUtil.isNotOutOfBounds(mDatas, position))
            return mDatas.get(position);
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Out-of-range positions report type 0.
        if(ListUtil.isNotOutOfBounds(mDatas, position))
            return mDatas.get(position).type.value();
        else
            return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = (View) inflater.inflate(
                    R.layout.view_person_info_item, parent, false);
            holder = new Holder();
            holder.label = (TextView) convertView.findViewById(R.id.label);
            holder.label_content = (TextView) convertView
                    .findViewById(R.id.label_content);
            holder.menu_one = (ImageView) convertView
                    .findViewById(R.id.menu_one);
            holder.menu_two = (ImageView) convertView
                    .findViewById(R.id.menu_two);
            holder.menu_three = (ImageView) convertView
                    .findViewById(R.id.menu_three);
            holder.divider = convertView.findViewById(R.id.divider_info);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // Binding runs for new and recycled views alike, so the listener must reset every view it
        // may have changed for an earlier row.
        bindView(position, convertView, parent, holder);
        return convertView;
    }

    private void bindView(int position, View convertView, ViewGroup parent,
                          Holder holder) {
        if (mIbinderViewListener != null) {
            //根据相应的Label类型绑定相应的item
            mIbinderViewListener.onBinderView(position, convertView, parent,
                    holder, mDatas.get(position));
        }
    }
}
