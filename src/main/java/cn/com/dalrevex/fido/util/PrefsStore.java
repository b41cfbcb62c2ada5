package cn.com.dalrevex.fido.util;

import android.content.Context;

import cn.com.dalrevex.fidopattern.security.PreferenceStore;

/**
 * FIDO 配置读写，与 {@link PreferenceStore} 同一存储
 */
public final class PrefsStore {
    private final PreferenceStore store;

    private PrefsStore(PreferenceStore store) {
        this.store = store;
    }

    public static PrefsStore getInstance(Context context) {
        return new PrefsStore(PreferenceStore.getInstance(context));
    }

    public String get(String key) {
        return store.getString(key);
    }

    public void put(String key, String value) {
        store.putString(key, value);
    }
}
