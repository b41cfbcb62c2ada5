/*
 * Builds the schedule settings screen around one calendar-sync switch backed by the stored
 * "sync_calendar" preference. On creation the screen draws the saved state. The click listener
 * saves the flipped value, then calls toggleSyncCalendar to redraw.
 */
package com.zalrevio.mobileplatform.schedule.activity

import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.ImageView
import com.zalrevio.common.util.SpfUtil
import com.zalrevio.mobileplatform.activity.SoftBaseActivity
import com.zalrevio.mobileplatform.theme.ThemeUtils
import com.zalrevio.weizhushou.R

class ScheduleSetting : SoftBaseActivity() {
    override fun handleMessage(msg: Message?) {
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        // The layout must be set before initView runs, since every findViewById call in this class
        // depends on it.
        setContentView(R.layout.activity_schedule_setting)
        initView()
    }

    fun initView() {
        setLeftLableText(R.string.schedule)
        setLeftLabelVisibility(View.VISIBLE)
        var open = SpfUtil.getValue("sync_calendar", false) as Boolean
        toggleSyncCalendar(open)

        findViewById<ImageView>(R.id.syncCalendar).setOnClickListener(InitViewClickListener(this))
    }

    fun toggleSyncCalendar(open: Boolean) {
        if (!open) {
            findViewById<ImageView>(R.id.syncCalendar).setBackgroundResource(R.drawable.ic_svg_switch_off)
        } else {
            // The on state uses the themed SVG drawable from ThemeUtils, while the off state uses
            // the plain resource.
            findViewById<ImageView>(R.id.syncCalendar).background =
                    ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_switch_on)
        }
    }


}
