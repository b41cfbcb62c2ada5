/*
 * Bundles the options for opening a URL from an activity. Only the activity and URL are
 * constructor arguments; every other field is a mutable property with a default, set after
 * construction. Being a data class, its equals, hashCode, toString and copy cover only context and
 * url.
 */
package com.zalrevio.mobileplatform.webapp

import android.app.Activity

import com.zalrevio.mobileplatform.share.util.ShareType

data class JumpParam(
        /**
         * activity 对象
         */
        var context: Activity,
        /**
         * 跳转url
         */
        var url: String
) {
    /**
     * 应用id
     */
    var appCode: String? = null

    /**
     * The only Boolean option here that defaults to false.
     */
    var showBottomOk: Boolean = false

    /**
     * 是否拼接查询参数,默认true
     */
    var appendQueryParam: Boolean = true
    /**
     * 分享类型,默认 LIMIT
     */
    var shareType: Int = ShareType.LIMIT.value()
    /**
     * 消息id,默认 ""
     */
    var msgId: String = ""
    /**
     * 请求码
     */
    var requestCode: Int = -1
    /**
     * 打开来源
     */
    var source: String = ""
    /**
     * 收藏id
     */
    var collectId: Int = -1
    /**
     * 支持返回上一页,默认true
     */
    var canBackToPre: Boolean = true
    /**
     * 显示右边2个按钮（分享收藏）,默认为true
     */
    var showRightTwo: Boolean = true
}
