/*
 * Helps save media: it picks and creates the folder for saved images and copies one file to
 * another.
 */
package com.zalrevio.media_browser.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

public class FileHelper {

    /**
     * Folder that saved images go into: the configured one, else Pictures/&lt;app label&gt;.
     */
    public static String imageCacheDir(Context context, String dir) {
        File folder = TextUtils.isEmpty(dir)
                ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getApplicationInfo().loadLabel(context.getPackageManager()).toString())
                : new File(dir);
        // A failed mkdirs is only logged. The path is still returned, so a caller may get a folder
        // that does not exist.
        if (!folder.exists() && !folder.mkdirs()) {
            Timber.e("cannot create %s", folder);
        }
        return folder.getAbsolutePath();
    }

    public static boolean copy(File source, File target) {
        // try-with-resources closes both streams. On any IOException the error is logged and false
        // is returned, and a partly written target may remain.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            // Copies 8 KB at a time until read returns -1 at end of file.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            Timber.e(e);
            return false;
        }
    }
}
