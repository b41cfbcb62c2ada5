/*
 * Plain holder of tenant splash fields; every string starts empty.
 */
package com.zalrevio.mobileplatform.splash

class TenantConfig {
    var pic_url = ""
    var open_url = ""
    var tenant_logo_url = ""
}
