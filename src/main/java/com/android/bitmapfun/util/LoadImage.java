package com.android.bitmapfun.util;

import java.io.Serializable;

/**
 * What to load and at which size. getSourceCacheKey names the original (url, file, media id);
 * getCacheKey names the decoded result at this size.
 */
public abstract class LoadImage implements Serializable {
    private static final long serialVersionUID = 1L;

    protected int width;
    protected int height;
    protected boolean cacheMemoryAvailable;
    protected boolean cacheStoregeAvailable;
    private int outWidth;
    private int outHeight;

    public LoadImage(int width, int height, boolean isMemoryCacheAvailable, boolean isDiskCacheAvailable) {
        this.width = width;
        this.height = height;
        this.cacheMemoryAvailable = isMemoryCacheAvailable;
        this.cacheStoregeAvailable = isDiskCacheAvailable;
    }

    public abstract String getSourceCacheKey();

    public abstract String getCacheKey();

    public abstract boolean isComplete();

    /**
     * Whether the image may be fetched over the network when no cached copy exists.
     */
    public boolean isDownloadAvailable() {
        return true;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isCacheMemoryAvailable() {
        return cacheMemoryAvailable;
    }

    public boolean isCacheStoregeAvailable() {
        return cacheStoregeAvailable;
    }

    /**
     * Size of the bitmap the load produced, 0 before it finishes.
     */
    public int getOutWidth() {
        return outWidth;
    }

    public int getOutHeight() {
        return outHeight;
    }

    void setOutSize(int outWidth, int outHeight) {
        this.outWidth = outWidth;
        this.outHeight = outHeight;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && String.valueOf(getCacheKey()).equals(((LoadImage) o).getCacheKey());
    }

    @Override
    public int hashCode() {
        return String.valueOf(getCacheKey()).hashCode();
    }
}
