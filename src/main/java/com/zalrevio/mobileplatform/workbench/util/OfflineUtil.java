/*
 * Downloads, caches and unpacks offline web app packages per app id, then tells a caller where the
 * package lives and loads the app's worker script. Requests enter through downloadOfflineApp or
 * getResPath, which both go to openOfflineApp. It either answers at once from files already on
 * disk or queues a DownRunnable on a five-thread pool. The pending-callback map is shared by the
 * queuing side and the worker threads; onFinish and onError remove an entry, so an app id has at
 * most one queued task at a time. Preferences hold two versions per app: the local version of what
 * is unpacked in www, and the cache version of a cache.zip waiting to be unpacked.
 */
package com.zalrevio.mobileplatform.workbench.util;

import android.text.TextUtils;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.core.http.OkHttpUtil;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.libturbojs.TurboAppWorker;
import com.zalrevio.mobileplatform.MyApplication;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import timber.log.Timber;

public class OfflineUtil {

    /**
     * Key prefixes; the app id is appended, so each app keeps its own unpacked version and its own
     * waiting cache.zip version.
     */
    public static final String KEY_LOCAL_VERSION = "SupperLocalVersion";
    public static final String KEY_CACHE_VERSION = "SupperCacheVersion";

    private static OfflineUtil sInstance = null;
    /**
     * Core and maximum pool size are both this value, so up to five packages download at once;
     * further tasks wait in a queue of 100, and once that is full execute rejects the task.
     */
    private static final int maxThread = 5;

    public static String mCurrentAppId;

    /**
     * 下载线程池
     */
    private final ThreadPoolExecutor downloadExecutor = new ThreadPoolExecutor(
            maxThread, maxThread, 60L,
            TimeUnit.SECONDS, new ArrayBlockingQueue<>(100));

    /**
     * 用于标识同一时间，同一App只能下载一次
     */
    private final ConcurrentHashMap<String, Callback> map = new ConcurrentHashMap<>();

    private OfflineUtil() {
        // Lets the core threads end after 60 idle seconds, so the pool holds no threads while
        // nothing is downloading.
        downloadExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * 获取实例
     * @return OfflineUtil
     */
    public static OfflineUtil getInstance() {
        // Creates the instance lazily under the class lock; the outer check skips locking once it
        // exists.
        if (sInstance == null) {
            synchronized (OfflineUtil.class) {
                if (sInstance == null) {
                    sInstance = new OfflineUtil();
                }
            }
        }
        return sInstance;
    }

    /**
     * Task for one app id; mUnzip false means the caller already got the local path, so the
     * package is only downloaded and parked as cache.zip.
     */
    private static class DownRunnable implements Runnable {

        private final String mAppId;
        private final String mUrl;
        private final boolean mUnzip;
        private final String mAppVersion;

        public DownRunnable(String appId, String url, String appVersion, boolean unZip) {
            mAppId = appId;
            mUrl = url;
            mAppVersion = appVersion;
            mUnzip = unZip;
        }

        @Override
        public void run() {

            String appPath = OfflineUtil.getInstance().getAppPath(mAppId);

            // appPath ends with a separator, so these resolve to cache.zip and www inside the
            // app's own folder.
            File www_cache_zip = new File(appPath + "cache.zip");
            File www_unzip_path = new File(appPath + "www");

            //优先从cache.zip中解压一次
            String cacheVersion = SpfUtil.getValue(KEY_CACHE_VERSION+mAppId, "")+"";
            // A cache.zip left for exactly this version is unpacked instead of downloading again.
            // The zip and its version are cleared whether or not unpacking worked; on failure the
            // code falls through to a fresh download.
            if(TextUtils.equals(cacheVersion, mAppVersion)){
                boolean isUnzip = FileManager.unZip(www_cache_zip, www_unzip_path);
                IOUtils.delFileOrFolder(www_cache_zip);
                SpfUtil.setValue(KEY_CACHE_VERSION+mAppId, "");
                if(isUnzip){
                    SpfUtil.setValue(KEY_LOCAL_VERSION+mAppId, mAppVersion);
                    OfflineUtil.getInstance().onFinish(mAppId);
                    return;
                }
            }

            File www_zip = new File(appPath + "www.zip");
            try {
                Response response = OkHttpUtil.get(mUrl);
                // A null, unsuccessful or bodiless response ends the task through onError, which
                // removes the map entry so a later request can queue a new task.
                if (response == null || !response.isSuccessful() || response.body() == null) {
                    Timber.e("离线资源包下载失败！");
                    if (response != null && response.body() != null) {
                        response.close();
                    }
                    OfflineUtil.getInstance().onError(mAppId);
                    return;
                }
                OkHttpUtil.handleDownloadFile(appPath+"www.zip", response);

                //将cordova.js单独解压一次，避免网页没有cordova.js
                File appFilesDir = new File(MyApplication.getInstance().getFilesDir(), "www_cordova.zip");
                // The bundled supper_app.zip asset is copied into the files dir once and then
                // reused by every app.
                if (!appFilesDir.exists()) {
                    FileManager.copyAssets(MyApplication.getInstance(), "supper_app.zip", appFilesDir);
                }

                File cordovaJs = new File(www_unzip_path, "cordova.js");
                // The bundle is unpacked into www only while www has no cordova.js yet, such as on
                // an app's first download.
                if (!cordovaJs.exists()) {
                    if (!FileManager.unZip(appFilesDir, www_unzip_path)) {
                        OfflineUtil.getInstance().onError(mAppId);
                        return;
                    }
                }

                // Example: with mUnzip true and mCurrentAppId "b", task "a" unpacks into www now;
                // task "b", or any task with mUnzip false, takes the else branch and waits as
                // cache.zip.
                if(mUnzip && !TextUtils.equals(mCurrentAppId, mAppId)){
                    // 解压下载好的zip文件
                    boolean isUnzip = FileManager.unZip(www_zip, www_unzip_path);
                    if (!isUnzip) {
                        OfflineUtil.getInstance().onError(mAppId);
                        return;
                    }

                    // The local version is written only after a successful unpack, so a failed
                    // unpack keeps the old version and a later request downloads again.
                    SpfUtil.setValue(KEY_LOCAL_VERSION+mAppId, mAppVersion);
                    OfflineUtil.getInstance().onFinish(mAppId);
                }else{
                    // Recording the cache version makes the next openOfflineApp skip its fast path
                    // and queue a task, whose run unpacks this cache.zip first.
                    www_zip.renameTo(www_cache_zip);
                    SpfUtil.setValue(KEY_CACHE_VERSION+mAppId, mAppVersion);
                    if (mUnzip) {
                        OfflineUtil.getInstance().onFinish(mAppId);
                    } else {
                        // The caller was already answered, so the entry is dropped without a
                        // callback and without reloading the worker.
                        OfflineUtil.getInstance().map.remove(mAppId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                OfflineUtil.getInstance().onError(mAppId);
            } finally {
                // Runs on every exit; after a successful rename there is nothing left at this
                // path.
                IOUtils.delFileOrFolder(www_zip);
            }
        }

        /**
         * Equality and hash use only the app id.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DownRunnable that = (DownRunnable) o;
            return mAppId.equals(that.mAppId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mAppId);
        }
    }

    /**
     * No-op callback used when a caller passes none, so results are reported without null checks.
     */
    private final Callback callback = new Callback() {
    };

    /**
     * 获取离线包存放位置
     * @param appId -> appId
     * @return path -> root
     */
    public String getAppPath(String appId) {
        // Example: app "a" gives <filesDir>/apps_data/a/, and the trailing separator lets callers
        // append file names directly.
        return MyApplication.getInstance().getFilesDir().getAbsolutePath()
                + File.separator + "apps_data"
                + File.separator + appId
                + File.separator;
    }

    /**
     * 获取本地离线APP的indexPath
     * @param appId -> appId
     * @return path -> indexUrl
     */
    public String getAppIndexPath(String appId) {
        return getAppPath(appId) + "www" + File.separator + "index.html";
    }

    /**
     * 下载APP
     * @param appId appId
     * @param url 离线资源包url
     * @param version appVersion
     * @param microAppType 应用类型
     */
    public void downloadOfflineApp(String appId, String url, String version, int microAppType) {
        // Passes forResOnly false and the no-op callback, so the outcome shows only as files on
        // disk and a loaded worker.
        openOfflineApp(appId, url, false, version, microAppType, callback);
    }

    /**
     * 获取离线包资源路径
     * @param appId appId
     * @param url 资源包url
     * @param version appVersion
     * @param callback 下载回调
     */
    public void getResPath(String appId, String url, String version, int microAppType, Callback callback) {
        // forResOnly true lets openOfflineApp hand back an existing local path at once and refresh
        // it in the background.
        openOfflineApp(appId, url, true, version, microAppType, callback);
    }

    private void openOfflineApp(String appId, String resZipUrl, boolean forResOnly, String appVersion, int microAppType, Callback needCallback) {
        Callback resultCall = needCallback == null ? callback : needCallback;

        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appVersion)) {
            resultCall.onError();
            return;
        }

        //如果index.html文件存在 且 版本号相同 则无需下载
        File indexFile = new File(getAppIndexPath(appId));
        String fileVersion = "" + SpfUtil.getValue(KEY_LOCAL_VERSION+appId, "");
        String cacheVersion = "" + SpfUtil.getValue(KEY_CACHE_VERSION+appId, "");

        // Fast path: index.html exists, the unpacked version matches and no cache.zip of that
        // version waits. Example: local "2", cache empty, wanted "2" answers at once; cache "2"
        // forces a task so the cached zip gets unpacked.
        if (indexFile.exists() && TextUtils.equals(fileVersion, appVersion) && !TextUtils.equals(cacheVersion, appVersion)) {
            resultCall.onFinish(getAppPath(appId));
            loadTurboWorker(appId, false);
        } else {
            String downUrl = resZipUrl;
            // An empty url falls back to the last url stored for this app; a given url is stored
            // for that later fallback.
            if (TextUtils.isEmpty(resZipUrl)) {
                downUrl = "" + SpfUtil.getValue("SupperBack" + appId, "");
            } else {
                SpfUtil.setValue("SupperBack" + appId, resZipUrl);
            }

            if (TextUtils.isEmpty(downUrl)) {
                resultCall.onError();
                return;
            }

            boolean needUnzip = true;
            //仅获取资源路径且本地已有资源时先返回本地路径，后台下载但不解压
            if(forResOnly && microAppType != 1 && indexFile.exists()
                    && !TextUtils.equals(cacheVersion, appVersion)){
                needUnzip = false;
                resultCall.onFinish(getAppPath(appId));
            }

            //线程池正在执行下载任务
            if (map.put(appId, resultCall) == null) {
                downloadExecutor.execute(new DownRunnable(appId, downUrl, appVersion, needUnzip));
            }
        }
    }

    private void onFinish(String appId) {
        // Removing before calling makes each stored callback fire at most once; after a finished
        // download the worker script is reloaded, not loaded.
        Callback callback = map.remove(appId);
        if (callback != null) {
            callback.onFinish(getAppPath(appId));
            loadTurboWorker(appId, true);
        }
    }

    private void loadTurboWorker(String appId, boolean hasUpdate) {
        // A missing worker/index.js is only logged; the app still counts as finished.
        File js = new File(getAppPath(appId), "www/worker/index.js");
        if(js.exists() && js.isFile()){
            if(hasUpdate){
                TurboAppWorker.getInstance().reload(appId, js.getAbsolutePath());
            }else{
                TurboAppWorker.getInstance().load(appId, js.getAbsolutePath());
            }
        }else{
            Timber.d("%s not exists", js);
        }
    }

    private void onError(String appId) {
        // Removes the entry like onFinish but touches no worker script.
        Callback callback = map.remove(appId);
        if (callback != null) {
            callback.onError();
        }
    }

    /**
     * Both methods default to doing nothing, so implementers override only what they need.
     */
    public interface Callback {
        default void onFinish(String filePath) {
        }

        default void onError() {
        }
    }
}
