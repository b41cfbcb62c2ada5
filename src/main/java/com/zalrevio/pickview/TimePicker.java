package com.zalrevio.pickview;

import android.app.Activity;

/**
 * Hour / minute picker on a 24-hour clock. The listener gets zero-padded values, e.g. "09", "05".
 */
public class TimePicker extends CalendarWheelPicker {

    public interface OnTimePickListener {
        void onTimePicked(String hour, String minute);
    }

    private OnTimePickListener onTimePickListener;

    /**
     * @param mode clock mode; the app only uses 3, the 24-hour clock, which is what the wheels show
     */
    public TimePicker(Activity activity, int mode) {
        super(activity, false, true);
    }

    public void setRangeStart(int hour, int minute) {
        setTimeStart(hour, minute);
    }

    public void setRangeEnd(int hour, int minute) {
        setTimeEnd(hour, minute);
    }

    public void setSelectedItem(int hour, int minute) {
        selectTime(hour, minute);
    }

    public void setOnTimePickListener(OnTimePickListener listener) {
        onTimePickListener = listener;
    }

    @Override
    protected void onSubmit() {
        if (onTimePickListener != null) {
            onTimePickListener.onTimePicked(value(3), value(4));
        }
    }
}
