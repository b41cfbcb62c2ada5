/*
 * Glide transformation that tiles a text watermark diagonally over each loaded bitmap. The
 * constructor turns the text config into a paint once. transform copies the input and hands it to
 * drawTextToBitmap, which reuses this instance's canvas and paint. updateDiskCacheKey folds the
 * text, size and color into the cache key, so results with different watermarks are cached
 * separately. With a null config, bitmaps pass through unchanged.
 */
package com.zalrevio.media_browser.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.zalrevio.media_browser.bean.TextPropertyConfig;

import java.security.MessageDigest;

public class WaterMarkTransformation extends BitmapTransformation {


    private static final byte[] ID_BYTES =
            "com.zalrevio.media_browser.util.WaterMarkTransformation".getBytes(CHARSET);
    private TextPropertyConfig shadow;
    private Matrix matrix;
    private Canvas canvas;
    private Paint mPaint;

    public WaterMarkTransformation(Context context, TextPropertyConfig watermark) {
        super();
        this.shadow = watermark;
        this.matrix = new Matrix();
        this.canvas = new Canvas();
        this.mPaint = new TextPaint();
        if (shadow != null) {
            this.mPaint.setTextSize(DisplayUtils.sp2px(context, shadow.getSize()));
            try {
                // Accepts colors written with a 0x prefix by rewriting the prefix to #; any parse
                // failure falls back to white.
                this.mPaint.setColor(Color.parseColor(shadow.getColor().replace("0x", "#")));
            } catch (Exception e) {
                e.printStackTrace();
                this.mPaint.setColor(Color.WHITE);
            }
            // Alpha is a fraction scaled to 0–255, so 0.5 gives 127. It is set after the color, so
            // it replaces that color's own alpha.
            this.mPaint.setAlpha((int) (shadow.getAlpha() * 255));
            // 去锯齿
            this.mPaint.setAntiAlias(true);
        }

    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        if (shadow == null) {
            return toTransform;
        }
        // matrix is only ever a new identity matrix here, so this makes a same-size copy.
        Bitmap bitmap = Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(), matrix, true);
        return drawTextToBitmap(bitmap);
    }


    public Bitmap drawTextToBitmap(Bitmap bitmap) {
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        mPaint.setDither(true); // 获取跟清晰的图像采样
        mPaint.setFilterBitmap(true);// 过滤一些

        // set default bitmap config if none
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);
        // The instance's canvas is rebound to each new mutable copy before drawing.
        canvas.setBitmap(bitmap);
        double len = mPaint.measureText(shadow.getText(), 0, shadow.getText().length());
        double radians = Math.toRadians(30.0d);
        float space = 50.0f;
        // 水印沿30度斜线平铺，每格的宽高
        float stepX = ((float) (Math.cos(radians) * len)) + space;
        float stepY = ((float) (len * Math.sin(radians))) + space;
        // The + 2 adds rows and columns so the tiles reach past the edges; a 600 px tall bitmap
        // with stepY 150 runs rows 1 to 5.
        for (float row = 1.0f; row < (((float) bitmap.getHeight()) / stepY) + 2.0f; row += 1.0f) {
            for (float column = 1.0f; column < (((float) bitmap.getWidth()) / stepX) + 2.0f; column += 1.0f) {
                Path path = new Path();
                // Each path runs from the bottom-left to the top-right corner of its cell, and the
                // text is drawn 40 px along the path and 40 px below it.
                path.moveTo((column - 1.0f) * stepX, stepY * row);
                path.lineTo(column * stepX, (row - 1.0f) * stepY);
                canvas.drawTextOnPath(shadow.getText(), path, 40.0f, 40.0f, mPaint);

            }
        }
        return bitmap;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        if (shadow != null) {
            // The paint color includes the alpha set in the constructor, so an alpha change also
            // changes the key.
            messageDigest.update((shadow.getText() + "|" + mPaint.getTextSize() + "|" + mPaint.getColor()).getBytes(CHARSET));
        }
    }

}
