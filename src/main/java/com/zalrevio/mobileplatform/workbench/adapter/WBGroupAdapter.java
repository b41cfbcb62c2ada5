/*
 * Backs the workbench RecyclerView, where each row is one section chosen by the type of its
 * WBBean. The sections are a prompt to add frequently used apps, a frequent-apps grid, an app
 * grid, a banner pager with a dot indicator, a card, and a card grid. onCreateViewHolder inflates
 * the layout for the type; WBGroupHolder looks up only the views that type uses and leaves the
 * rest null. Binding is handed to a BinderViewListener that gets the holder, the position and the
 * whole list; the adapter sets no data on the views itself.
 */
package com.zalrevio.mobileplatform.workbench.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.mobileplatform.workbench.entity.WBBean;
import com.zalrevio.mobileplatform.workbench.entity.WBType;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.DotPagerIndicator;
import com.zalrevio.widget.WorkbenchCard;

import java.util.ArrayList;

public class WBGroupAdapter extends RecyclerView.Adapter<WBGroupAdapter.WBGroupHolder> {

    private LayoutInflater inflater = null;
    private ArrayList<WBBean> data;
    private BinderViewListener binderViewListener;

    /**
     * 自定义接口，用于回调列表项数据绑定
     */
    public interface BinderViewListener {
        void onBinderView(WBGroupHolder gridHolder, int position, ArrayList<WBBean> datas);
    }

    /**
     * Only the fields for the row's type are set; a listener must read just those. For example,
     * bannerPager is null in a GRID row.
     */
    public static class WBGroupHolder extends RecyclerView.ViewHolder {
        public TextView addOftenLayout;//添加常用apps
        public RecyclerView recyclerView;//常用，grid
        public DotPagerIndicator bannerDotIndicator;
        public ViewPager bannerPager;
        public WorkbenchCard workbenchCard;

        public WBGroupHolder(View arg0, int type) {
            super(arg0);
            initView(itemView, type);
        }

        private void initView(View v, int type) {
            if(type == WBType.ADD_OFTEN.value()){//常用中没有Apps
                addOftenLayout = (TextView) v.findViewById(R.id.text);
            }else if(type == WBType.OFTEN.value()){//常用
                // The frequent-apps, grid and card-grid types all inflate the same grid layout, so
                // they share this one RecyclerView field.
                recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
            }else if(type == WBType.GRID.value()){//grid
                recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
            }else if(type == WBType.BANNER.value()){//Banner
                bannerPager = (ViewPager) v.findViewById(R.id.bannerPager);
                bannerDotIndicator = (DotPagerIndicator) v.findViewById(R.id.bannerDotIndicator);
            }else if(type == WBType.CARD.value()){//Card
                workbenchCard = v.findViewById(R.id.workbenchCard);
            }else if(type == WBType.CARD_GRID.value()){//CardGrid
                recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
            }
        }
    }

    public WBGroupAdapter(Context context, ArrayList<WBBean> datas) {
        this.inflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so the count and type lookups never see null.
        this.data = null == datas ? new ArrayList<>() : datas;
    }

    public void setBinderViewListener(BinderViewListener Listener) {
        this.binderViewListener = Listener;
    }

    public void setData(ArrayList<WBBean> datas) {
        // A null argument is ignored; otherwise the given list replaces the old one and every
        // section is redrawn.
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
        // A position outside the list falls back to the GRID type.
        if(ListUtil.isNotOutOfBounds(data, position)) return data.get(position).type;
        return WBType.GRID.value();
    }

    @Override
    public WBGroupHolder onCreateViewHolder(ViewGroup itemViewGroup, int type) {
        View v = null;
        if(type == WBType.ADD_OFTEN.value()) {//常用中没有Apps
            v = inflater.inflate(R.layout.view_empty_often_to_add, itemViewGroup, false);
            // The add icon is made from an SVG through ThemeUtils and given 16 by 16 dp bounds,
            // because setCompoundDrawables draws nothing without bounds.
            Drawable addDrawable = ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_add);
            addDrawable.setBounds(0, 0, DensityUtils.dip2px(16), DensityUtils.dip2px(16));
            // The cast requires the root view of this layout to be a TextView.
            TextView tv = (TextView) v;
            tv.setCompoundDrawables(null,null,addDrawable,null);
        }else if(type == WBType.OFTEN.value()) {//常用
            v = inflater.inflate(R.layout.view_micapp_grid, itemViewGroup, false);
        }else if(type == WBType.GRID.value()){//grid
            v = inflater.inflate(R.layout.view_micapp_grid, itemViewGroup, false);
        }else if(type == WBType.BANNER.value()){//Banner
            v = inflater.inflate(R.layout.view_micapp_banner, itemViewGroup, false);
        }else if(type == WBType.CARD.value()){//Card
            v = inflater.inflate(R.layout.view_micapp_card, itemViewGroup, false);
        }else if(type == WBType.CARD_GRID.value()){//CardGrid
            v = inflater.inflate(R.layout.view_micapp_grid, itemViewGroup, false);
        }
        return new WBGroupHolder(v, type);
    }

    @Override
    public void onBindViewHolder(WBGroupHolder gridHolder, int position) {
        // 绑定数据
        bindView(gridHolder, position);
    }

    /**
     * 界面item控件绑定数据
     */
    private void bindView(WBGroupHolder gridHolder, int position) {
        if (null != binderViewListener) {
            // The whole list is passed, so the listener reads its section by position.
            binderViewListener.onBinderView(gridHolder, position, data);
        }
    }

    @Override
    public long getItemId(int position) {
        // The ID is just the position, so it follows the slot rather than the section.
        return position;
    }

}
