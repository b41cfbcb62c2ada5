/*
 * Orders ScheduleV2 items by plain string comparison of startTime; a null item or null start time
 * counts as an empty string and sorts first.
 */
package com.zalrevio.mobileplatform.schedule.util

import com.zalrevio.db.entity.ScheduleV2

class CalenderComparator : Comparator<ScheduleV2> {
  override fun compare(left: ScheduleV2?, right: ScheduleV2?): Int {
    val leftDate = left?.startTime ?: ""
    val rightDate = right?.startTime ?: ""

    return leftDate.compareTo(rightDate)
  }
}
