/*
 * Makes a grayscale copy of a bitmap by drawing it through a zero-saturation colour matrix onto a
 * new canvas.
 */
package com.zalrevio.mobileplatform.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class ImageUtils {

    /**
     * Returns a grayscale copy (saturation 0) of the bitmap; the source is left untouched.
     */
    public static Bitmap grayBitmap(Bitmap bitmap) {
        // A null bitmap yields null rather than an exception.
        if (bitmap == null) {
            return null;
        }
        // The copy is always ARGB_8888 and the same size as the source, whatever config the source
        // has.
        Bitmap gray = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(gray).drawBitmap(bitmap, 0, 0, paint);
        return gray;
    }
}
