/*
 * Runs the plugin's transfers, batch and single file moves and loading JSON data into a database,
 * and reports each through a TransferCallback. Before being queued on a cached thread pool, a
 * batch or single transfer registers a flag under its id in running. It then runs each file
 * through TransferRunnable on that worker thread. interruptDownload sets the flag, and the worker
 * removes the entry when it ends. downloadData also runs on the pool, while downloadDataFromFile
 * runs on the calling thread with a flag interruptDownload cannot reach.
 */
package com.zalrevio.plugin.downloader;

import com.zalrevio.core.utils.FileManager;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transfers of the MDownloader plugin. Request shapes (args[0]):
 * downloadData {"url", "dbName", "compatible", "transact"}: the JSON at url is written into the
 * database by SqliteHelper; transferFile {"id", "files": [{"url", "path"}, ...]};
 * transferSingleFile {"id", "url", "path"}; downloadDataFromFile {"dbName", "compatible",
 * "transact", "files": [{"url", "path"}, ...]}: each file is fetched, then read into the database.
 * A transfer is interrupted by its "id" (the callback id when no id is given).
 */
public class TransferUtils {
    /**
     * Volatile so the double-checked lazy creation in getInstance publishes a fully built object
     * to other threads.
     */
    private static volatile TransferUtils instance;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * A cached pool gives each queued transfer a thread, so transfers run concurrently.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Maps a transfer id to the flag its TransferRunnable polls; a second transfer with the same
     * id replaces the first one's flag, so interruptDownload then reaches only the latest.
     */
    private final Map<String, AtomicBoolean> running = new ConcurrentHashMap<>();

    public static TransferUtils getInstance() {
        if (instance == null) {
            synchronized (TransferUtils.class) {
                if (instance == null) {
                    instance = new TransferUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Validation failures are reported synchronously through onError(String) before any thread is
     * used; otherwise onComplete or onError is called later from the pool thread.
     */
    public void downloadData(JSONArray params, TransferCallback callback) {
        final JSONObject request = params.optJSONObject(0);
        if (request == null || request.optString("url").isEmpty() || request.optString("dbName").isEmpty()) {
            callback.onError("参数错误");
            return;
        }
        executor.execute(() -> {
            try (Response response = client.newCall(new Request.Builder().url(request.optString("url")).build()).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    callback.onError("HTTP " + response.code());
                    return;
                }
                SqliteHelper.readJson(request.optString("dbName"), response.body().byteStream(),
                        request.optBoolean("compatible"), request.optBoolean("transact", true));
                callback.onComplete();
            } catch (Exception e) {
                callback.onError(message(e));
            }
        });
    }

    public void transferFile(JSONArray params, boolean isDownload, String callbackId, TransferCallback callback) {
        final JSONObject request = params.optJSONObject(0);
        final JSONArray files = request == null ? null : request.optJSONArray("files");
        if (files == null || files.length() == 0) {
            callback.onError("参数错误");
            return;
        }
        // Falls back to the callback id when the request carries no id, so the transfer can then
        // be interrupted by the callback id.
        final String id = request.optString("id", callbackId);
        // Registered before the task is queued, so interruptDownload works as soon as this method
        // returns.
        final AtomicBoolean interrupted = register(id);
        executor.execute(() -> {
            callback.onStart(request);
            int total = files.length();
            // An interrupt fails the file in progress with the interrupt message and stops the
            // loop; later files get no callback, but onComplete still runs.
            for (int i = 0; i < total && !interrupted.get(); i++) {
                JSONObject item = files.optJSONObject(i);
                if (item == null) {
                    // Entries that are not objects are reported with code 1001 and the raw entry,
                    // and the batch goes on.
                    callback.onError(files.opt(i), errorJSON(1001, "参数错误"));
                    continue;
                }
                TransferRunnable runnable = new TransferRunnable(client, item, isDownload, interrupted, null);
                runnable.run();
                if (runnable.getError() != null) {
                    callback.onError(item, errorJSON(-1, message(runnable.getError())));
                } else {
                    // i is the 0-based index, not a count: for 3 files the successes report 0, 1
                    // and 2 with total 3, and a failed file skips its index.
                    callback.onProgress(item, i, total);
                }
            }
            running.remove(id);
            callback.onComplete();
        });
    }

    public void transferSingleFile(JSONArray params, boolean isDownload, String callbackId, TransferCallback callback) {
        final JSONObject item = params.optJSONObject(0);
        if (item == null) {
            callback.onError("参数错误");
            return;
        }
        final String id = item.optString("id", callbackId);
        final AtomicBoolean interrupted = register(id);
        executor.execute(() -> {
            callback.onStart(item);
            // A one-element array lets the lambda update it; -1 makes the first report always
            // pass.
            final int[] lastPercent = {-1};
            TransferRunnable runnable = new TransferRunnable(client, item, isDownload, interrupted, (current, total) -> {
                // Reports only when the whole percent changes: with total 1,000,000 and 8192-byte
                // chunks, 8192 gives 0 and 16384 gives 1. With an unknown length, total equals
                // current, so only the first chunk is reported.
                int percent = total > 0 ? (int) (current * 100 / total) : 0;
                if (percent != lastPercent[0]) {
                    lastPercent[0] = percent;
                    callback.onSingleProgress(item, (int) current, (int) total);
                }
            });
            runnable.run();
            // The id is freed before the outcome is reported; an interrupted transfer ends through
            // onError with the interrupt message.
            running.remove(id);
            if (runnable.getError() != null) {
                callback.onError(item, errorJSON(-1, message(runnable.getError())));
            } else {
                callback.onComplete();
            }
        });
    }

    /**
     * Runs on the caller's thread; reports the local paths of the files read into the database.
     */
    public void downloadDataFromFile(JSONArray params, TransferCallback callback) {
        JSONObject request = params.optJSONObject(0);
        JSONArray files = request == null ? null : request.optJSONArray("files");
        if (files == null || request.optString("dbName").isEmpty()) {
            callback.onError("参数错误");
            return;
        }
        List<String> paths = new ArrayList<>();
        // A fresh flag that is never put into running, so interruptDownload cannot stop these
        // downloads.
        AtomicBoolean interrupted = new AtomicBoolean();
        for (int i = 0; i < files.length(); i++) {
            JSONObject item = files.optJSONObject(i);
            if (item == null) {
                // Non-object entries are skipped without any callback.
                continue;
            }
            String path = FileManager.getAbsolutePath(item.optString("path"));
            // Items without a url are read straight from their local path; a failed download skips
            // the database step for that item.
            if (!item.optString("url").isEmpty()) {
                TransferRunnable runnable = new TransferRunnable(client, item, true, interrupted, null);
                runnable.run();
                if (runnable.getError() != null) {
                    callback.onError(item, errorJSON(-1, message(runnable.getError())));
                    continue;
                }
            }
            try {
                SqliteHelper.readJson(request.optString("dbName"), new FileInputStream(path),
                        request.optBoolean("compatible"), request.optBoolean("transact", true));
                // Only files read without error are listed, so the array passed to
                // onFilePathCallback may be shorter than files, and it is empty for an empty files
                // array.
                paths.add(path);
            } catch (Exception e) {
                callback.onError(item, errorJSON(-1, message(e)));
            }
        }
        callback.onFilePathCallback(paths.toArray(new String[0]));
    }

    /**
     * Unknown or finished ids are ignored; a running download notices the flag after its next
     * chunk, and an upload only if its request has not been sent yet.
     */
    public void interruptDownload(String id) {
        AtomicBoolean interrupted = running.get(id);
        if (interrupted != null) {
            interrupted.set(true);
        }
    }

    private AtomicBoolean register(String id) {
        AtomicBoolean interrupted = new AtomicBoolean();
        running.put(id, interrupted);
        return interrupted;
    }

    /**
     * Uses the cause's message when there is a cause and falls back to toString() when the message
     * is null, so the result is never null.
     */
    private static String message(Throwable e) {
        Throwable cause = e.getCause() != null ? e.getCause() : e;
        return cause.getMessage() != null ? cause.getMessage() : cause.toString();
    }

    /**
     * Builds the {code, message} object passed to onError; a failing put is dropped, leaving a
     * partial object.
     */
    private static JSONObject errorJSON(int code, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("message", message);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
