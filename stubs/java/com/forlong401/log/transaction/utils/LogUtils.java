// Stand-in for the forlong401 log-transaction LogUtils: the switches and the log file's place.
package com.forlong401.log.transaction.utils;

import android.content.Context;

import java.io.File;

public class LogUtils {
    /** Bit 1: logcat, bit 2: log file (so 3 = both). */
    public static int CURRENT_LOG_LEVEl = 1;
    public static boolean DEBUG = true;

    public static String getLogFileName(Context context) {
        File dir = context.getExternalFilesDir("log");
        if (dir == null) dir = new File(context.getFilesDir(), "log");
        return new File(dir, context.getPackageName() + ".log").getAbsolutePath();
    }
}
