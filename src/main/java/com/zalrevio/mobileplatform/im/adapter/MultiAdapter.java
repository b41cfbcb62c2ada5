/*
 * Shows a RecyclerView list of ItemBean rows in five layouts: select-all, person, history
 * discussion, history discussion category and contact category, chosen by each bean's type field.
 * Holder looks up only the views of that layout. Filling them is left to BindViewListener, which
 * gets just the holder and the position, so it must read the row from the same list it handed the
 * adapter. That list is held by reference and has no setter here, so changes go into it in place
 * and must be followed by a notify call.
 */
package com.zalrevio.mobileplatform.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevio.mobileplatform.im.entity.DataType;
import com.zalrevio.mobileplatform.im.entity.ItemBean;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;
import com.pkmmte.view.CircularImageView;

import java.util.ArrayList;

public class MultiAdapter extends RecyclerView.Adapter<MultiAdapter.Holder> {
    /**
     * The empty initializer is always replaced in the constructor.
     */
    private ArrayList<ItemBean> viewData = new ArrayList<>();

    public interface BindViewListener {
        void bindView(Holder holder, int position);
    }

    private Context context;
    private BindViewListener bindViewListener;

    public MultiAdapter(Context context, ArrayList<ItemBean> viewData) {
        // The caller's list is kept, not copied; null becomes a fresh empty list.
        this.viewData = viewData != null ? viewData : new ArrayList<ItemBean>();
        this.context = context;
    }

    public void setBindViewListener(BindViewListener bindViewListener) {
        this.bindViewListener = bindViewListener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each of the five known view types gets its own layout; a type matching none of them
        // yields a null view.
        View v = (viewType == DataType.ALL_SELECT.value()) ? LayoutInflater.from(context).inflate(R.layout.view_create_discuss_all_select, parent, false)
                : (viewType == DataType.PERSON.value()) ? LayoutInflater.from(context).inflate(R.layout.view_create_discuss_person, parent, false)
                : (viewType == DataType.HISTORY_DISCUSS.value()) ? LayoutInflater.from(context).inflate(R.layout.view_history_discuss, parent, false)
                : (viewType == DataType.HISTORY_DISCUSS_CATEGORY.value()) ? LayoutInflater.from(context).inflate(R.layout.view_history_discuss_category, parent, false)
                : (viewType == DataType.CONTACT.value()) ? LayoutInflater.from(context).inflate(R.layout.view_create_discuss_contact_category, parent, false)
                : null;
        Holder holder = new Holder(viewType, v);
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // With no listener set, rows keep whatever the layout or a previous binding of the
        // recycled holder left in them.
        if (bindViewListener != null) {
            bindViewListener.bindView(holder, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (ListUtil.isNotOutOfBounds(viewData, position)) {
            return viewData.get(position).type;
        }
        // Positions outside the list fall back to the PERSON layout.
        return DataType.PERSON.value();
    }

    @Override
    public int getItemCount() {
        return ListUtil.isEmpty(viewData) ? 0 : viewData.size();
    }

    public class Holder extends RecyclerView.ViewHolder {
        public Holder(int type, View item) {
            super(item);
            initView(type, item);
        }

        public ImageView allSelectIcon;
        public TextView allSelectText;

        public ImageView select;
        public CircularImageView icon;
        public TextView name;

        public TextView historyDiscussName;
        public TextView historyDiscussCount;

        public TextView historyDiscussCategoryName;

        public LinearLayout contactCategory;

        /**
         * Only the fields of the given type are set and the others stay null; the person name id
         * comes from the easeui R class while every other id comes from the app's R.
         */
        private void initView(int type, View item) {
            if (type == DataType.ALL_SELECT.value()) {//全选选择
                allSelectIcon = (ImageView) item.findViewById(R.id.allSelectIcon);
                allSelectText = (TextView) item.findViewById(R.id.allSelectText);
            } else if (type == DataType.PERSON.value()) {
                select = (ImageView) item.findViewById(R.id.select);
                icon = (CircularImageView) item.findViewById(R.id.icon);
                name = (TextView) item.findViewById(com.hyphenate.easeui.R.id.name);
            } else if (type == DataType.HISTORY_DISCUSS.value()) {
                historyDiscussName = (TextView) item.findViewById(R.id.historyDiscussName);
                historyDiscussCount = (TextView) item.findViewById(R.id.historyDiscussCount);
            } else if (type == DataType.HISTORY_DISCUSS_CATEGORY.value()) {
                historyDiscussCategoryName = (TextView) item.findViewById(R.id.historyDiscussCategoryName);
            } else if (type == DataType.CONTACT.value()) {
                contactCategory = (LinearLayout) item.findViewById(R.id.contactCategory);
            }
        }
    }
}
