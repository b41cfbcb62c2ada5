package com.zalrevio.util;

import com.zalrevio.core.util.ZipUtils;

import java.io.File;
import java.io.IOException;

public class ZipUtil {

    /**
     * Zips the content of the directory (or the single file) at srcPath into zipPath. Returns
     * false when srcPath is missing or writing fails.
     */
    public static boolean zipDir(String srcPath, String zipPath) {
        File src = new File(srcPath);
        File[] files = src.isDirectory() ? src.listFiles() : new File[]{src};
        if (!src.exists() || files == null) {
            return false;
        }
        try {
            ZipUtils.zip(new File(zipPath), files);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
