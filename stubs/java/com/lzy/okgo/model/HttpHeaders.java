// Stand-in for OkGo 3.x HttpHeaders: ordered header map plus the global User-Agent.
package com.lzy.okgo.model;

import java.util.LinkedHashMap;

public class HttpHeaders extends LinkedHashMap<String, String> {
    public static final String HEAD_KEY_USER_AGENT = "User-Agent";
    private static String userAgent;

    public static void setUserAgent(String agent) {
        userAgent = agent;
    }

    public static String getUserAgent() {
        return userAgent;
    }
}
