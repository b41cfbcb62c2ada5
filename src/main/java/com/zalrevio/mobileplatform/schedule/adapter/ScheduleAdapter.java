/*
 * Feeds a schedule list into a RecyclerView, adding one synthetic row ahead of the data: a GROUP
 * header when there are schedules, or a single EMPTY placeholder when there are none. Row kinds
 * are ViewType ints stored in each ScheduleV2's viewType. getItemViewType reads them,
 * onCreateViewHolder picks one of four layouts, and Holder fills only the view fields of that
 * kind. Binding goes to a BindViewListener that receives the full list including the synthetic
 * row, so a position indexes that list directly.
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

import com.zalrevio.db.entity.ScheduleV2;
import com.zalrevio.mobileplatform.schedule.entity.ViewType;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;
import java.util.List;

public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.Holder> {

    private LayoutInflater inflater;
    /**
     * Holds the caller's schedules plus the synthetic row added by setData.
     */
    private ArrayList<ScheduleV2> viewData = new ArrayList<>();
    private Context context;
    private BindViewListener bindViewListener;

    public ScheduleAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setBindViewListener(BindViewListener bindViewListener) {
        this.bindViewListener = bindViewListener;
    }

    /**
     * Rows are rebuilt on every call. For example, three schedules give four rows: GROUP at
     * position 0 and the schedules at positions 1 to 3, while null or an empty list gives one
     * EMPTY row. After this call the list is never empty.
     */
    public void setData(List<ScheduleV2> scheduleList) {
        this.viewData.clear();
        if (scheduleList != null) {
            this.viewData.addAll(scheduleList);
        }

        if (ListUtil.isEmpty(viewData)) {
            ScheduleV2 scheduleV2 = new ScheduleV2();
            scheduleV2.viewType = ViewType.EMPTY.value();
            viewData.add(scheduleV2);
        } else {
            // The header is a new ScheduleV2 with only viewType assigned here, so the listener
            // should not read schedule data from position 0.
            ScheduleV2 scheduleV2 = new ScheduleV2();
            scheduleV2.viewType = ViewType.GROUP.value();
            viewData.add(0, scheduleV2);
        }
        notifyDataSetChanged();
    }

    /**
     * True before any setData call, when there are no rows, or when the only row is the EMPTY
     * placeholder; once setData gets schedules, row 0 is GROUP and this returns false.
     */
    public boolean isEmpty() {
        return ListUtil.isEmpty(viewData) || viewData.get(0).viewType == ViewType.EMPTY.value();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        if (viewType == ViewType.GROUP.value()) {
            itemView = inflater.inflate(R.layout.view_schedule_group, parent, false);
        } else if (viewType == ViewType.EMPTY.value()) {
            itemView = inflater.inflate(R.layout.view_schedule_empty, parent, false);
        } else if (viewType == ViewType.EVENT.value()) {
            itemView = inflater.inflate(R.layout.view_schedule_event_item, parent, false);
        } else {
            // SCHEDULE, and any value not matched above, uses the plain schedule item layout.
            itemView = inflater.inflate(R.layout.view_schedule_item, parent, false);
        }
        return new Holder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        // Binding happens only through the listener; without one, rows show their inflated layouts
        // unchanged.
        if (bindViewListener != null) {
            bindViewListener.bindView(holder,viewData, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Out-of-range positions are treated as ordinary SCHEDULE rows.
        if (ListUtil.isNotOutOfBounds(viewData, position)) {
            return viewData.get(position).viewType;
        }

        return ViewType.SCHEDULE.value();
    }

    @Override
    public int getItemCount() {
        return viewData.size();
    }

    /**
     * One holder class serves all four row kinds; as an inner class it keeps a reference to its
     * adapter.
     */
    public class Holder extends RecyclerView.ViewHolder {
        public TextView groupName;

        public TextView emptyTip;
        public TextView emptyCreateSchedule;
        public ImageView emptyIcon;

        public TextView startTime;
        public TextView endTime;
        public TextView content;
        public View divider;
        public TextView description;


        public Holder(View itemView, int viewType) {
            super(itemView);
            initView(itemView, viewType);
        }

        private void initView(View itemView, int viewType) {
            // Each branch fills only the fields its layout has, and the rest stay null, so the
            // listener must check the row kind before using a field.
            if (viewType == ViewType.GROUP.value()) {
                groupName = itemView.findViewById(R.id.groupName);
            } else if (viewType == ViewType.EMPTY.value()) {
                emptyIcon = itemView.findViewById(R.id.emptyIcon);
                emptyTip = itemView.findViewById(R.id.emptyTip);
                emptyCreateSchedule = itemView.findViewById(R.id.emptyCreateSchedule);

                // The create button on the empty view takes the theme primary color for its text
                // and a background shape built by ThemeUtils.getShape from that color.
                emptyCreateSchedule.setTextColor(ThemeUtils.sPrimaryColor);
                emptyCreateSchedule.setBackground(ThemeUtils.getInstance().getShape(4, 1, ThemeUtils.sPrimaryColor));
            } else if (viewType == ViewType.EVENT.value()) {
                // EVENT rows have the same views as plain schedule rows plus description.
                startTime = itemView.findViewById(R.id.startTime);
                endTime = itemView.findViewById(R.id.endTime);
                content = itemView.findViewById(R.id.content);
                divider = itemView.findViewById(R.id.divider);
                description = itemView.findViewById(R.id.description);
            } else {
                startTime = itemView.findViewById(R.id.startTime);
                endTime = itemView.findViewById(R.id.endTime);
                content = itemView.findViewById(R.id.content);
                divider = itemView.findViewById(R.id.divider);
            }
        }
    }

    public interface BindViewListener {
        void bindView(Holder holder,  ArrayList<ScheduleV2> viewData, int position);
    }
}
