/*
 * Click handler that opens ScheduleNoticeActivity with the current schedule under the "schedule"
 * extra, using the CHOOSE_NOTICE_TYPE request code so the result returns to the edit activity.
 */
package com.zalrevio.mobileplatform.schedule.activity

import android.content.Intent
import android.view.View
import com.zalrevio.mobileplatform.schedule.util.ScheduleHelper

/**
 * 提醒开关
 */
class NoticeClickListener(val activity: ScheduleEditV2Activity) : View.OnClickListener {
    override fun onClick(view: View?) {
        val intent = Intent(activity, ScheduleNoticeActivity::class.java)
        intent.putExtra("schedule", activity.schedule)
        activity.startActivityForResult(intent, ScheduleHelper.CHOOSE_NOTICE_TYPE)
    }
}
