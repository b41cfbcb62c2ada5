/*
 * Click handler that flips the schedule's all-day flag, then has the edit activity redraw the
 * all-day icon and time text, and, unless reminders are off, resets the reminder to START and
 * redraws its label.
 */
package com.zalrevio.mobileplatform.schedule.activity

import android.view.View
import android.widget.TextView
import com.zalrevio.mobileplatform.schedule.entity.ALL_DAY_STATUS
import com.zalrevio.mobileplatform.schedule.entity.NoticeType
import com.zalrevio.mobileplatform.schedule.util.ScheduleHelper
import com.zalrevio.weizhushou.R

/**
 * 全天开关
 */
class AllDayToggleListener(val activity: ScheduleEditV2Activity) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Toggles by ordinal: only CLOSE's ordinal becomes OPEN, and any other stored value,
        // including OPEN's, becomes CLOSE.
        activity.schedule.allDay =
                if (activity.schedule.allDay == ALL_DAY_STATUS.CLOSE.ordinal) ALL_DAY_STATUS.OPEN.ordinal
                else ALL_DAY_STATUS.CLOSE.ordinal

        // The icon and the time text are refreshed after the flag is written, so both read the new
        // value.
        activity.setAllStatusIcon()
        activity.resetTimeShow()
        if (activity.schedule.noticeType != NoticeType.NONE.value()) {
            //如果原始提醒选项是“不提醒”，则不改变
            activity.schedule.noticeType = NoticeType.START.value()
            ScheduleHelper.setNoticeTypeLabel(
                    activity.baseContext,
                    activity.findViewById<TextView>(R.id.noticeTypeLabel),
                    activity.schedule
            )
        }
    }
}
