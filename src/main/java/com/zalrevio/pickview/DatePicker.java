/*
 * Date-only setup of CalendarWheelPicker. The public setters forward to its package-private range
 * and selection methods, and onSubmit reports the three selected values together with the pick
 * type given to show(int).
 */
package com.zalrevio.pickview;

import android.app.Activity;

/**
 * Year / month / day picker. The listener gets zero-padded values, e.g. "2024", "03", "05".
 */
public class DatePicker extends CalendarWheelPicker {

    public abstract static class OnYearMonthDayPickListener {
        public abstract void onDatePicked(int pickType, String year, String month, String day);
    }

    private OnYearMonthDayPickListener onDatePickListener;

    public DatePicker(Activity activity) {
        super(activity, true, false);
    }

    public void setRangeStart(int year, int month, int day) {
        setDateStart(year, month, day);
    }

    public void setRangeEnd(int year, int month, int day) {
        setDateEnd(year, month, day);
    }

    public void setSelectedItem(int year, int month, int day) {
        selectDate(year, month, day);
    }

    public void setOnDatePickListener(OnYearMonthDayPickListener listener) {
        onDatePickListener = listener;
    }

    @Override
    protected void onSubmit() {
        // Without a listener, submitting does nothing.
        if (onDatePickListener != null) {
            onDatePickListener.onDatePicked(pickType, value(0), value(1), value(2));
        }
    }
}
