package com.zalrevio.mobileplatform.schedule.util;

/**
 * Told by ScheduleHelper after local schedules were saved or deleted.
 */
public interface ScheduleListener {
    void onScheduleChanged();
}
