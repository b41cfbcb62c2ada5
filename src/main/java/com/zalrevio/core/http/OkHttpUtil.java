/*
 * Runs blocking GET requests on one shared OkHttpClient (30 s connect, 60 s read timeouts) and
 * streams a response body into a file. get returns the raw Response, which the caller passes to
 * handleDownloadFile to be written and closed.
 */
package com.zalrevio.core.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Blocking downloads for the offline web packages (call off the main thread).
 */
public class OkHttpUtil {

    public interface ProgressListener {
        void onProgress(long progress, long total);
    }

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    public static Response get(String url) throws IOException {
        // execute blocks until the response headers arrive and throws IOException on network
        // failure; a response with an error status is still returned.
        return CLIENT.newCall(new Request.Builder().url(url).get().build()).execute();
    }

    public static void handleDownloadFile(String filePath, Response response) throws IOException {
        handleDownloadFile(filePath, response, null);
    }

    /**
     * Writes the response body to filePath (replacing it), reporting bytes written and the total
     * (-1 when unknown) to listener. The response is closed afterwards.
     */
    public static void handleDownloadFile(String filePath, Response response, ProgressListener listener) throws IOException {
        File file = new File(filePath);
        if (file.getParentFile() != null) {
            // If mkdirs fails, the failure shows up as the exception from FileOutputStream below.
            file.getParentFile().mkdirs();
        }
        try (ResponseBody body = response.body()) {
            if (body == null) {
                throw new IOException("empty response body");
            }
            // contentLength is -1 when the server sends no length, for example with a chunked
            // body.
            long total = body.contentLength();
            long progress = 0;
            // FileOutputStream truncates an existing file, so a read that fails midway leaves a
            // partial file behind.
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    progress += len;
                    if (listener != null) {
                        // The listener is called on the downloading thread after each chunk of at
                        // most 8192 bytes.
                        listener.onProgress(progress, total);
                    }
                }
            }
        }
    }
}
