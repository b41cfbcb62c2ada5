/*
 * Extends the download request so that, after the file is saved, the image is decoded from disk,
 * turned upright, and the outcome is reported as an HttpBitmapResponse carrying both the path and
 * the bitmap.
 */
package com.pingan.frame.http.bitmap;

import android.content.Context;
import android.graphics.Bitmap;

import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;
import com.pingan.frame.http.download.HttpDownloadRequest;
import com.pingan.frame.util.BitmapUtils;

/**
 * Downloads an image into savePath and decodes it, bounded to 960 x 960 and turned upright by its
 * EXIF orientation.
 */
public class HttpBitmapRequest extends HttpDownloadRequest {

    private static final int MAX_SIZE = 960;

    public HttpBitmapRequest(Context context, String url, String savePath) {
        super(context, url, savePath);
    }

    /**
     * Key of the image in BitmapManager's memory cache.
     */
    public String getBitmapCacheUrl() {
        return getCacheUrl();
    }

    @Override
    protected HttpResponse executeContent(String filePath, String extension, long numWritten) {
        // The parent's handling runs first; its return value is dropped and replaced by a bitmap
        // response built from the same path.
        super.executeContent(filePath, extension, numWritten);
        Bitmap bitmap = BitmapUtils.getBitmap(filePath, MAX_SIZE, MAX_SIZE, null);
        int degree = BitmapUtils.readPictureDegree(filePath);
        // Rotation is skipped for degree 0 and when decoding failed; a file marked rotate-90 gives
        // a bitmap turned 90 degrees clockwise, with the unrotated one recycled.
        if (degree > 0 && bitmap != null) {
            bitmap = BitmapUtils.rotaingImageView(degree, bitmap);
        }
        // A file that was saved but cannot be decoded is reported as STATE_READ_FALSE, still with
        // its path set.
        return new HttpBitmapResponse(bitmap != null ? HttpResponse.STATE_SUCCESS : HttpResponse.STATE_READ_FALSE, this, filePath, bitmap);
    }

    @Override
    public HttpResponse createErrorResponse(int stateCode, HttpRequest request) {
        return new HttpBitmapResponse(stateCode, request, null, null);
    }
}
