/*
 * Reacts to each position emitted by the image uploads: it redraws that grid cell and keeps the
 * loading dialog showing. When the emitted position is the last image and that image has finished,
 * it scans every image. Finished means state 2 or 3, which SyncUploadCallback sets on success and
 * failure. A failure opens a retry dialog. Otherwise the server paths are joined into
 * reportBean.images and UPLOAD_LOAD_IMG_FINISH is sent to the handler with the report.
 */
package com.zalrevio.mobileplatform.report.activity

import com.zalrevio.common.http.NetWorkUtil
import com.zalrevio.common.http.NewHttpUtil
import com.zalrevio.mobileplatform.report.http.ReportHttpService
import com.zalrevio.weizhushou.R
import com.zalrevio.widget.MySoftPop
import com.showToast
import io.reactivex.functions.Consumer

//图片上传状态回调
internal class EmitterImgSuccessConsumer(private val activity: WriteReportActivity) : Consumer<Int> {
    @Throws(Exception::class)
    override fun accept(i: Int) {
        // Progress, success and failure all emit the same position, so the cell redraws with the
        // bean's current progress and state.
        activity.mWriteImgGridAdapter.notifyItemChanged(i)
        // Creates the dialog on the first emission; later emissions only reshow it if it was
        // hidden.
        if (activity.mLoadingDialog == null) {
            activity.initLoadingDialog()
            activity.mLoadingDialog?.show()
        } else if (activity.mLoadingDialog != null && !activity.mLoadingDialog!!.isShowing) {
            activity.mLoadingDialog?.show()
        }
        //如果上传到最后一张图片
        if (activity.mWriteImgGridAdapter.data.size == i + 1 && activity.mWriteImgGridAdapter.data[i].uploadState > 1) {
            var isError = false
            // The first image in state 3 shows the retry dialog and returns, so nothing is joined
            // or sent to the handler.
            for (index in activity.mWriteImgGridAdapter.data.indices) {
                if (activity.mWriteImgGridAdapter.data[index].uploadState == 3) {
                    isError = true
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
                    return
                }
            }
            if (!isError) {
                val imgs = StringBuilder()
                // Images with an empty serverPath are skipped, and a comma follows each path
                // except the one at the emitted position; for example, paths a and b at positions
                // 0 and 1 with i 1 give "a,b".
                for (index in activity.mWriteImgGridAdapter.data.withIndex()) {
                    if (index.value.serverPath.isNotEmpty()) {
                        imgs.append(if (index.index == i)
                            index.value.serverPath
                        else
                            index.value.serverPath + ",")
                    }
                }
                if (activity.reportBean != null) {
                    activity.reportBean!!.images = imgs.toString()
                }
                activity.mHandler.sendMessage(activity.mHandler.obtainMessage(ReportHttpService.UPLOAD_LOAD_IMG_FINISH, activity.reportBean))

            }
        }
    }
}
