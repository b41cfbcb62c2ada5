/*
 * Copies the schedule's allDay and noticeType, read when the task runs, into the cache in one
 * CacheUtil.updateField call.
 */
package com.zalrevio.mobileplatform.schedule.activity

import com.zalrevio.db.CacheUtil

class UpdateCacheTask(private val activity: ScheduleEditV2Activity) : Runnable {

    override fun run() {
        val map = mapOf(
                "allDay" to activity.schedule.allDay,
                "noticeType" to activity.schedule.noticeType
        )

        CacheUtil.updateField(map)
    }
}
