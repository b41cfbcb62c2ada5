/*
 * Handles the server reply to a schedule save: on success the returned schedule is stored locally
 * on a new thread, on failure the progress dialog closes and a failure toast appears.
 */
package com.zalrevio.mobileplatform.schedule.activity

import com.zalrevio.common.http.NewHttpUtil
import com.zalrevio.db.entity.ScheduleV2
import com.zalrevio.mobileplatform.schedule.http.ScheduleHttpCallBack
import com.zalrevio.util.ToastUtil
import com.zalrevio.weizhushou.R

internal class SaveEditCallback(private val activity: ScheduleEditV2Activity) : ScheduleHttpCallBack {
    override fun onResult(
        code: Boolean,
        response: NewHttpUtil.BASE_RESPONSE?,
        schedule: ScheduleV2?
    ) {
        if (code) {
            Thread(SaveEditRunnable(activity, schedule))
                .start()
        } else {
            activity.hideProgressDialog()
            ToastUtil.showToastDefault(activity.baseContext, R.string.sc_save_fail)
        }
    }
}
