package com.zalrevio.util;

import android.content.Context;
import android.webkit.CookieManager;

public class CookieUtil {

    /**
     * Clears every WebView cookie (session and persistent) and writes the change to storage.
     */
    public static void removeAllCookie(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }
}
