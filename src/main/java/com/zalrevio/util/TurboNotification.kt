/*
 * Posts and updates one system notification per program for offline resource downloads, driven by
 * a JSON message whose action field selects start, progress, error or finish. Each call ensures
 * the channel exists on Android O and above, builds a fresh notification, and posts it under an id
 * taken from the program id's hash, so later calls replace the earlier notification. A shared map
 * keeps the last progress step per program so a repeated step posts nothing, and start, error and
 * finish clear that entry.
 */
package com.zalrevio.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.zhihu.matisse.R
import org.json.JSONObject

object TurboNotification {
    private const val CHANNEL_ID = "turbo_res_download"
    private const val CHANNEL_NAME = "Turbo资源下载"
    private const val CHANNEL_DESCRIPTION = "Turbo资源下载通知"
    /**
     * Last posted progress step, from 0 to 10, keyed by program id.
     */
    private val progressMap = mutableMapOf<String, Int>()
    fun display(context: Context?, programId: String, args: JSONObject) {
        if (context == null) {
            return
        }
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating an existing channel id does not reset settings the user changed, so this
            // runs safely on every call.
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = CHANNEL_DESCRIPTION
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            // The channel has no sound, so frequent progress updates stay silent.
            channel.setSound(null, null)
            notificationManager.createNotificationChannel(channel)
        }
        val intent = Intent()
        val builder = NotificationCompat.Builder(context, CHANNEL_ID).apply {
            setSmallIcon(R.mipmap.ic_launcher)
            setPriority(NotificationCompat.PRIORITY_HIGH)
            setDefaults(8)
            setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
        }
        // getString throws if action is missing; an unknown action matches no branch and still
        // posts, with only the base settings and no title.
        when (args.getString("action")) {
            "start" -> {
                progressMap.remove(programId)
                builder.apply {
                    setOngoing(true)
                    setContentTitle("等待下载离线资源")
                }
            }
            "error" -> {
                progressMap.remove(programId)
                builder.apply {
                    setAutoCancel(true)
                    setContentTitle("下载离线资源失败")
                    setProgress(0, 0, false)
                }
            }
            "progress" -> {
                val data = args.getJSONObject("data")
                // Scales done/finish to ten steps, truncated: 37 done of 100 gives 3.7, so step 3.
                val progress = (data.getInt("done") * 10f / data.getInt("finish")).toInt()
                val oldProgress = progressMap[programId]
                // Only a changed step is posted; the same step again returns without notifying,
                // which limits posts to about eleven per download.
                if (oldProgress == null || oldProgress != progress) {
                    progressMap[programId] = progress
                    builder.apply {
                        setOngoing(true)
                        setContentTitle("正在下载离线资源")
                        setProgress(10, progress, false)
                    }
                } else{
                    return
                }
            }
            "finish" -> {
                // Blocks the calling thread for half a second before the final state is posted.
                Thread.sleep(500)
                progressMap.remove(programId)
                builder.apply {
                    setAutoCancel(true)
                    setContentTitle("下载离线资源成功")
                    // Removes the progress bar
                    setProgress(0, 0, false)
                }
            }
        }
        notificationManager.notify(programId.hashCode(), builder.build())
    }

}
