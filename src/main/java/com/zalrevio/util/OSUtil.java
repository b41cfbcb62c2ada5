/*
 * Reads Android system properties by running the getprop binary. It reports the first non-empty
 * ROM version from a fixed list of keys, and whether the lock screen is secured.
 */
package com.zalrevio.util;

import android.app.KeyguardManager;
import android.content.Context;

import com.zalrevio.common.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * 操作系统工具类
 */

public class OSUtil {
    /**
     * Checked in order, with the generic build display id and description last, so those are used
     * only when none of the earlier keys has a value.
     */
    private static String[] ROM_KEYS = new String[]{"ro.build.version.emui",
            "ro.miui.ui.version.name", "ro.build.version.opporo",
            "ro.vivo.rom.version", "ro.security.vpnpp.release", "ro.letv.release.version",
            "ro.smartisan.version", "ro.product.rom.verision"
            , "ro.build.display.id", "ro.build.description"};

    /**
     * 通过 getprop 读取系统属性值
     */
    private static String getBuildPropValue(String key) {
        StringBuilder sb = new StringBuilder();
        Process p = null;
        BufferedReader in = null;
        try {
            // Error output is merged into standard output, so anything getprop writes there
            // becomes part of the result; lines are joined without separators.
            p = new ProcessBuilder("/system/bin/getprop", key).redirectErrorStream(true).start();
            in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = "";
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            p.destroy();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * 依次读取 ROM_KEYS，返回第一个非空的值
     */
    public static String getRomVersion() {
        // If every key is empty, the value read for the last key is returned.
        String version = "";
        for (int i = 0; i < ROM_KEYS.length; i++) {
            version = getBuildPropValue(ROM_KEYS[i]);
            if (!StringUtils.isNull(version)) {
                break;
            }
        }
        return version;
    }

    public static boolean isKeyguardSecure(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Returns false when the keyguard service is unavailable.
        if (km != null) {
            return km.isKeyguardSecure();
        }
        return false;
    }

}
