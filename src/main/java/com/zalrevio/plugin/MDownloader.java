/*
 * Bridges Cordova actions to the TransferUtils singleton for data downloads, file transfers and
 * cancellation, turning each TransferCallback event into a result on the JavaScript callback.
 * Success results begin with a status code: START first, then PROGRESS (plus PROGRESS_FILE for
 * downloads through transferFile), then SUCCESS. Failures go through callbackError as an array of
 * the raw arguments. Intermediate results and errors are sent after keep(true); the final SUCCESS
 * of the transfer paths is not.
 */
package com.zalrevio.plugin;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.plugin.downloader.SqliteHelper;
import com.zalrevio.plugin.downloader.TransferCallback;
import com.zalrevio.plugin.downloader.TransferUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MDownloader extends BaseCordovaPlugin {
    /**
     * Status codes passed as the first value of each success result, so one callback can carry
     * start, progress and completion events.
     */
    private static final int START = 1;
    private static final int SUCCESS = 2;
    private static final int PROGRESS = 4;
    private static final int PROGRESS_FILE = 5;

    /**
     * Both interrupt actions share one handler. Handled actions return true at once, and their
     * results arrive later through callbacks; returning false reports the action as not handled.
     */
    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        if ("downloadData".equals(action)) {
            // 下载数据
            downloadData(callback, args);
        } else if ("downloadFile".equals(action)) {
            // 下载文件
            transferFile(callback, args, true);
        } else if ("uploadFile".equals(action)) {
            // 上传文件
            transferFile(callback, args, false);
        } else if ("downloadSingleFile".equals(action)) {
            transferSingleFile(callback, args, true);
        } else if ("downloadDataFromFiles".equals(action)) {
            // 下载文件后，再读取文件内的数据返回
            downloadDataFromFiles(callback, args);
        } else if ("interruptDownload".equals(action) || "interruptUpload".equals(action)) {
            interruptDownload(callback, args);
        } else if ("clearCompatibleCache".equals(action)) {
            clearCompatibleCache(callback);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Sends START first, then one final result: SUCCESS on completion, or error code 1001 with the
     * message from TransferUtils.
     */
    private void downloadData(CallbackWrapper callback, JSONArray param) {
        callback.keep(true).success(START, "start");
        TransferUtils.getInstance().downloadData(param, new TransferCallback() {
            @Override
            public void onError(String error) {
                callback.error(1001, error);
            }

            @Override
            public void onComplete() {
                callback.success(SUCCESS, "success");
            }
        });
    }

    /**
     * Serves both downloadFile and uploadFile. isDownload picks the direction and also decides
     * whether each per-file progress event is repeated as PROGRESS_FILE. The Cordova callback id
     * is passed along with the arguments.
     */
    private void transferFile(CallbackWrapper callback, final JSONArray params, final boolean isDownload) {
        TransferUtils.getInstance().transferFile(params, isDownload, callback.callbackContext.getCallbackId(), new TransferCallback() {
            @Override
            public void onStart(JSONObject jsonObject) {
                callback.keep(true).success(START, jsonObject);
            }

            @Override
            public void onComplete() {
                callback.success(SUCCESS, "success");
            }

            @Override
            public void onProgress(JSONObject jsonObject, int completedCount, int totalCount) {
                // completedCount is shifted by one: with completedCount 0 and totalCount 3, the
                // result carries 1 and 3.
                callback.keep(true).success(PROGRESS, jsonObject, completedCount + 1, totalCount);
                if (isDownload) {
                    callback.keep(true).success(PROGRESS_FILE, jsonObject, completedCount + 1, totalCount);
                }
            }

            @Override
            public void onSingleProgress(JSONObject object, int currentSize, int totalSize) {
                // Byte progress reuses the PROGRESS code. It differs from per-file progress only
                // in carrying sizes instead of file counts.
                callback.keep(true).success(PROGRESS, object, currentSize, totalSize);
            }

            @Override
            public void onError(Object object, JSONObject jsonObject) {
                Timber.e("下载失败：" + jsonObject + ", obj:" + object);
                callbackError(callback, object, jsonObject);
            }

            @Override
            public void onError(String error) {
                // A string error is paired with the original request arguments, giving [params,
                // error].
                callbackError(callback, params, error);
            }
        });
    }

    /**
     * Uses the same event mapping as transferFile but has no per-file onProgress, so progress
     * arrives only as byte sizes under PROGRESS. Object errors are not logged here.
     */
    private void transferSingleFile(CallbackWrapper callback, final JSONArray params, final boolean isDownload) {
        TransferUtils.getInstance().transferSingleFile(params, isDownload, callback.callbackContext.getCallbackId(), new TransferCallback() {
            @Override
            public void onStart(JSONObject jsonObject) {
                callback.keep(true).success(START, jsonObject);
            }

            @Override
            public void onComplete() {
                callback.success(SUCCESS, "success");
            }

            @Override
            public void onSingleProgress(JSONObject object, int currentSize, int totalSize) {
                callback.keep(true).success(PROGRESS, object, currentSize, totalSize);
            }

            @Override
            public void onError(Object object, JSONObject jsonObject) {
                callbackError(callback, object, jsonObject);
            }

            @Override
            public void onError(String error) {
                callbackError(callback, params, error);
            }
        });
    }

    /**
     * 下载文件后，再读取文件内的数据返回。
     */
    private void downloadDataFromFiles(final CallbackWrapper callback, final JSONArray param) {
        // Runs off the calling thread. SUCCESS follows as soon as downloadDataFromFile returns,
        // unless the request itself was rejected; failed files are reported one by one first.
        cordova.getThreadPool().submit(() -> {
            // A one-element array lets the anonymous callback set a flag that the enclosing lambda
            // reads afterwards; a plain local would have to stay effectively final.
            final boolean[] failed = {false};
            callback.keep(true).success(START, "start");
            TransferUtils.getInstance().downloadDataFromFile(param, new TransferCallback() {
                @Override
                public void onFilePathCallback(String[] paths) {
                    JSONArray array = new JSONArray();
                    if (paths != null) {
                        for (String path : paths) {
                            array.put(path);
                        }
                    }
                    // Each batch of paths becomes one PROGRESS result; null paths still send an
                    // empty array.
                    callback.keep(true).success(PROGRESS, array);
                }

                @Override
                public void onError(Object object, JSONObject jsonObject) {
                    // Leaves failed unset, unlike the string variant below.
                    callbackError(callback, object, jsonObject);
                }

                @Override
                public void onError(String error) {
                    failed[0] = true;
                    callbackError(callback, param, error);
                }
            });
            if (!failed[0]) {
                callback.keep(true).success(SUCCESS, "success");
            }
        });
    }

    /**
     * The id comes from params[0]; success is sent once interruptDownload returns.
     */
    private void interruptDownload(CallbackWrapper callback, JSONArray params) {
        final String mid = params.optString(0);
        TransferUtils.getInstance().interruptDownload(mid);
        callback.success();
    }

    private void clearCompatibleCache(CallbackWrapper callback) {
        SqliteHelper.clearCompatibleCache();
        callback.success();
    }

    /**
     * Sends all arguments, in order, as one JSON array error after keep(true). For example,
     * callbackError(cb, params, "timeout") yields [params, "timeout"] with params nested. An
     * explicit null array gives an empty error array.
     */
    public static void callbackError(CallbackWrapper callback, Object... args) {
        JSONArray errorArray = new JSONArray();
        if (args != null) {

            for (Object arg : args) {
                errorArray.put(arg);
            }
        }
        callback.keep(true).error(errorArray);
    }
}
