/*
 * Appends executed SQL as one JSON line each to log files, with one background thread per log
 * path. print finds or starts the LogThread for logPath and queues a timestamped Task. The thread
 * first trims the file to its last logMaxRows lines, then appends each Task at the end of the
 * file. A shutdown Task, sent by stop or by a main-thread timer after ten seconds without writes,
 * makes the thread remove its map entry through a callback, write what is still queued and close
 * the file. The map is changed only under the instance lock, shared with that callback.
 */
package com.zalrevio.plugin.sqlite;

import android.os.Handler;
import android.os.Looper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteLogHelper {

    //----------------------------- LogHelper Instance 相关标志 ------------------------------

    private static volatile SQLiteLogHelper sInstance;

    //----------------------------- Fields 字段 ---------------------------------------------

    private final Map<String, LogThread> logThreadPool = new ConcurrentHashMap<>();

    //----------------------------- 构造函数 ------------------------------------------------

    private SQLiteLogHelper() {
    }

    //----------------------------- 初始化相关方法 ------------------------------------------

    public static SQLiteLogHelper getInstance() {
        // Double-checked locking: the volatile field lets the unlocked read see a fully built
        // object, and the second check under the lock stops two threads from each creating one.
        if (sInstance == null) {
            synchronized (SQLiteLogHelper.class) {
                if (sInstance == null) {
                    sInstance = new SQLiteLogHelper();
                }
            }
        }
        return sInstance;
    }

    //----------------------------- 对象方法 ------------------------------------------------

    public synchronized void print(String dbPath, String logPath, int logMaxRows, String sql, JSONArray params, boolean batch) {
        LogThread logThread = logThreadPool.get(logPath);
        if (logThread == null) {
            // The callback removes the map entry by logPath, under this lock, when the thread
            // begins to end. A later print then starts a fresh thread.
            logThread = new LogThread(dbPath, logPath, logMaxRows, path -> {
                synchronized (this) {
                    logThreadPool.remove(path);
                }
            });
            logThread.start();
            logThreadPool.put(logPath, logThread);
        }
        // Threads are keyed by logPath alone, so if the running thread was started for another
        // dbPath this call writes nothing.
        if (dbPath.equals(logThread.dbPath)) {
            try {
                // The queue is unbounded, so put does not block while the lock is held.
                logThread.tasks.put(new Task(System.currentTimeMillis(), sql, params, batch));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queues a shutdown on every thread for this database; each one still writes the tasks already
     * queued before it ends.
     */
    public synchronized void stop(String dbPath) {
        for (LogThread thread : this.logThreadPool.values()) {
            if (dbPath.equals(thread.dbPath)) {
                try {
                    thread.tasks.put(new Task(true));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private interface OnCloseCallback {
        void onClose(String logPath);
    }

    private static class LogThread extends Thread {

        private static final long closeDelayMillis = 10000;

        private final String dbPath;
        private final String logPath;
        private final int logMaxRows;
        private final OnCloseCallback closeCallback;
        private final BlockingQueue<Task> tasks;

        private LogThread(String dbPath, String logPath, int logMaxRows, OnCloseCallback closeCallback) {
            this.dbPath = dbPath;
            this.logPath = logPath;
            this.logMaxRows = logMaxRows;
            this.closeCallback = closeCallback;
            this.tasks = new LinkedBlockingQueue<>();
        }

        @Override
        public void run() {
            // If the file cannot be opened, the map entry is removed so a later print starts a new
            // thread; tasks already queued to this one are not written.
            RandomAccessFile raf;
            try {
                raf = new RandomAccessFile(logPath, "rw");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                if (closeCallback != null) {
                    closeCallback.onClose(logPath);
                }
                return;
            }
            //日志行数超过logMaxRows则删除最早的行
            if (logMaxRows > 0) {
                try {
                    int rows = 0;
                    raf.seek(0);
                    while (raf.readLine() != null) {
                        rows++;
                    }
                    if (rows > logMaxRows) {
                        // 截断
                        raf.seek(0);
                        long first = raf.getFilePointer();
                        long second = first;
                        for (int i = 0, n = rows - logMaxRows; i < n; i++) {
                            if (raf.readLine() == null) {
                                break;
                            }
                        }
                        second = raf.getFilePointer();
                        byte[] buf = new byte[1024];
                        int hasRead;
                        while (true) {
                            hasRead = raf.read(buf);
                            if (-1 == hasRead) {
                                break;
                            }
                            raf.seek(first);
                            raf.write(buf, 0, hasRead);
                            first += hasRead;
                            second += hasRead;
                            // The write moved the file pointer, so it is set back to where the
                            // next chunk must be read.
                            raf.seek(second);
                        }
                        //将file长度修改为写入位置
                        raf.setLength(first);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The timer runs on the main looper but only queues a shutdown Task, so this thread
            // stays the only one that touches the file.
            final Handler handler = new Handler(Looper.getMainLooper());
            final Runnable closeRunnable = () -> {
                try {
                    tasks.put(new Task(true));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            };
            // Armed before the first task, so a thread that never gets work still ends after ten
            // seconds.
            handler.postDelayed(closeRunnable, closeDelayMillis);
            boolean closing = false;
            while (true) {
                try {
                    // take blocks until a task arrives; after a shutdown, poll returns null once
                    // the queue is empty, which ends the loop.
                    final Task t = closing ? tasks.poll() : tasks.take();
                    if (t == null) {
                        break;
                    }
                    if (t.shutdown) {
                        // Only the first shutdown calls the callback; a second one, say from stop
                        // and then the timer, is skipped.
                        if (!closing) {
                            closing = true;
                            if (closeCallback != null) {
                                closeCallback.onClose(logPath);
                            }
                        }
                        continue;
                    }
                    // Cancelled here and armed again after the write, so the ten seconds count
                    // from the last write.
                    handler.removeCallbacks(closeRunnable);
                    try {
                        final JSONObject log = new JSONObject();
                        log.put("time", t.time);
                        log.put("sql", t.sql);
                        // A null params array leaves the key out, since org.json removes a key put
                        // with null.
                        log.put("params", t.params);
                        if (t.batch) {
                            log.put("batch", true);
                        }
                        // Seeking to the current length makes every write an append, after any
                        // trimming done above.
                        raf.seek(raf.length());
                        raf.write((log.toString() + '\n').getBytes(StandardCharsets.UTF_8));
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                    handler.postDelayed(closeRunnable, closeDelayMillis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            handler.removeCallbacks(closeRunnable);
            try {
                raf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The one-argument constructor makes a shutdown marker whose other fields keep their defaults;
     * the other leaves shutdown false.
     */
    private static class Task {
        private long time;
        private String sql;
        private JSONArray params;
        private boolean batch;
        private boolean shutdown;

        private Task(boolean shutdown) {
            this.shutdown = shutdown;
        }

        private Task(long time, String sql, JSONArray params, boolean batch) {
            this.time = time;
            this.sql = sql;
            this.params = params;
            this.batch = batch;
        }
    }

}
