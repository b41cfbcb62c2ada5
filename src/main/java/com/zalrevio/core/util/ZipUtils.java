/*
 * Builds a zip archive from files and directories, walking directories recursively and naming each
 * entry by its path below the top-level item it came from.
 */
package com.zalrevio.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Zips the files and directories (each as a top-level entry by its name) into zipFile.
     */
    public static void zip(File zipFile, File[] files) throws IOException {
        if (zipFile.getParentFile() != null) {
            zipFile.getParentFile().mkdirs();
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                if (!file.exists()) {
                    // One missing input aborts the whole zip, and the file written so far is left
                    // in place.
                    throw new IOException(file.getPath() + " not exists");
                }
                add(out, file, file.getName());
            }
        }
    }

    private static void add(ZipOutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            // A directory gets its own entry ending in "/", so empty directories are kept.
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // For example, a directory "www" that holds "css/a.css" gives the entries
                    // "www/", "www/css/" and "www/css/a.css".
                    add(out, child, name + "/" + child.getName());
                }
            }
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
        // The entry is closed only after its input stream has been read to the end and closed.
        out.closeEntry();
    }
}
