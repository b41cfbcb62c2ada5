/*
 * Touch handler that switches the activity's microphone state on when a finger goes down and off
 * when it lifts or the gesture is cancelled, logging the action code on release.
 */
package com.zalrevio.mobileplatform.schedule.activity

import android.view.MotionEvent
import android.view.View
import com.loge

/**
 * 麦克风点击事件
 */
class MicTouchListener(val activity: ScheduleEditV2Activity) : View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> activity.setMicState(true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                loge(event.action.toString())
                activity.setMicState(false)
            }
        }
        // Returning true consumes every event, so the view gets no click handling of its own.
        return true
    }
}
