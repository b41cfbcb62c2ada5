/*
 * Builds a date-and-time picker for the schedule edit screen, with minutes in 5-minute steps,
 * dates limited to the helper's year range, times from 00:00 to 23:55, app-coloured text and
 * buttons, and no dividers. On a pick it builds a "year-month-day hour:minute" string. That string
 * goes into the schedule's start or end time and into its original copy, and then the activity's
 * time display is refreshed.
 */
package com.zalrevio.mobileplatform.schedule.activity

import androidx.core.content.ContextCompat
import com.zalrevio.mobileplatform.schedule.util.ScheduleHelper
import com.zalrevio.mobileplatform.theme.ThemeUtils
import com.zalrevio.pickview.DateTimePicker
import com.zalrevio.weizhushou.R

class DateTimePickerFactory(val activity: ScheduleEditV2Activity) : () -> DateTimePicker {
    override fun invoke(): DateTimePicker {
        val picker = DateTimePicker(activity, 3)
        picker.setMinuteInterval(5)
        picker.setResetWhileWheel(false)
        picker.setDateRangeStart(ScheduleHelper.PICK_VIEW_YEAR_RANGE_START, 1, 1)
        picker.setDateRangeEnd(ScheduleHelper.PICK_VIEW_YEAR_RANGE_END, 12, 31)
        picker.setTimeRangeStart(0, 0)
        // 23:55 is the last time a 5-minute step from 00:00 can reach.
        picker.setTimeRangeEnd(23, 55)
        picker.setTopLineColor(ContextCompat.getColor(activity,R.color.default_divider))
        picker.setCancelTextColor(ThemeUtils.sPrimaryColor)
        picker.setSubmitTextColor(ThemeUtils.sPrimaryColor)
        picker.setTextColor(
                ContextCompat.getColor(activity, R.color.main_text_color))
        picker.setLabelTextColor(
                ContextCompat.getColor(activity, R.color.main_text_color))
        picker.setDividerVisible(false)
        picker.setOnDateTimePickListener(object : DateTimePicker.OnYearMonthDayTimePickListener {
            override fun onDateTimePicked(
                pickType: Int,
                year: String,
                month: String,
                day: String,
                hour: String,
                minute: String
            ) {
                // Fields are joined as passed, so a pick of hour "9" and minute "05" yields "9:05"
                // unless the picker pads them.
                val result = year + "-" + month + "-" + day + " " + hour + ":" + minute
                // Unlike the date-only factory, the time picked here is stored as is, with no
                // cached all-day time added; other pick types change nothing but still refresh the
                // display.
                when (pickType) {
                    ScheduleHelper.CHOOSE_START_TIME -> {
                        activity.schedule.startTime = result
                        activity.schedule.originalStartTime = activity.schedule.startTime
                    }
                    ScheduleHelper.CHOOSE_END_TIME -> {
                        activity.schedule.endTime = result
                        activity.schedule.originalEndTime = activity.schedule.endTime
                    }
                }
                activity.resetTimeShow()
            }
        })
        return picker
    }
}
