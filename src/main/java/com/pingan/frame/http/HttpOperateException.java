package com.pingan.frame.http;

/**
 * Wraps an exception thrown by a listener callback that ran on the worker thread.
 */
public class HttpOperateException extends Exception {

    public HttpOperateException(Throwable cause) {
        super(cause);
    }
}
