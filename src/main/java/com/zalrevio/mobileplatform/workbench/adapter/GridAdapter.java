/*
 * Backs a RecyclerView grid of app cells and category headers, choosing each cell's layout from
 * the type field of its GridBean. The H5 app, native app and more types share one layout whose
 * cell width is a quarter of the screen width; category cells use their own layout. GridHolder
 * only looks up the icon and name views. All data binding is done by the BinderViewListener, which
 * receives the holder, the position and the whole list.
 */
package com.zalrevio.mobileplatform.workbench.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.mobileplatform.workbench.entity.GridBean;
import com.zalrevio.mobileplatform.workbench.entity.GridType;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

public class GridAdapter extends RecyclerView.Adapter<GridAdapter.GridHolder> {

    private LayoutInflater inflater = null;
    private ArrayList<GridBean> data;
    private BinderViewListener binderViewListener;

    /**
     * 自定义接口，用于回调列表项数据绑定
     */
    public interface BinderViewListener {
        void onBinderView(GridHolder gridHolder, int position, ArrayList<GridBean> datas);
    }

    public class GridHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name;

        public GridHolder(View arg0, int type) {
            super(arg0);
            initView(itemView, type);
        }

        /**
         * type must be the one used to inflate the view; for the app types, itemView must belong
         * to a GridLayoutManager, because its layout params are cast to that class.
         */
        private void initView(View v, int type) {
            if(type == GridType.H5_APP.value() || type == GridType.NATIVE_APP.value() || type == GridType.MORE.value()){
                icon = (ImageView) v.findViewById(R.id.app_icon);
                name = (TextView) v.findViewById(R.id.app_name);
                GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) itemView.getLayoutParams();
                // For example, a screen width of 1080 pixels gives each app cell a width of 270
                // pixels, whatever the span count.
                params.width = DensityUtils.screenWidth / 4;
                itemView.setLayoutParams(params);
            }else if(type == GridType.CATEGORY.value()){//分组
                icon = (ImageView) v.findViewById(androidx.media.R.id.icon);
                name = (TextView) v.findViewById(R.id.name);
            }
        }
    }

    public GridAdapter(Context context, ArrayList<GridBean> datas) {
        this.inflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so the count and type lookups never see null.
        this.data = null == datas ? new ArrayList<>() : datas;
    }

    public void setBinderViewListener(BinderViewListener Listener) {
        this.binderViewListener = Listener;
    }

    public void setData(ArrayList<GridBean> datas) {
        // A null argument is ignored; otherwise the given list replaces the old one and the whole
        // grid is redrawn.
        if (null != datas) {
            this.data = datas;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        if (ListUtil.isEmpty(data)) return 0;
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A position outside the list falls back to the H5 app type, so an app layout is still
        // chosen.
        if(ListUtil.isNotOutOfBounds(data, position)) return data.get(position).type;
        return GridType.H5_APP.value();
    }

    @Override
    public GridHolder onCreateViewHolder(ViewGroup itemViewGroup, int type) {
        View v = null;
        if(type == GridType.H5_APP.value() || type == GridType.NATIVE_APP.value() || type == GridType.MORE.value()) {
            v = inflater.inflate(R.layout.view_micro_app_list, itemViewGroup, false);
        }else if(type == GridType.CATEGORY.value()){
            v = inflater.inflate(R.layout.view_micro_app_grid_category, itemViewGroup, false);
        }
        return new GridHolder(v, type);
    }

    @Override
    public void onBindViewHolder(GridHolder gridHolder, int position) {
        // 绑定数据
        bindView(gridHolder, position);
    }

    /**
     * 界面item控件绑定数据
     */
    private void bindView(GridHolder gridHolder, int position) {
        if (null != binderViewListener) {
            // The whole list is passed, so the listener indexes it by position itself.
            binderViewListener.onBinderView(gridHolder, position, data);
        }
    }

    @Override
    public long getItemId(int position) {
        // The ID is just the position, so it follows the slot rather than the item.
        return position;
    }

}
