/*
 * Exposes one JavaScript-callable method that hands a page's article title to the owning
 * WebAppActivity.
 */
package com.zalrevio.mobileplatform.webapp

import android.webkit.JavascriptInterface

class MySoftJSInterface(val activity: WebAppActivity) {

    companion object {

        var name = "web_util"
    }

    @JavascriptInterface
    fun articleTitleCallBack(articleTitle: String) {
        activity.articleTitleCallBack(articleTitle)
    }
}
