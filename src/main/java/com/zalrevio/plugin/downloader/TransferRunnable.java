/*
 * Transfers one file over HTTP with an OkHttpClient for TransferUtils, which calls run() on its
 * own thread and then reads getError(). run resolves the item's path and then takes one of two
 * routes. A download streams the response into a temporary sibling file and renames it over the
 * target. An upload posts the file as a multipart form. A shared AtomicBoolean lets another thread
 * stop the transfer, and the optional Progress receives byte counts.
 */
package com.zalrevio.plugin.downloader;

import com.zalrevio.core.utils.FileManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Moves one file: {"url", "path"} downloads url to path; for an upload the file at path is posted
 * to url as multipart part "name" (default "file") with the string fields of "params".
 */
public class TransferRunnable implements Runnable {
    /**
     * Receives the bytes moved so far and the expected total; when the server sends no length,
     * total equals current.
     */
    public interface Progress {
        void onProgress(long current, long total);
    }

    private final OkHttpClient client;
    private final JSONObject item;
    private final boolean download;
    private final AtomicBoolean interrupted;
    private final Progress progress;
    /**
     * Set by run() when anything fails and left null on success, so it means nothing until run()
     * has returned.
     */
    private Exception error;

    public TransferRunnable(OkHttpClient client, JSONObject item, boolean download, AtomicBoolean interrupted, Progress progress) {
        this.client = client;
        this.item = item;
        this.download = download;
        this.interrupted = interrupted;
        this.progress = progress;
    }

    public Exception getError() {
        return error;
    }

    @Override
    public void run() {
        // Every failure, including bad input, is stored in error instead of thrown, so a caller
        // looping over several items can report each one and go on.
        try {
            String url = item.optString("url");
            String path = FileManager.getAbsolutePath(item.optString("path"));
            // An empty url or an unresolved path fails before any network call is made.
            if (url.isEmpty() || path == null || path.isEmpty()) {
                throw new IllegalArgumentException("参数错误");
            }
            if (download) {
                download(url, new File(path));
            } else {
                upload(url, new File(path));
            }
        } catch (Exception e) {
            error = e;
        }
    }

    private void download(String url, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        // Data goes to "<target>.tmp" first, so the target is replaced only after the whole body
        // has been read.
        File temp = new File(target.getPath() + ".tmp");
        InputStream in = null;
        OutputStream out = null;
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code());
            }
            // contentLength is -1 when the server sends no length.
            long total = response.body().contentLength();
            in = response.body().byteStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            long current = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Checked after each read, so an interrupt takes effect within one 8 KB chunk, and
                // the chunk just read is not written.
                if (interrupted.get()) {
                    throw new IOException("已中断");
                }
                out.write(buffer, 0, n);
                current += n;
                if (progress != null) {
                    // With an unknown length the reported total is current itself, e.g. (16384,
                    // 16384), so a percentage computed from it is 100 throughout.
                    progress.onProgress(current, total < 0 ? current : total);
                }
            }
        } finally {
            // The streams are closed here, before the rename below, so the temp file is complete
            // and released when it is moved.
            close(in);
            close(out);
        }
        // By && and || precedence this throws when an existing target cannot be deleted (the
        // rename is then not tried) or when the rename itself fails.
        if (target.exists() && !target.delete() || !temp.renameTo(target)) {
            throw new IOException("cannot write " + target);
        }
    }

    private void upload(String url, File file) throws IOException {
        if (!file.isFile()) {
            throw new IOException("文件不存在");
        }
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(item.optString("name", "file"), file.getName(),
                        RequestBody.create(file, MediaType.parse("application/octet-stream")));
        JSONObject params = item.optJSONObject("params");
        if (params != null) {
            for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                String key = keys.next();
                body.addFormDataPart(key, params.optString(key));
            }
        }
        // Interruption is checked only once, before the request; a post already sent runs to its
        // end.
        if (interrupted.get()) {
            throw new IOException("已中断");
        }
        try (Response response = client.newCall(new Request.Builder().url(url).post(body.build()).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            // Uploads report progress just once, after a successful response, as (length, length).
            if (progress != null) {
                progress.onProgress(file.length(), file.length());
            }
        }
    }

    /**
     * Closes quietly: a null argument is skipped and an IOException from close is dropped.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
