/*
 * Handles an error from the image-upload stream with a two-button dialog that tapping outside
 * cannot dismiss. Confirm restarts the upload through emitterImg, unless there is no network, in
 * which case the loading dialog closes and a toast appears. Cancel only closes the loading dialog.
 */
package com.zalrevio.mobileplatform.report.activity

import com.zalrevio.common.http.NetWorkUtil
import com.zalrevio.common.http.NewHttpUtil
import com.zalrevio.weizhushou.R
import com.zalrevio.widget.MySoftPop
import com.showToast
import io.reactivex.functions.Consumer

internal class EmitterImgErrorConsumer(private val activity: WriteReportActivity) : Consumer<Throwable> {
    @Throws(Exception::class)
    override fun accept(throwable: Throwable) {
        val config = MySoftPop.Config()
        config.setContent(R.string.wr_img_upload_failure)
        config.setLeftBtnLabel(R.string.wr_cancel)
        config.setRightBtnLabel(R.string.wr_confirm)
        config.setOutSideCancel(false)
        config.rightClick = {
            if (NewHttpUtil.getInstance().netStatus == NetWorkUtil.NetType.noneNet) {
                activity.mLoadingDialog?.dismiss()
                showToast(R.string.no_net)
            } else {
                activity.emitterImg()
            }
        }
        config.leftClick = { activity.mLoadingDialog?.dismiss() }
        MySoftPop.showTwoBtnDialog(activity, config)
    }
}
