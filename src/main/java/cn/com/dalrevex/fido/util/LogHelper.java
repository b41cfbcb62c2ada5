package cn.com.dalrevex.fido.util;

import android.util.Log;

/**
 * FIDO 日志
 */
public final class LogHelper {
    private static final LogHelper INSTANCE = new LogHelper();

    public static LogHelper getInstance() {
        return INSTANCE;
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
