/*
 * Each tap flips the stored "sync_calendar" preference and redraws the switch. It asks for
 * calendar read and write permission only when the switch turns on.
 */
package com.zalrevio.mobileplatform.schedule.activity

import android.Manifest
import android.view.View
import com.zalrevio.common.util.SpfUtil
import com.tbruyelle.rxpermissions2.RxPermissions

class InitViewClickListener(val setting: ScheduleSetting) : View.OnClickListener {
    override fun onClick(view: View?) {
        val oldOpen = SpfUtil.getValue("sync_calendar", false) as Boolean
        val open = !oldOpen;
        SpfUtil.setValue("sync_calendar", open)
        setting.toggleSyncCalendar(open)
        // Turning the switch off never asks for permission, and the new value is saved before any
        // request is made.
        if (!oldOpen) {
            var rxPermission = RxPermissions(setting)
            rxPermission.request(
                    Manifest.permission.WRITE_CALENDAR,
                    Manifest.permission.READ_CALENDAR
            ).subscribe(CalendarPermissionConsumer(this))
        }
    }
}
