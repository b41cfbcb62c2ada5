package com.pingan.frame.http.listener;

import com.pingan.frame.http.HttpRequest;

/**
 * Also told how far a download or upload has got: progress in percent, bytes done and total.
 */
public interface HttpProgressListener extends HttpListener {
    void onProgress(HttpRequest request, float progress, long finished, long total);
}
