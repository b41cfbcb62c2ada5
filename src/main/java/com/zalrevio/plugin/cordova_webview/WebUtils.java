/*
 * Downloads or decodes an image on a new background thread and writes it to the public Pictures
 * folder. It then returns to the UI thread to hide the progress bar, register the file with the
 * album through MediaHelper, and show a success or failure toast. Any exception while writing
 * leaves the file null, which leads to the failure toast.
 */
package com.zalrevio.plugin.cordova_webview;

import android.app.Activity;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalrevio.media_browser.util.MediaHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

public class WebUtils {
    /**
     * Created on the first download and shared by later ones; the lock in writeImage keeps
     * parallel saves from creating two clients.
     */
    private static OkHttpClient client;

    /**
     * Saves the image of a page (http(s) URL or data: URI) into Pictures and adds it to the album,
     * showing progressBar while it works.
     */
    public static void saveImage(final Activity activity, final ProgressBar progressBar, final String url) {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        new Thread(() -> {
            File file = null;
            try {
                file = writeImage(url);
            } catch (Exception e) {
                Timber.e(e);
            }
            final File saved = file;
            activity.runOnUiThread(() -> {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (saved != null) {
                    MediaHelper.syncToAlbum(activity, saved);
                    Toast.makeText(activity, "已保存到相册", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, "保存失败", Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    private static File writeImage(String url) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // Named by the current time in milliseconds with a .jpg suffix, whatever the image's real
        // format.
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        if (url.startsWith("data:")) {
            // Everything after the first comma of the data: URI is taken as the Base64 payload.
            byte[] bytes = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            return file;
        }
        synchronized (WebUtils.class) {
            if (client == null) {
                client = new OkHttpClient();
            }
        }
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            // A non-2xx status or a missing body throws, which saveImage turns into the failure
            // toast.
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code());
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        }
        return file;
    }
}
