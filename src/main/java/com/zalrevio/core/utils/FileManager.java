/*
 * Resolves and prepares local storage for the Cordova shell and moves bytes into it. Paths from a
 * page become plain file paths, the web root and a temp dir are placed under the app's private
 * storage, and bundled assets, zip archives and files or directory trees are copied in. Every copy
 * goes through copyStream, which moves data in 8 KB chunks and closes neither stream; each caller
 * opens and closes its own streams with try-with-resources. unZip and copy log a failure and
 * return false, while copyAssets passes the IOException to its caller.
 */
package com.zalrevio.core.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import timber.log.Timber;

/**
 * Files of the Cordova shell: the web root (files/www), a temp dir, assets, zips and copies.
 */
public class FileManager {

    /**
     * A file path from a path or a "file://" url given by a web page.
     */
    public static String getAbsolutePath(String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("file://")) {
            return Uri.parse(path).getPath();
        }
        return path;
    }

    public static String getWwwDir(Context context) {
        // Only builds the path; unlike getTempDir it does not create the directory.
        return new File(context.getFilesDir(), "www").getAbsolutePath();
    }

    public static File getTempDir(Context context) {
        File dir = new File(context.getCacheDir(), "temp");
        // Created on each call so callers can write into it at once; an existing directory is left
        // as it is.
        dir.mkdirs();
        return dir;
    }

    public static void copyAssets(Context context, String assetName, File dest) throws IOException {
        // Creates missing parent folders so the FileOutputStream can open; a bare file name has no
        // parent and skips this.
        if (dest.getParentFile() != null) {
            dest.getParentFile().mkdirs();
        }
        try (InputStream in = context.getAssets().open(assetName); OutputStream out = new FileOutputStream(dest)) {
            copyStream(in, out);
        }
    }

    /**
     * Extracts the zip into destDir (created if needed), replacing files of the same name. Entries
     * pointing outside destDir fail the whole unzip.
     */
    public static boolean unZip(File zipFile, File destDir) {
        if (zipFile == null || !zipFile.isFile()) {
            return false;
        }
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            // The trailing separator makes the prefix test exact: with destDir /a/www, an entry
            // resolving to /a/www2/x does not start with "/a/www/" and is rejected.
            String destPath = destDir.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Canonicalising resolves ".." segments, so an entry named "../x" lands outside
                // destDir and stops the loop; files written before that stay on disk.
                File target = new File(destDir, entry.getName());
                if (!target.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("bad zip entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // A file entry may come before any entry for its folder, so each file creates
                    // its own parents.
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        // ZipInputStream reports end of stream at the end of the current entry, so
                        // copyStream copies just this entry and leaves the zip open for
                        // getNextEntry.
                        copyStream(in, out);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            Timber.e(e, "unZip %s", zipFile);
            return false;
        }
    }

    /**
     * Copies a file, or a directory with its content, to dest.
     */
    public static boolean copy(File src, File dest) {
        if (src.isDirectory()) {
            dest.mkdirs();
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Stops at the first child that fails and returns false; the children copied
                    // before it stay in dest.
                    if (!copy(child, new File(dest, child.getName()))) {
                        return false;
                    }
                }
            }
            return true;
        }
        if (dest.getParentFile() != null) {
            dest.getParentFile().mkdirs();
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            copyStream(in, out);
            return true;
        } catch (IOException e) {
            Timber.e(e, "copy %s", src);
            return false;
        }
    }

    static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Nothing is flushed or closed here; the callers' try-with-resources close both streams.
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
