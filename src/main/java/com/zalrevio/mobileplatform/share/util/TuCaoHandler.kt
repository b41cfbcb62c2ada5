/*
 * Opens a hosted feedback web page and builds the form data posted to it. jumpTuCao picks the
 * production or test product URL from Constants.productMode, marks the feedback red dot as clicked
 * and opens the page in WebAppActivity from the top activity. tuCaoPostData reads the name, user
 * id and avatar from SpfUtil, masks the name and URL-encodes every field into a query string. As a
 * share action, doAction instead opens FeedbackActivity, and only when the top activity is a
 * WebAppActivity.
 */
package com.zalrevio.mobileplatform.share.util

import android.app.Activity
import android.os.Build
import com.zalrevio.common.util.Constants
import com.zalrevio.common.util.MyActivityManager
import com.zalrevio.common.util.SpfUtil
import com.zalrevio.mobileplatform.mine.RedDotUtil
import com.zalrevio.mobileplatform.mine.activity.FeedbackActivity
import com.zalrevio.mobileplatform.webapp.JumpParam
import com.zalrevio.mobileplatform.webapp.WebAppActivity
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil
import java.net.URLEncoder

class TuCaoHandler : ShareHandler() {
  companion object {
    const val TU_CAO_HOST = "https://support.qq.com"
    const val TUCAO = "TUCAO"
    private const val TU_CAO_URL_TEST = "https://support.qq.com/product/YOUR_TEST_PRODUCT_ID?d-wx-push=1"
    private const val TU_CAO_URL_PRO = "https://support.qq.com/product/YOUR_PRO_PRODUCT_ID?d-wx-push=1"
    private const val TU_CAO_DEFAULT_ICON = "http://open-doc.vendor.example/static/images/default_avatar.png"

    fun jumpTuCao() {
      val currMode = Constants.productMode
      // Only PRODUCT mode uses the production URL; every other mode falls back to the test URL.
      val url = when (currMode) {
        Constants.PRODUCT_MODE.PRODUCT -> TU_CAO_URL_PRO
        else -> TU_CAO_URL_TEST

      }
      jumpTuCao(url)
    }


    private fun jumpTuCao(url: String) {
      val activityManager = MyActivityManager.getActivityManager()
      val curActivity = activityManager.topActivity
      // With no top activity nothing happens, and the red-dot state stays unchanged.
      if (curActivity != null) {
        //吐槽不处理未读的问题，只处理小红点问题
        RedDotUtil.getInstance().setClickTuCao(true)


        val param = JumpParam(curActivity, url)
        WebAppActivity.jumpToWebPage(param)
      }
    }

    /**
     * 组装吐槽post的数据。
     * nickname: 姓名脱敏
     * avatar: 头像
     * openId:openId即wzs_user_id
     * clientInfo：品牌|型号|openId
     * os：系统类型 ，总是Android
     * osVersion：系统版本
     * clientVersion：客户端版本
     */
    fun tuCaoPostData(): String {
      //nickname
      var nickname = SpfUtil.getValue("name", "") as String
      // Keeps the first character and any spaces and replaces every other character with '*', so
      // "Ab Cd" becomes "A* **". An empty name stays empty.
      if (nickname.isNotEmpty()) {
        val builder = StringBuilder()
        nickname.toCharArray().forEachIndexed { index, c ->
          var cc = c
          if (index != 0) {
            cc = if (c == ' ') ' ' else '*'
          }
          builder.append(cc)
        }
        nickname = builder.toString()
      }

      //openid
      val openId = SpfUtil.getValue("wzs_user_id", "") as String
      //avatar
      var avatar = SpfUtil.getValue("avatar", "") as String
      // A blank stored avatar is replaced with the default icon URL.
      if (avatar.isBlank()) {
        //没有头像用默认的
        avatar = TU_CAO_DEFAULT_ICON
      }

      // The combined value is encoded as a whole, so each '|' separator is percent-escaped.
      val clientInfo = Build.BRAND + "|" + Build.MODEL + "|" + openId

      // The template around getVersionName turns a null version into the text "null" instead of
      // failing.
      return "nickname=${enc(nickname)}&avatar=${enc(avatar)}&openid=${enc(openId)}&clientInfo=${enc(clientInfo)}&os=Android&osVersion=${enc(Build.VERSION.RELEASE)}&clientVersion=${enc("${MyAppUtil.getVersionName()}")}"
    }

    /**
     * Uses form encoding, so spaces become '+' and non-ASCII characters become UTF-8 percent
     * escapes.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")


  }


  override fun doAction(shareContent: ShareUtil.ShareContent?) {
    val activityManager = MyActivityManager.getActivityManager()
    // Reads the top of the activity stack directly. A null or non-WebAppActivity top activity ends
    // the action without opening feedback.
    val curActivity = activityManager.activities.peek() as Activity?
    if (curActivity == null || curActivity !is WebAppActivity) {
      return
    }
    FeedbackActivity.start(curActivity)
  }

  override fun registered(): Boolean {
    return true;
  }
}
