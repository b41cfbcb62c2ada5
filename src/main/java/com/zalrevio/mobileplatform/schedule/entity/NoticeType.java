/*
 * Reminder choices whose int codes, 0 for NONE through 9 for ONE_WEEK_AGO in declaration order,
 * are stored in NoticeItem.noticeType.
 */
package com.zalrevio.mobileplatform.schedule.entity;

/**
 * 描述: 提醒类型
 */
public enum NoticeType {
    NONE(0), START(1), PRE_FIVE(2), PRE_FIFTEEN(3), PRE_HALF_HOUR(4), PRE_HOUR(5), PRE_DAY(6),
    ONE_DAY_AGO(7), TWO_DAYS_AGO(8), ONE_WEEK_AGO(9);

    private int value;

    private NoticeType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
