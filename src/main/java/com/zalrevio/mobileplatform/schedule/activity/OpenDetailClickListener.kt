/*
 * Click handler that opens the schedule's openUrl in the web app screen and tags the jump with a
 * source made of the business-detail and schedule strings joined by "|".
 */
package com.zalrevio.mobileplatform.schedule.activity

import android.view.View
import com.zalrevio.mobileplatform.webapp.JumpParam
import com.zalrevio.mobileplatform.webapp.WebAppActivity
import com.zalrevio.weizhushou.R

/**
 * 打开详情页
 */
class OpenDetailClickListener(val activity: ScheduleEditV2Activity) : View.OnClickListener {
    override fun onClick(view: View?) {
        val source =
            activity.getString(R.string.sc_business_detail) + "|" + activity.getString(R.string.schedule)
        val jumpParam = JumpParam(activity, activity.schedule.openUrl)
        jumpParam.source = source
        WebAppActivity.jumpToWebPage(jumpParam)
    }
}
