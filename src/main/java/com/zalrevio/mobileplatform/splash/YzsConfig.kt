/*
 * Holds splash settings for the YZS source; times start at zero, strings empty, share type LIMIT.
 */
package com.zalrevio.mobileplatform.splash

import com.zalrevio.mobileplatform.share.util.ShareType

class YzsConfig {

    var active_time = 0L
    var deadline = 0L
    var pic_url = ""
    var open_url = ""
    var title = ""
    var description = ""
    var share_type = ShareType.LIMIT.value()

}
