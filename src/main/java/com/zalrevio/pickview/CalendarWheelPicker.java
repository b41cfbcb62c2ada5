/*
 * Keeps three five-slot arrays, start, end and selected, indexed by year, month, day, hour and
 * minute, and builds one wheel per level in use. When a level changes, refresh rebuilds it and
 * every level inside it. first and last narrow a wheel to the range bounds only while every outer
 * level of its group sits exactly on the start or end value; otherwise the wheel covers its full
 * span. The date group and the time group are bounded separately, so the hour and minute limits
 * apply on every day. Subclasses set the range and selection through the package-private setters
 * and read the results with value.
 */
package com.zalrevio.pickview;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Linked year / month / day and hour / minute wheels shared by DatePicker, TimePicker and
 * DateTimePicker. Each inner wheel offers only the values inside the range for the outer values
 * selected, and the day wheel follows the length of the month.
 */
abstract class CalendarWheelPicker extends WheelPicker {

    private static final String[] LABELS = {"年", "月", "日", "时", "分"};

    private final boolean hasDate;
    private final boolean hasTime;
    // start and end of the allowed range and the selected value: year, month, day, hour, minute
    private final int[] start = new int[5];
    private final int[] end = new int[5];
    private final int[] selected = new int[5];
    /**
     * Step of the minute wheel only; the other wheels always step by 1.
     */
    private int minuteInterval = 1;
    /**
     * Slots for levels that are not shown stay null, and refresh skips them.
     */
    private final WheelView[] wheels = new WheelView[5];
    /**
     * Set by show(int) and passed back to the subclass listener on submit.
     */
    protected int pickType;

    CalendarWheelPicker(Activity activity, boolean hasDate, boolean hasTime) {
        super(activity);
        this.hasDate = hasDate;
        this.hasTime = hasTime;
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // Default range: fifty years on either side of the current year, each day running from
        // 00:00 to 23:59, with the current date and time selected.
        setDate(start, year - 50, 1, 1);
        setDate(end, year + 50, 12, 31);
        setTime(start, 0, 0);
        setTime(end, 23, 59);
        setDate(selected, year, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        setTime(selected, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
    }

    static void setDate(int[] target, int year, int month, int day) {
        target[0] = year;
        target[1] = month;
        target[2] = day;
    }

    static void setTime(int[] target, int hour, int minute) {
        target[3] = hour;
        target[4] = minute;
    }

    void setDateStart(int year, int month, int day) {
        setDate(start, year, month, day);
    }

    void setDateEnd(int year, int month, int day) {
        setDate(end, year, month, day);
    }

    void setTimeStart(int hour, int minute) {
        setTime(start, hour, minute);
    }

    void setTimeEnd(int hour, int minute) {
        setTime(end, hour, minute);
    }

    void selectDate(int year, int month, int day) {
        setDate(selected, year, month, day);
        // Before makeCenterView has built the wheels, refresh skips every level, so the stored
        // value is only clamped to the range when onShow runs.
        refresh(0, false);
    }

    void selectTime(int hour, int minute) {
        setTime(selected, hour, minute);
        refresh(3, false);
    }

    public void setMinuteInterval(int minuteInterval) {
        // Values below 1 become 1, so the step loop in refresh always moves forward.
        this.minuteInterval = Math.max(1, minuteInterval);
    }

    /**
     * Shows the picker; the pick type is handed back to the listener so one picker can serve
     * several fields.
     */
    public void show(int pickType) {
        this.pickType = pickType;
        show();
    }

    String value(int level) {
        // refresh has already moved this slot to a value the wheel offers.
        return DateUtils.fillZero(selected[level]);
    }

    @Override
    protected View makeCenterView() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        // Date only builds levels 0 to 2, time only builds 3 to 4, and both build 0 to 4.
        for (int level = hasDate ? 0 : 3; level < (hasTime ? 5 : 3); level++) {
            final int current = level;
            WheelView wheel = createWheelView();
            wheel.setLabel(LABELS[level]);
            wheel.setOnItemSelectListener(index -> {
                // Parses the chosen item's text back into the slot, then rebuilds the inner wheels
                // so that, for example, a new month changes the number of days.
                selected[current] = Integer.parseInt(wheels[current].getItems().get(index));
                refresh(current + 1, true);
            });
            wheels[level] = wheel;
            layout.addView(wheel);
        }
        return layout;
    }

    @Override
    protected void onShow() {
        // The first full rebuild, starting from the outermost wheel that exists.
        refresh(hasDate ? 0 : 3, false);
    }

    /**
     * Rebuilds the wheels from the given level inwards and keeps each selection within its new
     * list. After a user change the inner wheels of the same group go back to their first item
     * when resetWhileWheel is on.
     */
    private void refresh(int from, boolean byUser) {
        for (int level = from; level < 5; level++) {
            if (wheels[level] == null) {
                continue;
            }
            List<String> items = new ArrayList<>();
            int first = first(level);
            int last = last(level);
            int step = level == 4 ? minuteInterval : 1;
            for (int v = first; v <= last; v += step) {
                items.add(DateUtils.fillZero(v));
            }
            // When first exceeds last, the loop adds nothing. The single fallback item keeps the
            // wheel non-empty, so items.get(index) below always has an element.
            if (items.isEmpty()) {
                items.add(DateUtils.fillZero(first));
            }
            int previous = selected[level];
            int index;
            // from - 1 is the wheel the user turned. Only inner wheels of the same group jump to
            // their first item. For example, turning the month resets the day, while the hour
            // keeps its value and is only clamped.
            if (byUser && resetWhileWheel && (level <= 2) == (from - 1 <= 2)) {
                index = 0;
            } else {
                // Takes the first item not below the previous value, or the last item if all are
                // smaller. For example, day 31 in a 30-day month becomes 30, and minute 7 with an
                // interval of 5 becomes 10.
                index = items.size() - 1;
                for (int i = 0; i < items.size(); i++) {
                    if (Integer.parseInt(items.get(i)) >= previous) {
                        index = i;
                        break;
                    }
                }
            }
            wheels[level].setItems(items);
            wheels[level].setSelectedIndex(index);
            // Store the value actually shown before moving inward, because the inner levels'
            // bounds and daysInMonth read these slots.
            selected[level] = Integer.parseInt(items.get(index));
        }
    }

    private boolean atStart(int level) {
        // Only outer levels of the same group count: minute checks the hour alone, and month and
        // day check from the year onward.
        for (int i = level == 4 ? 3 : 0; i < level; i++) {
            if (selected[i] != start[i]) {
                return false;
            }
        }
        return true;
    }

    private boolean atEnd(int level) {
        for (int i = level == 4 ? 3 : 0; i < level; i++) {
            if (selected[i] != end[i]) {
                return false;
            }
        }
        return true;
    }

    private int first(int level) {
        if (level == 0 || level == 3 || atStart(level)) {
            if (level == 4) {
                // Rounds the start minute up to a multiple of the interval: a start of 7 with an
                // interval of 5 gives (7 + 4) / 5 * 5 = 10.
                return (start[4] + minuteInterval - 1) / minuteInterval * minuteInterval;
            }
            return start[level];
        }
        // Unbounded spans begin at 0 for hour and minute and at 1 for month and day.
        return level == 4 || level == 3 ? 0 : 1;
    }

    private int last(int level) {
        if (level == 0 || level == 3 || atEnd(level)) {
            if (level == 2) {
                // Even at the range end, the day cannot pass the real month length; an end date of
                // February 31 in a non-leap year yields 28.
                return Math.min(end[2], daysInMonth());
            }
            return end[level];
        }
        switch (level) {
            case 1:
                return 12;
            case 2:
                return daysInMonth();
            default:
                return 59;
        }
    }

    private int daysInMonth() {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time fields. With months stored 1-based, 2024 month 2 becomes
        // set(2024, 1, 1), and getActualMaximum then gives 29.
        calendar.clear();
        calendar.set(selected[0], selected[1] - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
