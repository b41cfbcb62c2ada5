/*
 * Classifies the active connection using ConnectivityManager. A null context or a missing service
 * gives null network info, which both public methods treat as no network.
 */
package com.zalrevio.common.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

public class NetWorkUtil {

    public enum NetType {
        wifi, CMNET, CMWAP, noneNet
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * Wi-Fi, mobile (CMWAP when the APN is a wap one, else CMNET) or noneNet when not connected
     * or without a context.
     */
    public static NetType getAPNType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return NetType.noneNet;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            String extra = info.getExtraInfo();
            // For mobile networks the extra info names the APN; "wap" anywhere in it, in any case,
            // counts as a WAP APN.
            if (extra != null && extra.toLowerCase(Locale.getDefault()).contains("wap")) {
                return NetType.CMWAP;
            }
            return NetType.CMNET;
        }
        // Any connected type other than mobile, such as Ethernet, is reported as wifi.
        return NetType.wifi;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
