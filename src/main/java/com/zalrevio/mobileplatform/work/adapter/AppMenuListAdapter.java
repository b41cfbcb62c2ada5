/*
 * RecyclerView adapter that keeps its own copy of a list of AppCustomMenu items and inflates a
 * view_app_menu_item row for each one, caching the row's name text and two divider views in a
 * Holder. It does no binding itself. onBindViewHolder passes the holder, the position and the
 * whole list to the BinderViewListener. If no listener has been set through setBinderViewListener,
 * rows stay as they were inflated.
 */
package com.zalrevio.mobileplatform.work.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevio.mobileplatform.work.entity.AppCustomMenu;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

/**
 * 菜单列表适配器
 */
public class AppMenuListAdapter extends RecyclerView.Adapter<AppMenuListAdapter.Holder> {
    private LayoutInflater inflater = null;
    private Context context;

    /**
     * Callback that fills in a row; it receives the full list so it can read neighbouring items as
     * well as the one at the position.
     */
    public interface BinderViewListener {
        void onBinderView(Holder holder, int position, ArrayList<AppCustomMenu> data);
    }

    private BinderViewListener binderViewListener;

    public void setBinderViewListener(BinderViewListener binderViewListener) {
        this.binderViewListener = binderViewListener;
    }

    private ArrayList<AppCustomMenu> data = new ArrayList<>();

    public AppMenuListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * A null argument is ignored and the current items are kept. Otherwise the elements are copied
     * into the adapter's own list, so later edits to the caller's list do not show until setData
     * is called again.
     */
    public void setData(ArrayList<AppCustomMenu> data) {
        if (data != null) {
            this.data.clear();
            this.data.addAll(data);
            notifyDataSetChanged();
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.view_app_menu_item, parent, false);
        Holder vh = new Holder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        if (binderViewListener != null) {
            binderViewListener.onBinderView(holder, position, data);
        }
    }

    @Override
    public int getItemCount() {
        if (ListUtil.isEmpty(data)) {
            return 0;
        }
        return data.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public TextView name;
        public View hDivider;
        public View vDivider;

        public Holder(View v) {
            super(v);
            name = v.findViewById(R.id.name);
            hDivider = v.findViewById(R.id.hDivider);
            vDivider = v.findViewById(R.id.vDivider);
        }
    }

}
