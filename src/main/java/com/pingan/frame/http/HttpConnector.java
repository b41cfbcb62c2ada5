package com.pingan.frame.http;

import com.pingan.frame.http.listener.HttpSimpleListener;
import com.pingan.frame.util.AppLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Entry point of the HTTP frame: queues requests and runs them on up to three HttpThreads,
 * started as needed. A request that repeats one already queued or running (isRepeatRequest) is
 * attached to it and gets the same callbacks instead of a second connection.
 */
public class HttpConnector {

    private static final String TAG = "HttpConnector";
    private static final int MAX_THREADS = 3;
    private static HttpSimpleListener sHttpFilterListener;
    private static final Queue sQueue = new Queue();

    /**
     * @param httpFilterListener sees every finished response before the request's own listener;
     *                           may be null
     */
    public static void init(HttpSimpleListener httpFilterListener) {
        sHttpFilterListener = httpFilterListener;
    }

    public static HttpSimpleListener getHttpFilterListener() {
        return sHttpFilterListener;
    }

    /**
     * An incomplete request (see HttpRequest.isComplete) is not sent; it finishes at once with
     * STATE_CREATE_REQUEST_ERROR.
     */
    public static void sendHttpRequest(HttpRequest request) {
        if (!request.isComplete()) {
            AppLog.e(TAG, "httpFrame 请求不完整 url:" + request.getUrl());
            try {
                HttpThread.postHttpFinish(request, request.createErrorResponse(HttpResponse.STATE_CREATE_REQUEST_ERROR, request));
            } catch (HttpOperateException e) {
                e.printStackTrace();
            }
            return;
        }
        sQueue.add(request);
    }

    private static class Queue implements HttpThreadListener {
        private final LinkedList<HttpRequest> mWaiting = new LinkedList<>();
        private final List<HttpRequest> mRunning = new ArrayList<>();
        private final List<HttpThread> mThreads = new ArrayList<>();
        private int mIdle;

        synchronized void add(HttpRequest request) {
            List<HttpRequest> pending = new ArrayList<>(mRunning);
            pending.addAll(mWaiting);
            for (HttpRequest other : pending) {
                if (other.isRepeatRequest(request)) {
                    other.addSameRequest(request);
                    return;
                }
            }
            // FIRST_LEVEL_BOTTOM waits behind everything queued; every other level is taken next.
            if (request.getFirstLevel() == HttpRequest.FIRST_LEVEL_BOTTOM) {
                mWaiting.addLast(request);
            } else {
                mWaiting.addFirst(request);
            }
            if (mIdle == 0 && mThreads.size() < MAX_THREADS) {
                HttpThread thread = new HttpThread(this);
                thread.setName("HttpThread-" + mThreads.size());
                thread.setDaemon(true);
                mThreads.add(thread);
                thread.start();
            } else {
                notifyAll();
            }
        }

        @Override
        public synchronized HttpRequest getHttpRequest() {
            HttpRequest request = mWaiting.poll();
            if (request != null) {
                request.setExecute(true);
                mRunning.add(request);
            }
            return request;
        }

        @Override
        public synchronized void requestWait(HttpThread thread) {
            mIdle++;
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                mIdle--;
            }
        }

        @Override
        public synchronized void finishHttpRequest(HttpRequest request) {
            if (request != null) {
                mRunning.remove(request);
                request.setExecute(false);
                request.setResponse(true);
            }
        }
    }
}
