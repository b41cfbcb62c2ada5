/*
 * Turns one image's upload callbacks into events on the Observable created by
 * EmitterImgIndexMapper. Each callback updates the shared bean and emits its position. The state
 * is 1 while uploading, 2 on success and 3 on failure.
 */
package com.zalrevio.mobileplatform.report.activity

import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.loge
import com.zalrevio.mobileplatform.report.entity.WriteReportImageBean
import io.reactivex.ObservableEmitter
import org.apache.cordova.YzsCamera.FileUploadUtil

//同步上传callback
class SyncUploadCallback internal constructor(private val imageBean: WriteReportImageBean, private val emitter: ObservableEmitter<Int>, private val position: Int) : FileUploadUtil.UpLoadCallback {
    override fun progress(request: PutObjectRequest?, progress: Int, currentSize: Long, totalSize: Long) {
        imageBean.progress = progress
        imageBean.uploadState = 1
        emitter.onNext(position)
    }



    override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?, localFilePath: String?, serverPath: String?) {
        // A null server path is stored as empty, so the success consumer leaves it out of the
        // joined list.
        imageBean.serverPath = serverPath ?: ""
        imageBean.uploadState = 2
        imageBean.progress = 100
        emitter.onNext(position)
        emitter.onComplete()
    }

    override fun onFailure(error: String?, localFilePath: String?) {
        loge("异常")
        imageBean.uploadState = 3
        // Failure completes the stream rather than signalling an error, so the success consumer's
        // scan, not the error consumer, offers the retry.
        emitter.onNext(position)
        emitter.onComplete()
    }
}
