/*
 * Decodes image files into downsampled bitmaps, turns them upright using their EXIF orientation,
 * and shrinks them into JPEG bytes or Base64 text under a size limit given in kilobytes. The usual
 * path runs through readPictureDegree, then getZoomImage, whose sample size comes from a
 * bounds-only decode in setBitmapOption, then rotateBitmap, then compressStream, which first
 * lowers JPEG quality and then scales the pixels down. rotateBitmap, and getZoomImageByMatrix with
 * recycle set, free the bitmap they are given, so callers must not reuse it. Most failures end in
 * null, an empty array or an empty string rather than an exception. Video thumbnails and PNG
 * saving sit alongside.
 */
package com.zalrevio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.StringUtils;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureUtil {
	private static final String TAG = "PictureUtil";

	/**
	 * Rotates through a filtered matrix copy and recycles the input on success; a zero angle or
	 * null bitmap comes back as is, and if createBitmap throws, null is returned and the input is
	 * left unrecycled.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degee) {
		if (degee == 0 || bitmap == null) {
			return bitmap;
		}
		Matrix m = new Matrix();
		m.postRotate(degee);
		Bitmap nbmp = null;
		try {
			nbmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
			if (bitmap != null) {
				bitmap.recycle();
			}
		} catch (Exception e) {
		}
		return nbmp;
	}

	/**
	 * compress the picture and return byte array
	 */
	public static byte[] compressBitmap(String imagePath, int maxLength) {
		ByteArrayOutputStream bos = null;
		Bitmap bitmap = null;
		try {
			// The file is decoded at screen size before rotating, so the rotation and the
			// compression both work on the smaller sampled bitmap.
			if (!TextUtils.isEmpty(imagePath)) {
				int digree = readPictureDegree(imagePath);
				bitmap = rotateBitmap(getZoomImage(imagePath), digree);
				if (bitmap != null) {
					bos = compressStream(bitmap, maxLength);
				}
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		} catch (Throwable t) {
		}
		// An empty path, a failed decode or a null result from compressStream all yield an empty
		// array, never null.
		if (bos == null) {
			bos = new ByteArrayOutputStream();
		}
		return bos.toByteArray();
	}

	/**
	 * change file to string
	 */
	public static String bitmapToString(String imagePath, int maxLength) {
		String string = "";
		StringBuilder builder = new StringBuilder();
		try {
			// NO_WRAP keeps the Base64 text on one line; an empty path encodes the empty array and
			// returns an empty string.
			byte[] bytes = compressBitmap(imagePath, maxLength);
			string = Base64.encodeToString(bytes, Base64.NO_WRAP);
			builder.append(string);
		} catch (Throwable t) {
		}
		return builder.toString();
	}

	/**
	 * Unlike the other overload, this returns null for an empty path and uses a fixed limit of 200
	 * K.
	 */
	public static String bitmapToString(String imagePath, int width, int height) {
		if (TextUtils.isEmpty(imagePath)) {
			return null;
		}
		int degree = readPictureDegree(imagePath);
		Bitmap bitmap = getZoomImage(imagePath, width, height);
		bitmap = rotateBitmap(bitmap, degree);
		StringBuilder bd = new StringBuilder();
		if (bitmap != null) {
			ByteArrayOutputStream bos = compressStream(bitmap, 200);
			bd.append(Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP));
		}
		if (bitmap != null) {
			bitmap.recycle();
		}
		return bd.toString();
	}

	/**
	 * Computes the size that fits the original size into the given bounds,
	 * keeping the aspect ratio.
	 */
	public static ImageSize computeImageSize(int origWidth, int origHeight, int width, int height) {
		// Zero sizes become 1 so the divisions below cannot divide by zero.
		if (width == 0) {
			width = 1;
		}
		if (height == 0) {
			height = 1;
		}
		if (origWidth == 0) {
			origWidth = 1;
		}
		if (origHeight == 0) {
			origHeight = 1;
		}
		ImageSize size = new ImageSize(origWidth, origHeight);
		// Shrinks only when a bound is smaller, using the larger ratio so both sides fit:
		// 4000x3000 into 1000x1000 gives ratios 4 and 3, so 4 is used and the result is 1000x750.
		if (width < origWidth || height < origHeight) {
			float scaleWidth = (float) origWidth / (float) width;

			float scaleHeight = (float) origHeight / (float) height;
			if (scaleHeight > scaleWidth) {
				scaleWidth = scaleHeight;
			}
			int outWidth = (int) (origWidth / scaleWidth + 0.5f);
			int outHeight = (int) (origHeight / scaleWidth + 0.5f);
			size = new ImageSize(outWidth, outHeight);
		}
		return size;
	}

	/**
	 * get the option for decoding the pic file
	 * 
	 * @param filePath
	 * @param width
	 * @param height
	 * @return
	 */
	private static BitmapFactory.Options setBitmapOption(String filePath, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		final int origWidth = opts.outWidth;
		final int origHeight = opts.outHeight;
		opts.inDither = false;
		// RGB_565 uses two bytes per pixel instead of four and drops the alpha channel.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		LogUtil.i(TAG, "原始信息  " + StringUtils.formatKeyValue("origWidth", "" + origWidth)
				+ StringUtils.formatKeyValue("origHeight", "" + origHeight));
		LogUtil.i(TAG, "目标信息  " + StringUtils.formatKeyValue("outWidth", "" + width)
				+ StringUtils.formatKeyValue("outHeight", "" + height));
		opts.inSampleSize = 1;
		if (origWidth != 0 && origHeight != 0 && width != 0 && height != 0) {
			// The larger ratio, rounded to nearest, sets the sample size: 4000x3000 into 1080x1920
			// gives max(3.70, 1.56) + 0.5, truncated to 4. The decoder itself may round this to a
			// power of two.
			int scale = (int) (Math.max((float) origWidth / (float) width, (float) origHeight / (float) height) + 0.5f);
			opts.inSampleSize = scale < 1 ? 1 : scale;
		}
		LogUtil.i(TAG, StringUtils.formatKeyValue("inSampleSize", "" + opts.inSampleSize));
		// This must be reset, or the real decode would again return only bounds.
		opts.inJustDecodeBounds = false;
		return opts;
	}

	/**
	 * change the file to bitmap
	 * 
	 * @param filePath
	 * @param displayWidth
	 * @param displayHeight
	 * @return
	 */
	public static Bitmap getZoomImage(String filePath, int displayWidth, int displayHeight) {
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try {
			fis = new FileInputStream(filePath);
			bis = new BufferedInputStream(fis);
			// The options come from a separate decode of the path; the open stream is used only
			// for the pixel decode.
			BitmapFactory.Options opts = setBitmapOption(filePath, displayWidth, displayHeight);
			Bitmap bmp = BitmapFactory.decodeStream(bis, null, opts);
			return bmp;
		} catch (Exception e) {
			LogUtil.i(TAG, e);
			return null;
		} finally {
			// Both streams are closed once the decode ends, and any failure while closing is only
			// logged.
			try {
				bis.close();
				fis.close();
			} catch (Exception e) {
				LogUtil.i(TAG, e);
			}
		}
	}

	/**
	 * scale and resize the bitmap for the given width and height
	 * 
	 * width : the new width, height : the new height, recycle : if recycle the
	 * origin bitmap
	 */
	public static Bitmap getZoomImageByMatrix(Bitmap bmpOrig, int width, int height, boolean recycle) {
		Matrix MtxPic = new Matrix();
		if (bmpOrig == null || width <= 0 || height <= 0) {
			return bmpOrig;
		}
		Bitmap bmp = null;
		try {
			int origWidth = bmpOrig.getWidth();
			int origHeight = bmpOrig.getHeight();
			float scaleHeight = (float) height / (float) origHeight;
			float scaleWidth = (float) width / (float) origWidth;
			// Takes the smaller ratio so the result fits both bounds: 800x600 into 400x400 gives
			// 0.667 and 0.5, so 0.5 is used and the result is 400x300. Targets larger than the
			// source scale it up.
			float scale = scaleHeight < scaleWidth ? scaleHeight : scaleWidth;
			if (Math.abs(scale) < 1e-6)
				return bmpOrig;
			MtxPic.postScale(scale, scale);
			bmp = Bitmap.createBitmap(bmpOrig, 0, 0, bmpOrig.getWidth(), bmpOrig.getHeight(), MtxPic, true);
			if (recycle && !bmpOrig.isRecycled()) {
				bmpOrig.recycle();
			}
			return bmp;
		} catch (Throwable t) {
			bmp = bmpOrig;
		}
		return bmp;
	}

	/**
	 * compress by JPEG quality first, then by scaling down the size, until the
	 * data fits maxLength (K)
	 * */
	public static ByteArrayOutputStream compressStream(Bitmap bitmap, int maxLength) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (bitmap != null && !bitmap.isRecycled()) {
			// With a null or recycled bitmap the stream stays empty, its length 0 passes every
			// limit check, and an empty stream is returned.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		}
		LogUtil.i(TAG, StringUtils.formatKeyValue("原始图片大小(K)", "" + baos.toByteArray().length / 1024));
		LogUtil.i(TAG, StringUtils.formatKeyValue("目标大小(K)", maxLength + ""));
		int options = 100;
		try {
			// Quality falls by 0.8 with truncation: 100, 80, 64, 51, 40, 32, 25, 20, 16, 12, 9, 7,
			// 5, then 4 stops the loop, so 5 is the lowest quality tried.
			while (baos.toByteArray().length > maxLength * 1024) {
				int lastLength = baos.toByteArray().length;
				options = (int) (options * 0.8f);
				if (options < 5 || bitmap == null || bitmap.isRecycled()) {
					break;
				}
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, options, stream);
				// Stops as soon as a lower quality fails to make the output smaller, and keeps the
				// previous result.
				if (lastLength <= stream.toByteArray().length) {
					break;
				}
				baos = stream;
			}
			LogUtil.i(TAG, StringUtils.formatKeyValue("品质压缩，最终大小(K)", "" + baos.toByteArray().length / 1024));
			LogUtil.i(TAG, StringUtils.formatKeyValue("品质压缩，options", "" + options));
		} catch (Exception e) {
			LogUtil.i(TAG, e);
			// Callers get null here, not an empty stream.
			return null;
		}

		// The second stage decodes the best JPEG so far and shrinks its dimensions, re-encoding at
		// the last quality reached in the first stage.
		if (baos.toByteArray().length > maxLength * 1024) {

			try {
				float ratio = 1f;
				Bitmap bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, null);
				while (baos.toByteArray().length > maxLength * 1024) {
					int lastLength = baos.toByteArray().length;
					ratio = ratio * 0.8f;
					// The ratio compounds on a bitmap that is already scaled, so each side becomes
					// 0.8, then 0.8 times 0.64, which is 0.512, then 0.512 times 0.512, about
					// 0.26, of its decoded size. Passing true recycles each intermediate bitmap.
					bmp = getZoomImageByMatrix(bmp, (int) (bmp.getWidth() * ratio), (int) (bmp.getHeight() * ratio), true);
					if (bmp == null || bmp.isRecycled()) {
						break;
					}
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					bmp.compress(Bitmap.CompressFormat.JPEG, options, bos);
					// As in the first stage, a step that does not shrink the bytes ends the loop.
					if (lastLength <= bos.toByteArray().length) {
						break;
					}
					baos = bos;
				}
				LogUtil.i(TAG, StringUtils.formatKeyValue("尺寸压缩，最终大小(K)", "" + baos.toByteArray().length / 1024));
				LogUtil.i(TAG, StringUtils.formatKeyValue("尺寸压缩，radio", "" + ratio));
			} catch (Exception e) {
				LogUtil.i(TAG, e);
				return null;
			}
		}
		return baos;
	}

	/**
	 * Decodes the compressed JPEG back into a bitmap; the input is not recycled, and a null stream
	 * fails inside the try and returns null.
	 */
	public static Bitmap compressBitmapByQuality(Bitmap bitmap, int maxLength) {
		try {
			ByteArrayOutputStream baos = compressStream(bitmap, maxLength);
			Bitmap bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, null);
			return bmp;
		} catch (Exception e) {
			LogUtil.i(TAG, e);
			return null;
		}
	}

	public static Bitmap getZoomImage(String filePath) {
		// The screen size fields of DensityUtils act as the decode bounds.
		return getZoomImage(filePath, DensityUtils.screenWidth, DensityUtils.screenHeight);
	}

	/**
	 * Maps the EXIF orientation to a rotation angle; a missing tag, mirrored orientations, an
	 * empty path or an IOException all give 0.
	 */
	private static int readPictureDegree(String path) {
		if (TextUtils.isEmpty(path)) {
			return 0;
		}
		int degreeIndex = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int ori = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			switch (ori) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degreeIndex = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degreeIndex = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degreeIndex = 270;
				break;
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degreeIndex;
	}

	public static Bitmap getImage(String filePath) {
		// Decodes at screen size without reading EXIF, so the image keeps its stored orientation.
		return getImage(filePath, false);
	}

	public static Bitmap getImage(String filePath, boolean rotade) {
		Bitmap bitmap = getZoomImage(filePath, DensityUtils.screenWidth, DensityUtils.screenHeight);
		if (rotade) {
			int degree = readPictureDegree(filePath);
			bitmap = rotateBitmap(bitmap, degree);
		}
		return bitmap;
	}

	public static Bitmap getThumbVideo(Context context, Uri videoUri) {
		MediaMetadataRetriever mmr = null;
		Bitmap bitmap = null;
		try {
			mmr = new MediaMetadataRetriever();
			mmr.setDataSource(context, videoUri);
			// The time is in microseconds, so this asks for the sync frame nearest the first
			// millisecond; on any failure the result is null.
			bitmap = mmr.getFrameAtTime(1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (mmr != null) {
				// release is declared to throw IOException on newer platform versions, so it gets
				// its own catch.
				try { mmr.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
			}
		}
		return bitmap;
	}

	/**
	 * Writes PNG, where the quality value of 100 has no effect because the format is lossless, and
	 * creates any missing parent directories.
	 */
	public static boolean saveBitmap(Bitmap bitmap, String filePath) {
		if (bitmap == null || bitmap.isRecycled()) {
			return false;
		}
		File imageFile = null;
		FileOutputStream imageFileStream = null;
		try {
			imageFile = new File(filePath);
			// A bare file name has no parent, so the null check fails inside the try and the
			// method returns false.
			File parent = imageFile.getParentFile();
			if (!parent.exists()) {
				parent.mkdirs();
			}
			imageFileStream = new FileOutputStream(imageFile);
			boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, imageFileStream);
			imageFileStream.flush();
			// The stream is closed before the result is checked, so a failed compress still
			// releases the file, though a partial file may be left behind.
			imageFileStream.close();
			if (!compressed) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (imageFileStream != null) {
				try {
					imageFileStream.close();
				} catch (IOException ignored) {
				}
			}
			return false;
		}
		return true;
	}
}
