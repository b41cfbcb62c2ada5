/*
 * Handles the collect share action for one CollectEntity. When collectId equals INVALID_ID, the
 * item is treated as new: the top WebAppActivity supplies the page content, a first-time tip may
 * appear, an analytics event is sent and the item is saved. Any other id removes the item locally
 * and remotely, sends a CANCEL_COLLECT local broadcast carrying the id, and finishes the top
 * activity. A null entity does nothing.
 */
package com.zalrevio.mobileplatform.share.util

import android.content.Intent
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zalrevio.common.util.MyActivityManager
import com.zalrevio.common.util.SpfUtil
import com.zalrevio.db.entity.CollectEntity
import com.zalrevio.mobileplatform.activity.OneBtnPromptDialog
import com.zalrevio.mobileplatform.analysis.AnalysisUtil
import com.zalrevio.mobileplatform.collect.http.CollectHttpService
import com.zalrevio.mobileplatform.webapp.WebAppActivity
import com.zalrevio.util.ToastUtil
import com.zalrevio.weizhushou.R
import org.json.JSONObject

class CollectHandler(val collect: CollectEntity?) : ShareHandler() {
  override fun doAction(shareContent: ShareUtil.ShareContent?) {
    if (collect != null) {
      val activityManager = MyActivityManager.getActivityManager()
      val curActivity = activityManager.topActivity
      // INVALID_ID (-1) means the item is not saved yet; every other id is treated as a cancel
      // request.
      if (INVALID_ID == collect!!.collectId) {
        // If the top activity is not a WebAppActivity, a new collect does nothing.
        if (curActivity is WebAppActivity) {
          curActivity.createCollectContent(object : WebAppActivity.JsCallback {
            override fun onCollectContent(content: String?) {
              //回来的content是webpage上的收藏内容
              collect!!.content = content

              // The first_collect flag defaults to true and is stored as false right after the tip
              // is shown, so the tip appears only once per stored preferences.
              val first = SpfUtil.getValue("first_collect", true) as Boolean
              if (first) {
                var dialog = OneBtnPromptDialog(curActivity)
                dialog.setCancelable(false)
                dialog.setPromptBtnText(R.string.phone_login_i_known)
                dialog.setPromptBtnClick(object : View.OnClickListener {
                  override fun onClick(v: View?) {
                    dialog.closePromptDialog()
                  }
                })
                dialog.showPromptDialog(R.string.collect_first_tip)
                SpfUtil.setValue("first_collect", false)
              }
              try {
                //统计收藏事件
                val jsonObject = JSONObject()
                jsonObject.put("share_type", 6) //6代表收藏
                // The analytics event is sent only when shareContent is present; JSON errors are
                // swallowed so they never block the save.
                shareContent?.let {
                  jsonObject.put("title", shareContent.shareTitle)
                  jsonObject.put("url", shareContent.shareUrl)
                  AnalysisUtil.eventTriggered("20000_99_05", AnalysisUtil.EventType.EVENT_TYPE_COUNT, jsonObject)
                }
              } catch (e: Exception) {
              }
              // A false result shows the no-network toast, unless the activity is already
              // finishing.
              val success = CollectHttpService.saveCollection(curActivity, collect!!)
              if (!success && !curActivity.isFinishing) {
                ToastUtil.showToastDefault(curActivity, R.string.no_net)
              }
            }
          })
        }
      } else {
        //如果是取消收藏，直接请求接口，然后就责任结束
        val list = ArrayList<Int>()
        list.add(collect!!.collectId)
        // Deletes from local storage before calling the server. The broadcast's collectId extra
        // lets listeners drop the same item.
        CollectHttpService.deleteCollectsFromLocal(list)
        CollectHttpService.deleteCollects(curActivity, list)
        LocalBroadcastManager.getInstance(curActivity).sendBroadcast(Intent(CollectHandler.CANCEL_COLLECT).putExtra("collectId", collect!!.collectId))
        curActivity.finish()
      }
    }
  }

  companion object {
    const val INVALID_ID = -1
    const val CANCEL_COLLECT = "CANCEL_COLLECT"
  }

  override fun registered(): Boolean {
    return true
  }
}
