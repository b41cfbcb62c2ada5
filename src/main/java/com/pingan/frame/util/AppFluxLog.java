package com.pingan.frame.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Traffic log: one line per transfer with bytes up, bytes down, time and url.
 */
public class AppFluxLog {

    public static final SimpleDateFormat LOG_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
