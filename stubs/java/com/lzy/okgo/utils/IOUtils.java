// Stand-in for OkGo 3.x IOUtils: quiet close and file/folder create/delete helpers.
package com.lzy.okgo.utils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class IOUtils {
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    public static boolean createFile(File file) {
        if (file == null) return false;
        if (file.exists()) {
            if (file.isFile()) return true;
            delFileOrFolder(file);
        }
        createFolder(file.getParentFile());
        try {
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean createFolder(String path) {
        return path != null && createFolder(new File(path));
    }

    public static boolean createFolder(File dir) {
        if (dir == null) return false;
        if (dir.exists()) {
            if (dir.isDirectory()) return true;
            dir.delete();
        }
        return dir.mkdirs();
    }

    public static boolean delFileOrFolder(String path) {
        return path != null && delFileOrFolder(new File(path));
    }

    public static boolean delFileOrFolder(File file) {
        if (file == null || !file.exists()) return true;
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) for (File f : children) delFileOrFolder(f);
        return file.delete();
    }
}
