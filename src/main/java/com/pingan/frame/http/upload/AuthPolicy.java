package com.pingan.frame.http.upload;

import java.util.HashMap;

/**
 * Credentials of the file service. The app configures no default account, so requests without a
 * TokenCallback get no token and fail.
 */
public class AuthPolicy {

    /**
     * @return the default token map ("Token", "jid", "Etc"), or null when no default account is
     * configured, which is always the case in this app
     */
    public static HashMap<String, String> getDefaultToken() {
        return null;
    }

    /**
     * The bucket is the first label of the storage host, e.g. "http://files.qiniudn.com" gives
     * "files". Null for a null host.
     */
    public static String getBucketName(String hostUrl) {
        if (hostUrl == null) {
            return null;
        }
        String host = hostUrl.replaceFirst("^[a-zA-Z]+://", "");
        int end = host.length();
        for (char c : new char[]{'.', '/', ':'}) {
            int i = host.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return host.substring(0, end);
    }
}
