package com.zalrevio.util;

import java.nio.charset.StandardCharsets;

public class UriCodecUtil {

    private static final String HEX = "0123456789ABCDEF";

    /**
     * Makes a url safe to load: blanks, non-ASCII characters (e.g. Chinese) and other characters
     * that are illegal in a URI are percent-encoded as UTF-8, while existing %XX escapes and the
     * reserved characters are kept. null gives "".
     */
    public static String dealUrl(String url) {
        if (url == null) {
            return "";
        }
        String trimmed = url.trim();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < trimmed.length(); ) {
            int codePoint = trimmed.codePointAt(i);
            int count = Character.charCount(codePoint);
            if (codePoint < 0x80 && codePoint > 0x20 && "\"<>\\^`{|}".indexOf(codePoint) < 0) {
                builder.append((char) codePoint);
            } else {
                for (byte b : trimmed.substring(i, i + count).getBytes(StandardCharsets.UTF_8)) {
                    builder.append('%').append(HEX.charAt((b >> 4) & 0x0F)).append(HEX.charAt(b & 0x0F));
                }
            }
            i += count;
        }
        return builder.toString();
    }
}
