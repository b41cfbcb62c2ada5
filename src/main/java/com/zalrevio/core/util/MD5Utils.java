/*
 * Computes a file's MD5 by streaming it in 8 KB chunks, then returns the digest as Base64 with no
 * line breaks.
 */
package com.zalrevio.core.util;

import android.util.Base64;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

    /**
     * Base64 of the file's MD5 digest (the Content-MD5 form).
     */
    public static String calculateBase64Md5(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            // Wrapping the exception means callers only need to handle IOException.
            throw new IOException(e);
        }
    }
}
