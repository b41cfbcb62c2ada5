/*
 * Looks up the file Glide stored on disk for an image URL and returns null when there is none. It
 * rebuilds the data cache key from the URL with an empty signature and hashes it with
 * SafeKeyGenerator to get the entry name. It then opens the DiskLruCache in the app cache
 * directory's image_manager_disk_cache folder, reads that entry's file, and closes the cache in
 * finally.
 */
package com.zalrevio.glide;

import com.bumptech.glide.disklrucache.DiskLruCache;
import com.bumptech.glide.load.engine.cache.SafeKeyGenerator;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.signature.EmptySignature;
import com.zalrevio.mobileplatform.MyApplication;

import java.io.File;
import java.io.IOException;

public class GlideFileUtil {
    public static File getCacheFile(String imgPath) {
        GlideUrl mImg = new GlideUrl(imgPath);
        DataCacheKey dataCacheKey = new DataCacheKey(mImg, EmptySignature.obtain());
        SafeKeyGenerator generator = new SafeKeyGenerator();
        String str = generator.getSafeKey(dataCacheKey);
        DiskLruCache diskLruCache = null;
        try {
            // Opened with app version 1, one value per entry and a 100,000,000-byte size limit.
            // The entry's single file is read from index 0.
            diskLruCache = DiskLruCache.open(new File(MyApplication.getInstance().getCacheDir(), "image_manager_disk_cache"), 1, 1, 100000000);
            DiskLruCache.Value value = diskLruCache.get(str);
            // A missing entry returns null, and an IOException from opening or reading also ends
            // in null. The finally block closes the cache after the return value has been
            // computed.
            return value != null? value.getFile(0) : null;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (diskLruCache != null) {
                try {
                    diskLruCache.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
