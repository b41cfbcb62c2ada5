/*
 * Describes a media-store thumbnail by image id and kind. It uses the memory cache only and never
 * downloads. The source key joins the id and the kind, and the cache key adds the requested size
 * to that.
 */
package com.android.bitmapfun.util;

import android.content.Context;

/**
 * The media store's thumbnail of an image.
 */
public class LoadImageThumb extends LoadImage {
    private static final long serialVersionUID = 1L;

    /**
     * A transient field is null after deserialization, which makes isComplete false.
     */
    private final transient Context mApplication;
    private final long mSourceId;
    private final int mKind;

    /**
     * @param sourceId id of the image in MediaStore.Images
     * @param kind     MediaStore.Images.Thumbnails.MINI_KIND or MICRO_KIND
     */
    public LoadImageThumb(Context context, long sourceId, int kind, int width, int height) {
        // The memory cache is on and the disk cache is off.
        super(width, height, true, false);
        mApplication = context.getApplicationContext();
        mSourceId = sourceId;
        mKind = kind;
    }

    public Context getApplication() {
        return mApplication;
    }

    public long getSourceId() {
        return mSourceId;
    }

    public int getTyle() {
        return mKind;
    }

    @Override
    public String getSourceCacheKey() {
        return "thumb:" + mSourceId + ":" + mKind;
    }

    @Override
    public String getCacheKey() {
        // For example id 42, kind 1, size 96x96 gives "thumb:42:1:96x96".
        return getSourceCacheKey() + ":" + width + "x" + height;
    }

    @Override
    public boolean isComplete() {
        // Only the context is needed, because the id and the kind are always set by the
        // constructor.
        return mApplication != null;
    }

    @Override
    public boolean isDownloadAvailable() {
        return false;
    }
}
