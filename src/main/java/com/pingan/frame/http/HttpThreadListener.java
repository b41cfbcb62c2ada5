package com.pingan.frame.http;

/**
 * The queue an HttpThread works from. The thread calls getHttpRequest and requestWait while
 * holding this object's lock.
 */
public interface HttpThreadListener {
    /**
     * @return the next request to run, or null when none is waiting
     */
    HttpRequest getHttpRequest();

    /**
     * Blocks the calling worker until a request is added.
     */
    void requestWait(HttpThread thread);

    void finishHttpRequest(HttpRequest request);
}
