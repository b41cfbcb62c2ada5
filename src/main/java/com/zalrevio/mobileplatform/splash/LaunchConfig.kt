/*
 * Picks the splash image source: a tenant picture if its file is cached on disk, else a YZS
 * picture if cached, else the default.
 */
package com.zalrevio.mobileplatform.splash

import com.zalrevio.util.FileUtil

class LaunchConfig {
    enum class ConfigFrom {
        TENANT, YZS, DEFAULT;
    }

    var tenantConfig: TenantConfig? = null
    var yzsConfig: YzsConfig? = null


    /**
     * A missing config passes a null URL to the cache check.
     */
    fun from(): ConfigFrom {

        if (FileUtil.isFileCachedInDisk(tenantConfig?.pic_url)) {
            return ConfigFrom.TENANT
        }

        if (FileUtil.isFileCachedInDisk(yzsConfig?.pic_url)) {
            return ConfigFrom.YZS
        }

        return ConfigFrom.DEFAULT
    }
}
