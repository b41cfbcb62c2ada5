/*
 * Lets the user choose a schedule's date and either an all-day range or a start and end time, then
 * returns startTime, endTime and allDay to the caller through setResult. The three values arrive
 * as intent extras; startTime and endTime are kept as formatted strings that the date picker, the
 * time picker and the all-day toggle rewrite, and ScheduleHelper formats parse and rebuild them.
 * The finish button returns a result only when startTime does not sort after endTime.
 */
package com.zalrevio.mobileplatform.schedule.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.schedule.util.ScheduleHelper;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.pickview.DatePicker;
import com.zalrevio.pickview.TimePicker;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.weizhushou.R;

import java.util.Calendar;
import java.util.Date;

/**
 * 选择日程日期
 */
public class OtherScTimePickerActivity extends SoftBaseActivity {
    /**
     * Replaced by the launching intent's extras in initData and parsed with ScheduleHelper.format4
     * wherever a picker or the label needs them.
     */
    private String startTime = "", endTime = "";
    private TextView date;
    private ImageView allDayToggle; // 全天
    private View divider2;
    private LinearLayout layout3;
    private TextView startTimeView, endTimeView;
    /**
     * Defaults to all-day when the intent has no allDay extra.
     */
    private boolean allDay = true;// 默认全天
    private DatePicker datePicker;
    private TimePicker timePicker;
    private String[] weekDayArr;
    /**
     * Records which time row opened the time picker, so onTimePicked knows whether to update the
     * start or the end; INVALID until a row is tapped.
     */
    private TIME_TYPE timeType = TIME_TYPE.INVALID;

    @Override
    public void handleMessage(Message msg) {
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_other_sc_time_picker);
        // initData must run before initView, because initView formats the label and adjusts the
        // times from the fields that initData fills.
        initData();
        initView();
    }

    private void initData() {
        weekDayArr = this.getResources().getStringArray(R.array.week_string_array01);
        Intent intent = getIntent();
        if (intent != null) {
            startTime = intent.getStringExtra("startTime");
            endTime = intent.getStringExtra("endTime");
            allDay = intent.getBooleanExtra("allDay", true);
        }
    }

    private void initView() {
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(R.string.sc_choose_date);
        setRightTwoVisibility(View.VISIBLE);
        setRightTwoContent(R.string.finish);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DensityUtils.dip2px(20f));
        params.rightMargin = DensityUtils.dip2px(12f);
        setRightTwoLayoutParams(params);
        setRightTwoLayoutClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // 开始时间不能大于结束时间
                if (startTime.compareTo(endTime) > 0) {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.sc_time_tip);
                } else {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("startTime", startTime);
                    resultIntent.putExtra("endTime", endTime);
                    resultIntent.putExtra("allDay", allDay);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            }
        });
        date = (TextView) findViewById(R.id.date);
        date.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // If startTime cannot be parsed the exception is swallowed and the picker does
                    // not open.
                    Date d = ScheduleHelper.format4.parse(startTime);
                    Calendar c = Calendar.getInstance();
                    c.setTime(d);
                    // The date picker opens on the day held in startTime; Calendar months start at
                    // 0, hence the +1 for the picker.
                    datePicker.setSelectedItem(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
                    datePicker.show();
                } catch (Exception e) {
                }
            }
        });
        allDayToggle = (ImageView) findViewById(R.id.allDayToggle);
        allDayToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                allDay = !allDay;
                // Flipping the flag and calling toggleTimeLayout both redraws the rows and
                // rewrites both time strings.
                toggleTimeLayout();
            }
        });
        divider2 = findViewById(R.id.divider2);
        layout3 = (LinearLayout) findViewById(R.id.layout3);
        startTimeView = (TextView) findViewById(R.id.startTimeView);
        startTimeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    // A new picker is built on each tap and kept in timePicker so onDestroy can
                    // dismiss it.
                    timePicker = initTimePicker();
                    // timeType is set before show() so that the picker's listener writes to the
                    // right field.
                    timeType = TIME_TYPE.START;
                    Date d = ScheduleHelper.format4.parse(startTime);
                    Calendar c = Calendar.getInstance();
                    c.setTime(d);
                    timePicker.setSelectedItem(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
                    timePicker.show();
                } catch (Exception e) {
                }
            }
        });
        endTimeView = (TextView) findViewById(R.id.endTimeView);
        endTimeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    timePicker = initTimePicker();
                    timeType = TIME_TYPE.END;
                    Date d = ScheduleHelper.format4.parse(endTime);
                    Calendar c = Calendar.getInstance();
                    c.setTime(d);
                    timePicker.setSelectedItem(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
                    timePicker.show();
                } catch (Exception e) {
                }
            }
        });
        initDatePicker();
        // Called once at start to apply the initial allDay state, which also normalizes startTime
        // and endTime before the label is built from startTime.
        toggleTimeLayout();
        String dateString = formatDateLabel(startTime);
        date.setText(dateString);
    }

    /**
     * 初始化日期选择框
     */
    private void initDatePicker() {
        datePicker = new DatePicker(this);
        datePicker.setCanceledOnTouchOutside(true);
        datePicker.setUseWeight(true);
        datePicker.setTopPadding(DensityUtils.dip2px(10));
        // The selectable years span ScheduleHelper's range constants, from January 1 of the first
        // year to December 31 of the last.
        datePicker.setRangeStart(ScheduleHelper.PICK_VIEW_YEAR_RANGE_START, 1, 1);
        datePicker.setRangeEnd(ScheduleHelper.PICK_VIEW_YEAR_RANGE_END, 12, 31);
        datePicker.setResetWhileWheel(false);
        datePicker.setTopLineColor(ContextCompat.getColor(this, R.color.default_divider));
        datePicker.setLabelTextColor(ContextCompat.getColor(this, R.color.bg_dark));
        datePicker.setDividerColor(ThemeUtils.sPrimaryColor);
        datePicker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
            @Override
            public void onDatePicked(int type, String year, String month, String day) {
                // The picked year, month and day are joined as the picker gives them, and each
                // time keeps its own HH:mm, so the start and the end both move to the picked day.
                String monthString = month + "";
                String dayString = day + "";
                String dateString = year + "-" + monthString + "-" + dayString;
                startTime = dateString + " " + ScheduleHelper.getTimeHHmm(startTime);
                endTime = dateString + " " + ScheduleHelper.getTimeHHmm(endTime);
                String dateLabel = formatDateLabel(startTime);
                date.setText(dateLabel);
            }
        });
    }

    private TimePicker initTimePicker() {
        TimePicker picker = new TimePicker(this, 3);
        picker.setUseWeight(false);
        picker.setCycleDisable(false);
        picker.setResetWhileWheel(false);
        // The range 0:00 to 23:59 covers the whole day.
        picker.setRangeStart(0, 0);
        picker.setRangeEnd(23, 59);
        picker.setTopLineColor(ContextCompat.getColor(this, R.color.default_divider));
        picker.setLabelTextColor(ContextCompat.getColor(this, R.color.bg_dark));
        picker.setDividerColor(ThemeUtils.sPrimaryColor);
        picker.setTextPadding(DensityUtils.dip2px(15));

        picker.setOnTimePickListener(new TimePicker.OnTimePickListener() {
            @Override
            public void onTimePicked(String hour, String minute) {
                String time = hour + ":" + minute;
                if (timeType == TIME_TYPE.START) {
                    // Only the time part is replaced; the field keeps its own date part.
                    startTime = ScheduleHelper.getTimeDate(startTime) + " " + time;
                    startTimeView.setText(time);
                } else if (timeType == TIME_TYPE.END) {
                    endTime = ScheduleHelper.getTimeDate(endTime) + " " + time;
                    endTimeView.setText(time);
                }
            }
        });
        return picker;
    }

    private void toggleTimeLayout() {
        // A parse failure silently skips the remaining steps, while the visibility changes made
        // before it stay.
        try {
            // Turning all-day on hides the time rows, then parses both times with format4 and
            // rewrites startTime with format2 and endTime with format13.
            if (allDay) {
                allDayToggle.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_switch_on));
                divider2.setVisibility(View.GONE);
                layout3.setVisibility(View.GONE);
                startTime = ScheduleHelper.format2.format(ScheduleHelper.format4.parse(startTime));
                endTime = ScheduleHelper.format13.format(ScheduleHelper.format4.parse(endTime));
            } else {
                allDayToggle.setBackgroundResource(R.drawable.ic_svg_switch_off);
                divider2.setVisibility(View.VISIBLE);
                layout3.setVisibility(View.VISIBLE);
                // Turning all-day off resets the range to the whole day, 00:00 to 23:59, on each
                // field's own date, and shows those times in the rows.
                startTimeView.setText("00:00");
                endTimeView.setText("23:59");
                startTime = ScheduleHelper.getTimeDate(startTime) + " 00:00";
                endTime = ScheduleHelper.getTimeDate(endTime) + " 23:59";
            }
        } catch (Exception e) {
        }
    }

    private String formatDateLabel(String dateString) {
        StringBuilder builder = new StringBuilder();
        try {
            Date d = ScheduleHelper.format4.parse(dateString);
            dateString = ScheduleHelper.format1.format(d);
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) and both branches yield index - 1,
            // so Sunday maps to 0 and Saturday to 6 in weekDayArr.
            int index = cal.get(Calendar.DAY_OF_WEEK);
            if (index == 7) {
                index = 6;
            } else {
                index = index - 1;
            }
            String weekDay = "";
            // If the string array has fewer entries than the index needs, the weekday name is left
            // out.
            if (weekDayArr != null && index < weekDayArr.length) {
                weekDay = weekDayArr[index];
            }
            builder.append(dateString).append(" ").append(weekDay);
        } catch (Exception e) {
        }
        // Returns an empty string when the date cannot be parsed.
        return builder.toString();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // datePicker is always created in initView, but timePicker exists only after a time row
        // was tapped, hence the null check on it alone.
        if (datePicker.isShowing()) {
            datePicker.dismiss();
        }
        if (timePicker != null && timePicker.isShowing()) {
            timePicker.dismiss();
        }
    }

    private enum TIME_TYPE {
        INVALID,
        START,
        END
    }

}
