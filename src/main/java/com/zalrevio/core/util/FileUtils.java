package com.zalrevio.core.util;

import com.zalrevio.core.utils.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File operations of the MAppFile plugin on paths or "file://" urls.
 */
public class FileUtils {

    public static String getAbsolutePath(String path) {
        return FileManager.getAbsolutePath(path);
    }

    public static boolean isExistFile(String path) {
        return path != null && new File(getAbsolutePath(path)).isFile();
    }

    /**
     * Creates (or overwrites) the file with the UTF-8 content, creating missing directories.
     */
    public static void generateFile(File file, String content) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Deletes a file or a whole directory; true when nothing is left.
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    /**
     * Copies a file or directory; false when the source does not exist.
     */
    public static boolean copy(String srcPath, String destPath) throws IOException {
        File src = new File(getAbsolutePath(srcPath));
        if (!src.exists()) {
            return false;
        }
        if (!FileManager.copy(src, new File(destPath))) {
            throw new IOException("copy " + srcPath + " to " + destPath + " failed");
        }
        return true;
    }

    /**
     * Size in bytes of a file, or of everything inside a directory.
     */
    public static long getDirOrFileSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getDirOrFileSize(child);
            }
        }
        return size;
    }
}
