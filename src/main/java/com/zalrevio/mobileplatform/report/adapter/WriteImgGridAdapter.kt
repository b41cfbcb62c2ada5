/*
 * Binds each image in the report-writing grid into a fixed square cell. It loads the picture from
 * the local file or the server path, then sets an overlay whose progress text, error icon and
 * visibility follow the item's upload state. Image loading goes through LoadReportImgUtil, using
 * the activity and optional executor given at construction.
 */
package com.zalrevio.mobileplatform.report.adapter

import android.app.Activity
import android.widget.ImageView
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zalrevio.mobileplatform.base.RvAdapter
import com.zalrevio.mobileplatform.report.LoadReportImgUtil
import com.zalrevio.mobileplatform.report.activity.WriteReportActivity
import com.zalrevio.mobileplatform.report.entity.WriteReportImageBean
import com.zalrevio.mobileplatform.theme.ThemeUtils
import com.zalrevio.weizhushou.R
import java.util.concurrent.ExecutorService

/**
 * The activity and executor are handed to every image load, and the executor may be null.
 */
class WriteImgGridAdapter(
    var activity: Activity,
    var executorService: ExecutorService?
) :
    RvAdapter<WriteReportImageBean>(R.layout.item_write_report_image) {
    /**
     * The same drawable serves as the loading placeholder and as the failure image.
     */
    private val requestOptions: RequestOptions = RequestOptions().placeholder(R.drawable.img_placeholder_6).error(R.drawable.img_placeholder_6)

    override fun convert(holder: BaseViewHolder, item: WriteReportImageBean) {
        // Forces every cell to a GRID_ITEM_WH square, whatever size the item layout declares.
        holder.itemView.apply {
            val params = layoutParams
            params.width = WriteReportActivity.GRID_ITEM_WH
            params.height = WriteReportActivity.GRID_ITEM_WH
        }
        holder.setText(R.id.tv_progress, item.progress.toString())

        // The delete icon is reloaded from ThemeUtils on each bind.
        holder.getView<ImageView>(R.id.delete)
            .setImageDrawable(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_img_del))

        // prefer the local file, fall back to the uploaded copy
        val path = if (item.filePath.isNotEmpty()) item.filePath else item.serverPath

        LoadReportImgUtil.loadImg(activity, path, requestOptions, holder.getView<ImageView>(R.id.img),executorService)

        // Each branch sets tv_progress text and visibility, so a recycled view never keeps the
        // previous item's overlay.
        when (item.uploadState) {
            // States 0 and 4 behave the same: no overlay, no error icon and an empty, hidden
            // progress label.
            0 -> {
                holder.setGone(R.id.rl_foreground, true)
                holder.setGone(R.id.iv_error, true)
                //先隐藏进度
                holder.setText(R.id.tv_progress, "")
                holder.setGone(R.id.tv_progress, true)
            }
            // Shows the live percentage over the image, for example progress 45 displays "45%".
            1 -> {
                //展示进度
                holder.setText(R.id.tv_progress, "${item.progress}%")
                holder.setGone(R.id.tv_progress, false)
                holder.setGone(R.id.iv_error, true)
                holder.setGone(R.id.rl_foreground, false)
            }
            2 ->{
                // Shows a fixed "100%" here, whatever item.progress holds.
                holder.setText(R.id.tv_progress, "100%")
                holder.setGone(R.id.tv_progress, false)
                holder.setGone(R.id.iv_error, true)
                holder.setGone(R.id.rl_foreground, false)
            }
            4 -> {
                holder.setGone(R.id.rl_foreground, true)
                holder.setGone(R.id.iv_error, true)
                holder.setText(R.id.tv_progress, "")
                holder.setGone(R.id.tv_progress, true)
            }
            else -> {
                // Any other state shows the error icon on the overlay, with no progress text.
                holder.setText(R.id.tv_progress, "")
                holder.setGone(R.id.tv_progress, true)
                holder.setGone(R.id.iv_error, false)
                holder.setGone(R.id.rl_foreground, false)
            }
        }
    }

}
