/*
 * Top-level helpers shared across the app: debug logging tagged with the caller's file and line,
 * toasts, local broadcasts and content observers registered through the context held by
 * MySoftDataManager, activity launching, dp-to-pixel conversion and resource lookups through
 * MyApplication.instance. Each registration helper looks up the context on every call, so anything
 * registered here should be unregistered through the matching helper below.
 */
package com

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.database.ContentObserver
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.util.Log
import android.util.TypedValue

import androidx.core.content.res.ResourcesCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.forlong401.log.transaction.utils.LogUtils
import com.hjq.toast.ToastUtils
import com.zalrevio.mobileplatform.MyApplication
import com.zalrevio.mobileplatform.MySoftDataManager

/**
 * Logs only when LogUtils.DEBUG is set. The message is prefixed with "(File.kt:line)-->" for the
 * calling code, and the tag is appended to a fixed "ZhuShou-" prefix, so an empty tag gives just
 * "ZhuShou-".
 */
fun loge(msg: Any, tag: String = "") {
    if (!LogUtils.DEBUG) return
    val stringBuffer = StringBuffer()
    try {
        val traceElement = Thread.currentThread().stackTrace
        // Index 3 skips the stack-walking frames and loge itself. When that frame still belongs to
        // this file, for example when called through Any?.loge, the next frame out is used
        // instead.
        var index = 3
        var lineNumber = traceElement[index].lineNumber
        var methodName = traceElement[index].methodName
        var className = traceElement[index].fileName
        if ("MyExtends.kt" == className) {
            index++
            lineNumber = traceElement[index].lineNumber
            methodName = traceElement[index].methodName
            className = traceElement[index].fileName
        }
        stringBuffer.append("(").append(className).append(":")
            .append(lineNumber).append(")").append("-->")
    } catch (e: Exception) {
        Log.e("ZhuShou+MyExtend.kt", "打印日志出现异常")
    }
    Log.e("ZhuShou-$tag", "${stringBuffer}${msg}")
}


fun showToast(text: Any) {
    when (text) {
        is Int -> ToastUtils.show(text)
        is String -> ToastUtils.show(text)
        is Boolean -> ToastUtils.show(text)
        else -> ToastUtils.show(text)
    }
}

/**
 * 发送本地广播
 */
fun sendLocalBroadcast(intent: Intent) {
    // Only receivers registered with LocalBroadcastManager, such as through registerReceiver
    // below, get this intent; system-wide receivers do not.
    val instance: MySoftDataManager = MySoftDataManager.getInstance()
    val localBroadcastManager = LocalBroadcastManager.getInstance(instance.context)
    localBroadcastManager.sendBroadcast(intent)
}

/**
 * 注册本地广播接收
 */
fun registerReceiver(receiver: BroadcastReceiver, intent: IntentFilter) {
    val instance: MySoftDataManager = MySoftDataManager.getInstance()
    val localBroadcastManager = LocalBroadcastManager.getInstance(instance.context)
    localBroadcastManager.registerReceiver(receiver, intent)
}

/**
 * 注销本地广播接收
 */
fun unregisterReceiver(receiver: BroadcastReceiver) {
    val instance: MySoftDataManager = MySoftDataManager.getInstance()
    val localBroadcastManager = LocalBroadcastManager.getInstance(instance.context)
    localBroadcastManager.unregisterReceiver(receiver)
}

//通过全局的contentResolver注册ContentObserver
fun registerContentObserver(
    uri: Uri, notifyForDescendants: Boolean, observer: ContentObserver
) {
    val instance = MySoftDataManager.getInstance()
    val context = instance.context
    context.contentResolver.registerContentObserver(uri, notifyForDescendants, observer)
}

// 注销ContentObserver
fun unregisterContentObserver(observer: ContentObserver) {
    val instance = MySoftDataManager.getInstance()
    val context = instance.context
    context.contentResolver.unregisterContentObserver(observer)
}

//activity跳转
fun Context?.toActivity(clazz: Class<*>) {
    // A null receiver does nothing, so callers need no null check.
    if (this == null) return
    val intent = Intent(this, clazz)
    this?.startActivity(intent)
}

/**
 * Truncates rather than rounds and uses the system display metrics. At density 2.75, 10.dp is 27.5
 * truncated to 27, whereas dp2px(10f) gives 28.
 */
val Int.dp: Int
    get() {
        val system = Resources.getSystem()
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            this.toFloat(),
            system.displayMetrics
        ).toInt()
    }


/**
 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
 */
fun dp2px(dpValue: Float): Int {
    // Adding 0.5 before truncating rounds positive values to the nearest pixel: 10dp at density
    // 2.75 is 27.5 + 0.5 = 28.0, which becomes 28.
    val scale = MyApplication.instance.resources.displayMetrics.density
    return (dpValue * scale + 0.5f).toInt()
}

/**
 * The !! turns a null result into a NullPointerException instead of returning a nullable Drawable.
 */
fun getMyDrawable(drawableRes: Int): Drawable =
    ResourcesCompat.getDrawable(MyApplication.instance.resources, drawableRes, null)!!


/**
 * API 23 and above take a theme argument, passed as null here. Older versions use the deprecated
 * overload, hence the suppression.
 */
@Suppress("DEPRECATION")
fun getMyColor(colorRes: Int) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    MyApplication.instance.resources.getColor(colorRes, null)
else
    MyApplication.instance.resources.getColor(colorRes)


/**
 * Returns the receiver unchanged. Appending it to a when makes the when an expression, so the
 * compiler requires every case of a sealed type or enum to be covered.
 */
val <T : Any?> T.exhaustive: T
    get() = this


fun isServerImg(imgUrl: String?): Boolean {
    if (imgUrl == null || imgUrl.isBlank()) {
        return false
    }
    return (imgUrl.startsWith("http://") || imgUrl.startsWith("https://"))
}

/**
 * The JVM name differs because this extension and the top-level loge would otherwise both compile
 * to a static loge(Object, String) in the same class. A null receiver is logged as the text
 * "null".
 */
@JvmName("logeSelf")
fun Any?.loge(tag: String = "") = loge(this ?: "null", tag)
