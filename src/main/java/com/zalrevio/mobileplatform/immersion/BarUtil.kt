/*
 * Decides per screen name whether the immersive status bar is applied. Both checks need API level
 * 24 or later and dark status bar font support from ImmersionBar; activities then pass unless on a
 * deny list, while fragments pass only when on an allow list.
 */
package com.zalrevio.mobileplatform.immersion

import android.os.Build
import com.gyf.barlibrary.ImmersionBar

object BarUtil {
    private val activityForbiddenList = arrayListOf(
        "ImageActivity", "PhotoPreviewActivity", "EditPersonImageActivity",
        "ConversationActivity", "VideoPreviewActivity"
    )
    private val fragmentEnableList = arrayListOf(
        "WorkListV3Fragment", "MicroAppFragment", "AddressBookFragment", "AboutMineV3Fragment"
    )

    fun activityEnableBar(view: String): Boolean {
        return (Build.VERSION.SDK_INT >= 24
                && ImmersionBar.isSupportStatusBarDarkFont()) && !activityForbiddenList.contains(view)
    }

    fun fragmentEnableBar(view: String): Boolean {
        return (Build.VERSION.SDK_INT >= 24
                && ImmersionBar.isSupportStatusBarDarkFont()) && fragmentEnableList.contains(view)
    }
}
