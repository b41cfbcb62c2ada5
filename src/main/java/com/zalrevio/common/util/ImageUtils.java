/*
 * Loads, downsamples, scales, crops, rotates and saves Android bitmaps, and releases bitmaps held
 * by drawables and image views. The file and resource loaders first read only the bounds, derive
 * an inSampleSize from the longest side, then decode again, so the full-size image is never held
 * in memory; the size presets below feed those loaders. Stream and bitmap scaling decode fully and
 * then scale with a Matrix. saveCamera chains EXIF reading, getImage, getRotateBitmap and CopyTo
 * to store a camera photo upright. Most methods catch their own exceptions and return null or
 * false, and returned bitmaps are left for the caller to recycle.
 */
package com.zalrevio.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
    /**
     * Reference longest side in pixels; the private limits derive from it: 1200 for full photos
     * and 200 for thumbnails.
     */
    public static final int MEDIUM_PHOTO_SIZE = 400;
    private static final int MAX_PHOTO_SIZE = MEDIUM_PHOTO_SIZE * 3;
    private static final int MAX_THUMBNAIL_SIZE = MEDIUM_PHOTO_SIZE / 2;

    /**
     * Bitmap压缩
     *
     * @param path
     * @param max
     * @return
     */
    public static Bitmap getImageZoom(String path, int max) {
        // A null path yields null before any decoding is attempted.
        if (StringUtils.isNull(path)) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass fills only outWidth and outHeight, so no pixel memory is allocated even
        // for a large file.
        options.inJustDecodeBounds = true;
        LogUtil.i("TimeStamp", "load image.");
        BitmapFactory.decodeFile(path, options);

        int zoom = 1;
        int maxv = Math.max(options.outWidth, options.outHeight);
        // Float division, then rounding: a 3000x2000 image with max 1200 gives 2.5, rounded to 3,
        // so the longest side lands near max rather than exactly on it.
        zoom = Math.round((float) maxv / max);
        // Images already smaller than max give 0 here and are clamped to 1, so they are never
        // upscaled.
        zoom = zoom < 1 ? 1 : zoom;

        // The second pass must clear inJustDecodeBounds, or decodeFile would again return no
        // bitmap.
        options.inJustDecodeBounds = false;
        options.inSampleSize = zoom;
        LogUtil.i("TimeStamp", "load image, resize," + options.inJustDecodeBounds + ",zoom rate:" + options.inSampleSize);
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (Exception ex) {
            // A decoding failure is only printed, and the method then returns null.
            ex.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Resource counterpart of getImageZoom: bounds come from the raw resource stream, and pixels
     * come from a second decodeResource call with the same options. Decoding uses RGB_565, which
     * has no alpha channel and two bytes per pixel. Any exception is swallowed and leaves the
     * result null.
     */
    public static Bitmap getZoomImage(Context context, int drawableId, int max) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565; // 默认ARGB_8888
        LogUtil.i("TimeStamp", "load image.");

        Bitmap bitmap = null;
        try {
            InputStream source = context.getResources().openRawResource(drawableId);

            if (source != null) {
                BitmapFactory.decodeStream(source, null, options);

                int zoom = 1;
                int maxv = Math.max(options.outWidth, options.outHeight);
                // The division is done on integers before the rounding, so the ratio truncates: a
                // longest side of 1000 with max 400 gives 2, and 1199 with max 1200 gives 0, which
                // is clamped to 1 below.
                zoom = Math.round((float) (maxv / max));
                zoom = zoom < 1 ? 1 : zoom;

                // 计算缩放比例
                options.inJustDecodeBounds = false;
                options.inSampleSize = zoom;
                LogUtil.i("TimeStamp", "load image, resize," + options.inJustDecodeBounds + ",zoom rate:" + options.inSampleSize);
                // 再次解析
                bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId, options);
            }
            source.close();
        } catch (Exception ex) {
        }
        return bitmap;
    }


    /**
     * 创建图像缩略图
     *
     * @param path
     * @param width
     * @param height
     * @return
     */
    public static Bitmap getImageThumbnail(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // 计算缩放比例
        options.inJustDecodeBounds = false;
        // Takes the smaller of the two integer ratios so the sampled image still covers both
        // target sides: 4000x3000 to 200x200 gives min(15, 20) = 15. width and height must be
        // non-zero or this division throws.
        int zoomBy = Math.min(options.outHeight / height, options.outWidth / width);
        // A ratio of 0, when the source is smaller than the target in one dimension, falls back to
        // no sampling.
        options.inSampleSize = zoomBy > 0 ? zoomBy : 1;
        // 再次解析
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // 创建缩略图
        Bitmap thum = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        // The thumbnail is exactly width x height and center-cropped by extractThumbnail, which
        // also recycles the intermediate decoded bitmap because of OPTIONS_RECYCLE_INPUT.
        return thum;
    }

    /**
     * 对图片进行压缩Zip
     *
     * @param bitmap
     * @param size
     * @return
     */
    public static Bitmap getMatrixImage(Bitmap bitmap, int size) {

        // Re-encodes the bitmap as JPEG at quality 80 into memory, then rescales the decoded bytes
        // through the stream overload, so the result carries JPEG loss and no alpha; the input
        // bitmap is not recycled here.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        // An empty buffer means compress wrote nothing, and that is reported as null.
        if (baos.size() > 0) {
            byte[] bytes = baos.toByteArray();

            InputStream is = new ByteArrayInputStream(bytes);
            // The stream overload closes this ByteArrayInputStream itself.
            bitmap = getMatrixImage(is, size);

            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        } else {
            return null;
        }
    }

    /**
     * 对图片进行压缩Zip
     *
     * @param is
     * @param size
     * @return
     */
    public static Bitmap getMatrixImage(InputStream is, int size) {
        if (is == null) {
            return null;
        }

        Bitmap bitmap = null;
        try {
            // Decodes at full resolution with no sampling, so a large input occupies full memory
            // before scaling; a decode error leaves bitmap null.
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
        }

        Bitmap result = bitmap;
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int maxv = Math.max(width, height);

            // A size of -1 keeps the decoded image as it is; otherwise the longest side is scaled
            // to exactly size, up or down: 800x600 with size 400 gives scale 0.5 and a 400x300
            // result.
            if (size != -1 && maxv != size) {
                float scale = size / (float) maxv;

                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                // Cleared first so that a failed createBitmap returns null instead of the bitmap
                // recycled just below.
                result = null;
                try {
                    result = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The full-size decode is recycled whether or not scaling succeeded.
                bitmap.recycle();
            }
        }

        try {
            // The stream is closed here whenever it is non-null, so callers must not read from it
            // afterwards.
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 获取图片
     *
     * @param path
     * @return
     */
    public static Bitmap getImage(String path) {
        // Full-photo preset: the longest side is sampled toward 1200.
        return getImageZoom(path, MAX_PHOTO_SIZE);
    }

    /**
     * 获取圖像縮略圖
     *
     * @param path
     * @return
     */
    public static Bitmap getImageThumbnail(String path) {
        // Thumbnail preset: the longest side is sampled toward 200; unlike the three-argument
        // overload, this keeps the aspect ratio and does not crop.
        return getImageZoom(path, MAX_THUMBNAIL_SIZE);
    }

    /**
     * 获取图片
     *
     * @param context
     * @param drawableId
     * @return
     */
    public static Bitmap getImage(Context context, int drawableId) {
        // Resource full-photo preset, sampled toward 1200.
        return getZoomImage(context, drawableId, MAX_PHOTO_SIZE);
    }

    /**
     * 获取圖像縮略圖
     *
     * @param context
     * @param drawableId
     * @return
     */
    public static Bitmap getThumbnail(Context context, int drawableId) {
        // Resource thumbnail preset, sampled toward 200.
        return getZoomImage(context, drawableId, MAX_THUMBNAIL_SIZE);
    }

    /**
     * 复制图片
     *
     * @param src
     * @param outPath
     */
    public static boolean CopyTo(Bitmap src, String outPath) {
        boolean result = false;
        try {
            FileOutputStream out = new FileOutputStream(outPath);
            // Returns what compress reports; a path that cannot be opened leaves false, and an
            // existing file at outPath is overwritten.
            result = src.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 适应长宽裁剪
     *
     * @param src
     * @param width
     * @param height
     * @return Bitmap
     */
    public static Bitmap getFitCropCenterBitmap(Bitmap src, int width, int height) {
        Bitmap bitmap = null;
        if (src != null) {
            try {
                int srcWidth = src.getWidth();
                int srcHeight = src.getHeight();
                float maxScaleX = width / (float) srcWidth;
                float maxScaleY = height / (float) srcHeight;
                // The larger ratio makes the scaled image cover the target in both directions,
                // with surplus in one dimension only: 400x200 to 100x100 gives max(0.25, 0.5) =
                // 0.5 and a 200x100 image.
                float maxScale = Math.max(maxScaleX, maxScaleY);
                Matrix matrix = new Matrix();
                matrix.postScale(maxScale, maxScale);
                Bitmap scaleBitmap = Bitmap.createBitmap(src, 0, 0, srcWidth, srcHeight, matrix, true);
                if (scaleBitmap != null) {
                    // The surplus is cropped equally from both sides: in that example x starts at
                    // (200 - 100) / 2 = 50 and y at 0.
                    int startX = (int) (srcWidth * maxScale) - width;
                    startX /= 2;
                    int startY = (int) (srcHeight * maxScale) - height;
                    startY /= 2;
                    bitmap = Bitmap.createBitmap(scaleBitmap, startX, startY, width, height);
                }
            } catch (Exception ex) {
                // Any exception from scaling or cropping yields null.
                ex.printStackTrace();
            }
        }
        return bitmap;
    }


    /**
     * 回收BitmapDrawable的Bitmap对象
     *
     * @param background
     */
    public static void recycleDrawable(Drawable background) {
        // Only a BitmapDrawable is handled; other drawable types are ignored.
        if (background != null
                && (background instanceof BitmapDrawable)) {
            BitmapDrawable drawable = (BitmapDrawable) background;
            Bitmap bitmap = drawable.getBitmap();
            if (bitmap != null) {
                // The drawable still references the recycled bitmap, so it must not be drawn again
                // after this.
                bitmap.recycle();
            } else {
                // Without a bitmap there is nothing to recycle, so only the drawable's callback
                // link is cleared.
                drawable.setCallback(null);
            }
        }
    }

    /**
     * 回收ImageView的背景
     *
     * @param view
     */
    public static void recycleImageView(ImageView view) {
        if (view != null) {
            Drawable drawable = view.getDrawable();
            // The view drops the drawable before its bitmap is recycled, so it will not try to
            // draw a recycled bitmap.
            view.setImageDrawable(null);
            recycleDrawable(drawable);
        }
    }

    /**
     * 将图片旋转
     *
     * @param bitmap
     * @param angle
     * @return Bitmap
     */
    public static Bitmap getRotateBitmap(Bitmap bitmap, int angle) {

        if (bitmap != null) {
            try {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                Matrix matrix = new Matrix();
                // createBitmap moves the rotated result back into its own bounds, so 90 or 270
                // degrees swaps width and height.
                matrix.postRotate(angle);

                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                // The source bitmap is not recycled; the caller keeps ownership of both bitmaps.
                return bitmap;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A null input or a createBitmap failure returns null.
        return null;
    }


    /**
     * 保存拍照用的图片，并删除输入文件
     *
     * @param inPath  输入路径
     * @param outPath 输出路径
     * @return boolean
     */
    public static boolean saveCamera(String inPath, String outPath) {
        boolean result = false;
        // Requires a non-empty input path and a non-null output path; otherwise nothing is written
        // and false is returned, but the input file is still removed at the end.
        if (!TextUtils.isEmpty(inPath) && null != outPath) {
            int angle = 0;

            ExifInterface exif;
            try {
                exif = new ExifInterface(inPath);
                // Only the three pure rotation tags set an angle; normal, undefined and mirrored
                // orientations keep 0, and an unreadable EXIF block also leaves 0.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        angle = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        angle = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        angle = 270;
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }


            Bitmap bitmap1 = null;
            // Loaded through the 1200-pixel preset, so the saved copy is a downsampled JPEG rather
            // than the original resolution.
            Bitmap bitmap = getImage(inPath);

            if (bitmap != null) {
                if (angle != 0) {
                    bitmap1 = ImageUtils.getRotateBitmap(bitmap, angle);
                }

                // When no rotation was needed or rotation failed, the unrotated bitmap is written
                // instead.
                if (bitmap1 != null) {
                    result = CopyTo(bitmap1, outPath);
                } else {
                    result = CopyTo(bitmap, outPath);
                }

                if (bitmap1 != null) {
                    bitmap1.recycle();
                }
                bitmap.recycle();
            }
        }

        // The input file is removed on every path, including decode or write failure.
        BaseFileUtils.Remove(inPath);
        return result;
    }

}
