/*
 * Confirms an edit from a popup: the popup is dismissed first, then the activity's saveEdit runs.
 */
package com.zalrevio.mobileplatform.schedule.activity

import android.view.View

import com.zalrevio.widget.popwindow.EasyPopup

internal class SaveEditClickListener(
    private val activity: ScheduleEditV2Activity,
    private val popup: EasyPopup
) : View.OnClickListener {

    override fun onClick(v: View?) {
        popup.dismiss()
        activity.saveEdit()
    }
}
