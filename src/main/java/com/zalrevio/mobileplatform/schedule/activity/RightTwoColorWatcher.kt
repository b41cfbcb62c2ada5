/*
 * Text watcher that passes the full text to the activity's toggleRightTwoColor after every edit
 * and skips a null Editable.
 */
package com.zalrevio.mobileplatform.schedule.activity

import android.text.Editable
import com.zalrevio.mobileplatform.base.SimpleTextWatcher

/**
 * 右上角双色提醒
 */
class RightTwoColorWatcher (val activity: ScheduleEditV2Activity) :
        SimpleTextWatcher() {
    override fun afterTextChanged(s: Editable?) {
        if (s != null) {
            activity.toggleRightTwoColor(s.toString())
        }
    }
}
