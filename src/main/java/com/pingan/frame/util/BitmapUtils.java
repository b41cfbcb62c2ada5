package com.pingan.frame.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

/**
 * Decoding bounded to a maximum size, resizing and EXIF rotation of images.
 */
public class BitmapUtils {

    public static Bitmap getBitmap(int resId, Context context, int maxWidth, int maxHeight, BitmapFactory.Options options) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, bounds);
        BitmapFactory.Options opts = sampled(options, bounds, maxWidth, maxHeight);
        return changeBitmapSize(maxWidth, maxHeight, BitmapFactory.decodeResource(context.getResources(), resId, opts));
    }

    /**
     * Decodes the file within maxWidth x maxHeight, keeping its aspect ratio. Null when the file
     * is missing or not an image.
     */
    public static Bitmap getBitmap(String path, int maxWidth, int maxHeight, BitmapFactory.Options options) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options opts = sampled(options, bounds, maxWidth, maxHeight);
        return changeBitmapSize(maxWidth, maxHeight, BitmapFactory.decodeFile(path, opts));
    }

    public static Bitmap getBitmap(byte[] data, int maxWidth, int maxHeight) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        BitmapFactory.Options opts = sampled(null, bounds, maxWidth, maxHeight);
        return changeBitmapSize(maxWidth, maxHeight, BitmapFactory.decodeByteArray(data, 0, data.length, opts));
    }

    /**
     * The largest power-of-two sample size that still leaves the image at least as big as the
     * bounds, so the final resize only shrinks.
     */
    private static BitmapFactory.Options sampled(BitmapFactory.Options options, BitmapFactory.Options bounds, int maxWidth, int maxHeight) {
        BitmapFactory.Options opts = options != null ? options : new BitmapFactory.Options();
        int sample = 1;
        if (maxWidth > 0 && maxHeight > 0) {
            while (bounds.outWidth / (sample * 2) >= maxWidth && bounds.outHeight / (sample * 2) >= maxHeight) {
                sample *= 2;
            }
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return opts;
    }

    /**
     * Scales the bitmap down to fit maxWidth x maxHeight, keeping its aspect ratio; a bitmap that
     * already fits, or non-positive bounds, leave it unchanged.
     */
    public static Bitmap changeBitmapSize(int maxWidth, int maxHeight, Bitmap bitmap) {
        if (bitmap == null || maxWidth <= 0 || maxHeight <= 0) {
            return bitmap;
        }
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale >= 1f) {
            return bitmap;
        }
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * Clockwise rotation recorded in the file's EXIF orientation: 0, 90, 180 or 270.
     */
    public static int readPictureDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public static Bitmap rotaingImageView(int degree, Bitmap bitmap) {
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}
