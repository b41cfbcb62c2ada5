/*
 * Turns each indexed image into its own upload stream. The Observable passes its emitter, with the
 * image's position and bean, to syncUploadImage, so upload callbacks can report that position. It
 * subscribes on the IO scheduler, which keeps the upload off the caller's thread.
 */
package com.zalrevio.mobileplatform.report.activity

import com.zalrevio.mobileplatform.report.entity.WriteReportImageBean
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import kotlin.collections.IndexedValue

//同步上传图片
internal class EmitterImgIndexMapper(private val activity: WriteReportActivity) : Function<IndexedValue<WriteReportImageBean>, ObservableSource<out Int>> {
    @Throws(Exception::class)
    override fun apply(t: IndexedValue<WriteReportImageBean>): ObservableSource<out Int> {
        val position = t.index
        val wr = t.value
        return Observable.create(ObservableOnSubscribe<Int> { emitter -> activity.syncUploadImage(position, wr, emitter) }).subscribeOn(Schedulers.io())
    }

}
