/*
 * Lays out share menu items as stacked horizontal rows, one row per distinct rowIndex. Each row is
 * a 110dp horizontal RecyclerView, with a divider under every row but the last. setShareMenuItems
 * triggers a full rebuild. The items are sorted in place by rowIndex, split into consecutive
 * groups, and one row view is inflated per group. A click inside a row reaches OnItemClickListener
 * as a flat index into the sorted list.
 */
package com.zalrevio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevio.common.MultiRowHorizontalListAdapter;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.mobileplatform.share.util.ShareMenuItem;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 多行横向列表控件
 */
public class MultiRowHorizontalList extends LinearLayout {
    /**
     * Kept for inflating rows and creating layout managers after construction.
     */
    private Context context;
    /**
     * Stored by reference and sorted in place by initData, so getShareMenuItems returns the
     * caller's list ordered by rowIndex.
     */
    private ArrayList<ShareMenuItem> shareMenuItems;

    // 里面存放每一层横向滚动的列表
    private ArrayList<ArrayList<ShareMenuItem>> groupItems;

    private OnItemClickListener onItemClickListener;

    public MultiRowHorizontalList(Context context) {
        super(context);
        this.context = context;
    }

    public MultiRowHorizontalList(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public MultiRowHorizontalList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public void setShareMenuItems(ArrayList<ShareMenuItem> shareMenuItems) {
        this.shareMenuItems = shareMenuItems;
        rfreshUI();
    }

    private void rfreshUI() {
        // Old rows are removed before rebuilding, so repeated setShareMenuItems calls never stack
        // duplicate rows.
        removeAllViews();
        initData();
        // 添加多层横向滚动的列表
        initView();
    }

    public ArrayList<ShareMenuItem> getShareMenuItems() {
        return shareMenuItems;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private void initData() {
        if (groupItems == null) {
            groupItems = new ArrayList<>();
        }
        groupItems.clear();
        if (!ListUtil.isEmpty(shareMenuItems)) {
            // Collections.sort is stable, so items sharing a rowIndex keep their relative order.
            // For example, rowIndex values 1,0,1,2 sort to 0,1,1,2 and group as [a], [b,c], [d].
            Collections.sort(shareMenuItems, new MyComparator());

            // 通过排序，得出有多少层
            for (int i = 0; i < shareMenuItems.size(); i++) {
                // A new group starts at the first item and wherever rowIndex differs from the
                // previous item. Gaps such as 0,5 still give consecutive groups 0 and 1.
                if (i == 0) {
                    ArrayList<ShareMenuItem> list1 = new ArrayList<>();
                    list1.add(shareMenuItems.get(0));
                    groupItems.add(list1);
                } else {
                    // 如果上一个元素和本个元素所在的层不同，则新建一个列表，并且加入到groupItems中
                    if (shareMenuItems.get(i).rowIndex != shareMenuItems.get(i - 1).rowIndex) {
                        ArrayList<ShareMenuItem> list2 = new ArrayList<>();
                        list2.add(shareMenuItems.get(i));
                        groupItems.add(list2);
                    } else {
                        // 第i个元素和第i-1个元素同属于一层，则把第i个元素加入到最后一个层中
                        groupItems.get(groupItems.size() - 1).add(shareMenuItems.get(i));
                    }
                }

            }
        }
    }

    private void initView() {
        addMultiHorizontalListView();
    }

    private void addMultiHorizontalListView() {
        if (ListUtil.isEmpty(groupItems)) {
            return;
        }
        for (int i = 0; i < groupItems.size(); i++) {
            addHorizontalListView(i);
        }

    }


    private void addHorizontalListView(int position) {
        if (!ListUtil.isNotOutOfBounds(groupItems, position)) {
            return;
        }
        ArrayList<ShareMenuItem> myShareMenuItems = groupItems.get(position);
        if (ListUtil.isEmpty(myShareMenuItems)) {
            return;
        }
        View v = LayoutInflater.from(context).inflate(R.layout.view_multi_row_hor_list, this, false);
        // Inflating with this as parent but without attaching gives the view LinearLayout params,
        // which the cast needs. The width and the fixed 110dp height then override the XML values.
        LinearLayout.LayoutParams layoutParams = (LayoutParams) v.getLayoutParams();
        layoutParams.width = LayoutParams.MATCH_PARENT;
        int height = DensityUtils.dip2px(110);
        layoutParams.height = height;
        v.setLayoutParams(layoutParams);
        View divider = v.findViewById(com.huawei.updatesdk.R.id.divider);

        // 如果是最后一行隐藏分割线
        if (position == groupItems.size() - 1) {
            divider.setVisibility(GONE);
        }else {
            divider.setVisibility(VISIBLE);
        }
        RecyclerView recyclerView = v.findViewById(com.zalrevio.common.R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        // 设置横向的滑动
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter gets the group position, not the items' rowIndex values, so the rowIndex in
        // its click callback is treated as a group index below.
        MultiRowHorizontalListAdapter adapter = new MultiRowHorizontalListAdapter(LayoutInflater.from(context), myShareMenuItems, position);
        adapter.setOnItemClickLitener(new MultiRowHorizontalListAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int rowIndex, int columnIndex) {
                if (onItemClickListener != null) {
                    // 计算从view的第一个元素到点中元素之间有多少个元素
                    int distance = 0;
                    // Sums the sizes of all earlier groups. With groups of sizes 1 and 2, a click
                    // at row 2, column 0 gives 3 + 0 = 3, the item's position in the sorted list.
                    for (int i = 0; i < rowIndex; i++) {
                        if (ListUtil.isNotOutOfBounds(groupItems, i)) {
                            distance += groupItems.get(i).size();
                        }
                    }
                    onItemClickListener.onItemClick(view, distance + (columnIndex + 1) - 1);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        addView(v);
    }

    class MyComparator implements Comparator<ShareMenuItem> {
        @Override
        public int compare(ShareMenuItem o1, ShareMenuItem o2) {
            // Orders items by ascending rowIndex; equal values compare as 0, so the stable sort
            // keeps their order.
            return o1.rowIndex - o2.rowIndex;
        }
    }
}
