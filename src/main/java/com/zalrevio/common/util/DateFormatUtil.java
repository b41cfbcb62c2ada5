package com.zalrevio.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtil {

    public enum TimeCompare {
        BEFORE, EQUAL, AFTER
    }

    /**
     * The current local time with milliseconds, e.g. "2024-05-01 09:30:15.123".
     */
    public static String getMillisCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
    }

    /**
     * Compares the calendar days (local time) of two millisecond times: BEFORE when timeA's day is
     * earlier than timeB's, EQUAL on the same day, AFTER otherwise.
     */
    public static TimeCompare compareTimeAToBOnDay(long timeA, long timeB) {
        long dayA = dayNumber(timeA);
        long dayB = dayNumber(timeB);
        if (dayA < dayB) {
            return TimeCompare.BEFORE;
        }
        return dayA == dayB ? TimeCompare.EQUAL : TimeCompare.AFTER;
    }

    private static long dayNumber(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.YEAR) * 1000L + calendar.get(Calendar.DAY_OF_YEAR);
    }
}
