package com.zalrevio.util;

public class DateUtil {

    /**
     * Normalises a server time for the "yyyy-MM-dd HH:mm:ss" pattern: '/' becomes '-', an ISO
     * 'T' a blank, fractions of a second and a zone suffix are dropped, missing seconds or a missing
     * time of day are filled with zeros. "2024/5/1T09:30" gives "2024-5-1 09:30:00".
     */
    public static String preProcessTime(String time) {
        if (time == null) {
            return "";
        }
        String result = time.trim().replace('/', '-').replace('T', ' ');
        result = result.replaceAll("(\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})?$", "");
        if (result.matches("\\d{1,4}-\\d{1,2}-\\d{1,2}")) {
            result += " 00:00:00";
        } else if (result.matches("\\d{1,4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}")) {
            result += ":00";
        }
        return result;
    }
}
