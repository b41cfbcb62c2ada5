/*
 * Drives a RecyclerView list of ImAtBean rows, where each bean's type picks one of three layouts
 * and Holder looks up only that layout's views. Filling the views is left to BindViewListener,
 * which gets the holder, the position and the bean. setData copies beans into the adapter's own
 * list and redraws everything. The SectionIndexer part only maps a letter to the first matching
 * row. isSelectionBottom tells the binder whether a row ends its first-letter group.
 */
package com.zalrevio.mobileplatform.im.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.im.entity.ImAtBean;
import com.zalrevio.mobileplatform.im.entity.ImAtType;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;
import java.util.Locale;

public class ImAtAdapter extends RecyclerView.Adapter<ImAtAdapter.Holder> implements SectionIndexer {
    private Context context;
    private ArrayList<ImAtBean> viewData;
    private BindViewListener bindViewListener;

    public ImAtAdapter(Context context) {
        // The field has no initializer, so this branch always runs; setData later clears and
        // refills this list and never replaces it.
        if (viewData == null) {
            viewData = new ArrayList<>();
        }
        this.context = context;
    }

    public void setData(ArrayList<ImAtBean> viewData) {
        // A null argument is treated as an empty list, so setData(null) empties the adapter
        // instead of failing.
        if (viewData == null) {
            viewData = new ArrayList<>();
        }
        // The beans are copied into the adapter-owned list, so later changes to the caller's list
        // do not show until setData is called again.
        this.viewData.clear();
        this.viewData.addAll(viewData);
        notifyDataSetChanged();
    }

    public void setBindViewListener(BindViewListener bindViewListener) {
        this.bindViewListener = bindViewListener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        // ALL and PERSON rows share the person layout; the holder gets the same view type, so it
        // looks up the matching views.
        if (viewType == ImAtType.ALL.value() || viewType == ImAtType.PERSON.value()) {
            v = LayoutInflater.from(context).inflate(R.layout.view_im_choose_at_persion, parent, false);
        } else if (viewType == ImAtType.DIVIDER.value()) {
            v = LayoutInflater.from(context).inflate(R.layout.view_im_choose_at_divider, parent, false);
        } else if (viewType == ImAtType.SEARCH.value()) {
            v = LayoutInflater.from(context).inflate(R.layout.view_im_choose_at_search, parent, false);
        }

        Holder holder = new Holder(viewType, v);
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        if (bindViewListener != null) {
            // Out-of-range positions hand null to the listener, so bindView has to cope with a
            // null bean.
            ImAtBean data = ListUtil.isNotOutOfBounds(viewData, position) ? viewData.get(position) : null;
            bindViewListener.bindView(holder, position, data);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (ListUtil.isNotOutOfBounds(viewData, position)) {
            return viewData.get(position).getType();
        }
        // Positions outside the list fall back to the PERSON type.
        return ImAtType.PERSON.value();
    }

    @Override
    public int getItemCount() {
        return ListUtil.isEmpty(viewData)? 0 : viewData.size();
    }

    @Override
    public int getSectionForPosition(int position) {
        return -1;
    }

    /**
     * Scans rows in order and returns the first whose first letter, upper-cased with Locale.US,
     * equals the section read as a character code; for section 'B' (66), a row starting with "b"
     * or "B" matches. Rows with a null or empty letter are skipped, and -1 means none matched.
     */
    @Override
    public int getPositionForSection(int section) {
        for (int position = 0; position < getItemCount(); position++) {
            String key = StringUtils.getNoneNullString(viewData.get(position).getFirstLetter());
            if (TextUtils.isEmpty(key)) {
                continue;
            }

            char firstChar = key.toUpperCase(Locale.US).charAt(0);

            if (firstChar == section) {
                return position;
            }
        }
        return -1;
    }

    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    public class Holder extends RecyclerView.ViewHolder {
        public Holder(int type, View item) {
            super(item);
            initView(type, item);
        }

        public ImageView avatar;
        public TextView name;
        public View divider;

        public TextView label;
        public TextView search;

        /**
         * Only the views of the given type are looked up and the rest stay null, so the binder
         * must check the type first; avatar and name ids come from the easeui R class.
         */
        private void initView(int type, View item) {
            if (type == ImAtType.ALL.value() || type == ImAtType.PERSON.value()) {
                avatar = (ImageView) item.findViewById(com.hyphenate.easeui.R.id.avatar);
                name = (TextView) item.findViewById(com.hyphenate.easeui.R.id.name);
                divider = item.findViewById(R.id.divider);
            } else if (type == ImAtType.DIVIDER.value()) {
                label = (TextView) item.findViewById(R.id.label);
            } else if (type == ImAtType.SEARCH.value()) {
                search = (TextView) item.findViewById(R.id.search);
            }
        }
    }

    /**
     * True when the row is the last one, or when the next row's first letter differs ignoring
     * case, with null letters read as empty. For letters A, a, B it gives false at 0, true at 1
     * and true at 2. A null bean on either side gives false.
     */
    public boolean isSelectionBottom(int position) {
        if (position == viewData.size() - 1) {
            return true;
        } else {
            if (ListUtil.isNotOutOfBounds(viewData, position)) {
                ImAtBean currentBean = viewData.get(position);
                int nextIndex = position + 1;
                if (nextIndex < viewData.size()) {
                    ImAtBean nextBean = viewData.get(nextIndex);
                    if (currentBean != null && nextBean != null && !StringUtils.getNoneNullString(currentBean.getFirstLetter()).equalsIgnoreCase(StringUtils.getNoneNullString(nextBean.getFirstLetter()))) {
                        return true;
                    }
                }
            } else {
                return false;
            }
            return false;
        }
    }

    /**
     * Callback that fills a holder; data is null when the position was outside the list.
     */
    public interface BindViewListener {
        void bindView(Holder holder, int position, ImAtBean data);
    }
}
