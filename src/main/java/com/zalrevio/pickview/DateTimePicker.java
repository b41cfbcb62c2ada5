package com.zalrevio.pickview;

import android.app.Activity;

/**
 * Year / month / day / hour / minute picker on a 24-hour clock. The date and the time ranges are
 * separate: every day in the date range offers the same hours.
 */
public class DateTimePicker extends CalendarWheelPicker {

    public interface OnYearMonthDayTimePickListener {
        void onDateTimePicked(int pickType, String year, String month, String day, String hour, String minute);
    }

    private OnYearMonthDayTimePickListener onDateTimePickListener;

    /**
     * @param timeMode clock mode; the app only uses 3, the 24-hour clock, which is what the wheels
     *                 show
     */
    public DateTimePicker(Activity activity, int timeMode) {
        super(activity, true, true);
    }

    public void setDateRangeStart(int year, int month, int day) {
        setDateStart(year, month, day);
    }

    public void setDateRangeEnd(int year, int month, int day) {
        setDateEnd(year, month, day);
    }

    public void setTimeRangeStart(int hour, int minute) {
        setTimeStart(hour, minute);
    }

    public void setTimeRangeEnd(int hour, int minute) {
        setTimeEnd(hour, minute);
    }

    public void setSelectedItem(int year, int month, int day, int hour, int minute) {
        selectDate(year, month, day);
        selectTime(hour, minute);
    }

    public void setOnDateTimePickListener(OnYearMonthDayTimePickListener listener) {
        onDateTimePickListener = listener;
    }

    @Override
    protected void onSubmit() {
        if (onDateTimePickListener != null) {
            onDateTimePickListener.onDateTimePicked(pickType, value(0), value(1), value(2), value(3), value(4));
        }
    }
}
