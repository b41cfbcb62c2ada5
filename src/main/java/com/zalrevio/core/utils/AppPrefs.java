package com.zalrevio.core.utils;

import android.content.SharedPreferences;

/**
 * Settings of the Cordova shell, kept in the "AppPrefs" shared preferences (see PrefsHelper).
 */
public class AppPrefs {

    private final SharedPreferences sp;

    public AppPrefs(SharedPreferences sp) {
        this.sp = sp;
    }

    /**
     * Text zoom of web pages in percent; 0 when never set (pages keep their own size).
     */
    public int getWebTextZoom() {
        return sp.getInt("webTextZoom", 0);
    }

    public void setWebTextZoom(int webTextZoom) {
        sp.edit().putInt("webTextZoom", webTextZoom).apply();
    }

    /**
     * The web app (config and www sub directory) MysoftActivity runs; "" for the default one.
     */
    public String getIdentifier() {
        return sp.getString("identifier", "");
    }

    public void setIdentifier(String identifier) {
        sp.edit().putString("identifier", identifier).apply();
    }

    public void setSdkArgs(String sdkArgs) {
        sp.edit().putString("sdkArgs", sdkArgs).apply();
    }

    /**
     * The app version whose bundled web zip was last extracted.
     */
    public String getLocalWebVersion() {
        return sp.getString("localWebVersion", "");
    }

    public void setLocalWebVersion(String localWebVersion) {
        sp.edit().putString("localWebVersion", localWebVersion).apply();
    }

    public boolean isOpenSplash() {
        return sp.getBoolean("openSplash", true);
    }

    /**
     * Running average of the start-up time in milliseconds; 0 before the first start.
     */
    public int getStartUpTime() {
        return sp.getInt("startUpTime", 0);
    }

    public void setStartUpTime(int startUpTime) {
        sp.edit().putInt("startUpTime", startUpTime).apply();
    }
}
