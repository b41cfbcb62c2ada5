/*
 * Downloads a web-content archive from a URL, unzips it into the app's web directory, and then
 * rewrites meta tags in that directory's index.html from a bundled variables.json asset. onExecute
 * validates the URL and starts an OkGo download into the temp directory, which reports progress as
 * event 1. The downloaded file then goes to Runner on the thread pool, which unzips it and calls
 * injectMeta before reporting event 2 or an error. The isDownloading flag is shared by the plugin
 * thread, the OkGo callbacks and Runner; it is cleared only when a download fails or Runner
 * finishes.
 */
package com.zalrevio.plugin;

import android.app.Activity;
import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;
import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.StrUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import timber.log.Timber;

public class HotUpdatePlugin extends BaseCordovaPlugin {

    /**
     * volatile because the flag is written on the OkGo callback and pool threads and read by
     * onExecute.
     */
    private volatile boolean isDownloading = false;

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        if ("downloadWebContent".equalsIgnoreCase(action)) {
            String url = args.getString(0);
            // Accepts only non-empty URLs that start with "http", which admits both http and https
            // schemes.
            if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
                callback.error("不合法的url地址");
            } else {
                // A request made while another download is running is only logged; no success or
                // error is sent for it.
                if (isDownloading) {
                    Timber.e("当前有下载任务正在进行");
                } else {
                    // The flag is set before the asynchronous request starts, so a second call
                    // arriving immediately is already rejected.
                    isDownloading = true;
                    downloadWebContent(url);
                }
            }
            return true;
        }
        return false;
    }

    private void downloadWebContent(String url) {
        OkGo.<File>get(url).tag(this).execute(new FileCallback(FileManager.getTempDir(activity).getPath(), null) {
            @Override
            public void onStart(Request<File, ? extends Request> request) {
                isDownloading = true;
            }

            @Override
            public void downloadProgress(Progress progress) {
                // Progress is the downloaded fraction with two decimals; for example, 512 of 2048
                // bytes is sent as "0.25".
                callback.keep(true).success(1, String.format(Locale.getDefault(), "%.2f", progress.currentSize * 1.0f / progress.totalSize));
            }

            @Override
            public void onSuccess(Response<File> response) {
                // Unzipping and editing the HTML run on the Cordova thread pool, not on the
                // download callback.
                cordova.getThreadPool().submit(new Runner(response.body()));
            }

            @Override
            public void onError(Response<File> response) {
                // The response message is preferred, with the exception's message as the fallback
                // when it is empty.
                String error = TextUtils.isEmpty(response.message()) ? response.getException().getMessage() : response.message();
                callback.error(response.code(), error);
                isDownloading = false;
            }
        });
    }

    private class Runner implements Runnable {

        private File file;

        Runner(File file) {
            this.file = file;
        }

        @Override
        public void run() {
            String webDir = getWebDir(activity);
            boolean res = FileManager.unZip(file, new File(webDir));
            if (res) {
                // A missing variables.json and a successful injection report the same completion
                // event; only an injection failure produces an error.
                injectMeta(activity, new OnInjectMetaCallback() {
                    @Override
                    public void onMetaFileNotFound() {
                        callback.success(2, "热更新完成");
                    }

                    @Override
                    public void onSuccess() {
                        callback.success(2, "热更新完成");
                    }

                    @Override
                    public void onError(String message) {
                        callback.error(message);
                    }
                });
            } else {
                // Unzip failure reports the archive path and skips meta injection entirely.
                callback.error(file.getPath() + " 文件解压失败");
            }
            // Cleared once every outcome of the unzip step has been reported, which allows the
            // next download.
            isDownloading = false;
        }
    }

    /**
     * Uses a subdirectory named by the stored identifier when there is one, otherwise the www
     * directory itself; for example, identifier "app1" gives the "app1" folder inside the www
     * directory.
     */
    public static String getWebDir(Activity activity) {
        String identifier = PrefsHelper.getPrefs(AppPrefs.class).getIdentifier();
        String dirName = TextUtils.isEmpty(identifier) ? FileManager.getWwwDir(activity) : new File(FileManager.getWwwDir(activity), identifier).getAbsolutePath();
        return dirName;
    }

    /**
     * Reports one of three outcomes of injectMeta; the caller can pass null to ignore them.
     */
    public interface OnInjectMetaCallback {
        void onMetaFileNotFound();
        void onSuccess();
        void onError(String message);
    }

    /**
     * Copies each non-empty key and value from the variables.json asset into index.html as a meta
     * tag, updating a tag with the same name or appending a new one to the head, and then rewrites
     * the file.
     */
    public static void injectMeta(Activity activity, OnInjectMetaCallback callback) {
        InputStream inStream;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        StringBuilder result = new StringBuilder();
        Map<String, String> metas = new HashMap<>();
        try {
            // A missing asset is not treated as an error; it ends early without touching
            // index.html.
            inStream = activity.getAssets().open("variables.json");
        } catch (IOException e) {
            if (callback != null) callback.onMetaFileNotFound();
            return;
        }
        OutputStreamWriter osw = null;
        BufferedWriter bufferWriter = null;
        try {
            inputStreamReader = new InputStreamReader(inStream, Charset.forName("UTF-8"));
            bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line);
            }
            // Lines are joined without separators and parsed as one JSON object.
            JSONObject inObj = new JSONObject(result.toString());
            Iterator<String> iterator = inObj.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = inObj.optString(key);
                // Skips empty values and the text "null", which optString yields for a JSON null,
                // so such keys never overwrite existing tags.
                if (!TextUtils.isEmpty(value) && !"null".equals(value)) {
                    metas.put(key, value);
                }
            }
            File indexFile = new File(getWebDir(activity), "index.html");
            Document doc = Jsoup.parse(indexFile, "UTF-8");
            Element head = doc.head();
            for (Map.Entry<String, String> entry : metas.entrySet()) {
                String name = entry.getKey();
                String content = entry.getValue();
                boolean exist = false;
                // Only the first meta tag whose name matches is updated. For example, with
                // {"apiBase":"x"}, an existing apiBase tag whose content is "y" becomes "x", and a
                // missing tag is appended.
                for (Element meta : head.select("meta")) {
                    String metaName = meta.attr("name");
                    String metaContent = meta.attr("content");
                    if (name.equals(metaName)) {
                        if (!content.equals(metaContent)) {
                            meta.attr("content", content);
                        }
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    head.appendElement("meta").attr("name", name).attr("content", content);
                }
            }
            // Overwrites index.html with the whole serialised document, including any parts that
            // were not changed.
            osw = new OutputStreamWriter(new FileOutputStream(indexFile), Charset.forName("UTF-8"));
            bufferWriter = new BufferedWriter(osw);
            bufferWriter.write(doc.toString());
            // The writer is closed before success is reported, so the file contents are flushed by
            // the time the callback runs.
            bufferWriter.close();
            if (callback != null) callback.onSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) callback.onError(StrUtils.transformThrowable(e));
        } finally {
            // Closes every stream quietly in reverse order of opening; streams already closed or
            // never opened are handled here as well.
            IOUtils.closeQuietly(bufferWriter);
            IOUtils.closeQuietly(osw);
            IOUtils.closeQuietly(bufferedReader);
            IOUtils.closeQuietly(inputStreamReader);
            IOUtils.closeQuietly(inStream);
        }
    }
}
