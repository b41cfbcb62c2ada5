/*
 * Shows the repeat options for the schedule passed in the launching intent, marks the option
 * matching that schedule's current repeat type, and reports a tapped choice back to the caller.
 * initData builds the row list from ScheduleHelper.repeatTypeMap and adds divider rows. initView
 * then hands that list to a RepeatAdapter whose rows are filled by bindViewListener. A tap writes
 * the new type into the shared schedule field, calls ScheduleHelper.repeatTypeConfig on it,
 * redraws every row so the check mark moves, and sets RESULT_OK with a "repeatType" extra.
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
import com.zalrevio.mobileplatform.schedule.adapter.RepeatAdapter;
import com.zalrevio.mobileplatform.schedule.entity.MenuItemType;
import com.zalrevio.mobileplatform.schedule.entity.RepeatItem;
import com.zalrevio.mobileplatform.schedule.entity.RepeatType;
import com.zalrevio.mobileplatform.schedule.util.ScheduleHelper;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * 重复选项设置
 */
public class RepeatTypeActivity extends SoftBaseActivity {
    private RecyclerView recyclerView;
    private RepeatAdapter repeatAdapter;
    /**
     * Rows in display order; the same divider instance is added more than once, since divider rows
     * carry no per-row data.
     */
    private ArrayList<RepeatItem> repeatItems;
    /**
     * Stays null when there is no intent or no "schedule" extra; rows then all render unselected.
     */
    private ScheduleV2 schedule;

    @Override
    public void handleMessage(Message message) {

    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        // The layout must be set before initView, which looks up the RecyclerView inside it.
        setContentView(R.layout.activity_repeat_type);
        // initData runs first because initView passes repeatItems to the adapter.
        initData();
        initView();
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            schedule = intent.getParcelableExtra("schedule");
        }
        RepeatItem divider = new RepeatItem();
        divider.viewType = MenuItemType.DIVIDER.value();
        repeatItems = new ArrayList<RepeatItem>();
        repeatItems.add(divider);
        // Rows appear in the map's iteration order, with the leading divider added above.
        for (Map.Entry<Integer, Integer> entry : ScheduleHelper.repeatTypeMap.entrySet()) {
            int key = entry.getKey();
            int value = entry.getValue();
            // The custom repeat type is never offered as a row here.
            if (key == RepeatType.CUSTOM.value()) {
                continue;
            }
            RepeatItem repeatItem = new RepeatItem(value, key, MenuItemType.NORMAL.value());
            repeatItems.add(repeatItem);
            // A divider row follows the NONE option to set it apart from the real repeat
            // intervals.
            if (key == RepeatType.NONE.value()) {
                repeatItems.add(divider);
            }
        }
    }

    private void initView() {
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(R.string.sc_repeat_schedule);
        recyclerView = findViewById(com.zalrevio.common.R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        repeatAdapter = new RepeatAdapter(this);
        repeatAdapter.setBindViewListener(bindViewListener);
        recyclerView.setAdapter(repeatAdapter);
        repeatAdapter.setData(repeatItems);
    }

    private RepeatAdapter.BindViewListener bindViewListener = new RepeatAdapter.BindViewListener() {
        @Override
        public void bindView(RepeatAdapter.Holder viewHolder, ArrayList<RepeatItem> scheduleV2s, int position) {
            if (viewHolder != null && ListUtil.isNotOutOfBounds(scheduleV2s, position)) {
                final RepeatItem repeatItem = scheduleV2s.get(position);
                if (repeatItem == null)
                    return;
                // Only NORMAL rows are filled in; divider rows keep their layout as inflated.
                if (repeatItem.viewType == MenuItemType.NORMAL.value()) {
                    viewHolder.label.setText(repeatItem.label);
                    // The check mark goes on the row whose repeatType equals the schedule's
                    // current one.
                    if (schedule != null && schedule.repeatType == repeatItem.repeatType) {
                        viewHolder.select.setBackground(ThemeUtils.getInstance()
                                .getSvgDrawable(R.drawable.ic_svg_right));
                        viewHolder.label.setSelected(true);
                    } else {
                        ViewUtil.setBackground(viewHolder.select, null);
                        viewHolder.label.setSelected(false);
                    }
                    // The in-row divider is hidden on the last row and on the NONE row, because a
                    // separate divider row already follows NONE.
                    if (position == scheduleV2s.size() - 1 || repeatItem.repeatType == RepeatType.NONE.value()) {
                        viewHolder.divider.setVisibility(View.GONE);
                    } else {
                        viewHolder.divider.setVisibility(View.VISIBLE);
                    }
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The schedule is updated first so that repeatTypeConfig and the
                            // redraw both see the new type.
                            schedule.repeatType = repeatItem.repeatType;
                            ScheduleHelper.repeatTypeConfig(schedule);
                            repeatAdapter.notifyDataSetChanged();
                            // The result is set but the screen stays open; the caller receives it
                            // when the user leaves.
                            setResult(RESULT_OK, new Intent().putExtra("repeatType", repeatItem.repeatType));
                        }
                    });
                }
            }
        }
    };
}
