/*
 * Full-screen image viewer with no header. It takes localUrl and remoteUrl extras, loads the local
 * one with Glide when it is non-empty and the remote one otherwise, and closes on a tap on the
 * photo. It also holds a simulated progress loop run by MSG_PROGRESS_UPDATE messages in
 * handleMessage. MyImageLoadingListener is a Universal Image Loader listener that starts and stops
 * that loop, and it reaches the activity only through a weak reference.
 */
package com.zalrevio.mobileplatform.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.RoundProgressBarWidthNumber;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.ref.WeakReference;

public class ImageActivity extends SoftBaseActivity {

    private String localUrl = "";
    private String remoteUrl = "";
    private PhotoView image;

    /**
     * Message id for one tick of the simulated progress.
     */
    private final static int MSG_PROGRESS_UPDATE = 0x110;
    /**
     * Cap for the simulated progress: ticks stop once the value reaches 95 or more.
     */
    private final static int DUMMY_LOAD = 95;
    private RoundProgressBarWidthNumber progressBar;

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_PROGRESS_UPDATE:
                // Each tick adds 2 and schedules the next one 200 ms later. Starting from 0, tick
                // 48 reaches 96 and stops, so the loop alone never shows 100.
                int progress = progressBar.getProgress() + 2;
                progressBar.setProgress(progress);
                if (progress >= DUMMY_LOAD) {
                    mHandler.removeMessages(MSG_PROGRESS_UPDATE);
                } else {
                    mHandler.sendEmptyMessageDelayed(MSG_PROGRESS_UPDATE, 200);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {

        setContentView(R.layout.activity_image);

        initData();
        initView();
        loadImage();
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            String localUrl = intent.getStringExtra("localUrl");
            String remoteUrl = intent.getStringExtra("remoteUrl");

            // Both URLs end up non-null even when the extras are missing.
            this.localUrl = StringUtils.getNoneNullString(localUrl);
            this.remoteUrl = StringUtils.getNoneNullString(remoteUrl);
        }
    }

    private void initView() {
        initHeadView();
        image = (PhotoView) findViewById(R.id.image);
        // A tap anywhere on the photo closes the viewer.
        image.setOnPhotoTapListener((view, x, y) -> finish());
        progressBar = (RoundProgressBarWidthNumber) findViewById(R.id.progress_bar);
        // Hidden from the start; only MyImageLoadingListener.onLoadingStarted makes it visible.
        progressBar.setVisibility(View.GONE);
    }


    private void initHeadView() {
        setHeadViewVisibility(View.GONE);
    }

    private void loadImage() {
        // Example: localUrl "" with a remote URL loads the remote one; any non-empty localUrl
        // wins.
        Glide.with(this)
                .load(TextUtils.isEmpty(localUrl)?remoteUrl:localUrl)
                .into(image);
    }


    public static class MyImageLoadingListener implements ImageLoadingListener {

        /**
         * Holds the activity weakly so the listener does not keep it reachable; every callback
         * checks for null and for isFinishing before touching views.
         */
        private WeakReference<ImageActivity> activityRef;
        /**
         * When true the progress bar stays hidden and the tick loop is never started.
         */
        public boolean haveCache;

        public MyImageLoadingListener(boolean haveCache, ImageActivity activity) {
            this.activityRef = new WeakReference<>(activity);
            this.haveCache = haveCache;
        }

        @Override
        public void onLoadingStarted(String d, View arg1) {
            if (activityRef == null) {
                return;
            }
            ImageActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (haveCache) {
                    activity.progressBar.setVisibility(View.GONE);
                } else {
                    // Resets to 0 and sends the first tick right away; later ticks chain through
                    // handleMessage.
                    activity.progressBar.setVisibility(View.VISIBLE);
                    activity.progressBar.setProgress(0);
                    activity.mHandler.sendEmptyMessage(MSG_PROGRESS_UPDATE);
                }
            }
        }

        @Override
        public void onLoadingFailed(String arg0, View arg1, FailReason fr) {
            if (activityRef == null) {
                return;
            }
            ImageActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (!haveCache) {
                    // Stops the ticks only if the bar is showing, which happens only after a
                    // non-cached start.
                    if (activity.progressBar.getVisibility() == View.VISIBLE) {
                        activity.mHandler.removeMessages(MSG_PROGRESS_UPDATE);
                        activity.progressBar.setVisibility(View.GONE);
                    }
                }
                // The failure toast is shown whether or not the image was cached, with the failure
                // type appended in parentheses.
                ToastUtil.showToastDefault(activity,
                        activity.getString(R.string.image_load_fail) + "(" + fr.getType() + ")");
            }
        }

        @Override
        public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
            if (activityRef == null) {
                return;
            }
            ImageActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (!haveCache) {
                    if (activity.progressBar.getVisibility() == View.VISIBLE) {
                        // Jumps to 100 and cancels pending ticks before hiding the bar.
                        activity.progressBar.setProgress(100);
                        activity.mHandler.removeMessages(MSG_PROGRESS_UPDATE);
                        activity.progressBar.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public void onLoadingCancelled(String arg0, View arg1) {
            if (activityRef == null) {
                return;
            }
            ImageActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (!haveCache) {
                    if (activity.progressBar.getVisibility() == View.VISIBLE) {
                        // A cancelled load tears down the progress loop the same way a failure
                        // does, but shows no toast.
                        activity.mHandler.removeMessages(MSG_PROGRESS_UPDATE);
                        activity.progressBar.setVisibility(View.GONE);
                    }
                }
            }
        }

    }

}
