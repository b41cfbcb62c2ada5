/*
 * Formats a report timestamp relative to the current day. The string is preprocessed and parsed as
 * yyyy-MM-dd HH:mm:ss. Today and yesterday get a localized label plus ScheduleHelper.format8
 * output, while other dates get ScheduleHelper.format1 output.
 */
package com.zalrevio.mobileplatform.report

import android.content.Context

import com.zalrevio.mobileplatform.schedule.util.ScheduleHelper
import com.zalrevio.util.DateUtil
import com.zalrevio.weizhushou.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object ReportDateUtil {
    fun dateDisplay(context: Context, time: String?):String{
        if(time.isNullOrEmpty()) return ""

        val date = Date(System.currentTimeMillis())
        val nowNum_1 = Calendar.getInstance()
        nowNum_1.time = date

        val nowNum_2 = Calendar.getInstance()
        // This is the same clock time one day back, used only to match yesterday.
        nowNum_2.add(Calendar.DAY_OF_YEAR,-1);

        val setNum = Calendar.getInstance()
        // On a parse failure, the error is swallowed and setNum keeps the current time, so the
        // result reads as today.
        try {
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            setNum.time = simpleDateFormat.parse(DateUtil.preProcessTime(time))
        } catch (e: Exception) {
        }

        return when {
            // Days are compared as format1 strings. A day after today gets the plain date, the
            // same as older days.
            ScheduleHelper.format1.format(nowNum_1.time) < ScheduleHelper.format1.format(setNum.time) -> {
                ScheduleHelper.format1.format(setNum.time)
            }

            ScheduleHelper.format1.format(nowNum_1.time) == ScheduleHelper.format1.format(setNum.time) -> {
                "${context.getString(R.string.today)} ${ScheduleHelper.format8.format(setNum.time)}"
            }

            ScheduleHelper.format1.format(nowNum_2.time) == ScheduleHelper.format1.format(setNum.time) -> {
                "${context.getString(R.string.yesterday)} ${ScheduleHelper.format8.format(setNum.time)}"
            }

            else -> {
                ScheduleHelper.format1.format(setNum.time)
            }
        }
    }
}
