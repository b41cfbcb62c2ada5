/*
 * Reports whether an Android Location was flagged as coming from a mock provider, routing the
 * public call through the nested SDK18 holder; a null location yields false.
 */
package com.zalrevio.common.util;

import android.location.Location;

/**
 * API 兼容性检查工具
 *
 */

public class APICompatibleUtil {

    static class SDK18 {
        public static boolean isFromMockProvider(Location location) {
            boolean ret = false;

            if (null != location) {
                ret = location.isFromMockProvider();
            }

            return ret;
        }
    }

    public static boolean isFromMockProvider(Location location) {
        return SDK18.isFromMockProvider(location);
    }
}
