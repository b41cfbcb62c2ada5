package com.lorvatix.mobile.log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Trace log of the swipe-lock component: lines go to logcat and, once init has named a file, are
 * appended to it; the file is emptied when it reaches its size limit.
 */
public class MLog {

    private static final String TAG = "SwipeLock";
    private static File sLogFile;
    private static long sMaxSize;

    /**
     * The log is written in Java, so there is no native log library to load.
     */
    public static void loadMLogLibrary() {
    }

    public static synchronized void init(String logFilePath, long maxSize) {
        sLogFile = new File(logFilePath);
        sMaxSize = maxSize;
    }

    public static void traceInfo(String message) {
        Log.i(TAG, message);
        write("INFO", message);
    }

    public static void traceError(String message) {
        Log.e(TAG, message);
        write("ERROR", message);
    }

    private static synchronized void write(String level, String message) {
        if (sLogFile == null) {
            return;
        }
        boolean append = sLogFile.length() < sMaxSize;
        try (FileWriter writer = new FileWriter(sLogFile, append)) {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + level + " " + message + "\n");
        } catch (IOException e) {
            Log.e(TAG, "cannot write log file", e);
        }
    }
}
