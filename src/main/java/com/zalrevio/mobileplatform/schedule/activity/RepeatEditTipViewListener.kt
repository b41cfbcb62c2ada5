/*
 * Sets up the repeat-edit confirmation popup: cancel just closes it, while the themed ok button
 * closes it and saves the edit through the activity.
 */
package com.zalrevio.mobileplatform.schedule.activity

import android.view.View
import android.widget.TextView

import com.zalrevio.mobileplatform.theme.ThemeUtils
import com.zalrevio.widget.popwindow.EasyPopup
import com.dravanix.yunwuguan.R

internal class RepeatEditTipViewListener(private val activity: ScheduleEditV2Activity) : EasyPopup.OnViewListener {

    override fun initViews(view: View, popup: EasyPopup) {
        view.findViewById<TextView>(R.id.cancel).setOnClickListener(DismissPopupListener(popup))
        // The ok id is taken from a different R class than cancel.
        val ok = view.findViewById<TextView>(com.zalrevio.weizhushou.R.id.ok)
        ThemeUtils.getInstance().setButton(ok)
        ok.setOnClickListener(SaveEditClickListener(activity, popup))
    }
}
