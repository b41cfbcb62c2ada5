/*
 * Repeat choices with int codes 0 for NONE through 7 for CUSTOM, stored in RepeatItem.repeatType.
 */
package com.zalrevio.mobileplatform.schedule.entity;

/**
 * 描述: 重复日程
 */
public enum RepeatType {
    NONE(0), WEEKDAY(1), EVERY_DAY(2), EVERY_WEEK(3), EVERY_TWO_WEEKS(4), EVERY_MONTH(5), EVERY_YEAR(6),
    CUSTOM(7);

    private int value;

    private RepeatType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
