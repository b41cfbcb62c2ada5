/*
 * Adds the decoded bitmap to the download result's file path; getImageLocalPath returns that same
 * path.
 */
package com.pingan.frame.http.bitmap;

import android.graphics.Bitmap;

import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;
import com.pingan.frame.http.download.HttpDownloadResponse;

/**
 * A downloaded image: the decoded bitmap and the file it was saved to.
 */
public class HttpBitmapResponse extends HttpDownloadResponse {

    private final Bitmap mBitmap;

    protected HttpBitmapResponse(int stateCode, HttpRequest request, String filePath, Bitmap bitmap) {
        super(stateCode, request, filePath);
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public String getImageLocalPath() {
        return getFilePath();
    }

    @Override
    public HttpResponse createSameResponse(HttpRequest request) {
        // The copy carries the same Bitmap object, so recycling it through one response recycles
        // it for the other too.
        return new HttpBitmapResponse(getStateCode(), request, getFilePath(), mBitmap);
    }
}
