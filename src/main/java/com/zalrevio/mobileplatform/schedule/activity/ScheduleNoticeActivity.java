/*
 * Lists the reminder choices for a schedule and lets the user pick one. initData builds the item
 * list: a leading divider, one normal row per key of the notice-type map for the schedule's
 * all-day flag, and a second divider right after the NONE entry. initView hands that list to the
 * adapter, whose bind callback draws each row. Tapping a row writes the choice into the in-memory
 * schedule, redraws all rows and sets an OK result carrying "noticeType", but the page does not
 * finish itself.
 */
package com.zalrevio.mobileplatform.schedule.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevio.db.entity.ScheduleV2;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.schedule.adapter.NoticeAdapter;
import com.zalrevio.mobileplatform.schedule.entity.MenuItemType;
import com.zalrevio.mobileplatform.schedule.entity.NoticeItem;
import com.zalrevio.mobileplatform.schedule.entity.NoticeType;
import com.zalrevio.mobileplatform.schedule.util.ScheduleHelper;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * 日程通知选择页面
 */
public class ScheduleNoticeActivity extends SoftBaseActivity {
    private RecyclerView recyclerView;
    private NoticeAdapter noticeAdapter;

    /**
     * Read from the intent; initData dereferences schedule.allDay, so the intent must carry a
     * schedule.
     */
    private ScheduleV2 schedule;

    private ArrayList<NoticeItem> noticeItems;

    @Override
    protected void onCreateView(Bundle bundle) {
        setContentView(R.layout.activity_schedule_notice);

        initData();
        initView();
    }

    @Override
    public void handleMessage(Message msg) {

    }

    private void initData() {
        Intent intent = getIntent();
        if (null != intent) {
            schedule = intent.getParcelableExtra("schedule");
        }

        // This single divider instance is added to the list more than once, which works because
        // the bind callback draws nothing for non-normal rows.
        NoticeItem dividerMenu = new NoticeItem();
        dividerMenu.viewType = MenuItemType.DIVIDER.value();

        // 构建提醒列表数据
        noticeItems = new ArrayList<>();
        noticeItems.add(dividerMenu);

        // Rows appear in the iteration order of the map returned for the schedule's all-day flag.
        Map<Integer, Integer> noticeTypeMap = ScheduleHelper.getNoticeTypeMap(schedule.allDay);
        for (Map.Entry<Integer, Integer> entry : noticeTypeMap.entrySet()) {
            int noticeType = entry.getKey();
            NoticeItem menuItem = new NoticeItem(noticeType, MenuItemType.NORMAL.value());
            noticeItems.add(menuItem);

            // A divider after the NONE row separates it from the timed reminder choices.
            if (noticeType == NoticeType.NONE.value())
                noticeItems.add(dividerMenu);
        }
    }

    private void initView() {
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(R.string.sc_notice);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(ScheduleNoticeActivity.this));

        noticeAdapter = new NoticeAdapter(ScheduleNoticeActivity.this);
        noticeAdapter.setBindViewListener(bindViewListener);
        recyclerView.setAdapter(noticeAdapter);
        noticeAdapter.setData(noticeItems);
    }

    private NoticeAdapter.BindViewListener bindViewListener = new NoticeAdapter.BindViewListener() {
        @Override
        public void bindView(NoticeAdapter.Holder holder, ArrayList<NoticeItem> dataSource, int position) {
            // Returns early for a null holder or a position outside the data list.
            if (holder == null || !ListUtil.isNotOutOfBounds(dataSource, position)) {
                return;
            }

            NoticeItem item = dataSource.get(position);

            if (null == item || item.viewType != MenuItemType.NORMAL.value()) {
                return;
            }

            ScheduleHelper.setNoticeTypeLabel(getBaseContext(), holder.label, schedule.allDay, item.noticeType);

            // The check mark goes on the row whose type equals the schedule's current notice type,
            // and only that row.
            if (schedule != null && schedule.noticeType == item.noticeType) {
                holder.select.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right));
                holder.label.setSelected(true);
            } else {
                ViewUtil.setBackground(holder.select, null);
                holder.label.setSelected(false);
            }

            // The row's bottom line is hidden on the last row and on the NONE row, since a divider
            // item follows NONE.
            if (position != dataSource.size() - 1 && item.noticeType != NoticeType.NONE.value()) {
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The result is set on every tap, so the last tap decides the "noticeType" the
                    // caller receives when this page closes.
                    schedule.noticeType = item.noticeType;
                    noticeAdapter.notifyDataSetChanged();
                    setResult(RESULT_OK, (new Intent()).putExtra("noticeType", item.noticeType));
                }
            });
        }
    };
}
