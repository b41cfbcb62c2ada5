/*
 * Backs a RecyclerView screen for the gesture password lock. Each GesturePwLockItem row carries a
 * type number that picks one of six layouts: a header with a gesture-lock image from ThemeUtils,
 * summary text, a divider, or single, top and bottom rows of a card group. onCreateViewHolder
 * inflates by view type, and the holder's constructor looks up that layout's child views.
 * onBindViewHolder forwards the holder, the whole list and the position to the
 * IbinderViewListener, which fills in content. setData swaps the list and refreshes the whole
 * RecyclerView.
 */
package com.zalrevio.mobileplatform.mine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevio.mobileplatform.mine.entity.GesturePwLockItem;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

public class GesturePwLockAdapter extends RecyclerView.Adapter<GesturePwLockAdapter.GesturePwLockHolder> {

    private Context context;
    private ArrayList<GesturePwLockItem> datas;
    private LayoutInflater inflater;

    /**
     * Optional; when null, binding does nothing and rows show only their layout defaults.
     */
    public IbinderViewListener mIbinderViewListener;

    public GesturePwLockAdapter(Context context, ArrayList<GesturePwLockItem> datas) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Null becomes an empty list, so getItemCount and getItemViewType never meet null.
        this.datas = (datas != null) ? datas : new ArrayList<GesturePwLockItem>();
    }

    public void setData(ArrayList<GesturePwLockItem> datas) {
        this.datas = (datas != null) ? datas : new ArrayList<GesturePwLockItem>();
        // Redraws every row, since no narrower change range is given.
        notifyDataSetChanged();
    }

    public void setIbinderViewListener(IbinderViewListener ibinderViewListener) {
        this.mIbinderViewListener = ibinderViewListener;
    }

    @Override
    public int getItemCount() {
        if (ListUtil.isEmpty(datas)) {
            return 0;
        }

        return datas.size();
    }

    /**
     * The values are the RecyclerView view types. Here SUMMARY is 0 and DIVIDER is 4, a numbering
     * different from AccountSecurityAdapter's ItemType.
     */
    public enum ItemType {
        // 风格说明
        SUMMARY(0),
        // 单个界面风格
        SINGLE(1),
        // 前部分风格
        TOP(2),

        // 底部风格
        BOTTOM(3),

        // 边界分割
        DIVIDER(4),
        // 头部布局
        HEADER(5);

        public int value = 0;

        private ItemType(int value) {
            this.value = value;
        }

        /**
         * Any number outside 0..5 maps to SUMMARY; for example valueOf(3) gives BOTTOM and
         * valueOf(8) gives SUMMARY.
         */
        public static ItemType valueOf(int value) {
            switch (value) {
                case 0:
                    return SUMMARY;
                case 1:
                    return SINGLE;
                case 2:
                    return TOP;
                case 3:
                    return BOTTOM;
                case 4:
                    return DIVIDER;
                case 5:
                    return HEADER;
                default:
                    return SUMMARY;
            }
        }

        public int value() {
            return this.value;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type field is used directly as the RecyclerView view type. Positions outside
        // the list report SUMMARY.
        if (ListUtil.isNotOutOfBounds(datas, position)) {
            return datas.get(position).type;
        }
        return ItemType.SUMMARY.value();
    }

    @Override
    public GesturePwLockHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // The view type decides the layout once per holder. RecyclerView reuses a holder only for
        // positions of the same type, so the fields found here match what bind later sees.
        if (ItemType.SINGLE.value() == viewType) {
            // 单个界面风格
            view = inflater.inflate(R.layout.view_account_protect_list_item, parent, false);
        }  else if (ItemType.SUMMARY.value() == viewType) {
            // 风格说明
            view = inflater.inflate(R.layout.view_summary, parent, false);
        } else if (ItemType.TOP.value() == viewType){
            // 前部分风格
            view = inflater.inflate(R.layout.view_account_protect_top_item, parent, false);
        } else if (ItemType.BOTTOM.value() == viewType) {
            // 底部风格
            view = inflater.inflate(R.layout.view_account_protect_bottom_item, parent, false);
        } else if (ItemType.DIVIDER.value() == viewType) {
            // 边界分割
            view = inflater.inflate(R.layout.view_divider, parent, false);
        } else if (ItemType.HEADER.value() == viewType){
            // 头部布局
            view = inflater.inflate(R.layout.view_gesture_pw_header, parent, false);
            // The image is set once at creation from ThemeUtils, not on each bind, so a reused
            // header keeps the drawable it was created with.
            ImageView gestureImg = view.findViewById(R.id.iv_gesture);
            gestureImg.setImageDrawable(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_gesture_lock));
        }
        // The view type is passed on so the holder knows which child views to look up.
        return new GesturePwLockHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(GesturePwLockHolder holder, int position) {
        // All content is delegated to the listener, which receives the whole list and picks the
        // item by position.
        bindView(holder, datas, position);
    }

    private void bindView(GesturePwLockHolder holder, ArrayList<GesturePwLockItem> datas, int position) {
        if (mIbinderViewListener != null) {
            mIbinderViewListener.onBinderView(holder, datas, position);
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    /**
     * An inner class, so each holder references its adapter. Fields a type does not use stay null.
     */
    public class GesturePwLockHolder extends RecyclerView.ViewHolder {

        public View bottom_divider;
        public TextView left_label;
        public ImageView right_img;
        public TextView right_label;
        public ImageView expandImage;
        public TextView summary;
        public View top_divider;

        public GesturePwLockHolder(View itemView, int type) {
            super(itemView);
            initView(itemView, type);
        }

        /**
         * Fills only the fields the type's layout provides. BOTTOM rows get no top_divider,
         * SUMMARY gets only summary, and DIVIDER and HEADER rows leave every field null.
         */
        private void initView(View itemView, int type) {
            if (ItemType.SINGLE.value() == type) {
                top_divider = itemView.findViewById(R.id.top_divider);
                left_label = (TextView) itemView.findViewById(R.id.left_label);
                right_img = (ImageView) itemView.findViewById(R.id.right_img);
                right_label = (TextView) itemView.findViewById(R.id.right_label);
                expandImage = (ImageView) itemView.findViewById(R.id.expandImage);
                bottom_divider = itemView.findViewById(R.id.bottom_divider);
            } else if (ItemType.SUMMARY.value() == type) {
                summary = (TextView) itemView.findViewById(R.id.summary);
            } else if (ItemType.TOP.value() == type) {
                top_divider = itemView.findViewById(R.id.top_divider);
                left_label = (TextView) itemView.findViewById(R.id.left_label);
                right_img = (ImageView) itemView.findViewById(R.id.right_img);
                right_label = (TextView) itemView.findViewById(R.id.right_label);
                expandImage = (ImageView) itemView.findViewById(R.id.expandImage);
                bottom_divider = itemView.findViewById(R.id.bottom_divider);
            } else if (ItemType.BOTTOM.value() == type){
                left_label = (TextView) itemView.findViewById(R.id.left_label);
                right_img = (ImageView) itemView.findViewById(R.id.right_img);
                right_label = (TextView) itemView.findViewById(R.id.right_label);
                expandImage = (ImageView) itemView.findViewById(R.id.expandImage);
                bottom_divider = itemView.findViewById(R.id.bottom_divider);
            }
        }
    }

    public interface IbinderViewListener {
        void onBinderView(GesturePwLockHolder holder, ArrayList<GesturePwLockItem> datas, int position);
    }
}
