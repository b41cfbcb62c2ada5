package com.pingan.frame.http.listener;

import com.pingan.frame.http.HttpRequest;

/**
 * Also told when a request is about to connect.
 */
public interface HttpListener extends HttpSimpleListener {
    void onHttpBegin(HttpRequest request);
}
