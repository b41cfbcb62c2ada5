/*
 * Captures the current activity's window as a JPEG file in app storage, optionally laying a
 * diagonal text watermark under it, and reports the outcome through ResultCallBack. screenShot
 * does the work on the UI thread. It grabs the screenshot, cuts off the status bar, builds a
 * watermark layer with createWater, blends it in with addWater, compresses the image, writes the
 * bytes to relativePath, recycles its bitmaps and then checks that the file exists. relativePath
 * supplies a time-stamped name to pass in.
 */
package com.zalrevio.mobileplatform.graffiti.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.screenshot.ScreenshotTaker;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.PictureUtil;

import java.io.ByteArrayOutputStream;

public class GraffitiUtil {
    /**
     * Names the file from the current millisecond under the graffiti folder, so a clock reading of
     * 12345 gives graffiti/12345.jpg; two calls within the same millisecond get the same name.
     */
    public static String relativePath(){
        final String path = "graffiti/"+System.currentTimeMillis()+".jpg";
        return path;
    }
    /**
     * 获取屏幕截图并进行处理
     *
     * @param relativePath       相对路径
     * @param addWatermark       是否添加水印
     */
    public static void screenShot(final Activity screenActivity, final String relativePath, final boolean addWatermark, final ResultCallBack resultCallBack) {
        // Capture, compression, file write and the callback all run inside this runnable on the
        // activity's UI thread.
        screenActivity.runOnUiThread(new Runnable() {
            public void run() {
                boolean result = false;
                String resultPath = "";
                // With an empty relativePath nothing is captured, and the callback still receives
                // false and an empty path.
                if (screenActivity != null && !TextUtils.isEmpty(relativePath)) {
                    try {
                        View window = screenActivity.getWindow().getDecorView();
                        Rect frame = new Rect();
                        window.getWindowVisibleDisplayFrame(frame);
                        // The top of the visible frame is taken as the status bar height; for
                        // example, a frame top of 72 drops the first 72 pixel rows in the crop
                        // below.
                        int statusBarHeight = frame.top;

                        Bitmap b1 = ScreenshotTaker.getScreenshotBitmap(screenActivity, null);
                        // Keeps full width and every row from statusBarHeight down;
                        // Bitmap.createBitmap may hand back b1 itself for a whole-image crop,
                        // which is why b1 is recycled below only if it is not already recycled.
                        Bitmap screen = Bitmap.createBitmap(b1, 0, statusBarHeight, b1.getWidth(), b1.getHeight() - statusBarHeight);


                        // 水印在压缩前进行处理
                        Bitmap waterBitmap = null;
                        Bitmap waterResultPic = null;
                        if (addWatermark) {
                            // The text is the stored "name" preference; if it is empty,
                            // createWater returns null, addWater then returns null, and the plain
                            // cropped screenshot is saved.
                            String watermark = (String) SpfUtil.getValue("name", "");
                            waterBitmap = createWater(screen, watermark);
                            waterResultPic = addWater(screen, waterBitmap);
                        }

                        ByteArrayOutputStream bos = null;
                        if (addWatermark && waterResultPic != null) {
                            bos = PictureUtil.compressStream(waterResultPic, 500);
                        } else {
                            bos = PictureUtil.compressStream(screen, 500);
                        }
                        // Writes relative to app storage through the global data manager's context
                        // rather than the activity.
                        FileUtil.writeFileInStorage(MySoftDataManager.getInstance().getContext(), relativePath, bos.toByteArray());
                        bos.close();

                        // 回收垃圾
                        if (waterBitmap != null && !waterBitmap.isRecycled()) {
                            waterBitmap.recycle();
                            waterBitmap = null;
                        }
                        if (waterResultPic != null && !waterResultPic.isRecycled()) {
                            waterResultPic.recycle();
                            waterResultPic = null;
                        }
                        if (screen != null && !screen.isRecycled()) {
                            screen.recycle();
                            screen = null;
                        }
                        if (b1 != null && !b1.isRecycled()) {
                            b1.recycle();
                            b1 = null;
                        }
                        // resultPath is filled once the write has succeeded, even if the existence
                        // check then fails; if any earlier step threw, it stays empty and result
                        // stays false.
                        resultPath = FileUtil.getStoragePath(screenActivity) + "/" + relativePath;
                        if (FileUtil.isFileExists(resultPath)) {
                            result = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Called exactly once per screenShot run, on success and failure alike, unless the
                // callback is null.
                if (resultCallBack != null) {
                    resultCallBack.onResult(result, resultPath);
                }
            }
        });
    }

    /**
     * TAG : 加水印
     */
    public static Bitmap createWater(Bitmap bitmap, String mCurentTime) {
        // Returns null for a null bitmap or empty text; if drawing throws after allocation, the
        // partly drawn layer is returned.
        Bitmap bitmap2 = null;
        if (bitmap != null && !TextUtils.isEmpty(mCurentTime)) {
            try {
                Bitmap.Config localConfig = Bitmap.Config.ARGB_8888;
                bitmap2 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), localConfig);
                Canvas canvas = new Canvas(bitmap2);

                Paint localPaint = new Paint();
                // 字体颜色
                localPaint.setColor(Color.parseColor("#858e99"));
                localPaint.setAntiAlias(true);
                localPaint.setFilterBitmap(true);
                localPaint.setTextSize(50.0f);
                // Reserves margins, then spreads a 3 by 4 grid of labels; for a 1080 by 1800
                // source, width = (1080-400)/3 = 226 and height = (1800-600)/4 = 300.
                int width = (bitmap.getWidth() - 400) / 3;
                int height = (bitmap.getHeight() - 600) / 4;
                for (int i = 0; i < 3; i++) {//x坐标
                    for (int j = 0; j < 4; j++) {//y坐标
                        // Each column steps by width plus 100 and each row by height plus 150;
                        // continuing the example, x is 100, 426, 752 and y is 150, 600, 1050,
                        // 1500.
                        int x = i * width + 100 * (i + 1);
                        int y = j * height + 150 * (j + 1);

                        // Rotating 315 degrees about the anchor makes the text rise at 45 degrees,
                        // and the opposite rotation afterwards restores the canvas so the next
                        // anchor lands unrotated.
                        canvas.rotate(360 - 45, x, y);
                        canvas.drawText(mCurentTime, x, y, localPaint);
                        canvas.rotate(45 - 360, x, y);
                    }
                }
                canvas.save();
            } catch (Exception e) {
            }
        }
        return bitmap2;
    }

    /**
     * 写入水印文件
     *
     * @param ori  原图
     * @param mask 水印
     */
    public static Bitmap addWater(Bitmap ori, Bitmap mask) {
        // Returns null if either input is null or recycled, or if allocating the result throws.
        Bitmap bitmap = null;
        if (ori != null && !ori.isRecycled() && mask != null && !mask.isRecycled()) {
            try {
                bitmap = Bitmap.createBitmap(ori.getWidth(), ori.getHeight(), Bitmap.Config.ARGB_8888);
            } catch (Exception localException0) {
                return bitmap;
            }
            try {
                Canvas localCanvas = new Canvas(bitmap);
                // The layers stack from the bottom: white fill, then the watermark, then the
                // screenshot.
                localCanvas.drawColor(Color.WHITE);
                // 加入底部水印
                localCanvas.drawBitmap(mask, 0, 0, null);
                // 加入屏幕截图
                Paint locakPain = new Paint();
                // Alpha 200 of 255 leaves the screenshot about 78 percent opaque, so the watermark
                // beneath shows through at roughly 22 percent.
                locakPain.setAlpha(200);
                localCanvas.drawBitmap(ori, 0, 0, locakPain);
                localCanvas.save();
            } catch (Exception localException1) {
            }
        }
        return bitmap;
    }

    /**
     * Receives whether the saved file was found and its absolute path, which is empty when capture
     * never got past the write.
     */
    public interface ResultCallBack {
        /**
         * 回调
         *
         * @param path   绝对路径
         */
        void onResult(boolean result, String path);
    }
}
