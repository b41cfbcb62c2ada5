/*
 * Keeps one download notification with a custom RemoteViews layout that shows a progress bar, a
 * percentage and a status line. Callers feed progress through setCurrentProgress, which clamps it
 * to 0..100 and derives the status. startUpdateNotification starts a Handler loop that redraws
 * every 400 ms and reposts itself until progress reaches 100 or the status is FAILED or FINISHED.
 * Reaching 100 cancels the notification, onFailed stops the loop and posts the failed text, and
 * READY zeroes the progress.
 */
package com.zalrevio.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.zalrevio.common.util.LogUtil;
import com.zalrevio.weizhushou.R;

public class DownloadNotification {
    /**
     * Each status carries a fixed int code that can be stored and mapped back through
     * valueOf(int).
     */
    public enum DownloadStatus {
        FINISHED(0),
        FAILED(1),
        DOWNLOADING(2),
        READY(3);

        public int value = 0;

        DownloadStatus(int v) {
            this.value = v;
        }

        public int value() {
            return this.value;
        }

        /**
         * Overloads the enum's built-in valueOf(String); a code outside 0..3 returns null, so
         * callers must check for it.
         */
        public static DownloadStatus valueOf(int value) {
            switch (value) {
                case 0:
                    return FINISHED;
                case 1:
                    return FAILED;
                case 2:
                    return DOWNLOADING;
                case 3:
                    return READY;
                default:
                    return null;
            }
        }
    }

    /**
     * The notification always goes out under this id, so each notify call replaces the one already
     * shown, and cancel removes it.
     */
    private static final int NOTIFICATION_ID = 101;
    private static final String CHANNEL_ID = "download";
    private NotificationCompat.Builder mBuilder;
    private Notification notification;
    private RemoteViews mRemoteViews;
    private NotificationManager mNotificationManager;
    private Context context;
    private Handler handler;
    private int currentProgress = 0;
    private DownloadStatus downloadStatus = DownloadStatus.READY;
    private static DownloadNotification instance;

    /**
     * Redraws, then reposts itself after 400 ms while progress is below 100 and the status is
     * neither FAILED nor FINISHED. For example, 42 while DOWNLOADING keeps polling, and a READY
     * status keeps polling too, although updateView posts nothing for it.
     */
    private Runnable run = new Runnable() {
        @Override
        public void run() {
            updateView();
            LogUtil.i(getClass(), "currentProgress=" + currentProgress);
            if ((currentProgress < 100) && (downloadStatus != DownloadStatus.FAILED) && (downloadStatus != DownloadStatus.FINISHED))
                handler.postDelayed(run, 400);
        }

    };

    /**
     * Private so that getInstance controls creation; the manager must be fetched before initView,
     * because initView creates the notification channel through it.
     */
    private DownloadNotification(Context context) {
        this.context = context;
        mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        this.initView();
    }

    /**
     * Always writes the percentage and bar into the content view, but only DOWNLOADING and FAILED
     * post it; READY changes only the copy held in memory.
     */
    private void updateView() {
        if (this.notification == null || this.notification.contentView == null)
            return;
        this.notification.contentView.setTextViewText(R.id.noti_progress_textview, this.currentProgress + "%");
        this.notification.contentView.setProgressBar(R.id.noti_progress_bar, 100, currentProgress, false);
        if (this.downloadStatus == DownloadStatus.DOWNLOADING) {
            this.notification.contentView.setTextViewText(R.id.noti_textview, this.context.getString(R.string.notify_downloading));
            this.notifyNotify();
        } else if (this.downloadStatus == DownloadStatus.FINISHED) {
            // On FINISHED the notification is removed rather than reposted, so the finished text
            // set here is not shown.
            this.notification.flags |= Notification.FLAG_AUTO_CANCEL;
            this.notification.contentView.setTextViewText(R.id.noti_textview, this.context.getString(R.string.notify_finished));
            if (null != this.mNotificationManager) {
                this.mNotificationManager.cancel(NOTIFICATION_ID);
            }
        } else if (this.downloadStatus == DownloadStatus.FAILED) {
            this.notification.flags |= Notification.FLAG_AUTO_CANCEL;
            this.notification.contentView.setTextViewText(R.id.noti_textview, this.context.getString(R.string.notify_failed));
            this.notifyNotify();
        }
    }

    /**
     * Pending redraws are removed before the status changes, so no queued run can draw over the
     * failed state; the single updateView then posts the failed text.
     */
    public void onFailed() {
        if (null != this.handler && null != run) {
            this.handler.removeCallbacks(this.run);
        }
        this.setDownloadStatus(DownloadStatus.FAILED);
        this.updateView();
    }

    /**
     * The context from the first call is kept for the life of the process; contexts passed on
     * later calls are ignored.
     */
    public static DownloadNotification getInstance(Context context) {
        if (null == instance)
            instance = new DownloadNotification(context);
        return instance;
    }

    private void initView() {
        if (null == this.handler)
            this.handler = new Handler();
        if (null == this.mRemoteViews)
            this.mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.view_download_apk);
        if (null == mBuilder)
            mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
        // Notification channels exist only from API 26 on; on those releases the low importance
        // set here, not the builder priority, decides how the notification is presented.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        // FLAG_IMMUTABLE exists only from API 23, so older releases pass 0.
        this.mBuilder.setTicker(this.context.getString(R.string.notify_ticker)).setContent(this.mRemoteViews)
                .setContentIntent(this.getDefalutIntent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)).setWhen(System.currentTimeMillis())
                .setOngoing(false).setChannelId(CHANNEL_ID).setSmallIcon(R.drawable.notification);
        setPriority(this.mBuilder);
        // The notification is built once, and later updates change its contentView in place before
        // reposting; the bar and text start at 0 and "0%".
        if (null == this.notification)
            this.notification = mBuilder.build();
        // 进度条
        this.notification.contentView.setProgressBar(R.id.noti_progress_bar, 100, 0, false);
        // 下载进度
        this.notification.contentView.setTextViewText(R.id.noti_progress_textview, "0%");
    }

    /**
     * On releases before API 26 this priority applies, because there is no channel there.
     */
    public void setPriority(NotificationCompat.Builder builder) {
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
    }

    public void notifyNotify() {
        if (null != this.mNotificationManager && null != this.notification)
            this.mNotificationManager.notify(NOTIFICATION_ID, this.notification);
    }

    /**
     * Each call posts the runnable once more, and because it reposts itself, two calls run two 400
     * ms chains until the stop condition holds.
     */
    public void startUpdateNotification() {
        if (null != this.handler && null != this.run)
            this.handler.post(this.run);
    }

    public void clearNotification() {
        if (null != this.mNotificationManager)
            this.mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Only resets the state; the notification currently shown is neither redrawn nor cancelled.
     */
    public void reset() {
        this.setDownloadStatus(DownloadStatus.READY);
    }

    /**
     * Out-of-range input is clamped, so -5 becomes 0 and 130 becomes 100. Exactly 100 sets
     * FINISHED and cancels the notification at once; any lower value sets DOWNLOADING, even after
     * a failure.
     */
    public void setCurrentProgress(int currentProgress) {
        if (currentProgress < 0) {
            currentProgress = 0;
        } else if (currentProgress > 100) {
            currentProgress = 100;
        }
        this.currentProgress = currentProgress;
        if (currentProgress == 100) {
            this.setDownloadStatus(DownloadStatus.FINISHED);
            this.updateView();
        } else {
            this.setDownloadStatus(DownloadStatus.DOWNLOADING);
        }
    }

    /**
     * Wraps an Intent with no action or component, using request code 1 and the given flags.
     */
    public PendingIntent getDefalutIntent(int flags) {
        Intent intent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, flags);
        return pendingIntent;
    }

    public DownloadStatus getDownloadStatus() {
        return downloadStatus;
    }

    /**
     * Only READY touches the progress, setting it back to 0; other statuses keep the current
     * value.
     */
    public void setDownloadStatus(DownloadStatus status) {
        this.downloadStatus = status;
        if (status == DownloadStatus.READY) {
            this.currentProgress = 0;
        }
    }
}
