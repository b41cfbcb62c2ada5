/*
 * Loads a report image into an ImageView, preferring the local file of a stored upload task over
 * the given URL. The database lookup runs on the supplied executor, and the Glide request is then
 * posted to the activity's UI thread. With a null executor nothing happens.
 */
package com.zalrevio.mobileplatform.report

import android.app.Activity
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import com.zalrevio.db.entity.UploadPhotoTask
import com.orm.query.Select

import java.util.concurrent.ExecutorService

import org.apache.cordova.YzsCamera.FileUploadUtil

object LoadReportImgUtil {
    //无论是否有上传失败的图片都显示，优先显示本地的临时图片
    fun loadImg(activity: Activity?, url: String?, requestOptions: RequestOptions?, view: ImageView?, executorService: ExecutorService?){
        executorService?.execute {
            // A null or blank url becomes an empty key, so the lookup still runs.
            val key = if (url.isNullOrBlank()) "" else url
            var showPath: String = key
            val objectKey = FileUploadUtil.getObjectKey(key)
            // Any row with a matching object key wins, whatever its upload state.
            val uploadPhotoTask = Select.from(UploadPhotoTask::class.java).where("OBJECT_KEY=?", arrayOf(objectKey)).first()
            if(uploadPhotoTask != null){
                showPath = uploadPhotoTask.filePath
            }
            if(!showPath.startsWith("http://") && !showPath.startsWith("https://") && !showPath.startsWith("file://")){
                showPath = "file://$showPath"
            }
            activity?.runOnUiThread {
                var glideBitmap: RequestBuilder<Drawable>? = Glide.with(activity).load(if(showPath.startsWith("file://"))Uri.parse(showPath) else showPath)
                glideBitmap?.let {
                    if(requestOptions != null){
                        it.apply(requestOptions)
                    }
                }
                if(view != null){
                    glideBitmap?.into(view)
                }
            }
        }
    }
}
