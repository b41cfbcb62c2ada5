package com.zalrevio.common.aes;

import android.util.Base64;

/**
 * Base64 for the AES helpers; flags are android.util.Base64 flags (NO_WRAP, URL_SAFE, ...).
 */
public class MysoftAesBase64 {

    public static String encodeToString(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }

    public static byte[] decode(String str, int flags) {
        return Base64.decode(str, flags);
    }
}
