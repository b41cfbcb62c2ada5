/*
 * Each call starts a new thread that runs UpdateCacheTask for the activity.
 */
package com.zalrevio.mobileplatform.schedule.activity

class UpdateCacheAction(private val activity: ScheduleEditV2Activity) : () -> Unit {
    override fun invoke() {
        Thread(UpdateCacheTask(activity)).start()
    }
}
