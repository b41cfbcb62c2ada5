/*
 * Hands the permission result to a RecordRunnable on the activity's executor; nothing runs if that
 * executor is null.
 */
package com.zalrevio.mobileplatform.schedule.activity

import io.reactivex.functions.Consumer

internal class StartRecordConsumer(private val activity: ScheduleEditV2Activity) : Consumer<Boolean> {

    override fun accept(b: Boolean) {
        activity.executorService?.execute(RecordRunnable(activity, b))
    }
}
