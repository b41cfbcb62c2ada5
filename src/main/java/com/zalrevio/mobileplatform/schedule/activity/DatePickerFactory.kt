/*
 * Builds a year-month-day picker for the schedule edit screen, limited to the helper's year range
 * from January 1 to December 31 and themed with the app's divider, label and primary colours. When
 * a date is picked, the cached all-day start or end clock time is appended to it. The result is
 * written to the schedule's start or end time and to its original copy, and the activity's time
 * display is refreshed.
 */
package com.zalrevio.mobileplatform.schedule.activity

import androidx.core.content.ContextCompat
import com.zalrevio.db.CacheUtil
import com.zalrevio.mobileplatform.schedule.util.ScheduleHelper
import com.zalrevio.mobileplatform.theme.ThemeUtils
import com.zalrevio.pickview.DatePicker
import com.zalrevio.weizhushou.R

class DatePickerFactory(val activity: ScheduleEditV2Activity) : () -> DatePicker {
    override fun invoke(): DatePicker {
        val picker = DatePicker(activity)
        picker.setResetWhileWheel(false)
        picker.setRangeStart(ScheduleHelper.PICK_VIEW_YEAR_RANGE_START, 1, 1)
        picker.setRangeEnd(ScheduleHelper.PICK_VIEW_YEAR_RANGE_END, 12, 31)
        picker.setTopLineColor(ContextCompat.getColor(activity, R.color.default_divider))
        picker.setLabelTextColor(ContextCompat.getColor(activity, R.color.bg_dark))
        picker.setDividerColor(ThemeUtils.sPrimaryColor)
        picker.setOnDatePickListener(object : DatePicker.OnYearMonthDayPickListener() {
            override fun onDatePicked(pickType: Int, year: String, month: String, day: String) {
                // The three fields are joined with hyphens exactly as the picker passes them, with
                // no padding or checks here.
                val result = year + "-" + month + "-" + day

                // A pick type other than the start or end constants changes nothing, but the
                // display below is still refreshed.
                when (pickType) {
                    ScheduleHelper.CHOOSE_START_TIME -> {
                        val fullStartTime =
                            result + " " + CacheUtil.selfCache().allDayStartTime
                        activity.schedule.startTime = fullStartTime
                        // The original start time is kept equal to the newly picked value, and the
                        // end branch does the same for the end time.
                        activity.schedule.originalStartTime = activity.schedule.startTime
                    }
                    ScheduleHelper.CHOOSE_END_TIME -> {
                        val fullEndTime = result + " " + CacheUtil.selfCache().allDayEndTime
                        activity.schedule.endTime = fullEndTime
                        activity.schedule.originalEndTime = activity.schedule.endTime
                    }
                    else -> {
                    }
                }
                activity.resetTimeShow()
            }
        })
        return picker
    }
}
