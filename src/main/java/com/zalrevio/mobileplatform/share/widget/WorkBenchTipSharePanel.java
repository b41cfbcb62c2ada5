/*
 * Shows a full-screen dialog with a horizontal row of share targets and a square preview image
 * that is composed at runtime. refreshWorkBenchShareMainBg starts two asynchronous loads: the
 * share background and the tenant logo. Each load posts one TASK_FINISH message to MyHandler when
 * it finishes, fails or is cancelled. On the second message, refreshUI starts a worker thread.
 * That thread draws the tip text, a time and sender line, and the logo onto a copy of the
 * background, writes the result to storage and sets it as the preview. The worker and the dismiss
 * listener both lock the panel, so bitmaps are not recycled while they are being drawn or saved.
 */
package com.zalrevio.mobileplatform.share.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.mobileplatform.MyApplication;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.share.util.ShareMenuItem;
import com.zalrevio.mobileplatform.share.util.ShareUtil;
import com.zalrevio.mobileplatform.workbench.util.WorkBenchUtil;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.PictureUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class WorkBenchTipSharePanel implements ISharePanel {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Set true only at the end of initViewAndShow. It gates show, dismiss and isShowing.
     */
    private boolean isInitView = false;

    private AlertDialog dialog;
    private RelativeLayout rootView;
    private RecyclerView recyclerView;
    private ImageView imageView;

    private ShareUtil.ShareContent shareContent;

    /**
     * Relative path under FileUtil's storage directory. It is used both to build
     * shareContent.imagePath and as the name of the file that is written.
     */
    private final String localShareBgPath = "work-bench/share.jpg";

    private TextPaint textPaint;

    /**
     * Shared by the background load and the logo load, so both images are cached in memory and on
     * disk.
     */
    private DisplayImageOptions bgOption = new DisplayImageOptions.Builder()
            .cacheOnDisk(true).cacheInMemory(true).considerExifParams(true)
            .build();

    /**
     * Fallback background drawn when the remote background yields no bitmap.
     */
    private Bitmap defaultOriginalBg;
    private Bitmap originalBg;//原始的空背景
    private Bitmap shareBg;//含有拼接文字的最终分享背景
    private Bitmap qyLogo;//需要展示的企业logo

    private MyHandler taskHandler;
    private static final int TASK_FINISH = 0x123;
    /**
     * Incremented only by MyHandler on the handler's thread. Each of the two loads sends exactly
     * one message whatever its outcome, so the counter reaches 2 once per refresh.
     */
    public int taskCount = 0;//任务完成计数器，达到2次时候调用refreshUI函数记得重置

    /**
     * Target size in pixels for the scaled tenant logo.
     */
    private final int DEFAULT_LOGO_WIDTH = DensityUtils.dip2px(234);
    private final int DEFAULT_LOGO_HEIGHT = DensityUtils.dip2px(36);

    private Typeface typeFace;

    public WorkBenchTipSharePanel(Context context, ShareUtil.ShareContent content) {
        this.context = context;
        if (context != null) {
            inflater = LayoutInflater.from(context);
        }
        shareContent = content;

        // May be null; getShareBg checks it before applying it to the paint.
        typeFace = WorkBenchUtil.getTypeFace(context);

        // Recycled together with shareBg when the dialog is dismissed, and decoded again in
        // getShareBg if it is needed after that.
        defaultOriginalBg = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_work_bench_share);

        taskHandler = new MyHandler(this);
    }

    @Override
    public void showPanel(ArrayList<ShareMenuItem> list) {
        if (list == null) {
            list = new ArrayList<>();
        }

        try {
            initViewAndShow(list);
        } catch (Exception e) {
        }
    }

    private void initViewAndShow(ArrayList<ShareMenuItem> items) {
        if (context == null)
            return;

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = new AlertDialog.Builder(context)
                .create();

        // Recycles the composed image and the fallback background while holding the panel lock.
        // This means it waits for a worker thread that is still drawing or saving.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                synchronized (WorkBenchTipSharePanel.this) {
                    if (shareBg != null && !shareBg.isRecycled()) {
                        shareBg.recycle();
                    }
                    if (defaultOriginalBg != null && !defaultOriginalBg.isRecycled()) {
                        defaultOriginalBg.recycle();
                    }
                }
            }
        });

        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        // The window fills the screen, and a tap on rootView dismisses it.
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setContentView(R.layout.view_work_bench_tip_share);

        rootView = dialog.findViewById(R.id.rootView);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        recyclerView = dialog.findViewById(com.zalrevio.common.R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter receives the shared content object and this panel. setShareBg later fills in
        // imagePath on that same object.
        recyclerView.setAdapter(new HorizontalAdapter(inflater, items, shareContent, this));

        imageView = dialog.findViewById(com.lxj.xpopup.R.id.image);
        RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        // Makes the preview square, with both sides equal to the screen width.
        imageLayoutParams.width = DensityUtils.screenWidth;
        imageLayoutParams.height = DensityUtils.screenWidth;
        imageView.setLayoutParams(imageLayoutParams);
        // One paint is reused for every text block and reset before each block.
        textPaint = new TextPaint();

        refreshWorkBenchShareMainBg();

        isInitView = true;
    }

    public void refreshWorkBenchShareMainBg() {
        // Clears the counter so that this refresh counts its own two completions.
        taskCount = 0;

        MyApplication.getInstance().imageLoader.loadImage(MySoftDataManager.getWorkBenchTip().shareImage, bgOption, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // Clears the previous bitmap, so a failed or cancelled load leaves it null and
                // getShareBg uses the bundled fallback.
                originalBg = null;
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                taskHandler.sendEmptyMessage(TASK_FINISH);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                originalBg = loadedImage;
                taskHandler.sendEmptyMessage(TASK_FINISH);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                taskHandler.sendEmptyMessage(TASK_FINISH);
            }
        });

        // The tenant logo URL comes from stored preferences. If no logo is loaded, qyLogo stays
        // null and no logo is drawn.
        MyApplication.getInstance().imageLoader.loadImage((String) SpfUtil.getValue("tenant_logo_url", ""), bgOption, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                qyLogo = null;
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                taskHandler.sendEmptyMessage(TASK_FINISH);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                qyLogo = loadedImage;
                taskHandler.sendEmptyMessage(TASK_FINISH);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                taskHandler.sendEmptyMessage(TASK_FINISH);
            }
        });
    }

    /**
     * Runs when both loads have reported. Resetting the counter lets a later refresh trigger this
     * again. Composing and saving happen off the main thread, under the same lock the dismiss
     * listener uses.
     */
    public void refreshUI() {
        taskCount = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (WorkBenchTipSharePanel.this) {
                    shareBg = getShareBg();

                    setShareBg();
                }
            }
        }).start();
    }

    //把要分享的图片设置为动态添加文字的背景
    private void setShareBg() {
        // The path is assigned before writing. Any old file is deleted first, so the file found at
        // this path is the one written now, if any.
        shareContent.imagePath = FileUtil.getStoragePath(context) + "/" + localShareBgPath;
        if (FileUtil.isFileExists(shareContent.imagePath))
            new File(shareContent.imagePath).delete();
        try {
            if (shareBg != null && !shareBg.isRecycled()) {
                // The compressed bytes are written to the same relative path that imagePath was
                // just built from.
                ByteArrayOutputStream os = PictureUtil.compressStream(shareBg, 500);
                FileUtil.writeFileInStorage(context, localShareBgPath, os.toByteArray());
                os.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (shareBg != null && !shareBg.isRecycled()) {
                    ViewUtil.setBackground(imageView, new BitmapDrawable(context.getResources(), shareBg));
                }
            }
        });
    }

    //画图片获取bitmap，并添加文字和公司logo
    private Bitmap getShareBg() {
        // Uses the bundled background when no remote image arrived, and decodes it again if a
        // dismiss has already recycled it.
        if (originalBg == null) {
            if (defaultOriginalBg == null || defaultOriginalBg.isRecycled()) {
                defaultOriginalBg = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_work_bench_share);
            }
            originalBg = defaultOriginalBg;
        }

        //创建一张背景图
        Bitmap returnBitmap = Bitmap.createBitmap(originalBg.getWidth(), originalBg.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnBitmap);
        //原始资源填充进背景
        canvas.drawBitmap(originalBg, 0, 0, null);

        // Sets the left and top inset to 4% of the width and starts text at 33% of the height. For
        // example, a 1000×1000 background gives margin 40 and first text at y 330.
        int margin = (int) (returnBitmap.getWidth() * 0.04);
        int sumHeight = (int) (returnBitmap.getHeight() * 0.33);

        String text = MySoftDataManager.getWorkBenchTip().text;
        String annotation = formatAnnotation();

        if (!TextUtils.isEmpty(text)) {
            textPaint.reset();
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(DensityUtils.sp2px(22));
            textPaint.setColor(Color.WHITE);

            if (typeFace != null) {
                textPaint.setTypeface(typeFace);
            }

            // Estimates characters per line from the width of the first character. For example,
            // (1000 − 80) / 46 px gives 20 per line, so at most 40 characters are passed, enough
            // for two lines.
            float fontWidth = textPaint.measureText(text, 0, 1);
            int curCount = (int) ((returnBitmap.getWidth() - (margin * 2)) / fontWidth);

            int lineCount = drawText(canvas, textPaint, text, curCount * 2,
                    margin, sumHeight, returnBitmap.getWidth(), 1.5f);//取最大为单行容纳字数理论值的2倍

            // Moves the annotation down by two line heights after a one-line tip, or 3.5 after a
            // two-line tip. A line height is descent minus ascent.
            if (lineCount < 2) {
                sumHeight += (textPaint.getFontMetrics().descent - textPaint.getFontMetrics().ascent) * 2;
            } else {
                sumHeight += (textPaint.getFontMetrics().descent - textPaint.getFontMetrics().ascent) * 3.5;
            }
        }

        if (!TextUtils.isEmpty(annotation)) {
            textPaint.reset();
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(DensityUtils.sp2px(12));
            textPaint.setColor(Color.WHITE);
            if (typeFace != null) {
                textPaint.setTypeface(typeFace);
            }

            float fontWidth = textPaint.measureText(annotation, 0, 1);
            int curCount = (int) ((returnBitmap.getWidth() - (margin * 2)) / fontWidth);

            // The annotation uses the same 4% margin and two-line limit as the tip, but in a
            // smaller font, and its line count is not needed.
            drawText(canvas, textPaint, annotation, curCount * 2,
                    margin, sumHeight, returnBitmap.getWidth(), 1.5f);
        }

        if (qyLogo != null && !qyLogo.isRecycled()) {
            // Scales the logo to the fixed size and draws it at the top-left corner, inset by
            // margin on both sides. The scaled copy is recycled right after drawing.
            Bitmap logo = PictureUtil.getZoomImageByMatrix(qyLogo, DEFAULT_LOGO_WIDTH, DEFAULT_LOGO_HEIGHT, false);

            if (logo != null) {
                canvas.drawBitmap(logo, margin, margin, null);
                if (!logo.isRecycled()) {
                    logo.recycle();
                }
            }
        }

        return returnBitmap;
    }

    //自动换行
    public static int drawText(Canvas canvas, TextPaint paint, String text, int max, int x, int y, int screenWidth, float spacingMult) {
        if (text.length() == 0 || max < 0)
            return 0;

        StringBuilder lineBuilder = new StringBuilder(text);

        if (max < lineBuilder.length()) {
            lineBuilder.delete(max, lineBuilder.length());
        }

        int textWidth = screenWidth - x * 2;

        StaticLayout staticLayout = new StaticLayout(lineBuilder.toString(), paint, textWidth, Layout.Alignment.ALIGN_NORMAL, spacingMult, 0.0F, false);

        while (staticLayout.getLineCount() > 2) {//只能写入2行，超了就截取
            if (lineBuilder.length() >= 1) {
                lineBuilder.delete(lineBuilder.length() - 1, lineBuilder.length());
            }

            staticLayout = new StaticLayout(lineBuilder.toString(), paint, textWidth, Layout.Alignment.ALIGN_NORMAL, spacingMult, 0.0F, false);
        }

        // Translates the canvas back after drawing, so later drawing such as the logo uses the
        // original coordinates.
        canvas.translate(x, y);
        staticLayout.draw(canvas);
        canvas.translate(-x, -y);

        return staticLayout.getLineCount();
    }

    @Override
    public boolean isShowing() {
        if (isUiInitOK()) {
            if (dialog != null) {
                return dialog.isShowing();
            }
        }
        return false;
    }

    public void show() {
        if (isUiInitOK()) {
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        }
    }

    @Override
    public void dismiss() {
        if (isUiInitOK()) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    private boolean isUiInitOK() {
        return isInitView;
    }

    /**
     * This panel has no title view, so both setTitle overloads do nothing.
     */
    @Override
    public void setTitle(String text) {
    }

    @Override
    public void setTitle(int id) {
    }

    /**
     * Holds the panel weakly so that queued messages do not keep a discarded panel alive. It binds
     * to the looper of the thread that constructs the panel.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<WorkBenchTipSharePanel> weak;

        public MyHandler(WorkBenchTipSharePanel panel) {
            weak = new WeakReference<>(panel);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TASK_FINISH:
                    if (weak.get() != null) {
                        weak.get().taskCount++;
                        // Only the second completion of a refresh triggers composition. refreshUI
                        // resets the counter for the next round.
                        if (weak.get().taskCount == 2) {
                            weak.get().refreshUI();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Builds the line shown under the tip: the current time in "MM/dd HH:mm" form, a space, the
     * share_from string, the stored "name" value, and the share_who_yzs string.
     */
    private String formatAnnotation() {
        long nowTime = System.currentTimeMillis();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd HH:mm");
        String time = simpleDateFormat.format(new Date(nowTime));

        StringBuilder builder = new StringBuilder(time);
        builder.append(" ").append(context.getString(R.string.share_from)).append(SpfUtil.getValue("name", "")).append(context.getString(R.string.share_who_yzs));

        return builder.toString();
    }
}
