/*
 * Describes an image file on the device by its path, with both caches enabled and downloading
 * turned off. The cache key includes the requested size, so one file loaded at two sizes makes two
 * cache entries.
 */
package com.android.bitmapfun.util;

/**
 * An image file on the device.
 */
public class LoadImageFile extends LoadImage {
    private static final long serialVersionUID = 1L;

    private final String mLocalPath;

    public LoadImageFile(String localPath, int width, int height) {
        super(width, height, true, true);
        mLocalPath = localPath;
    }

    public String getLocalPath() {
        return mLocalPath;
    }

    @Override
    public String getSourceCacheKey() {
        return mLocalPath;
    }

    @Override
    public String getCacheKey() {
        // For example "/sdcard/a.jpg_200x150".
        return mLocalPath + "_" + width + "x" + height;
    }

    @Override
    public boolean isComplete() {
        // A blank path counts as incomplete, so ImageWorker shows only the placeholder and queues
        // no load.
        return mLocalPath != null && mLocalPath.trim().length() > 0;
    }

    @Override
    public boolean isDownloadAvailable() {
        return false;
    }
}
