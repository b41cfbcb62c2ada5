/*
 * Pairs a state code and request with the body HttpActionRequest parsed; error responses built by
 * its createErrorResponse carry null data.
 */
package com.pingan.frame.http.action;

import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;

/**
 * Result of an HttpActionRequest: the parsed body (JSONObject, JSONArray, PAHashMap or String).
 */
public class HttpActionResponse extends HttpResponse {

    private final Object mResponseData;

    protected HttpActionResponse(int state, HttpRequest request, Object responseData) {
        super(state, request);
        mResponseData = responseData;
    }

    public Object getResponseData() {
        return mResponseData;
    }

    @Override
    public HttpResponse createSameResponse(HttpRequest request) {
        // The copy reuses the same parsed object rather than a new one, so both responses share
        // one JSONObject, array or map.
        return new HttpActionResponse(getStateCode(), request, mResponseData);
    }
}
