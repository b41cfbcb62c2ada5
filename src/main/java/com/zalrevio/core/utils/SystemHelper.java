/*
 * Gathers host-level helpers for the Cordova app. It picks a WebView engine whose class can be
 * loaded, sets text zoom and console logging on the engine's view, and reads device and package
 * facts: network state, version name, process name and the debuggable flag. setWebTextZoom reaches
 * the settings by reflection, so any view with getSettings and setTextZoom works, while
 * setWebChromeClient acts only on Cordova's system engine. The rest are separate reads of system
 * state that take no part in the WebView setup.
 */
package com.zalrevio.core.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ConsoleMessage;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewEngine;

import java.lang.reflect.Method;

import timber.log.Timber;

public class SystemHelper {

    /**
     * Keeps the "webview" engine preference when its class can be loaded, otherwise selects the
     * system WebView engine.
     */
    public static void autoSetWebViewEngine(CordovaPreferences preferences) {
        // An empty value skips the class check and goes straight to the system engine.
        String engine = preferences.getString("webview", "");
        if (!TextUtils.isEmpty(engine)) {
            try {
                // Loading the class only shows that the engine is on the classpath; the preference
                // is kept as it was.
                Class.forName(engine);
                return;
            } catch (ClassNotFoundException e) {
                Timber.d("webview engine %s not found", engine);
            }
        }
        preferences.set("webview", SystemWebViewEngine.class.getCanonicalName());
    }

    /**
     * Sets the text zoom (percent) through the engine view's getSettings(), whatever WebView class
     * the engine uses.
     */
    public static void setWebTextZoom(View webView, int percent) throws Exception {
        // getMethod finds public methods only; a missing method throws NoSuchMethodException, and
        // that and any invocation error go to the caller.
        Object settings = webView.getClass().getMethod("getSettings").invoke(webView);
        Method setTextZoom = settings.getClass().getMethod("setTextZoom", int.class);
        setTextZoom.invoke(settings, percent);
    }

    /**
     * On the system engine, installs Cordova's chrome client extended to pass the page's console
     * messages to the log.
     */
    public static void setWebChromeClient(View webView) {
        if (!(webView instanceof SystemWebView)) {
            return;
        }
        SystemWebView systemWebView = (SystemWebView) webView;
        // SystemWebChromeClient is built from the engine, so the Cordova web view behind this view
        // must be running SystemWebViewEngine for the cast to succeed.
        SystemWebViewEngine engine = (SystemWebViewEngine) systemWebView.getCordovaWebView().getEngine();
        systemWebView.setWebChromeClient(new SystemWebChromeClient(engine) {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                Timber.d("console %s:%d %s", message.sourceId(), message.lineNumber(), message.message());
                // Calling super after logging keeps Cordova's own console handling.
                return super.onConsoleMessage(message);
            }
        });
    }

    public static boolean isNetworkValid(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline; a connected network is
        // not tested for internet access.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getProcessName(Context context) {
        // From Android P the name comes straight from Application; earlier versions search the
        // running processes for this pid, and the package name, which is the main process's name,
        // is the last fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Application.getProcessName() != null) {
            return Application.getProcessName();
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null && manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return context.getPackageName();
    }

    public static boolean isDebug(Context context) {
        // True when the installed app is marked debuggable, as debug builds normally are.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
