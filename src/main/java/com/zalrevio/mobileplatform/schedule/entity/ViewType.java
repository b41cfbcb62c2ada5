/*
 * Row kinds for ScheduleAdapter; SCHEDULE, code 0, is also its fallback for unmatched values and
 * out-of-range positions.
 */
package com.zalrevio.mobileplatform.schedule.entity;

public enum ViewType {
    SCHEDULE(0),
    GROUP(1),
    EMPTY(2),
    EVENT(3);

    private int value;

    private ViewType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
