/*
 * Click handler that opens RepeatTypeActivity with the current schedule under the "schedule"
 * extra, using the CHOOSE_REPEAT_TYPE request code so the chosen repeat type returns to the edit
 * activity.
 */
package com.zalrevio.mobileplatform.schedule.activity

import android.content.Intent
import android.view.View
import com.zalrevio.mobileplatform.schedule.util.ScheduleHelper

/**
 * 重复开关
 */
class RepeatClickListener(val activity: ScheduleEditV2Activity) : View.OnClickListener {
    override fun onClick(view: View?) {
        val intent = Intent(activity, RepeatTypeActivity::class.java)
        intent.putExtra("schedule", activity.schedule)
        activity.startActivityForResult(intent, ScheduleHelper.CHOOSE_REPEAT_TYPE)
    }
}
