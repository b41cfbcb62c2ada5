/*
 * Rebuilds the schedule edit screen from activity.schedule according to the page mode, then wires
 * the shared controls. OUTER_MODIFY shows the content and times as read-only text, while every
 * other mode shows the editable text field and time picker. Both paths then install click
 * listeners for notice, repeat and the microphone, and configure the recording animation's colours
 * and bar heights. It reads activity.pageMode and activity.schedule, so both must be set before it
 * is invoked.
 */
package com.zalrevio.mobileplatform.schedule.activity

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrevio.mobileplatform.schedule.util.ScheduleHelper
import com.zalrevio.speechrecognitionview.RecognitionProgressView
import com.zalrevio.widget.DrawableTextView
import com.zalrevio.weizhushou.R

internal class ResetVisibleViewsAction(private val activity: ScheduleEditV2Activity) : () -> Unit {

    override fun invoke() {
        // Hidden by default; only OUTER_MODIFY with a non-blank openUrl shows it again.
        activity.findViewById<TextView>(R.id.business).visibility = View.GONE
        when (activity.pageMode) {
            ScheduleEditV2Activity.PageMode.OUTER_MODIFY -> {
                activity.findViewById<EditText>(R.id.editContent).visibility = View.GONE
                activity.findViewById<LinearLayout>(R.id.timePickerLayout).visibility = View.GONE
                activity.findViewById<RelativeLayout>(R.id.showContentLayout).visibility = View.VISIBLE
                activity.findViewById<TextView>(R.id.showContent).text = activity.schedule.content
                activity.toggleRightTwoColor(activity.findViewById<TextView>(R.id.showContent).text.toString().trim())
                val startStr = activity.getString(R.string.start)
                val startTime = activity.schedule.startTime
                val endStr = activity.getString(R.string.end)
                val endTime = activity.schedule.endTime
                // Labels come from resources, giving two lines of the form label:value.
                activity.findViewById<TextView>(R.id.showTime).text = "$startStr:$startTime\n$endStr:$endTime"

                // A blank or null openUrl keeps the divider; otherwise the divider gives way to
                // the business entry that opens the detail.
                if (activity.schedule.openUrl.isNullOrBlank()) {
                    activity.findViewById<View>(R.id.showContentDivider).visibility = View.VISIBLE
                } else {
                    activity.findViewById<View>(R.id.showContentDivider).visibility = View.GONE
                    activity.findViewById<TextView>(R.id.business).visibility = View.VISIBLE
                    activity.findViewById<TextView>(R.id.business).setOnClickListener(OpenDetailClickListener(activity))
                }
            }
            else -> {
                activity.findViewById<EditText>(R.id.editContent).visibility = View.VISIBLE
                activity.findViewById<LinearLayout>(R.id.timePickerLayout).visibility = View.VISIBLE
                activity.findViewById<RelativeLayout>(R.id.showContentLayout).visibility = View.GONE
                activity.findViewById<EditText>(R.id.editContent).setText(activity.schedule.content)
                // Places the cursor after the last character of the loaded content.
                activity.findViewById<EditText>(R.id.editContent).setSelection(activity.findViewById<EditText>(R.id.editContent).text.toString().length)
                activity.toggleRightTwoColor(activity.findViewById<EditText>(R.id.editContent).text.toString().trim())
                activity.findViewById<EditText>(R.id.editContent).addTextChangedListener(RightTwoColorWatcher(activity))
                // Time layout and status icons are set up only in editable modes.
                activity.initTimeLayout()
                activity.setAllStatusIcon()
                activity.findViewById<ImageView>(R.id.allDay).setOnClickListener(AllDayToggleListener(activity))
            }
        }
        activity.findViewById<LinearLayout>(R.id.noticeLayout).setOnClickListener(NoticeClickListener(activity))
        // The notice label is updated only when the notice type exists in the map for the
        // schedule's all-day state; otherwise the label keeps its current text.
        if (ScheduleHelper.getNoticeTypeMap(activity.schedule.allDay)[activity.schedule.noticeType] != null) {
            ScheduleHelper.setNoticeTypeLabel(
                activity.baseContext,
                activity.findViewById(R.id.noticeTypeLabel),
                activity.schedule
            )
        }
        activity.findViewById<RelativeLayout>(R.id.repeatLayout).setOnClickListener(RepeatClickListener(activity))
        // An unknown repeat type leaves the label unchanged.
        val strId = ScheduleHelper.repeatTypeMap[activity.schedule.repeatType]
        if (strId != null) {
            activity.findViewById<TextView>(R.id.repeatTypeLabel).setText(strId)
        }
        activity.findViewById<DrawableTextView>(R.id.tv_mic).setOnTouchListener(MicTouchListener(activity))
        // Stored on the activity and passed below as maximum bar heights in dp.
        activity.heights = intArrayOf(31, 36, 40, 43, 47, 60, 49, 42, 39, 35, 30)
        activity.colors = intArrayOf(
            ContextCompat.getColor(
                activity,
                R.color.White
            )
        ) //若要固定颜色，只需要设置只有一个颜色的数组
        // Colours and heights are applied after being stored, so the view and the activity hold
        // the same arrays.
        activity.findViewById<RecognitionProgressView>(R.id.rec_progress_ani).setColors(activity.colors)
        activity.findViewById<RecognitionProgressView>(R.id.rec_progress_ani).setBarMaxHeightsInDp(activity.heights)
    }
}
