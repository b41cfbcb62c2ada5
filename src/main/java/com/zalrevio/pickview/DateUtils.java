package com.zalrevio.pickview;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * Pads values below 10 with one zero: 3 gives "03", 12 gives "12".
     */
    public static String fillZero(int number) {
        return number < 10 && number >= 0 ? "0" + number : String.valueOf(number);
    }

    /**
     * Whether the date falls on today in the device time zone.
     */
    public static boolean isSameDay(Date date) {
        return isDayAgo(date, 0);
    }

    public static boolean isYesterday(Date date) {
        return isDayAgo(date, 1);
    }

    private static boolean isDayAgo(Date date, int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -days);
        Calendar other = Calendar.getInstance();
        other.setTime(date);
        return day.get(Calendar.YEAR) == other.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
    }
}
