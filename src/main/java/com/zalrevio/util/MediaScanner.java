/*
 * Sends every regular file under the given files or directories to the platform media scanner, and
 * calls the listener once when all of them are done. scanFile first walks the trees to count files
 * into mTotalFileCount and then connects. The connection callback walks the same trees again and
 * submits each file. Each per-file completion decrements the counter, and when it reaches zero the
 * connection is dropped and the listener is notified. If no files are found, the listener is
 * called at once and no connection is made.
 */
package com.zalrevio.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.zalrevio.common.util.LogUtil;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 媒体扫描类，可以用来扫描指定目录下的文件
 */
public class MediaScanner {
    private static final String TAG = MediaScanner.class.getSimpleName();
    private MediaScannerConnection mConn = null;
    private ScannerClient mClient = null;
    private AtomicInteger mTotalFileCount = new AtomicInteger(0);
    private File[] mFiles;
    private OnScanCompletedListener mListener;

    /**
     * Both fields start null, so the checks always pass and each instance gets its own client and
     * connection bound to the given context.
     */
    public MediaScanner(Context context) {
        if (mClient == null) {
            mClient = new ScannerClient();
        }
        if (mConn == null) {
            mConn = new MediaScannerConnection(context, mClient);
        }
    }

    /**
     * The count must be complete before connect(), since onScanCompleted compares the decremented
     * counter with zero; e.g. two directories holding 3 and 2 files give 5, and the fifth callback
     * brings it to 0.
     */
    public void scanFile(File[] files, OnScanCompletedListener listener) {
        mListener = listener;
        if (files != null && files.length > 0) {
            int length = files.length;
            for (int i = 0; i < length; i++) {
                File dir = files[i];
                calculateCount(dir);
            }
            // A null listener is allowed and is simply skipped.
            if (mTotalFileCount.get() <= 0) {
                if (listener != null) {
                    listener.onScanCompleted();
                }
            } else {
                mFiles = files;
                mConn.connect();
            }
        } else {
            if (listener != null) {
                listener.onScanCompleted();
            }
        }
        LogUtil.i(TAG, " fileCount=" + mTotalFileCount.get());
    }

    /**
     * 计算目录下的文件总数
     *
     * @param dir 目录
     */
    private void calculateCount(File dir) {
        // Recurses into directories; a path for which listFiles() returns null adds nothing.
        if (dir.isFile()) {
            mTotalFileCount.incrementAndGet();
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            calculateCount(f);
        }
    }

    public interface OnScanCompletedListener {
        void onScanCompleted();
    }

    class ScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
        @Override
        public void onMediaScannerConnected() {
            LogUtil.i(TAG, "onMediaScannerConnected");
            // mFiles is set just before connect(), so it holds the array passed to the latest
            // scanFile call.
            if (mFiles == null || mFiles.length < 1) return;
            int length = mFiles.length;
            for (int i = 0; i < length; i++) {
                scan(mFiles[i]);
            }
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // Runs once for each submitted file, which is why the counter is atomic and zero marks
            // the end of the batch.
            int fileCount = mTotalFileCount.decrementAndGet();
            if (fileCount < 1) {
                mConn.disconnect();
                if (mListener != null) {
                    mListener.onScanCompleted();
                }
            }
            LogUtil.i(TAG, "onScanCompleted  path=" + path + " fileCount=" + fileCount);
        }

        /**
         * 开始扫描目录下的所有文件
         *
         * @param dir 目录
         */
        private void scan(File dir) {
            if (dir.isFile()) {
                LogUtil.i(TAG, "scan " + dir.getAbsolutePath());
                // A null MIME type lets the scanner infer the type from the file.
                mConn.scanFile(dir.getAbsolutePath(), null);
                return;
            }
            File[] files = dir.listFiles();
            if (files == null) return;
            for (File f : files) {
                scan(f);
            }
        }
    }
}
