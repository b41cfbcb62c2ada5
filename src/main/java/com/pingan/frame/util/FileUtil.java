package com.pingan.frame.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File helpers of the HTTP frame. ROOT_PATH is the frame's temp folder, set by initTempRootPath.
 */
public class FileUtil {

    public static String ROOT_PATH;

    /**
     * Uses the app's external cache folder, or its internal one when there is no external storage.
     */
    public static void initTempRootPath(Context context) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        File root = new File(base, "pingan_temp");
        root.mkdirs();
        ROOT_PATH = root.getAbsolutePath();
    }

    /**
     * Length in bytes; 0 for a missing file or null path.
     */
    public static long getFileLength(String path) {
        return path == null ? 0 : new File(path).length();
    }

    /**
     * Text after the last dot of the name, without any url query, e.g. "a/b.jpg?x=1" gives "jpg";
     * "" when there is none.
     */
    public static String getExtensionName(String name) {
        if (name == null) {
            return "";
        }
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        int dot = name.lastIndexOf('.');
        int slash = name.lastIndexOf('/');
        return dot > slash && dot < name.length() - 1 ? name.substring(dot + 1) : "";
    }

    /**
     * Usable bytes on the storage holding the path (its nearest existing parent); 0 if none.
     */
    public static long getSDFreeSize(String path) {
        if (path == null) {
            return 0;
        }
        File file = new File(path);
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file == null ? 0 : file.getUsableSpace();
    }

    public static String getTimeMillisFileName() {
        return System.currentTimeMillis() + "" + (int) (Math.random() * 1000);
    }

    public static boolean isFile(String path) {
        return path != null && new File(path).isFile();
    }

    /**
     * @param recursive also delete a folder's contents; without it only files and empty folders go
     */
    public static boolean deleteFile(String path, boolean recursive) {
        return path != null && delete(new File(path), recursive);
    }

    private static boolean delete(File file, boolean recursive) {
        File[] children = file.listFiles();
        if (recursive && children != null) {
            for (File child : children) {
                delete(child, true);
            }
        }
        return file.delete();
    }

    /**
     * Writes the bytes to a new time-named file in the folder.
     *
     * @return the file's path, or null when it cannot be written
     */
    public static String saveFile(String folder, String extension, byte[] data) {
        File dir = new File(folder);
        dir.mkdirs();
        File file = new File(dir, getTimeMillisFileName() + (Tools.isEmpty(extension) ? "" : "." + extension));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static long getBitmapLength(Bitmap bitmap) {
        return bitmap == null ? 0 : bitmap.getByteCount();
    }

    /**
     * PNG for "png" (keeps transparency), otherwise JPEG at quality 90.
     */
    public static byte[] compressImageByte(Bitmap bitmap, String extension) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format(extension), 90, out);
        return out.toByteArray();
    }

    public static String compressImagePath(Bitmap bitmap, String folder, String extension) throws IOException {
        File dir = new File(folder);
        dir.mkdirs();
        File file = new File(dir, getTimeMillisFileName() + "." + extension);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format(extension), 90, out);
        }
        return file.getAbsolutePath();
    }

    private static Bitmap.CompressFormat format(String extension) {
        return "png".equalsIgnoreCase(extension) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
    }
}
