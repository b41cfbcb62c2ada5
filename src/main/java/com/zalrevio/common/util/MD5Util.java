/*
 * Hex MD5 digests of strings and files. Both methods return "" instead of throwing, so callers
 * should treat "" as "no digest" rather than as a hash.
 */
package com.zalrevio.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MD5Util {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes; "" for null.
     */
    public static String getMD5String(String str) {
        if (str == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(str.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Lower-case hex MD5 of the file content; "" when the file cannot be read.
     */
    public static String getFileMD5String(File file) {
        // Directories and missing files return "" without opening a stream.
        if (file == null || !file.isFile()) {
            return "";
        }
        // try-with-resources closes the stream on success and on failure alike.
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The file is read in 8 KB chunks, so large files are never held in memory whole.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            return "";
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking to 0..255 prints a negative byte as two hex digits, for example -1 as "ff",
            // so every digest is 32 characters long.
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }
}
