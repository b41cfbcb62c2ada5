// Stand-in for ExoMedia 4.x TimeFormatUtil.
package com.devbrackets.android.exomedia.util;

import java.util.Locale;

public class TimeFormatUtil {
    public static String formatMs(long milliseconds) {
        if (milliseconds < 0) return "--:--";
        long seconds = milliseconds / 1000 % 60, minutes = milliseconds / 60000 % 60, hours = milliseconds / 3600000 % 24;
        return hours > 0 ? String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }
}
