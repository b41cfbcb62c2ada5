/*
 * Reads events from the Android system calendar through CalendarContract.Instances and turns them
 * into app schedule data. getCalendarEvent maps each instance in one day into a ScheduleV2 tagged
 * with APP_CODE. getRangeScheme marks every day touched by an instance in a window around a date.
 * Both rely on queryCalendarInstances to turn a ScheduleHelper.format1 date string into a
 * millisecond range. Both catch any Throwable, log its message and return whatever was collected
 * before the failure.
 */
package com.zalrevio.mobileplatform.schedule.util

import android.database.Cursor
import android.provider.CalendarContract
import com.zalrevio.common.util.LogUtil
import com.zalrevio.db.entity.ScheduleV2
import com.zalrevio.mobileplatform.MySoftDataManager
import com.zalrevio.mobileplatform.schedule.entity.ViewType
import java.util.Calendar

object CalenderUtil {
  const val KEY_SYNC = "sync_calendar"
  const val APP_CODE = "system_calendar"
  private const val TAG = "CalenderUtil"

  /**
   * Formats epoch milliseconds with ScheduleHelper.format4; a null input yields an empty string.
   */
  private val dealTimeInMillis: (Long?) -> String = {
    if (null == it) "" else {
      val time = Calendar.getInstance()
      time.timeInMillis = it
      ScheduleHelper.format4.format(time.time)
    }
  }

  /**
   * Keeps both the format4 strings and the raw milliseconds for start and end, so callers can
   * display or compute without reparsing.
   */
  fun getCalendarEvent(date: String): List<ScheduleV2> {
    val rawList = ArrayList<ScheduleV2>()
    try {
      val calendarEventCursor = queryCalendarInstances(date)
      while (calendarEventCursor.moveToNext()) {
        val _id = "event_id"
        val _title = "title"
        val _dec = "description"
        val _begin = "begin"
        val _end = "end"
        val eventId = calendarEventCursor.getString(calendarEventCursor.getColumnIndex(_id))
        val title = calendarEventCursor.getString(calendarEventCursor.getColumnIndex(_title))
        val description = calendarEventCursor.getString(calendarEventCursor.getColumnIndex(_dec))
        val begin = calendarEventCursor.getLong(calendarEventCursor.getColumnIndex(_begin))
        val end = calendarEventCursor.getLong(calendarEventCursor.getColumnIndex(_end))
        val schedule = ScheduleV2()
        // toInt throws on a non-numeric or out-of-range id; the catch below then ends the loop,
        // and only the rows built before it are returned.
        schedule.scheduleId = eventId.toInt()
        schedule.content = title
        schedule.description = description
        schedule.startTime = dealTimeInMillis(begin)
        schedule.endTime = dealTimeInMillis(end)
        schedule.startTimeMillis = begin
        schedule.endTimeMillis = end
        schedule.appCode = APP_CODE
        schedule.viewType = ViewType.EVENT.value()
        LogUtil.i(TAG, "id=" + eventId + ",title=" + title + ",description=" + description + ",begin=" + dealTimeInMillis(begin) + ",end=" + dealTimeInMillis(end))
        rawList.add(schedule)
      }
      calendarEventCursor.close()
    } catch (t: Throwable) {
      LogUtil.i(TAG, t.message)
    }
    return rawList
  }

  /**
   * The range starts at the parsed date's time and ends crossDay days later plus 23:59:59. With
   * crossDay 0 and a date parsed to 00:00, that covers 00:00 to 23:59:59 of the same day.
   */
  private fun queryCalendarInstances(date: String, crossDay: Int = 0): Cursor {
    var time = ScheduleHelper.format1.parse(date)
    val begin = Calendar.getInstance()
    begin.time = time
    val startTime = begin.timeInMillis
    // Zero or a negative crossDay leaves the end on the start day.
    if (crossDay > 0) begin.add(Calendar.DAY_OF_YEAR, crossDay)
    begin.add(Calendar.HOUR_OF_DAY, 23)
    begin.add(Calendar.MINUTE, 59)
    begin.add(Calendar.SECOND, 59)
    val endTime = begin.timeInMillis
    //需要查询的字段
    val projection = arrayOf(
      "event_id", //事件id
      "title", //事件标题
      "description", //事件描述
      "begin", //开始时间
      "end")//结束时间
    //查询，获取cursor
    val context = MySoftDataManager.getInstance().context
    // Instances.query returns one row per occurrence overlapping the range, so recurring events
    // appear once per occurrence. Without calendar read permission it throws, which the callers'
    // catch blocks absorb.
    val calendarEventCursor = CalendarContract.Instances.query(context.contentResolver, projection, startTime, endTime)
    return calendarEventCursor
  }

  /**
   * Keys are calendar.toString(), so days touched by several events collapse into a single entry.
   */
  fun getRangeScheme(date: String): Map<String, com.zalrevio.widget.calendarview.Calendar> {
    val map = HashMap<String, com.zalrevio.widget.calendarview.Calendar>()
    try {
      val time = Calendar.getInstance()
      time.time = ScheduleHelper.format1.parse(date)
      // The start is 35 days before date and the query extends 70 days past that start, ending at
      // 23:59:59 of the day 35 days after date.
      time.add(Calendar.DAY_OF_YEAR, -35)
      val startDate = ScheduleHelper.format1.format(time.time)
      //从date前35天起，共查询70天
      val calendarEventCursor = queryCalendarInstances(startDate, 70)
      while (calendarEventCursor.moveToNext()) {
        val _begin = "begin"
        val _end = "end"
        val begin = calendarEventCursor.getLong(calendarEventCursor.getColumnIndex(_begin))
        val end = calendarEventCursor.getLong(calendarEventCursor.getColumnIndex(_end))
        val beginTime = Calendar.getInstance()
        beginTime.timeInMillis = begin
        val endTime = Calendar.getInstance()
        endTime.timeInMillis = end
        val endCal = ScheduleHelper.format1.format(endTime.time)
        // Marks the begin day first, then each following day while its format1 string compares no
        // greater than the end day's. An event ending exactly at midnight therefore also marks
        // that end day.
        do {
          val calendar = ScheduleHelper.createSchemeCalendar(ScheduleHelper.format1.format(beginTime.time))
          map[calendar.toString()] = calendar
          beginTime.add(Calendar.DAY_OF_YEAR, 1)
        } while (ScheduleHelper.format1.format(beginTime.time).compareTo(endCal) <= 0)
      }
      calendarEventCursor.close()
    } catch (t: Throwable) {
      LogUtil.i(TAG, t.message)
    }
    return map
  }
}
