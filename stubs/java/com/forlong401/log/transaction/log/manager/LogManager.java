// Stand-in for the forlong401 log-transaction LogManager: while LogUtils.DEBUG, logs to logcat (level bit 1) and/or
// appends to LogUtils.getLogFileName on a background thread (level bit 2).
package com.forlong401.log.transaction.log.manager;

import android.content.Context;
import android.util.Log;

import com.forlong401.log.transaction.utils.LogUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LogManager {
    private static LogManager manager;
    private final Context context;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    private LogManager(Context context) {
        this.context = context == null || context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    public static synchronized LogManager getManager(Context context) {
        if (manager == null || manager.context == null && context != null) manager = new LogManager(context);
        return manager;
    }

    public void log(String tag, String msg, String stack, int level) {
        if (!LogUtils.DEBUG) return;
        final String text = stack + " " + msg;
        if ((level & 1) != 0) Log.i(tag, text);
        if ((level & 2) != 0 && context != null) {
            final String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + tag + " " + text + "\n";
            writer.execute(() -> {
                File file = new File(LogUtils.getLogFileName(context));
                file.getParentFile().mkdirs();
                try (FileWriter w = new FileWriter(file, true)) {
                    w.write(line);
                } catch (IOException e) {
                    Log.e("LogManager", "write failed", e);
                }
            });
        }
    }
}
