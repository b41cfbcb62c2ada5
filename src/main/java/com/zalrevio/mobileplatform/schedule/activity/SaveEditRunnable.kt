/*
 * Saves the returned schedule locally off the main thread, then on the UI thread closes the
 * progress dialog and finishes the activity with RESULT_OK, putting the schedule under the extra
 * key "schedule".
 */
package com.zalrevio.mobileplatform.schedule.activity

import android.app.Activity
import android.content.Intent
import android.os.Parcelable

import com.zalrevio.db.entity.ScheduleV2
import com.zalrevio.mobileplatform.schedule.entity.DeleteType
import com.zalrevio.mobileplatform.schedule.util.ScheduleHelper

internal class SaveEditRunnable(
    private val activity: ScheduleEditV2Activity,
    private val schedule: ScheduleV2?
) : Runnable {

    override fun run() {
        ScheduleHelper.saveScheduleToLocal(
            schedule,
            activity.limitDate,
            true,
            DeleteType.ALL.ordinal
        )
        activity.runOnUiThread {
            activity.hideProgressDialog()
            val resultIntent = Intent()
            // A null schedule is passed through as a null extra.
            resultIntent.putExtra("schedule", schedule as Parcelable?)
            activity.setResult(Activity.RESULT_OK, resultIntent)
            activity.finish()
        }
    }
}
