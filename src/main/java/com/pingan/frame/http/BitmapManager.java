/*
 * Caches bitmaps in memory through soft references, keyed by strings built from URLs, drawable
 * resource ids or request cache URLs, plus the requested size where one is given. getInstance
 * returns the single manager, and initCache must run before any load, because every cache read and
 * write goes through the map it creates. Loaders first call getBitmapFromCacheByUrl. On a miss
 * they decode through BitmapUtils, store the result through cacheNetworkBitmap when asked, and
 * pass it to setBitmapToView. Background loads post that last step through a Handler. Failures
 * reach the caller through ErrorCallback along with the object the caller supplied.
 */
package com.pingan.frame.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.pingan.frame.http.bitmap.HttpBitmapRequest;
import com.pingan.frame.util.AppLog;
import com.pingan.frame.util.BitmapUtils;
import com.pingan.frame.util.DownloadFileSaveUtil;
import com.pingan.frame.util.FileUtil;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

/**
 * 处理Bitmap的管理器，维护一个map进行缓存,防止重复下载bitmap
 *
 */
public class BitmapManager {

    private final String TAG = "BitmapManager";

    private static final String CACHE_RESOURCE = "resource";
    /**
     * Every worker thread started here takes this lock, so only one background decode runs at a
     * time across the resource and URL loaders.
     */
    private final Object OB_LOCKED = new Object();

    private static BitmapManager mInstance;

    /**
     * Values are soft references, which the garbage collector may clear under memory pressure;
     * lookups then drop the entry. Nothing here caps the number of entries.
     */
    private HashMap<String, SoftReference<Bitmap>> mBitmapCache;

    /**
     * 6 * 1024 * 1024 = 6291456 bytes, which the initCache log shows as 6M; it plays no other part
     * in the shown code.
     */
    private final int DEFAULT_MEMORY_SIZE = 6 * 1024 * 1024;// 允许分配图片的内存大小
    private final float DEFAULT_MEMORY_SIZE_PERCENT = 0.5f;

    private BitmapManager() {

    }

    public static BitmapManager getInstance() {

        if (mInstance == null) {
            mInstance = new BitmapManager();
        }
        return mInstance;
    }

    /**
     * 初始化缓存
     */
    public void initCache(Context context) {
        // 设置图片缓存路径
        FileUtil.initTempRootPath(context);

        AppLog.d(TAG, "httpFrame initCache 实际设置缓存大小M：" + DEFAULT_MEMORY_SIZE / (1 << 20) + "M   Bytes:" + DEFAULT_MEMORY_SIZE);

        // A new map on each call throws away every bitmap cached before.
        mBitmapCache = new HashMap<String, SoftReference<Bitmap>>();
    }

    /**
     * 从缓存或网络中获取bitmap，缓存中没有时发送图片请求并返回null
     *
     * @param request
     * @param context
     * @return
     */
    private Bitmap getBitmap(HttpBitmapRequest request, Context context) {

        // 从缓存中获取
        Bitmap bitmap = getBitmapFromCacheByUrl(request.getBitmapCacheUrl());
        if (bitmap != null && !bitmap.isRecycled()) {
            AppLog.i(TAG, "httpFrame getBitmap  " + "已经存在内存中  " + "正在从内存中获取图片");
            return bitmap;
        }

        // On a miss the request is only sent: this call returns null and stores nothing.
        requestBitmap(request, context);

        return null;
    }


    /**
     * 将图片以软引用缓存到内存中
     *
     * @param Url
     * @param bitmap
     */
    private synchronized void cacheNetworkBitmap(String Url, Bitmap bitmap) {
        // A null or recycled bitmap is logged and not stored; an existing key is overwritten.
        if (bitmap != null && !bitmap.isRecycled()) {
            AppLog.i(TAG, "httpFrame cacheSoftReferenceBitmap " + "将" + Url + "缓存到内存当中" + "  当前已缓存数:" + mBitmapCache.size()
                    + "  height:" + bitmap.getHeight() + "  width:" + bitmap.getWidth());
            // 缓存到内存中
            mBitmapCache.put(Url, new SoftReference<Bitmap>(bitmap));
        } else {
            AppLog.e(TAG, "httpFrame cacheNetworkBitmap " + "请不要缓存一个已经被释放资源的图片");
        }

    }

    /**
     * 此方法应该发送一个图片请求给服务端
     *
     * @param request
     * @param context
     */
    private void requestBitmap(HttpBitmapRequest request, Context context) {
        HttpConnector.sendHttpRequest(request);
    }

    /**
     * 通过URL从内存缓存中获取Bitmap
     *
     * @param Url
     * @return
     */
    private synchronized Bitmap getBitmapFromCacheByUrl(String Url) {
        if (Url == null) {
            return null;
        }
        // 先检测内存中是否存在
        SoftReference<Bitmap> softReference = mBitmapCache.get(Url);
        if (softReference != null) {
            Bitmap bitmap = softReference.get();
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            } else {
                // A cleared or recycled entry is removed so later lookups do not meet it again.
                mBitmapCache.remove(Url);
            }
        }

        return null;
    }

    /**
     * 从Android Drawable资源文件中获取
     *
     * @param context
     * @param idRes
     * @return
     */
    private Bitmap getBitmapByResource(Context context, int idRes) {
        // This key carries no size, so it is separate from the sized keys the threaded resource
        // loader writes.
        Bitmap bitmap = getBitmapFromCacheByUrl(CACHE_RESOURCE + idRes);
        if (bitmap != null && !bitmap.isRecycled()) {
            AppLog.i(TAG, "getBitmapByResource  " + "从内存中获取资源文件");
            return bitmap;
        } else {
            // Decodes on the calling thread and caches even without a flag; a null decode is only
            // logged by cacheNetworkBitmap and null is returned.
            bitmap = BitmapFactory.decodeResource(context.getResources(), idRes);
            cacheNetworkBitmap(CACHE_RESOURCE + idRes, bitmap);
        }
        return bitmap;

    }

    private void getBitmapByResource(final View view, final Context context, final Handler handler, final int resource,
                                     final int maxWidth, final int maxHeight, final boolean isNeedCache) {
        getBitmapByResource(view, context, handler, resource, maxWidth, maxHeight, isNeedCache, null, null);
    }

    /**
     * 获取于资源文件里面的Bitmap
     *
     * @param view
     * @param context
     * @param handler
     * @param resource
     * @param maxWidth
     * @param maxHeight
     * @param isNeedCache
     * @param errorCallback 错误时候的回调 如果不需要可设置为空 如果获取失败的时候会通过该错误回调通知调用者
     * @param callback      错误回调时回传的对象
     */
    private void getBitmapByResource(final View view, final Context context, final Handler handler, final int resource,
                                     final int maxWidth, final int maxHeight, final boolean isNeedCache,
                                     final ErrorCallback errorCallback, final Object callback) {
        // Id and sizes are joined with no separator, e.g. resource 7 at 100 by 200 gives
        // "resource7100200".
        Bitmap bitmap = getBitmapFromCacheByUrl(CACHE_RESOURCE + resource + maxWidth + maxHeight);
        if (bitmap != null && !bitmap.isRecycled()) {
            AppLog.i(TAG, "getBitmapByResource  " + "从内存中获取资源文件");
            // A cache hit is set on the calling thread without the handler, so that thread must be
            // one allowed to change the view.
            setBitmapToView(view, bitmap, errorCallback, callback);
        } else {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    Bitmap bitmap = null;
                    synchronized (OB_LOCKED) {
                        try {
                            // 当前设置的宽高小于0的时候 将会采用默认的宽高
                            if (maxWidth > 0 && maxHeight > 0) {
                                bitmap = BitmapUtils.getBitmap(resource, context, maxWidth, maxHeight, null);
                            } else {
                                // If either size is zero or negative, the decode uses a 960 by 960
                                // limit, but the cache key keeps the values passed in, e.g. -1 and
                                // -1 give "resource7-1-1".
                                bitmap = BitmapUtils.getBitmap(resource, context, 960, 960, null);
                            }
                            // 如果需要缓存，就进行缓存
                            if (isNeedCache && bitmap != null && !bitmap.isRecycled()) {
                                cacheNetworkBitmap(CACHE_RESOURCE + resource + maxWidth + maxHeight, bitmap);
                            }
                            // The view update is posted to the handler, so it does not run on this
                            // worker thread.
                            setBitmapToView(handler, view, bitmap, errorCallback, callback);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Here the error callback runs on the worker thread, while a null
                            // decode reaches the callback on the handler's thread through
                            // setBitmapToView.
                            if (errorCallback != null) {
                                errorCallback.onError(callback);
                            }
                        }
                    }
                }
            }.start();

        }

    }

    /**
     * 通过URL下载并获取的bitmap 本地存在则为从本地加载
     *
     * @param view
     * @param url       imageUrl
     * @param handler
     */
    private void getBitmap(final View view, final Context context, final String url, final Handler handler) {
        // With isNeedCache false, the loaded bitmap is never stored, so each call with this URL
        // decodes again.
        getBitmap(view, context, url, handler, false, -1, -1);
    }

    /**
     * 通过URL下载并获取的bitmap 本地存在则为从本地加载
     *
     * @param view
     * @param url         imageUrl
     * @param handler
     * @param isNeedCache
     */
    private void getBitmap(final View view, final Context context, final String url, final Handler handler,
                           boolean isNeedCache) {
        getBitmap(view, context, url, handler, isNeedCache, -1, -1);
    }

    /**
     * 通过URL下载并获取的bitmap 本地存在则为从本地加载
     *
     * @param view
     * @param url       imageUrl
     * @param handler
     * @param maxWidth  需要加载图片的最大宽度
     * @param maxHeight 需要加载图片的最大高度
     */
    private void getBitmap(final View view, final Context context, final String url, final Handler handler,
                           final boolean isNeedCache, final int maxWidth, final int maxHeight) {

        getBitmap(view, context, url, handler, isNeedCache, maxWidth, maxHeight, null, null);

    }

    /**
     * 通过URL下载并获取的bitmap 本地存在则为从本地加载
     *
     * @param view
     * @param url           imageUrl
     * @param handler
     * @param maxWidth      需要加载图片的最大宽度
     * @param maxHeight     需要加载图片的最大高度
     * @param isNeedCache
     * @param errorCallback
     * @param callback      callback object 错误回调时回传调用者之前所传入的对象 便于区分错误例如 position
     *                      回调接口不为空时为错误回调 如果为空就不会有错误回调
     */
    private void getBitmap(final View view, final Context context, final String url, final Handler handler,
                           final boolean isNeedCache, final int maxWidth, final int maxHeight,
                           final ErrorCallback errorCallback, final Object callback) {
        // With the -1 defaults the key is the url followed by "_-1_-1".
        Bitmap bitmap = getBitmapFromCacheByUrl(url + "_" + maxWidth + "_" + maxHeight);
        if (bitmap != null && !bitmap.isRecycled()) {
            AppLog.i(TAG, "getBitmapByResource  " + "从内存中获取资源文件");
            setBitmapToView(view, bitmap, errorCallback, callback);
        } else {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    Bitmap bitmap = null;
                    synchronized (OB_LOCKED) {
                        try {
                            // 当前设置的宽高小于0的时候 将会采用默认的宽高
                            if (maxWidth > 0 && maxHeight > 0) {
                                bitmap = BitmapUtils.getBitmap(url, maxWidth, maxHeight, null);
                            } else {
                                // Same fallback as the resource loader: zero or negative sizes
                                // decode with a 960 by 960 limit and keep -1 in the key.
                                bitmap = BitmapUtils.getBitmap(url, 960, 960, null);
                            }
                            // The URL is also read as a picture path for its rotation angle, and
                            // only a positive angle rotates the bitmap before caching.
                            int degree = BitmapUtils.readPictureDegree(url);
                            if (degree > 0) {
                                bitmap = BitmapUtils.rotaingImageView(degree, bitmap);
                            }
                            // 如果需要缓存，就进行缓存
                            if (isNeedCache && bitmap != null && !bitmap.isRecycled()) {
                                // The rotated bitmap is cached, so later hits need no second
                                // rotation.
                                cacheNetworkBitmap(url + "_" + maxWidth + "_" + maxHeight, bitmap);
                            }
                            setBitmapToView(handler, view, bitmap, errorCallback, callback);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (errorCallback != null) {
                                errorCallback.onError(callback);
                            }
                        }
                    }
                }
            }.start();
        }

    }

    /**
     * 从内存或本地缓存中获取小图，key为url加后缀
     *
     * @param mContext
     * @param url
     * @param suffix            为了加以区分
     * @param handler
     * @return
     */
    private Bitmap getSmallBitmapFromCache(Context mContext, final String url, String suffix, final Handler handler) {
        String key = url + suffix;
        Bitmap bitmap = getBitmapFromCacheByUrl(key);
        if (bitmap != null && !bitmap.isRecycled()) {
            AppLog.i(TAG, "getBitmapFromCache  " + "从内存中获取资源文件");
        } else {
            // On a memory miss, a local file stored for the same url-plus-suffix key is decoded at
            // 960 by 960. The result is not put into memory, and null comes back when neither
            // exists.
            String filePath = DownloadFileSaveUtil.getUsableCachePath(mContext, key);
            if (filePath != null) {
                bitmap = BitmapUtils.getBitmap(filePath, 960, 960, null);
            }
        }
        return bitmap;
    }

    /**
     * 通过URL获取对应的本地路径 非小图
     *
     * @param mContext
     * @param url
     * @return
     */
    private String getLocalPathByUrl(Context mContext, String url) {
        // An empty suffix makes the lookup key the URL alone, matching full-size downloads.
        return getLocalPathByUrl(mContext, url, "");
    }

    /**
     * 通过URL获取对应的本地路径
     *
     * @param mContext
     * @param url
     * @param suffix   是否是小尺寸图片 小图时需要传入 getBitmapFromCache方法时用到的后缀
     * @return
     */
    private String getLocalPathByUrl(Context mContext, String url, String suffix) {
        String filePath = null;
        DownloadFileSaveUtil.DownloadFileSave dfs = DownloadFileSaveUtil.getFile(mContext, url + suffix);
        // A path is returned only for a finished download record; a missing or unfinished one
        // gives null.
        if (dfs != null && dfs.getDownloaStatus() == DownloadFileSaveUtil.DownloadFileSave.DOWNLOAD_STATUS_FINISH) { // 已经存在本地文件
            filePath = dfs.getFilePath();
        }
        return filePath;
    }

    /**
     * 不需要缓存  传入bitmap  和view对象  设置
     *
     * @param view
     * @param bitmap
     */
    private void setBitmapToView(View view, Bitmap bitmap, ErrorCallback errorCallback, Object callback) {
        // A null or recycled bitmap leaves the view unchanged and calls the error callback if
        // there is one.
        if (bitmap == null || bitmap.isRecycled()) {
            AppLog.e(TAG, "资源已经被释放  无法渲染view");
            if (errorCallback != null) {
                errorCallback.onError(callback);
            }
            return;
        }
        // An ImageView shows the bitmap as its image; any other view gets it wrapped as its
        // background.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(bitmap);
        } else {
            view.setBackgroundDrawable(new BitmapDrawable(bitmap));
        }
    }

    /**
     * 通过handler将bitmap设置到view上
     *
     * @param handler
     * @param view
     * @param bm
     */
    private void setBitmapToView(final Handler handler, final View view, final Bitmap bm, final ErrorCallback errorCllback, final Object callback) {
        // The runnable runs on the handler's thread. An exception while updating the view is only
        // printed and never reaches the error callback.
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    setBitmapToView(view, bm, errorCllback, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * onError gets back the object the caller passed in, such as a list position, so it can tell
     * which load failed.
     */
    public interface ErrorCallback {
        public void onError(Object callback);
    }

    /**
     * 废弃本地缓存的bitmap
     *
     * @param mContext
     * @param url
     */
    public void removeCacheLocalBitmap(Context mContext, String url) {

    }

    /**
     * 废弃本地缓存的bitmap 批量操作
     *
     * @param mContext
     * @param urls
     */
    public void removeCacheLocalBitmap(Context mContext, List<String> urls) {

    }

}
