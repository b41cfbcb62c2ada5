/*
 * Receives the RxPermissions result, which is true only when both calendar permissions are
 * granted, and on a denial shows the calendar no-permission tip on the settings screen.
 */
package com.zalrevio.mobileplatform.schedule.activity

import com.zalrevio.common.util.PermissionUtil
import com.zalrevio.weizhushou.R
import io.reactivex.functions.Consumer

class CalendarPermissionConsumer(private val click: InitViewClickListener) : Consumer<Boolean> {
    override fun accept(granted: Boolean) {
        if (!granted) {
            PermissionUtil.showPermissionTip(click.setting, R.string.sc_calendar_no_permission, true)
        }
    }

}
