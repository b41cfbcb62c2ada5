/*
 * Turns given or picked files into readable local paths, copying bytes only when needed. copy
 * duplicates one path into another. getFilePathFromUri prefers a path that already exists and
 * falls back to a copy in the cache folder. Both end in write, which streams the input into the
 * target in 8 KB chunks and closes only the output; the callers close their inputs.
 */
package com.zalrevio.library_medio.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {

    public static void copy(String source, String target) throws IOException {
        try (InputStream in = new FileInputStream(source)) {
            write(in, new File(target));
        }
    }

    /**
     * Local path of a picked file: the file itself for file: Uris, the media store path when the
     * provider has one, else a copy of the content in the cache folder.
     */
    public static String getFilePathFromUri(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            // file: Uris return their path directly, whether or not the file exists.
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                String path = column < 0 ? null : cursor.getString(column);
                // The media store's DATA path is used only when this app can read it; otherwise
                // the content is copied below.
                if (path != null && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (IllegalArgumentException ignored) {
            // the provider has no _data column
        }
        // The copy has no extension and is named by timestamp, so each pick adds a new file to the
        // cache folder.
        File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // openInputStream can return null when the provider gives no stream; that case becomes
            // an IOException.
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            write(in, copy);
        }
        return copy.getPath();
    }

    private static void write(InputStream in, File target) throws IOException {
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
