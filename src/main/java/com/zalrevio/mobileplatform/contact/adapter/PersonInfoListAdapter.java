/*
 * Feeds a list of PersonInfoItem rows into an Android list view, using one row layout and leaving
 * all content binding to a caller-supplied IbinderViewListener. getView inflates a row or recycles
 * one, caches its child views in a Holder stored as the row's tag, then passes the position, row,
 * Holder and item to the listener. Each row's view type comes from the item's own info type, using
 * the nested ItemType codes 1 to 5. setData swaps the list and asks the view to redraw.
 */
package com.zalrevio.mobileplatform.contact.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrevio.mobileplatform.contact.entity.PersonInfoItem;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

public class PersonInfoListAdapter extends BaseAdapter {

    public static enum ItemType {
        MOBILE_PHONE(1),
        MAIL(2),
        DEPARTMENT(3),
        MORE(4),
        CUSTOM_FIELD(5);

        public int value = 0;

        ItemType(int value) {
            this.value = value;
        }

        // 未知值（包括CUSTOM_FIELD）按MOBILE_PHONE处理
        public static ItemType valueOf(int value) {
            switch (value) {
                case 1:
                    return MOBILE_PHONE;
                case 2:
                    return MAIL;
                case 3:
                    return DEPARTMENT;
                case 4:
                    return MORE;
                default:
                    return MOBILE_PHONE;
            }
        }

        public int value() {
            return value;
        }
    }

    private LayoutInflater inflater = null;
    private ArrayList<PersonInfoItem> mDatas;
    private IbinderViewListener mIbinderViewListener;

    /**
     * A null list becomes an empty one. A non-null list is kept by reference, so the caller must
     * call notifyDataSetChanged after changing it for the view to redraw.
     */
    public PersonInfoListAdapter(Context context, ArrayList<PersonInfoItem> datas) {
        inflater = LayoutInflater.from(context);
        mDatas = datas == null ? new ArrayList<PersonInfoItem>() : datas;
    }

    public void setIbinderViewListener(IbinderViewListener ibinderViewListener) {
        mIbinderViewListener = ibinderViewListener;
    }

    public void setData(ArrayList<PersonInfoItem> data) {
        mDatas = data == null ? new ArrayList<PersonInfoItem>() : data;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return ListUtil.isEmpty(mDatas) ? 0 : mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        if (ListUtil.isNotOutOfBounds(mDatas, position))
            return mDatas.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Falls back to MOBILE_PHONE's code 1 when the position lies outside the list.
        if (ListUtil.isNotOutOfBounds(mDatas, position))
            return mDatas.get(position).getInfoType();
        return ItemType.MOBILE_PHONE.value();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Only a new row pays for inflation and findViewById. A recycled row reuses the Holder
        // kept in its tag, so that tag must always be a Holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_person_info_item, parent, false);
            holder = new Holder();
            holder.label = (TextView) convertView.findViewById(R.id.label);
            holder.label_content = (TextView) convertView.findViewById(R.id.label_content);
            holder.menu_one = (ImageView) convertView.findViewById(R.id.menu_one);
            holder.menu_two = (ImageView) convertView.findViewById(R.id.menu_two);
            holder.menu_three = (ImageView) convertView.findViewById(R.id.menu_three);
            holder.divider = convertView.findViewById(R.id.divider_info);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        bindView(position, convertView, parent, holder);
        return convertView;
    }

    /**
     * Indexes the list without a bounds check, so position must be valid. If no listener is set,
     * the row is returned without any content bound to it.
     */
    private void bindView(int position, View convertView, ViewGroup parent, Holder holder) {
        if (mIbinderViewListener != null)
            mIbinderViewListener.onBinderView(position, convertView, parent, holder, mDatas.get(position));
    }

    public interface IbinderViewListener {

        void onBinderView(int position, View convertView, ViewGroup parent, Holder holder, PersonInfoItem itemData);
    }

    public static class Holder {
        public TextView label;
        public TextView label_content;
        public ImageView menu_one;
        public ImageView menu_two;
        public ImageView menu_three;
        public View divider;
    }
}
