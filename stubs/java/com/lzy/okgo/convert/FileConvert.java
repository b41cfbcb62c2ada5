// Stand-in for OkGo 3.x FileConvert: streams a response body into a file (default folder: external storage /download).
package com.lzy.okgo.convert;

import android.os.Environment;
import android.text.TextUtils;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;

import okhttp3.ResponseBody;

public class FileConvert {
    public interface ProgressListener {
        void onProgress(Progress progress);
    }

    private String folder;
    private String fileName;
    private ProgressListener callback;

    public FileConvert() {
        this(null, null);
    }

    public FileConvert(String folder, String fileName) {
        this.folder = folder;
        this.fileName = fileName;
    }

    public void setCallback(ProgressListener callback) {
        this.callback = callback;
    }

    public File convertResponse(okhttp3.Response response) throws Throwable {
        String url = response.request().url().toString();
        if (TextUtils.isEmpty(folder)) folder = Environment.getExternalStorageDirectory() + "/download/";
        String name = TextUtils.isEmpty(fileName) ? netFileName(response, url) : fileName;
        File dir = new File(folder);
        IOUtils.createFolder(dir);
        File file = new File(dir, name);
        IOUtils.delFileOrFolder(file);
        ResponseBody body = response.body();
        if (body == null) return null;
        // This stub's Progress holds only currentSize and totalSize, so listeners get no fraction
        // or speed, unlike OkGo, whose Progress also carries both.
        Progress progress = new Progress();
        progress.totalSize = body.contentLength();
        byte[] buf = new byte[8192];
        long lastRefresh = 0;
        try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(file)) {
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                progress.currentSize += len;
                long now = System.currentTimeMillis();
                if (callback != null && now - lastRefresh >= 300) {
                    lastRefresh = now;
                    callback.onProgress(progress.copy());
                }
            }
            out.flush();
        }
        if (callback != null) callback.onProgress(progress.copy());
        return file;
    }

    private static String netFileName(okhttp3.Response response, String url) {
        String disposition = response.header("Content-Disposition");
        if (disposition != null) {
            int i = disposition.toLowerCase().indexOf("filename=");
            if (i >= 0) {
                String name = disposition.substring(i + 9).replace("\"", "").trim();
                int end = name.indexOf(';');
                if (end >= 0) name = name.substring(0, end);
                if (!name.isEmpty()) return name;
            }
        }
        String path = url;
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        String name = path.substring(path.lastIndexOf('/') + 1);
        try {
            name = URLDecoder.decode(name, "UTF-8");
        } catch (Exception ignored) {
        }
        return TextUtils.isEmpty(name) ? "unknownfile_" + System.currentTimeMillis() : name;
    }
}
