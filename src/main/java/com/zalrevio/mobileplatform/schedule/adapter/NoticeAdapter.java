/*
 * Shows a list of NoticeItem rows in a RecyclerView, with a normal row layout or a divider layout
 * chosen by each item's viewType. setData copies the items into the adapter's own list and redraws
 * everything. getItemViewType reads viewType from that list, onCreateViewHolder inflates the
 * matching layout, and Holder looks up its views only for normal rows. Text and selection state
 * are filled in by an outside BindViewListener, which gets the holder, the whole list and the
 * position.
 */
package com.zalrevio.mobileplatform.schedule.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevio.mobileplatform.schedule.entity.MenuItemType;
import com.zalrevio.mobileplatform.schedule.entity.NoticeItem;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

/**
 * 描述: 提醒时间选择
 */
public class NoticeAdapter extends RecyclerView.Adapter<NoticeAdapter.Holder> {

    private LayoutInflater inflater;
    /**
     * Adapter-owned list of rows, replaced only through setData, so later changes to the caller's
     * list do not show until setData is called again.
     */
    private ArrayList<NoticeItem> viewData = new ArrayList<>();
    private Context context;
    private BindViewListener bindViewListener;

    public NoticeAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setBindViewListener(BindViewListener bindViewListener) {
        this.bindViewListener = bindViewListener;
    }

    /**
     * A null argument just clears the list, leaving zero rows; notifyDataSetChanged redraws every
     * row rather than animating single changes.
     */
    public void setData(ArrayList<NoticeItem> viewData) {
        this.viewData.clear();
        if (viewData != null) {
            this.viewData.addAll(viewData);
        }
        notifyDataSetChanged();
    }
    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        // Any viewType other than NORMAL, such as DIVIDER, gets the divider layout.
        if (viewType == MenuItemType.NORMAL.value()) {
            itemView = inflater.inflate(R.layout.view_notice_type_item, parent, false);
        } else {
            itemView = inflater.inflate(R.layout.view_notice_type_divider, parent, false);
        }
        return new Holder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        // With no listener set, rows keep their inflated layout unchanged, so the listener should
        // be set before data is shown.
        if (bindViewListener != null) {
            bindViewListener.bindView(holder, viewData, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Positions the bounds check rejects fall back to a normal row instead of reading the
        // list.
        if (ListUtil.isNotOutOfBounds(viewData, position)) {
            return viewData.get(position).viewType;
        }
        return MenuItemType.NORMAL.value();
    }

    @Override
    public int getItemCount() {
        return viewData.size();
    }

    public class Holder extends RecyclerView.ViewHolder {
        public TextView label;
        public ImageView select;
        public View divider;

        public Holder(View itemView, int viewType) {
            super(itemView);
            initView(itemView, viewType);
        }

        private void initView(View itemView, int viewType) {
            // Divider rows look up no views, so label, select and divider stay null for them; the
            // listener must check the row's viewType before using these fields.
            if (viewType == MenuItemType.NORMAL.value()) {
                label = itemView.findViewById(R.id.label);
                select = itemView.findViewById(R.id.select);
                divider = itemView.findViewById(R.id.divider);

                // The label color is set once per holder from ThemeUtils, passing the theme
                // primary color and 0xFF222222, not on every bind.
                label.setTextColor(ThemeUtils.getInstance().getSelectedColors(ThemeUtils.sPrimaryColor, 0xFF222222));
            }
        }
    }

    public interface BindViewListener {
        void bindView(Holder holder, ArrayList<NoticeItem> viewData, int position);
    }
}
