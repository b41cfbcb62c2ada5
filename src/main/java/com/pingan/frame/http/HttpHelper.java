package com.pingan.frame.http;

import java.net.URLEncoder;
import java.util.Map;

public class HttpHelper {

    public static boolean hasProtocol(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Appends the parameters (a map or a ready query string) to the url, e.g. "http://h/s" with
     * {a=1} gives "http://h/s?a=1". Returns null for a null url.
     */
    public static String initURL(String url, Object param) throws Exception {
        if (url == null) {
            return null;
        }
        String query = getRequestURLParam(param);
        if (query.length() == 0) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    /**
     * A map becomes "k1=v1&k2=v2" with UTF-8 encoded keys and values; a string is used as it is;
     * anything else gives "".
     */
    public static String getRequestURLParam(Object param) throws Exception {
        if (param instanceof Map) {
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) param).entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : String.valueOf(entry.getValue()), "UTF-8"));
            }
            return builder.toString();
        }
        return param instanceof String ? (String) param : "";
    }
}
