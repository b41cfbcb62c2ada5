/*
 * Static helpers for deleting and emptying files and directories, creating directories, splitting
 * paths into directory, name and suffix, and producing unused temporary file paths. Remove calls
 * itself for each directory entry, and EmptyDirectory hands each child to Remove;
 * getPureFilenameFromFullName builds on getFilenameFromFullName. The path helpers split only on
 * File.separatorChar, so they recognise just the platform separator.
 */
package com.zalrevio.common.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Locale;

/**
 * 文件操作的帮助类
 *
 */
public class BaseFileUtils {

    // 文件名非法的字符
    public static final String INVALID_FILENAME_CHARS = "/\\|<>:*?\"";

    // 微博头像文件夹名
    protected static String mWeiboAvatarDirName;


    // 微博附件文件夹名
    protected static String mWeiboAttachDirName;

    // 公共存储文件夹名
    protected static String mPublicStorageDirName;

    // 默认的文件后缀分隔符
    public static final String DEFAULT_FILE_SUFFIX_DIVIDER = ".";
    // 默认的临时文件后缀
    public static final String DEFAULT_FILE_TEMP_SUFFIX = "tmp";

    public enum TempFileType {
        zip,
        vcf,
        gif,
        jpg,
        amr,
        other
    }

    /**
     * Shorthand with no filter. A directory is removed with all its contents.
     */
    public static boolean Remove(String path) {
        return Remove(path, null, true);
    }

    /**
     * 文件/目录删除
     *
     * @param path 路径
     * @return 是否删除成功（目录的话，下面所有文件都删除干净才叫删除成功）
     */
    public static boolean Remove(String path, FilenameFilter filter, boolean isIncludePath) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        boolean bRet = false;

        // Any exception during listing or deletion makes the whole call report false.
        try {
            File handle = new File(path);
            if (handle.exists()) {
                if (handle.isFile()) {
                    bRet = handle.delete();
                } else {
                    bRet = true;
                    // Only the top-level listing is filtered; each child goes through the
                    // one-argument overload, so a child directory is removed with everything in
                    // it.
                    String[] lstFiles = handle.list(filter);
                    for (String str : lstFiles) {
                        // The &= keeps the loop going after a failure, so every entry is still
                        // attempted, but one failed entry makes the result false.
                        bRet &= Remove(path + File.separator + str);
                    }
                    // The directory itself is deleted only when no filter is given, so that every
                    // child was removed, and isIncludePath is set.
                    if (filter == null && isIncludePath) {
                        bRet &= handle.delete();
                    }
                }
            } else {
                // A path that does not exist counts as already removed and gives true.
                bRet = true;
            }

        } catch (Exception e) {
            // 删除文件异常
            bRet = false;
        }
        return bRet;
    }

    /**
     * 清空指定文件夹
     */
    public static boolean EmptyDirectory(String folder) {
        if (TextUtils.isEmpty(folder)) {
            return false;
        }

        boolean bRet = false;

        File file = new File(folder);
        // A missing path or a plain file gives false, while an existing empty directory gives
        // true.
        if (file.exists() && file.isDirectory()) {
            bRet = true;
            String[] array = file.list();
            if (array != null) {
                for (String str : array) {
                    bRet = Remove(folder + File.separator + str);
                    // Unlike Remove, the first child that cannot be deleted stops the loop and
                    // leaves the later entries in place.
                    if (!bRet) {
                        break;
                    }
                }
            }
        }

        return bRet;
    }

    /**
     * 根据文件名称， 截取文件后缀（ 去掉"." ）。 例如 ， 新建文本文档.txt ，截取出来是txt， 没有后缀，则返回空串" "
     */
    public static String parseFileSuffix(String pathfile) {
        if (StringUtils.isNull(pathfile)) {
            return StringUtils.BLANK_STRING;
        }

        // The last dot is used, so "a.tar.gz" gives "gz"; a trailing dot as in "a." gives the
        // blank string.
        int index = pathfile.lastIndexOf(DEFAULT_FILE_SUFFIX_DIVIDER);
        if (index < 0) {
            return StringUtils.BLANK_STRING;
        }

        if (index == pathfile.length() - 1) {
            return StringUtils.BLANK_STRING;
        }

        String ret = pathfile.substring(index + 1);

        if (StringUtils.isNull(ret)) {
            return null;
        }

        // Locale.US keeps the lowercasing independent of the device locale, so "Photo.JPG" always
        // gives "jpg".
        return ret.toLowerCase(Locale.US);
    }

    /**
     * 校验给定的路径是否存在；如果不存在，创建该文件夹。
     */
    public static void CheckAndCreateDirectory(String userPathDir) {
        if (TextUtils.isEmpty(userPathDir)) {
            return;
        }

        File file = new File(userPathDir);
        if (!file.exists()) {
            // mkdirs also creates any missing parent directories.
            file.mkdirs();
        }
    }


    /**
     * 根据完整路径，获取文件名。
     * 例如：D:\\app\\demo  得到demo
     *
     * @param full_name 完整的路径
     * @return
     */
    public static String getFilenameFromFullName(String full_name) {

        String str = full_name;

        if (!TextUtils.isEmpty(str)) {
            int index = str.lastIndexOf(File.separatorChar);
            // With no separator the index is -1, so the whole string is returned;
            // "/sdcard/a/b.txt" gives "b.txt". A path ending in the separator fails the upper
            // bound and falls through to return the input unchanged.
            if (index >= -1 && index < str.length() - 1) {
                return full_name.substring(index + 1);
            }
        }

        return str;
    }

    /**
     * 根据完整路径，获取目录名（ 例如：D:\\app\\demo  得到D:\\app）
     */
    public static String getDirFromFullName(String full_name) {

        if (!TextUtils.isEmpty(full_name)) {
            int index = full_name.lastIndexOf(File.separatorChar);
            // "/sdcard/a/b.txt" gives "/sdcard/a"; a path with no separator or ending in one gives
            // null, and "/x" gives an empty string because the separator sits at index 0.
            if (index > -1 && index < full_name.length() - 1) {
                return full_name.substring(0, index);
            }
        }

        return null;
    }


    /**
     * 截取 无后缀名的文件 名字（截到第一个"."为止）。例如：demo.txt   得到demo
     *
     * @param pathfile 完整路径
     */
    public static String getPureFilenameFromFullName(String pathfile) {

        if (StringUtils.isNull(pathfile)) {
            return StringUtils.BLANK_STRING;
        }

        String fileName = getFilenameFromFullName(pathfile);

        if (StringUtils.isNull(fileName)) {
            return StringUtils.BLANK_STRING;
        }

        // The first dot is used, so "a.tar.gz" gives "a"; a name with no dot at all gives the
        // blank string rather than the name.
        int index = fileName.indexOf(".");
        if (index != -1) {
            return fileName.substring(0, index);
        }

        // 没有拓展名，返回空串
        return StringUtils.BLANK_STRING;
    }


    /**
     * 根据文件后缀，新建一个空的临时文件
     *
     * @return the name of null-shell file
     */
    public static String createNewTempFile(String dir, String suffix, boolean bIsCreate) {

        if (StringUtils.isNull(dir)) {
            return null;
        }

        // The suffix is appended exactly as given with no divider inserted, so the file name
        // contains a dot only if suffix carries one.
        String str = StringUtils.getNoneNullString(suffix);
        String result = null;

        try {
            String filename = StringUtils.get32StringFromLong(System.currentTimeMillis
                    (), 13);

            String pathName = dir + File.separator + filename + str;

            // 首先生成文件名
            File file = new File(pathName);
            // The name is derived from the current time, so on a clash the loop keeps regenerating
            // it until the clock yields a path that does not exist yet.
            while (file.exists()) {
                filename = StringUtils.get32StringFromLong(System.currentTimeMillis(), 13);
                pathName = dir + File.separator + filename + str;
                file = new File(pathName);
            }

            // 该文件不存在，按需创建
            if (!file.exists()) {
                // With bIsCreate false only the free path is returned and nothing is written to
                // disk; an IOException from creation leaves the result null.
                if (bIsCreate) {
                    file.createNewFile();
                }
                result = file.getAbsolutePath();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

}
