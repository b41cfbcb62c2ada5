package com.android.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Image worker that keeps originals (downloads and copied files) in an http disk cache, and
 * decodes them sampled down to the requested size.
 */
public abstract class ImageFetcher extends ImageWorker {

    private static final String TAG = "ImageFetcher";
    private static final long HTTP_CACHE_SIZE = 50 * 1024 * 1024;
    private static final String HTTP_CACHE_DIR = "http";
    private static final int IO_BUFFER_SIZE = 8 * 1024;

    protected DiskLruCache mHttpDiskCache;
    protected final Object mHttpDiskCacheLock = new Object();
    protected boolean mHttpDiskCacheStarting = true;

    public ImageFetcher(Context context) {
        super(context);
        synchronized (mHttpDiskCacheLock) {
            try {
                mHttpDiskCache = DiskLruCache.open(ImageCache.getDiskCacheDir(context, HTTP_CACHE_DIR), HTTP_CACHE_SIZE);
            } catch (IOException e) {
                Log.e(TAG, "http disk cache unavailable", e);
            }
            mHttpDiskCacheStarting = false;
            mHttpDiskCacheLock.notifyAll();
        }
    }

    /**
     * Connection reuse is safe on every API level the app supports, so there is nothing to turn
     * off.
     */
    protected void disableConnectionReuseIfNecessary() {
    }

    /**
     * Downloads the url into the stream (closed afterwards), telling the callback, on the main
     * thread, how many bytes have arrived.
     *
     * @return true when the whole body was written
     * @throws SocketTimeoutException when the server does not answer in time
     */
    protected boolean downloadUrlToStream(String urlString, OutputStream outputStream, final LoadImageUrl source,
                                          final Callback callback) throws SocketTimeoutException {
        disableConnectionReuseIfNecessary();
        HttpURLConnection connection = null;
        try (OutputStream out = outputStream) {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[IO_BUFFER_SIZE];
                long received = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    received += n;
                    if (callback != null) {
                        final long done = received;
                        mMainHandler.post(() -> callback.onProgress(source, done));
                    }
                }
            }
            return true;
        } catch (SocketTimeoutException e) {
            throw e;
        } catch (IOException e) {
            Log.e(TAG, "downloadUrlToStream " + urlString, e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the file into the stream and closes it.
     */
    protected boolean fileToStream(File file, OutputStream outputStream) {
        try (OutputStream out = outputStream; InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[IO_BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "fileToStream " + file, e);
            return false;
        }
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps the image at least reqWidth x
     * reqHeight; non-positive sizes decode at full size.
     */
    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth, int reqHeight,
                                                           ImageCache cache) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        int sample = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }
}
