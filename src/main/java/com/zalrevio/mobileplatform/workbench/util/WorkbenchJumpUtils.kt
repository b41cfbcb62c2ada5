/*
 * Routes taps on workbench grid items and cards to the screen they open. Fixed app codes open
 * native activities, and other entries open a web page, a message list, a third-party app or an
 * offline app host. Each grid entry point first returns when the activity or bean is null or the
 * grid type is CATEGORY. It then compares the GridBean type code and casts the data payload to the
 * bean that type carries: QuickEntryBean, CardBean or OnlineBean. Analytics events are sent before
 * navigating, and every web-page path except the card one starts a value event with
 * MIC_APP_USE_TIME_REQUEST_CODE; the object keeps no state.
 */
package com.zalrevio.mobileplatform.workbench.util

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.text.TextUtils

import com.zalrevio.common.entity.OnlineBean
import com.zalrevio.common.util.SpfUtil
import com.zalrevio.mobileplatform.NativeAppUtil
import com.zalrevio.mobileplatform.activity.SupperActivity
import com.zalrevio.mobileplatform.analysis.AnalysisUtil
import com.zalrevio.mobileplatform.analysis.EventIdConstant
import com.zalrevio.mobileplatform.enums.AvoidDisturbMode
import com.zalrevio.mobileplatform.quick.activity.QuickEntryActivity
import com.zalrevio.mobileplatform.quick.adapter.DraggableGridAdapter
import com.zalrevio.mobileplatform.quick.entity.QuickEntryBean
import com.zalrevio.mobileplatform.report.activity.ReportListActivity
import com.zalrevio.mobileplatform.schedule.activity.ScheduleActivity
import com.zalrevio.mobileplatform.webapp.JumpParam
import com.zalrevio.mobileplatform.webapp.WebAppActivity
import com.zalrevio.mobileplatform.work.activity.MsgDetailListActivity
import com.zalrevio.mobileplatform.work.activity.WorkGroupActivity
import com.zalrevio.mobileplatform.work.entity.MessageItem
import com.zalrevio.mobileplatform.workbench.entity.CardBean
import com.zalrevio.mobileplatform.workbench.entity.GridBean
import com.zalrevio.mobileplatform.workbench.entity.GridType
import com.zalrevio.mobileplatform.workbench.entity.IsAppType
import com.zalrevio.mobileplatform.workbench.entity.ItemType

/**
 * @desc：功能描述：工作台公用跳转工具类
 */
object WorkbenchJumpUtils {
    /**
     * A real-data quick entry logs two events and opens its openUrl with moduleName as the source.
     * The ADD placeholder and the MORE grid type both open QuickEntryActivity, and any other type
     * does nothing.
     */
    fun oftenUseJumpPage(activity: Activity?, gridBean: GridBean?) {
        if (activity == null || gridBean == null) return
        if (gridBean.type == GridType.CATEGORY.value()) return
        if (gridBean.type == GridType.H5_APP.value()) {
            // This is a nullable cast: null data passes and is skipped below, but a non-null
            // payload of another class throws ClassCastException.
            val quickEntryBean = gridBean.data as QuickEntryBean?
            if (quickEntryBean != null) {
                // viewType values other than REAL_DATA and ADD fall through with no action.
                if (quickEntryBean.viewType == DraggableGridAdapter.ItemType.REAL_DATA.value()) {
                    //一级埋点：常用应用G5点击统计
                    AnalysisUtil.eventTriggered("20000_00_06",
                        AnalysisUtil.EventType.EVENT_TYPE_COUNT)
                    //二级埋点：各应用点击次数统计
                    AnalysisUtil.eventTriggeredStart(
                        EventIdConstant.appendEventId("20000_02_03_",
                            quickEntryBean.appCode),
                        AnalysisUtil.EventType.EVENT_TYPE_VALUE,
                        EventIdConstant.MIC_APP_USE_TIME_REQUEST_CODE)
                    WebAppActivity.jumpToWebPage(JumpParam(activity,
                        quickEntryBean.openUrl).apply {
                        source = quickEntryBean.moduleName
                    })
                } else if (quickEntryBean.viewType == DraggableGridAdapter.ItemType.ADD.value()) {
                    activity.startActivity(Intent(activity, QuickEntryActivity::class.java))
                }
            }
        } else if (gridBean.type == GridType.MORE.value()) {
            activity.startActivity(Intent(activity, QuickEntryActivity::class.java))
        }
    }

    /**
     * Only H5_APP items are forwarded to the CardBean overload; all other types are ignored.
     */
    fun cardJumpPage(activity: Activity?, gridBean: GridBean?) {
        if (activity == null || gridBean == null) return
        if (gridBean.type == GridType.CATEGORY.value()) return
        if (gridBean.type == GridType.H5_APP.value()) {
            // This is a non-null cast, so an H5_APP item whose data is null or not a CardBean
            // throws here.
            val cardBean = gridBean.data as CardBean
            cardJumpPage(activity, cardBean)
        }
    }

    fun cardJumpPage(activity: Activity?, cardBean: CardBean?) {
        if (activity == null || cardBean == null) return
        // The click-count event is skipped when appCode is null or empty, but the routing below
        // still runs.
        if (!TextUtils.isEmpty(cardBean.appCode)) {
            //二级埋点：各应用点击次数统计
            AnalysisUtil.eventTriggered(EventIdConstant.appendEventId("20000_02_02_",
                cardBean.appCode), AnalysisUtil.EventType.EVENT_TYPE_COUNT)
        }
        // Codes are compared ignoring case; a null appCode matches neither code and falls through
        // to the URL branch.
        if ("20005".equals(cardBean.appCode, ignoreCase = true)) {
            //日程
            activity.startActivity(Intent(activity, ScheduleActivity::class.java))
        } else if ("20007".equals(cardBean.appCode, ignoreCase = true)) {
            //工作日志
            activity.startActivity(Intent(activity, ReportListActivity::class.java))
        } else {
            // A card with no matched code and no openUrl does nothing.
            if (!TextUtils.isEmpty(cardBean.openUrl)) {
                val jumpParam = JumpParam(activity, cardBean.openUrl)
                jumpParam.shareType = cardBean.shareType
                WebAppActivity.jumpToWebPage(jumpParam)
            }
        }
    }

    /**
     * Three fixed app codes open native activities whatever the grid type is. Otherwise the grid
     * type picks an H5, third-party native or offline app, and an unknown type only logs the
     * click.
     */
    fun appJumpPage(activity: Activity?, gridBean: GridBean?) {
        if (activity == null || gridBean == null) return
        if (gridBean.type == GridType.CATEGORY.value()) return
        // This check guarantees the later OnlineBean casts succeed; any other payload returns
        // before any event is logged.
        if (gridBean.data !is OnlineBean) return
        val onlineBean = gridBean.data as OnlineBean
        //二级埋点：各应用点击次数统计
        AnalysisUtil.eventTriggered(EventIdConstant.appendEventId("20000_02_02_",
            onlineBean.appCode), AnalysisUtil.EventType.EVENT_TYPE_COUNT)
        // Code checks run before the type checks, so an H5_APP entry with code "20004" opens
        // WorkGroupActivity, not a web page.
        if ("20007".equals(onlineBean.appCode, ignoreCase = true)) {
            //工作日志
            activity.startActivity(Intent(activity, ReportListActivity::class.java))
        } else if ("20004".equals(onlineBean.appCode, ignoreCase = true)) {
            // 工作群
            activity.startActivity(Intent(activity, WorkGroupActivity::class.java))
        } else if ("20005".equals(onlineBean.appCode, ignoreCase = true)) {
            //日程
            activity.startActivity(Intent(activity, ScheduleActivity::class.java))
        } else if (gridBean.type == GridType.H5_APP.value()) {
            // isApp is compared with the enum ordinal, so 0 takes this branch and any other value,
            // including 1 for PAGE, opens the web page.
            if (onlineBean.isApp == IsAppType.MSG.ordinal) {
                // Copies the app's fields into a MessageItem, which is handed to
                // MsgDetailListActivity as an intent extra.
                val item = MessageItem()
                //通知类型轻应用，跳转至消息通知页面
                item.setApp(onlineBean.isApp)
                item.openurl = onlineBean.openUrl
                item.app_name = onlineBean.appName
                item.app_code = onlineBean.appCode
                item.app_logo_url = onlineBean.appIconUrl
                item.avoidDisturb = AvoidDisturbMode.EXCEPTION.value()
                // The value is read from shared preferences with an empty fallback, and the cast
                // requires the stored value to be a String.
                item.tenant_id =
                    SpfUtil.getValue("tenant_id", "") as String
                item.appType = onlineBean.appType
                item.appSecret = onlineBean.appSecret
                item.scheme = onlineBean.scheme
                item.bundleId = onlineBean.bundleId
                item.appStoreUrl = onlineBean.appStoreUrl
                val intent = Intent(activity, MsgDetailListActivity::class.java)
                // The cast selects the Parcelable overload of putExtra.
                intent.putExtra("MessageItem", item as Parcelable)
                activity.startActivity(intent)
            } else {
                //网页类型轻应用，跳转至webview
                //二级埋点：各应用点击次数统计
                AnalysisUtil.eventTriggeredStart(
                    EventIdConstant.appendEventId("20000_02_03_",
                        (gridBean.data as OnlineBean).appCode),
                    AnalysisUtil.EventType.EVENT_TYPE_VALUE,
                    EventIdConstant.MIC_APP_USE_TIME_REQUEST_CODE)
                // Unlike the quick-entry path, the source here is the app name and the appCode is
                // passed as well.
                WebAppActivity.jumpToWebPage(JumpParam(activity, onlineBean.openUrl).apply {
                    source = onlineBean.appName
                    appCode = onlineBean.appCode
                })
            }
        } else if (gridBean.type == GridType.NATIVE_APP.value()) {
            //跳转三方应用
            val basicInfo =
                NativeAppUtil.BasicInfo(onlineBean.scheme,
                    onlineBean.appCode,
                    onlineBean.appSecret,
                    "",
                    "")
            // Only MODULE items add their module id and open URL to BasicInfo; other items carry
            // just the scheme, code and secret.
            if (onlineBean.itemType == ItemType.MODULE.value()) {
                basicInfo.msg_id = onlineBean.moduleId
                basicInfo.msg_open_url = onlineBean.openUrl
            }
            NativeAppUtil.jumpNativeApp(activity,
                basicInfo,
                onlineBean.bundleId,
                onlineBean.appStoreUrl)
        } else if (gridBean.type == GridType.OFFLINE_APP.value()) {
            // Offline apps are started by appCode alone, with null as the third argument.
            SupperActivity.start(activity, (gridBean.data as OnlineBean).appCode, null)
        }
    }
}
