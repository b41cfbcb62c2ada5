/*
 * Shows centered prompts with one or two buttons, either as an EasyPopup inflated from a layout or
 * as a prompt dialog object, set up from a Config instance. Each entry point first checks that the
 * activity exists, is not finishing and is a SoftBaseActivity, then builds and shows the prompt
 * inside runOnUiThread, so callers may use it from any thread. Config carries resource ids, text
 * and callbacks, and an id of 0 means the layout's or dialog's own text stays in place. Every
 * button click closes the prompt before running its callback.
 */
package com.zalrevio.widget

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.zalrevio.mobileplatform.activity.OneBtnPromptDialog
import com.zalrevio.mobileplatform.activity.SoftBaseActivity
import com.zalrevio.mobileplatform.activity.TwoBtnPromptDialog
import com.zalrevio.weizhushou.R
import com.zalrevio.widget.popwindow.EasyPopup

object MySoftPop {

    //两个操作按钮的Pop
    fun showTwoBtnEasePop(activity: AppCompatActivity?, config: Config) {

        // The guard returns silently when nothing can be shown; the SoftBaseActivity check also
        // smart-casts activity, which makes baseLayout reachable further down.
        if (activity == null || activity.isFinishing || activity !is SoftBaseActivity) return
        // runOnUiThread runs the block at once when already on the main thread and posts it
        // otherwise, so views are always built on the main thread.
        activity.runOnUiThread {

            val easyPop =
                EasyPopup.create()
                    .setContentView(activity, R.layout.view_ease_pop_two_btn)
                    .setFocusAndOutsideEnable(config.outSideCancel)
                    .setBackgroundDimEnable(config.backgroundDimEnable)
                    .setOnViewListener(object : EasyPopup.OnViewListener {
                        // initViews receives the inflated layout, so each lookup here needs the
                        // ids title, content, btnLeft and btnRight to exist in
                        // view_ease_pop_two_btn.
                        override fun initViews(view: View, popup: EasyPopup) {
                            val title: TextView = view.findViewById(R.id.title)
                            if (config.title != 0) {
                                title.setText(config.title)
                            }
                            val content: TextView = view.findViewById(R.id.content)
                            // A content resource id wins over contentStr; for example content = 0
                            // with contentStr = "  " leaves the layout's text unchanged, because a
                            // blank string is skipped.
                            if (config.content != 0) {
                                content.setText(config.content)
                            } else if (!config.contentStr.isBlank()) {
                                content.text = config.contentStr
                            }
                            val btnLeft: TextView = view.findViewById(R.id.btnLeft)
                            if (config.leftBtnLabel != 0) {
                                btnLeft.setText(config.leftBtnLabel)
                            }
                            btnLeft.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(view: View?) {
                                    // The popup is dismissed before leftClick is invoked; a null
                                    // callback is simply skipped, and the popup still closes.
                                    popup.dismiss()
                                    config.leftClick?.invoke()
                                }
                            })

                            val btnRight: TextView = view.findViewById(R.id.btnRight)
                            if (config.rightBtnLabel != 0) {
                                btnRight.setText(config.rightBtnLabel)
                            }
                            btnRight.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(view: View?) {
                                    popup.dismiss()
                                    config.rightClick?.invoke()
                                }
                            })
                        }
                    })
                    .setOnDismissListener(object : PopupWindow.OnDismissListener {
                        // config.onDismiss is attached as the popup's dismiss listener, separate
                        // from the left and right button callbacks.
                        override fun onDismiss() {
                            config.onDismiss?.invoke()
                        }
                    })
                    .apply()

            // Anchored to the activity's baseLayout with Gravity.CENTER and zero x and y offsets,
            // so the popup sits centered with no shift.
            easyPop.showAtLocation(activity.baseLayout, Gravity.CENTER, 0, 0)

        }
    }

    //一个操作按钮的Pop
    fun showOneBtnEasePop(activity: Activity?, config: Config) {

        // Same guard as the two-button popup, but this entry accepts any Activity and relies on
        // the SoftBaseActivity check to reach baseLayout.
        if (activity == null || activity.isFinishing || activity !is SoftBaseActivity) return
        activity.runOnUiThread {

            val easyPop =
                EasyPopup.create()
                    .setContentView(activity, R.layout.view_ease_pop_one_btn)
                    .setFocusAndOutsideEnable(config.outSideCancel)
                    .setBackgroundDimEnable(config.backgroundDimEnable)
                    .setOnViewListener(object : EasyPopup.OnViewListener {
                        override fun initViews(view: View, popup: EasyPopup) {
                            val title: TextView = view.findViewById(R.id.title)
                            if (config.title != 0) {
                                title.setText(config.title)
                            }
                            val content: TextView = view.findViewById(R.id.content)
                            if (config.content != 0) {
                                content.setText(config.content)
                            } else if (!config.contentStr.isBlank()) {
                                content.text = config.contentStr
                            }
                            // The one-button layout uses the id btn, which is labelled from
                            // oneBtnLabel and wired to oneClick instead of the left and right
                            // fields.
                            val btn: TextView = view.findViewById(R.id.btn)
                            if (config.oneBtnLabel != 0) {
                                btn.setText(config.oneBtnLabel)
                            }
                            btn.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(view: View?) {
                                    popup.dismiss()
                                    config.oneClick?.invoke()
                                }
                            })
                        }
                    })
                    .setOnDismissListener(object : PopupWindow.OnDismissListener {
                        override fun onDismiss() {
                            config.onDismiss?.invoke()
                        }
                    })
                    .apply()

            easyPop.showAtLocation(activity.baseLayout, Gravity.CENTER, 0, 0)

        }
    }




    //两个操作按钮的Dialog
    fun showTwoBtnDialog(activity: Activity?, config: Config) {
        if (activity == null || activity.isFinishing || activity !is SoftBaseActivity) return
        activity.runOnUiThread {
            val promptDialog = TwoBtnPromptDialog(activity)
            // setCancelable receives outSideCancel, the same flag the popup paths pass to
            // setFocusAndOutsideEnable.
            promptDialog.setCancelable(config.outSideCancel)
            if (config.leftBtnLabel != 0) {
                promptDialog.setPromptLeftBtnText(config.leftBtnLabel)
            }

            if (config.rightBtnLabel != 0) {
                promptDialog.setPromptRightBtnText(config.rightBtnLabel)
            }

            // Each dialog button calls closePromptDialog before its Config callback, so the dialog
            // is closed first even when the callback is null.
            promptDialog.setPromptLeftBtnClick(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    promptDialog.closePromptDialog()
                    config.leftClick?.invoke()
                }
            })
            promptDialog.setPromptRightBtnClick(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    promptDialog.closePromptDialog()
                    config.rightClick?.invoke()
                }
            })

            // Unlike the popup path, a zero content id falls back to contentStr even when it is
            // blank, so an empty string reaches showPromptDialog in that case.
            if (config.content != 0) {
                promptDialog.showPromptDialog(config.content)
            } else {
                promptDialog.showPromptDialog(config.contentStr)
            }
        }
    }

    //一个操作按钮的Dialog
    fun showOneBtnDialog(activity: Activity?, config: Config) {
        // Same guard and UI-thread hand-off as the other three entry points.
        if (activity == null || activity.isFinishing || activity !is SoftBaseActivity) return
        activity.runOnUiThread {
            val promptDialog = OneBtnPromptDialog(activity)
            promptDialog.setCancelable(config.outSideCancel)
            if (config.oneBtnLabel != 0) {
                promptDialog.setPromptBtnText(config.oneBtnLabel)
            }
            promptDialog.setPromptBtnClick(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    promptDialog.closePromptDialog()
                    config.oneClick?.invoke()
                }
            })

            // Same content choice as the two-button dialog: the content id when it is non-zero,
            // otherwise contentStr as given.
            if (config.content != 0) {
                promptDialog.showPromptDialog(config.content)
            } else {
                promptDialog.showPromptDialog(config.contentStr)
            }
        }
    }

    /**
     * Mutable settings object read by all four show functions; each function reads only the label
     * and click fields that match its button count, and ids left at 0 are not applied.
     */
    class Config {
        @set:JvmName("assignOutSideCancel") var outSideCancel: Boolean = true //是否可以触摸view外围取消
        fun setOutSideCancel(value: Boolean) { outSideCancel = value }
        /**
         * title, content and the label fields hold string resource ids passed to setText(int) or
         * the dialog setters, and 0 is treated as not set.
         */
        @set:JvmName("assignTitle") var title: Int = 0
        fun setTitle(value: Int) { title = value }
        @set:JvmName("assignContent") var content: Int = 0
        fun setContent(value: Int) { content = value }
        /**
         * Plain-text fallback, read only when content is 0.
         */
        @set:JvmName("assignContentStr") var contentStr: String = ""
        fun setContentStr(value: String) { contentStr = value }
        @set:JvmName("assignLeftBtnLabel") var leftBtnLabel: Int = 0
        fun setLeftBtnLabel(value: Int) { leftBtnLabel = value }
        @set:JvmName("assignRightBtnLabel") var rightBtnLabel: Int = 0
        fun setRightBtnLabel(value: Int) { rightBtnLabel = value }
        @set:JvmName("assignOneBtnLabel") var oneBtnLabel: Int = 0
        fun setOneBtnLabel(value: Int) { oneBtnLabel = value }
        /**
         * All callbacks are optional; each is called through ?.invoke, so null means the button
         * only closes the prompt.
         */
        @set:JvmName("assignLeftClick") var leftClick: (() -> Unit)? = null
        fun setLeftClick(value: (() -> Unit)?) { leftClick = value }
        @set:JvmName("assignRightClick") var rightClick: (() -> Unit)? = null
        fun setRightClick(value: (() -> Unit)?) { rightClick = value }
        @set:JvmName("assignOneClick") var oneClick: (() -> Unit)? = null
        fun setOneClick(value: (() -> Unit)?) { oneClick = value }
        @set:JvmName("assignOnDismiss") var onDismiss: (() -> Unit)? = null
        fun setOnDismiss(value: (() -> Unit)?) { onDismiss = value }
        /**
         * Read only by the two popup functions, which pass it to setBackgroundDimEnable.
         */
        @set:JvmName("assignBackgroundDimEnable") var backgroundDimEnable: Boolean = false //是否启用背景变暗
        fun setBackgroundDimEnable(value: Boolean) { backgroundDimEnable = value }
    }
}
