/*
 * Utility routines for media files: decoding an image file into a downscaled RGB_565 bitmap,
 * painting a text band onto a bitmap in place, asking the media scanner to index a saved file, and
 * building an intent that prefers a system app for an action. The methods share no state.
 * decodeImage returns a mutable copy, which is the kind of bitmap drawWatermarkWithImage's Canvas
 * can draw onto.
 */
package com.zalrevio.media_browser.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.zalrevio.media_browser.bean.WatermarkInfo;

import java.io.File;
import java.util.List;

public class MediaHelper {

    /**
     * 解码图片，超过1080x1920时按比例采样，并转换为RGB_565
     * @param f 图片文件
     * @return 解码后的图片，解码失败时返回null
     */
    public static Bitmap decodeImage(File f) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth/outHeight and allocates no
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), options);
        // Example: a 4000x3000 image gives max(4000/1920, 3000/1920) = max(2, 1) = 2, so it
        // decodes at about 2000x1500. A 1200x800 image enters this branch, but integer division
        // gives 0, which BitmapFactory treats as no subsampling.
        if (options.outWidth > 1080 || options.outHeight > 1920) {
            // Both sides are divided by the larger bound, 1920, so the sample size is the whole
            // number of times a side exceeds it.
            int maxSize = Math.max(1080, 1920);
            // 采样比例
            options.inSampleSize =
                    Math.max(options.outWidth / maxSize, options.outHeight / maxSize);
        }
        // Must be reset, or the second decode would again return only bounds and no bitmap.
        options.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
        if (bm != null) {
            // The copy is mutable and 16-bit, and the original is recycled right after, so only
            // the copy stays in memory.
            Bitmap rgb565 = bm.copy(Bitmap.Config.RGB_565, true);
            bm.recycle();
            return rgb565;
        }
        // Reached when the file is missing or cannot be decoded.
        return null;
    }

    /**
     * Draws the watermark text inside a full-width colored band at the top, middle or bottom of
     * bmp, in place. bmp must be mutable for the Canvas, and Color.parseColor throws on a color
     * string it cannot parse.
     */
    public static void drawWatermarkWithImage(Bitmap bmp, WatermarkInfo watermarkInfo) {
        // Null info or empty text leaves the bitmap untouched.
        if (watermarkInfo != null && !TextUtils.isEmpty(watermarkInfo.getText())) {
            Canvas canvas = new Canvas(bmp);
            // Text size scales with the shorter side: a 1080x1920 bitmap gives 1080 / 25 = 43.2
            // px.
            float textSize = (float) Math.min(canvas.getWidth(), canvas.getHeight()) / 25;

            TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.DITHER_FLAG);
            textPaint.setColor(Color.parseColor(watermarkInfo.getTextColor()));
            textPaint.setTextSize(textSize);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float lineHeight = fm.bottom - fm.top;

            // 左右边距与上下边距
            float horizontalPadding = lineHeight / 5;
            // Vertical padding is one sixth of the line height and horizontal padding one fifth;
            // the array is ordered left, top, right, bottom.
            float dpi = lineHeight / 6;
            float[] watermarkPadding = new float[]{
                    horizontalPadding, dpi, horizontalPadding, dpi
            };

            //设置水印文字显示位置
            Layout.Alignment alignment;
            // 1 maps to ALIGN_NORMAL, 2 to centered, and any other value to ALIGN_OPPOSITE within
            // the layout width.
            switch (watermarkInfo.getHorizontalOrientation()) {
                case 1:
                    alignment = Layout.Alignment.ALIGN_NORMAL;
                    break;
                case 2:
                    alignment = Layout.Alignment.ALIGN_CENTER;
                    break;
                default:
                    alignment = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
            }

            // Lines wrap to the canvas width minus both horizontal paddings, so the text stays off
            // the side edges.
            StaticLayout staticLayout = new StaticLayout(watermarkInfo.getText(), textPaint, (int) (canvas.getWidth() - watermarkPadding[0] - watermarkPadding[2]),
                    alignment, 1.0F, 0.0F, false);

            Rect backgroundBounds = new Rect();
            // Band height is the wrapped text height plus top and bottom padding, and the band
            // always spans the full canvas width.
            float bgHeight = staticLayout.getHeight() + watermarkPadding[1] + watermarkPadding[3];
            float bgWidth = canvas.getWidth();

            backgroundBounds.left = 0;
            backgroundBounds.right = (int) bgWidth;

            float offset;//底边条的处理
            // Vertical position: 2 centers the band, 1 pins it to the top, and any other value
            // pins it to the bottom.
            switch (watermarkInfo.getVerticalOrientation()){
                case 2:
                    backgroundBounds.top =  (int) ((canvas.getHeight() - bgHeight)/2);
                    break;
                case 1:
                    // Starting 2 px above the edge leaves no visible gap between the band and the
                    // top of the image.
                    backgroundBounds.top = -2;
                    break;
                default:
                    offset = 2f;
                    // The +2 offset pushes the band 2 px past the bottom edge, mirroring the top
                    // case.
                    backgroundBounds.top = (int) (canvas.getHeight() - bgHeight) + (int) offset;
            }
            backgroundBounds.bottom = (int) (backgroundBounds.top +  bgHeight);

            Paint backGroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

            //设置上下底边条的颜色
            backGroundPaint.setColor(Color.parseColor(watermarkInfo.getTextBackground()));
            // The band is painted before the text, so the text lands on top of it.
            canvas.drawRect(backgroundBounds, backGroundPaint);

            //设置文字
            canvas.save();
            // Moves the origin to the padded top-left of the band because StaticLayout draws from
            // (0, 0); restore() undoes the move so later drawing on this canvas is unaffected.
            canvas.translate(backgroundBounds.left + watermarkPadding[0], backgroundBounds.top + watermarkPadding[1]);
            staticLayout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Makes the media scanner index an existing regular file; nothing happens for a missing path
     * or a directory.
     */
    public static void syncToAlbum(final Activity activity, File f) {
        if (f.exists() && f.isFile()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                MediaScannerConnection.scanFile(activity, new String[]{
                        f.getAbsolutePath()
                }, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                // Once scanning finishes, the content URI it returns is also
                                // broadcast as a scan request.
                                Intent mediaScanIntent = new Intent(
                                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                mediaScanIntent.setData(uri);
                                activity.sendBroadcast(mediaScanIntent);
                            }
                        });
            } else {
                // Before KITKAT, a media-mounted broadcast carrying the file URI is sent instead.
                activity.sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_MOUNTED,
                        Uri.fromFile(f)));
            }
        }
    }

    /**
     * Builds an intent for the action target and points it at the first resolving activity that
     * belongs to a system app. If nothing resolves or none is a system app, the intent stays
     * implicit and carries no extra flags.
     */
    public static Intent generateSystemIntent(Context context, String target) {
        Intent intent = new Intent(target);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        if (list != null && list.size() > 0) {
            // 优先使用系统应用处理
            for (ResolveInfo info : list) {
                if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    // Setting the class makes the intent explicit, so it goes straight to that
                    // activity.
                    intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    break;
                }
            }
        }
        return intent;
    }
}
