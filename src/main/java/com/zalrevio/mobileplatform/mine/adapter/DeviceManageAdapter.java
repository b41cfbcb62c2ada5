/*
 * Lists DeviceEntity records as either a summary text row or a device row with name, OS version
 * and two dividers, the choice made by each entity's type. It plugs into MultiStateAdapter through
 * the MS-prefixed overrides for count, item, type and view. Each row's views are cached in a
 * DeviceManageHolder tag. The BinderViewListener then receives the holder, the full list and the
 * position to fill in content.
 */
package com.zalrevio.mobileplatform.mine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrevio.mobileplatform.mine.entity.DeviceEntity;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.MultiStateAdapter;

import java.util.ArrayList;

public class DeviceManageAdapter extends MultiStateAdapter {
    private Context context;
    private ArrayList<DeviceEntity> deviceList;
    private LayoutInflater inflater;

    /**
     * May be null; then rows are created but never filled.
     */
    public BinderViewListener binderViewListener;

    public enum ItemType {
        SUMMARY(0),
        DEVICE(1);

        public int value = 0;

        private ItemType(int value) {
            this.value = value;
        }

        /**
         * 0 maps to SUMMARY and 1 to DEVICE. Any other number also maps to SUMMARY; for example
         * valueOf(7) gives SUMMARY.
         */
        public static ItemType valueOf(int value) {
            switch (value) {
                case 0:
                    return SUMMARY;
                case 1:
                    return DEVICE;
                default:
                    return SUMMARY;
            }
        }

        public int value() {
            return value;
        }
    }

    public DeviceManageAdapter(Context context, ArrayList<DeviceEntity> deviceList) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.deviceList = deviceList == null ? new ArrayList<>() : deviceList;
    }

    /**
     * Swaps the backing list by reference. Null becomes an empty list so the MS overrides never
     * see null.
     */
    public void setData(ArrayList<DeviceEntity> deviceList) {
        this.deviceList = deviceList == null ? new ArrayList<>() : deviceList;
    }

    public void setBinderViewListener(BinderViewListener binderViewListener) {
        this.binderViewListener = binderViewListener;
    }

    @Override
    public int getMSCount() {
        if (ListUtil.isEmpty(deviceList)) {
            return 0;
        }
        return deviceList.size();
    }

    @Override
    public int getMSItemViewType(int position) {
        // A position rejected by the bounds check is treated as a summary row.
        if (ListUtil.isNotOutOfBounds(deviceList, position)) {
            return deviceList.get(position).getType();
        }
        return ItemType.SUMMARY.value();
    }

    @Override
    public Object getMSItem(int position) {
        if (ListUtil.isNotOutOfBounds(deviceList, position)) {
            return deviceList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getMSView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        DeviceManageHolder holder = null;
        int type = getMSItemViewType(position);
        // The layout is chosen only when a view is created. A recycled view keeps the layout and
        // holder it was built with.
        if (view == null) {
            holder = new DeviceManageHolder();
            if (ItemType.SUMMARY.value() == type) {
                // 说明
                view = inflater.inflate(R.layout.view_summary, parent, false);
                holder.summaryView = view.findViewById(R.id.summary);
            } else if (ItemType.DEVICE.value() == type){
                // 设备管理列表
                view = inflater.inflate(R.layout.view_account_protect_device_item, parent, false);
                // Device rows fill these four holder fields. Summary rows fill only summaryView,
                // and the other fields stay null.
                holder.deviceNameView = view.findViewById(R.id.deviceNameView);
                holder.osVersionView = view.findViewById(R.id.osVersionView);
                holder.topDivider = view.findViewById(R.id.topDivider);
                holder.bottomDivider = view.findViewById(R.id.bottomDivider);
            }
            view.setTag(holder);
        } else {
            holder = (DeviceManageHolder) view.getTag();
        }
        // The listener gets the full list plus the position and reads the entity itself.
        bindView(holder, deviceList, position);
        return view;
    }

    /**
     * An inner, non-static class, so each holder keeps a reference to its adapter instance.
     */
    public class DeviceManageHolder {
        public TextView summaryView;
        public TextView deviceNameView;
        public TextView osVersionView;
        public View topDivider;
        public View bottomDivider;
    }

    public interface BinderViewListener  {
        void onBinderView(DeviceManageHolder holder, ArrayList<DeviceEntity> deviceList, int position);
    }

    private void bindView(DeviceManageHolder holder, ArrayList<DeviceEntity> deviceList, int position) {
        if (binderViewListener != null) {
            binderViewListener.onBinderView(holder, deviceList, position);
        }
    }
}
