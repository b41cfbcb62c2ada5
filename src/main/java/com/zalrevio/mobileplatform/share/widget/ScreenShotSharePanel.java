/*
 * Shows a full-screen dialog with a screenshot preview above a horizontal row of share targets.
 * showPanel builds a fresh dialog and starts a single-thread task that tries to load the image at
 * imagePath every 200 ms. The task stops once the image loads or after 21 failed attempts. A
 * loaded bitmap is posted to the image view on the UI thread. Dismissing the dialog shuts the
 * executor down and recycles the bitmap. dismiss, show and isShowing do nothing until a view has
 * been built.
 */
package com.zalrevio.mobileplatform.share.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.MyApplication;
import com.zalrevio.mobileplatform.share.util.ShareMenuItem;
import com.zalrevio.mobileplatform.share.util.ShareUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ScreenShotSharePanel implements ISharePanel {

    /**
     * Set only after a dialog has been fully built; it gates dismiss, show and isShowing.
     */
    private boolean isInitView = false;
    private Context context;
    private AlertDialog mDialog;
    private ShareUtil.ShareContent shareContent;
    private LayoutInflater inflater;
    private TextView cancel;
    private ImageView image;
    private Bitmap bitmap;
    private String fileUrl = "";
    /**
     * Counts load attempts for the current executor and is reset whenever a new executor is
     * created.
     */
    private int loadCount = 0;
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .considerExifParams(true)
            .showImageOnFail(R.drawable.ic_picture_preview_loadfailed)
            .build();
    private RecyclerView recyclerView;
    /**
     * Single thread. Once shut down it rejects new schedules, so a new one is created when the
     * panel is shown again.
     */
    private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    public ScreenShotSharePanel(Context context, ShareUtil.ShareContent shareContent) {
        this.context = context;
        if (context != null) {
            inflater = LayoutInflater.from(context);
        }
        this.shareContent = shareContent;
    }

    private void initViewAndShow(ArrayList<ShareMenuItem> shareMenuItems) {
        if (context != null) {
            // Dismissing an old dialog fires its listener, which shuts the executor down, so the
            // check further below then creates a fresh executor.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
            mDialog = new AlertDialog.Builder(context).create();
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!executor.isShutdown()) {
                        executor.shutdownNow();
                    }
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            });
            // The window is sized to fill the screen and given its layout only after show().
            mDialog.show();
            Window window = mDialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
            window.setContentView(R.layout.view_screen_shot_share);
            cancel = (TextView) mDialog.findViewById(com.dravanix.yunwuguan.R.id.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            ViewUtil.enlargeClickRect(cancel);
            image = (ImageView) mDialog.findViewById(com.lxj.xpopup.R.id.image);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            if (!StringUtils.getNoneNullString(shareContent.imagePath).startsWith("file://")) {
                fileUrl = "file://" + shareContent.imagePath;
            } else {
                fileUrl = shareContent.imagePath;
            }
            if (executor.isShutdown()) {
                executor = Executors.newScheduledThreadPool(1);
                loadCount = 0;
            }
            // The first attempt runs immediately, and each later attempt starts 200 ms after the
            // previous one finishes.
            executor.scheduleWithFixedDelay(new EchoServer(), 0, 200, TimeUnit.MILLISECONDS);
            recyclerView = (RecyclerView) mDialog.findViewById(R.id.recyclerView);
            LinearLayoutManager manager = new LinearLayoutManager(context);
            manager.setOrientation(LinearLayoutManager.HORIZONTAL);
            recyclerView.setLayoutManager(manager);
            // The adapter receives this panel so that tapping a cell can dismiss it.
            recyclerView.setAdapter(new HorizontalAdapter(inflater, shareMenuItems, shareContent, this));
            isInitView = true;
        }
    }

    /**
     * Each run performs one synchronous load. loadCount reaches 21 on the 21st failed run, which
     * then ends the polling.
     */
    class EchoServer implements Runnable {

        @Override
        public void run() {
            LogUtil.i(this.getClass(),"start load bitmap time:"+ System.currentTimeMillis());
            bitmap = MyApplication.getInstance().imageLoader.loadImageSync(fileUrl, options);
            loadCount++;
            if (bitmap != null || loadCount > 20) {
                if (bitmap != null && context != null) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            image.setImageBitmap(bitmap);
                        }
                    });
                }
                // Calling shutdownNow from inside the task cancels all further scheduled runs.
                if (!executor.isShutdown()) {
                    executor.shutdownNow();
                }
                LogUtil.i(this.getClass(),"loadCount:"+loadCount);
            }
        }
    }

    private boolean isUiInitOK() {
        return isInitView;
    }

    @Override
    public void showPanel(ArrayList<ShareMenuItem> shareMenuItems) {
        // A null list is treated as empty, so the dialog still opens with no targets.
        if (shareMenuItems == null) shareMenuItems = new ArrayList<>();
        // Any exception while building the dialog is swallowed and the panel is simply not shown.
        try {
            initViewAndShow(shareMenuItems);
        } catch (Exception e) {
        }
    }

    @Override
    public void dismiss() {
        if (isUiInitOK()) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                // mDialog is cleared, so show() does nothing until showPanel builds a new dialog.
                mDialog = null;
            }
        }
    }

    /**
     * Re-shows an existing hidden dialog; it never builds one.
     */
    public void show() {
        if (isUiInitOK()) {
            if (mDialog != null && !mDialog.isShowing()) {
                mDialog.show();
            }
        }
    }

    @Override
    public boolean isShowing() {
        if (isUiInitOK()) {
            if (mDialog != null) {
                return mDialog.isShowing();
            }
        }
        return false;
    }

    /**
     * Titles are ignored by this panel.
     */
    @Override
    public void setTitle(String title) {
    }

    @Override
    public void setTitle(int stringResId) {
    }

}
