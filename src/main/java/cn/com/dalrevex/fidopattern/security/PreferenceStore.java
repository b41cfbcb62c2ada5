/*
 * Wraps a private SharedPreferences file for string settings in one lazily created instance.
 * getInstance builds it from the first context passed, and later contexts are ignored. getString
 * returns null for a key that was never stored.
 */
package cn.com.dalrevex.fidopattern.security;

import android.content.Context;
import android.content.SharedPreferences;

/** 轻量化的Preference，配置信息的读写保存 */
public final class PreferenceStore {

    private SharedPreferences preferences;
    private static PreferenceStore instance;

    private PreferenceStore(Context context) {
        preferences = context.getSharedPreferences("authenticate.preferences", Context.MODE_PRIVATE);
    }

    public static PreferenceStore getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceStore(context);
        }
        return instance;
    }

    public final void putString(String key, String value) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(key, value);
        // apply writes to disk in the background, but later getString calls on this instance see
        // the new value at once.
        editor.apply();
    }

    public final String getString(String key) {
        return this.preferences.getString(key, null);
    }
}
