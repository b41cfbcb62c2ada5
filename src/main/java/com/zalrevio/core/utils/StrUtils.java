package com.zalrevio.core.utils;

public class StrUtils {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * Short text for an error: its message, or its class name when it has none.
     */
    public static String transformThrowable(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        String message = throwable.getMessage();
        return isEmpty(message) ? throwable.getClass().getName() : message;
    }
}
