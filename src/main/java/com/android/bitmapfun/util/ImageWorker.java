package com.android.bitmapfun.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images into ImageViews off the main thread: memory cache first, then (in the background)
 * the disk cache, then the subclass's processBitmap. Only the latest request of a view is applied to
 * it. Loads that need the network run on their own threads so local ones are not queued behind
 * them.
 */
public abstract class ImageWorker {

    /**
     * Told on the main thread how many bytes of a download have arrived, and when a load has
     * ended (with or without an image).
     */
    public abstract static class Callback {
        public void onProgress(LoadImage loadImage, long totalSize) {
        }

        public void onProgressEnd(LoadImage loadImage) {
        }
    }

    private static final ExecutorService LOCAL_EXECUTOR = Executors.newFixedThreadPool(2);
    private static final ExecutorService NETWORK_EXECUTOR = Executors.newFixedThreadPool(3);

    protected ImageCache mImageCache;
    protected Resources mResources;
    protected final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<ImageView, LoadImage> mPending = new WeakHashMap<>();

    protected ImageWorker(Context context) {
        mResources = context.getResources();
    }

    public void addImageCache(ImageCache.ImageCacheParams params) {
        mImageCache = new ImageCache(params);
    }

    public ImageCache getImageCache() {
        return mImageCache;
    }

    /**
     * @param data       what to load; the view shows loadingBitmap until it arrives
     * @param loadingBitmap placeholder, may be null
     */
    public void loadImage(LoadImage data, ImageView imageView, Bitmap loadingBitmap) {
        loadImage(data, imageView, loadingBitmap, null);
    }

    public void loadImage(final LoadImage data, final ImageView imageView, Bitmap loadingBitmap, final Callback callback) {
        mPending.remove(imageView);
        BitmapDrawable cached = null;
        if (data != null && data.isComplete() && data.isCacheMemoryAvailable() && mImageCache != null) {
            cached = mImageCache.getBitmapFromMemCache(data.getCacheKey());
        }
        if (cached != null) {
            imageView.setImageDrawable(cached);
            finish(data, cached, callback);
            return;
        }
        imageView.setImageBitmap(loadingBitmap);
        if (data == null || !data.isComplete()) {
            return;
        }
        mPending.put(imageView, data);
        boolean network = data instanceof LoadImageUrl && !hasLocalCache((LoadImageUrl) data);
        (network ? NETWORK_EXECUTOR : LOCAL_EXECUTOR).execute(() -> {
            Bitmap bitmap = null;
            if (mImageCache != null && data.isCacheStoregeAvailable()) {
                bitmap = mImageCache.getBitmapFromDiskCache(data.getCacheKey());
            }
            if (bitmap == null) {
                bitmap = processBitmap(data, callback);
                if (bitmap != null && mImageCache != null && data.isCacheStoregeAvailable()) {
                    mImageCache.addBitmapToDiskCache(data.getCacheKey(), bitmap);
                }
            }
            final BitmapDrawable drawable = bitmap == null ? null : new RecyclingBitmapDrawable(mResources, bitmap);
            if (drawable != null && mImageCache != null && data.isCacheMemoryAvailable()) {
                mImageCache.addBitmapToMemCache(data.getCacheKey(), drawable);
            }
            mMainHandler.post(() -> {
                if (mPending.get(imageView) != data) {
                    return;
                }
                mPending.remove(imageView);
                if (drawable != null) {
                    imageView.setImageDrawable(drawable);
                }
                finish(data, drawable, callback);
            });
        });
    }

    private void finish(LoadImage data, BitmapDrawable drawable, Callback callback) {
        if (drawable != null) {
            data.setOutSize(drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight());
        }
        if (callback != null) {
            callback.onProgressEnd(data);
        }
    }

    /**
     * Runs on a worker thread.
     *
     * @return the image, or null when it cannot be had
     */
    protected abstract Bitmap processBitmap(LoadImage data, Callback callback);

    /**
     * Whether the original of an url image is already stored on the device.
     */
    protected abstract boolean hasLocalCache(LoadImageUrl source);
}
