package com.pingan.frame.http.listener;

import com.pingan.frame.http.HttpResponse;

/**
 * Receives only the end of a request, successful or not (see HttpResponse.getStateCode).
 */
public interface HttpSimpleListener {
    void onHttpFinish(HttpResponse response);
}
