/*
 * Rounds the corners of images that Glide loads. transform passes the source bitmap to roundCrop,
 * which paints it through a clamped BitmapShader as an anti-aliased rounded rectangle into an
 * ARGB_8888 bitmap of the same size. The requested outWidth and outHeight are not used, so the
 * output keeps the source size. updateDiskCacheKey writes fixed ID bytes, so cached results of
 * this transformation get their own key.
 */
package com.zalrevio.watermarkcamera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.security.MessageDigest;

/**
 * 圆角图片
 */
public class GlideRoundTransform extends BitmapTransformation {

    private static final String ID = "com.zalrevio.watermarkcamera.util.GlideRoundTransform";
    private static final byte[] ID_BYTES = ID.getBytes(CHARSET);
    private final int radius;

    public GlideRoundTransform(Context context) {
        // The corner radius is 4 dp, converted to pixels once from the context given at
        // construction.
        radius = QMUIDisplayHelper.dp2px(context, 4);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return roundCrop(pool, toTransform);
    }

    private Bitmap roundCrop(BitmapPool pool, Bitmap source) {
        if (source == null) return null;
        // A pooled bitmap of the exact size is reused when the pool has one; otherwise a new
        // bitmap is allocated.
        Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);
        RectF rectF = new RectF(0f, 0f, source.getWidth(), source.getHeight());
        canvas.drawRoundRect(rectF, radius, radius, paint);
        return result;
    }
    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }
}
