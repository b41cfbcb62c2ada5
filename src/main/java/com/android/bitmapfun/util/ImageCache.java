/*
 * Keeps decoded images at two levels: an in-memory LruCache of drawables, whose capacity is
 * counted in kilobytes, and a DiskLruCache of bitmaps recompressed under MD5-hashed keys. The
 * constructor builds both levels. If the disk cache cannot be opened, mDiskCache stays null and
 * every disk method returns nothing without doing anything. The two levels are not linked, so
 * callers check memory, then disk, and add to each one themselves.
 */
package com.android.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Two-level cache of decoded images: drawables in memory, sized as a share of the app's heap, and
 * the bitmaps re-encoded on disk.
 */
public class ImageCache {

    private static final String TAG = "ImageCache";
    /**
     * Ten MiB cap for the disk folder; DiskLruCache deletes the oldest files after a commit that
     * goes over it.
     */
    private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024;

    public static class ImageCacheParams {
        final File diskCacheDir;
        float memCacheSizePercent = 0.1f;

        public ImageCacheParams(Context context, String uniqueName) {
            diskCacheDir = getDiskCacheDir(context, uniqueName);
        }

        /**
         * @param percent share of the maximum heap for the memory cache, 0.01 to 0.8
         */
        public void setMemCacheSizePercent(float percent) {
            // Clamps the value into range, so 0.9 becomes 0.8 and 0 becomes 0.01.
            memCacheSizePercent = Math.max(0.01f, Math.min(percent, 0.8f));
        }
    }

    private final LruCache<String, BitmapDrawable> mMemoryCache;
    private DiskLruCache mDiskCache;

    public ImageCache(ImageCacheParams params) {
        // The division by 1024 runs before the float multiply. With a 256 MiB heap: 268435456 /
        // 1024 = 262144 KB, times 0.1 gives 26214 KB.
        int kilobytes = (int) (Runtime.getRuntime().maxMemory() / 1024 * params.memCacheSizePercent);
        // LruCache rejects a max size of zero or less, so the size is floored at 1.
        mMemoryCache = new LruCache<String, BitmapDrawable>(Math.max(kilobytes, 1)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // Counted in KB to match the capacity unit. A 100x100 ARGB_8888 bitmap is 40000
                // bytes, which counts as 39; anything under 1 KB still counts as 1.
                return Math.max(1, value.getBitmap().getByteCount() / 1024);
            }
        };
        try {
            // On failure mDiskCache stays null, which the disk methods check for.
            mDiskCache = DiskLruCache.open(params.diskCacheDir, DISK_CACHE_SIZE);
        } catch (Exception e) {
            Log.e(TAG, "disk cache unavailable", e);
        }
    }

    public BitmapDrawable getBitmapFromMemCache(String key) {
        return key == null ? null : mMemoryCache.get(key);
    }

    public void addBitmapToMemCache(String key, BitmapDrawable drawable) {
        if (key != null && drawable != null && drawable.getBitmap() != null) {
            mMemoryCache.put(key, drawable);
        }
    }

    public Bitmap getBitmapFromDiskCache(String key) {
        if (mDiskCache == null || key == null) {
            return null;
        }
        try {
            // Hashed the same way addBitmapToDiskCache hashes, so the file names match.
            DiskLruCache.Snapshot snapshot = mDiskCache.get(hashKeyForDisk(key));
            if (snapshot == null) {
                return null;
            }
            try (InputStream in = snapshot.getInputStream(0)) {
                // Returns null for data that cannot be decoded, which callers treat as a miss.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            Log.e(TAG, "getBitmapFromDiskCache", e);
            return null;
        }
    }

    /**
     * PNG for bitmaps with transparency, JPEG otherwise.
     */
    public void addBitmapToDiskCache(String key, Bitmap bitmap) {
        if (mDiskCache == null || key == null || bitmap == null) {
            return;
        }
        try {
            // Null while another edit of the same key is open; that write is skipped instead of
            // waiting for it.
            DiskLruCache.Editor editor = mDiskCache.edit(hashKeyForDisk(key));
            if (editor == null) {
                return;
            }
            try (OutputStream out = editor.newOutputStream(0)) {
                // The quality value of 90 only matters for JPEG; PNG is lossless and ignores it.
                bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            } catch (Exception e) {
                // Abort deletes the temporary file and frees the key for later edits; the rethrow
                // sends the error to the outer catch for logging.
                editor.abort();
                throw e;
            }
            // Commit renames the temporary file into place and then trims the folder to its cap.
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "addBitmapToDiskCache", e);
        }
    }

    /**
     * MD5 of the key in hex, safe as a file name.
     */
    public static String hashKeyForDisk(String key) {
        try {
            // MD5 gives 16 bytes, which become 32 hex characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // The %02x format pads each byte to two digits and prints negative bytes as their
                // unsigned value, so -1 becomes "ff".
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (Exception e) {
            // The fallback is a decimal hash, which can begin with a minus sign.
            return String.valueOf(key.hashCode());
        }
    }

    /**
     * The app's external cache folder when present, else its internal one, plus uniqueName.
     */
    static File getDiskCacheDir(Context context, String uniqueName) {
        File base = context.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is not mounted.
        return new File(base != null ? base : context.getCacheDir(), uniqueName);
    }
}
