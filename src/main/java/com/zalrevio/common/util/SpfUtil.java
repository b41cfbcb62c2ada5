/*
 * Stores and reads typed key-value settings in MMKV files opened in multi-process mode, defaulting
 * to the file named mysoft. The runtime type of the value, or of the default on a read, picks the
 * typed encode or decode call. Only String, Integer, Boolean, Long and Float are handled; other
 * types write nothing and read back the default unchanged. Failures are printed and reported as
 * false or as the default.
 */
package com.zalrevio.common.util;

import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

public class SpfUtil {

    private static final String NAME = "mysoft";

    /**
     * 是否设置成功
     *
     * @param NAME 文件名
     * @param key
     * @param data
     * @return boolean
     */
    public static boolean setValue(String NAME, String key, Object data) {
        // The parameter hides the NAME field; an empty file name writes nothing.
        if (TextUtils.isEmpty(NAME)) {
            return false;
        }
        boolean result = false;

        try {
            MMKV mmkv = MMKV.mmkvWithID(NAME, MMKV.MULTI_PROCESS_MODE);
            // A null value throws here, and after the catch the method returns false.
            String type = data.getClass().getSimpleName();

            if (null != mmkv) {
                if ("String".equals(type)) {
                    result = mmkv.encode(key, (String) data);
                } else if ("Integer".equals(type)) {
                    result = mmkv.encode(key, (Integer) data);
                } else if ("Boolean".equals(type)) {
                    result = mmkv.encode(key, (Boolean) data);
                } else if ("Long".equals(type)) {
                    result = mmkv.encode(key, (Long) data);
                } else if ("Float".equals(type)) {
                    result = mmkv.encode(key, (Float) data);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    public static boolean setValue(String key, Object data) {
        return setValue(NAME, key, data);
    }


    /**
     * 获取键值对
     *
     * @param NAME 文件名字
     * @param key  键名
     * @param data 默认值，其类型决定取值类型
     * @return Object
     */
    public static Object getValue(String NAME, String key, Object data) {
        if (TextUtils.isEmpty(NAME)) {
            return data;
        }

        try {
            MMKV mmkv = MMKV.mmkvWithID(NAME, MMKV.MULTI_PROCESS_MODE);
            // A null default throws here and is returned as null after the catch. The default's
            // type selects the key type: 0 reads an Integer and 0L reads a Long.
            String type = data.getClass().getSimpleName();
            if (null != mmkv) {
                if ("String".equals(type)) {
                    data = mmkv.decodeString(key, (String) data);
                } else if ("Integer".equals(type)) {
                    data = mmkv.decodeInt(key, (Integer) data);
                } else if ("Boolean".equals(type)) {
                    data = mmkv.decodeBool(key, (Boolean) data);
                } else if ("Long".equals(type)) {
                    data = mmkv.decodeLong(key, (Long) data);
                } else if ("Float".equals(type)) {
                    data = mmkv.decodeFloat(key, (Float) data);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The result is the boxed stored value or the default, so callers cast it back to the
        // default's type.
        return data;
    }


    public static Object getValue(String key, Object data) {
        return getValue(NAME, key, data);
    }

}
