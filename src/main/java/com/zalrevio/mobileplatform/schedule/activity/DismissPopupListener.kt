/*
 * Closes the given popup whenever the view it is attached to is clicked.
 */
package com.zalrevio.mobileplatform.schedule.activity

import android.view.View

import com.zalrevio.widget.popwindow.EasyPopup

internal class DismissPopupListener(private val popup: EasyPopup) : View.OnClickListener {

    override fun onClick(v: View?) {
        popup.dismiss()
    }
}
