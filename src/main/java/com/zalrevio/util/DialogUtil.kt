/*
 * Offers two small dialogs: a camera-mode picker that reports the chosen option through a
 * callback, and a fixed-size progress dialog that the user cannot close. The picker is shown at
 * once, while the progress dialog is built and returned for the caller to show and dismiss.
 */
package com.zalrevio.util

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalrevio.common.util.DensityUtils
import com.zalrevio.weizhushou.R

object DialogUtil {
    fun selectCameraMode(context: Context, itemClick: (type: String) -> Unit = {}) {
        AlertDialog.Builder(context).run {
            create()
        }.run {
            show()
            // The content is set after show(), because the AlertDialog installs its own layout
            // when it is first shown and would otherwise replace this one. The lookups below then
            // search this layout and skip a missing view through ?.
            window?.setContentView(R.layout.view_select_camera_mode)
            findViewById<TextView>(R.id.imgMode)?.setOnClickListener {
                // Each option dismisses the dialog first, then passes its label ("拍照" or "录制") to
                // the callback, whose default does nothing.
                dismiss()
                itemClick.invoke("拍照")
            }
            findViewById<TextView>(R.id.videoMode)?.setOnClickListener {
                dismiss()
                itemClick.invoke("录制")
            }
        }

    }



    /**
     * 初始化Dialog
     */
    fun initDialog(context: Context): Dialog{
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.topMargin = DensityUtils.dip2px(25f)
        params.bottomMargin = DensityUtils.dip2px(25f)
        params.gravity = Gravity.CENTER
        val dialog = Dialog(context, cn.com.fidolibrary.R.style.MyDialogStyle).apply {
            setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_progress, null).apply {
                layoutParams = ViewGroup.LayoutParams(DensityUtils.px2dip(900f), ViewGroup.LayoutParams.WRAP_CONTENT)
            })
            // Neither the back key nor an outside touch closes it, so only the caller's dismiss()
            // removes it.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }

        return dialog
    }


}
