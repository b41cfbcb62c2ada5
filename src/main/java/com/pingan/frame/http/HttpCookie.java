package com.pingan.frame.http;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory cookie jar of the HTTP frame, one set of name=value cookies per host.
 */
public class HttpCookie {

    private static final Map<String, Map<String, String>> sCookies = new HashMap<>();

    /**
     * Stores the Set-Cookie headers of a response under its host.
     */
    public static synchronized void getResponseCookies(HttpURLConnection connection) {
        List<String> headers = connection.getHeaderFields().get("Set-Cookie");
        if (headers == null) {
            return;
        }
        String host = connection.getURL().getHost();
        Map<String, String> cookies = sCookies.get(host);
        if (cookies == null) {
            cookies = new LinkedHashMap<>();
            sCookies.put(host, cookies);
        }
        for (String header : headers) {
            String pair = header.split(";", 2)[0];
            int eq = pair.indexOf('=');
            if (eq > 0) {
                cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
    }

    /**
     * @return the Cookie header value for the url's host, or null when none is stored
     */
    public static synchronized Object getRequestCookies(String url) {
        String host;
        try {
            host = new URL(url).getHost();
        } catch (Exception e) {
            return null;
        }
        Map<String, String> cookies = sCookies.get(host);
        if (cookies == null || cookies.isEmpty()) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            if (builder.length() > 0) {
                builder.append("; ");
            }
            builder.append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        return builder.toString();
    }
}
