package com.zalrevio.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrevio.core.MysoftMgr;

/**
 * Preferences objects backed by the shared preferences named after their class; the class needs a
 * public constructor taking SharedPreferences.
 */
public class PrefsHelper {

    public static <T> T getPrefs(Class<T> clazz) {
        SharedPreferences sp = MysoftMgr.getApplication().getSharedPreferences(clazz.getSimpleName(), Context.MODE_PRIVATE);
        try {
            return clazz.getConstructor(SharedPreferences.class).newInstance(sp);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unsupported prefs class " + clazz.getName(), e);
        }
    }
}
