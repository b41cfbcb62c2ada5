/*
 * Base result of a request: a STATE_* code, the request it answers, and an optional follow-up
 * request. HttpThread keeps running the follow-up while getHttpContinueRequest is non-null and
 * reports only the last response. It calls createSameResponse so that each merged request receives
 * its own copy.
 */
package com.pingan.frame.http;

/**
 * @description http请求返回状态参数实体
 */
public abstract class HttpResponse {
    public final static int STATE_NETWORK_ENABLE = 101;
    public final static int STATE_SUCCESS = 0;
    public final static int STATE_FAILED = 1;
    public final static int STATE_HTTP_FALSE = 2;
    public final static int STATE_READ_FALSE = 3;
    public final static int STATE_MEMORY_NOT_ENOUGH = 4;
    public final static int STATE_CREATE_REQUEST_ERROR = 5;
    private int mStateCode;
    /**
     * Set only by the three-argument constructor; it stays null otherwise, which ends HttpThread's
     * follow-up loop.
     */
    private HttpRequest mHttpContinueTask;
    private HttpRequest mHttpTask;

    public HttpResponse(int state, HttpRequest request) {
        mStateCode = state;
        mHttpTask = request;
    }

    public HttpResponse(int state, HttpRequest request, HttpRequest httpContinueTask) {
        mStateCode = state;
        mHttpTask = request;
        this.mHttpContinueTask = httpContinueTask;
    }

    /**
     * Called once for each merged request, so each of their listeners gets a response tied to its
     * own request and not to the primary one.
     */
    public abstract HttpResponse createSameResponse(HttpRequest request);

    public HttpRequest getHttpContinueRequest() {
        return mHttpContinueTask;
    }


    public String toString() {
        return "mStateCode:" + mStateCode + "  url:" + mHttpTask.getUrl();
    }

    /**
     * http返回
     *
     * @return 标识值是HttpResponse.STATE_SUCCESS，HttpResponse.STATE_FAILED等
     */
    public int getStateCode() {
        return mStateCode;
    }

    /**
     * 获取请求任务信息
     *
     * @return
     */
    public HttpRequest getHttpRequest() {
        return this.mHttpTask;
    }

}
