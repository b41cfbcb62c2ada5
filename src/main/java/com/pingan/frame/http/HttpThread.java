/*
 * Worker thread that takes requests from a shared HttpThreadListener and runs each one over
 * HttpURLConnection. For each request it calls onPreExecute and reports begin. It then opens the
 * connection, sets timeouts, cookies and headers, writes a POST body and connects. On HTTP 200 it
 * stores response cookies and lets the request parse the body, and a follow-up request named by
 * the response is run the same way. Finish, begin and upload-progress callbacks go to the request
 * and to every request merged into it, through the request's Handler when it has one. The
 * connection is kept in a field, so the helper methods must run in order for one request, and
 * finishHttpRequest runs at the end of each request.
 */
package com.pingan.frame.http;

import android.os.Handler;

import com.pingan.frame.http.listener.HttpListener;
import com.pingan.frame.http.listener.HttpProgressListener;
import com.pingan.frame.http.listener.HttpSimpleListener;
import com.pingan.frame.http.listener.HttpWriteParamCallback;
import com.pingan.frame.util.AppLog;
import com.pingan.frame.util.Tools;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Each instance handles one request at a time; mHttpRequest and urlConnection are cleared in the
 * finally block before the next request is taken.
 */
public class HttpThread extends Thread {

    private static final String TAG = HttpThread.class.getSimpleName();
    private HttpRequest mHttpRequest;
    private HttpThreadListener mHttpThreadListener;
    /**
     * Shared by openConnection, setHttpProperty, handleParam and handleResponseHead for the
     * current request. In a follow-up chain each new connection replaces the previous one in this
     * field, and only the one held at the end is disconnected in run's finally block.
     */
    private HttpURLConnection urlConnection;

    public HttpThread(HttpThreadListener mHttpThreadListener) {
        this.mHttpThreadListener = mHttpThreadListener;
    }

    public void run() {
        AppLog.i(TAG, "httpFrame "+" threadName:" + Thread.currentThread().getName() + " " + "HttpThread" + " : " + getName() + " 开始运行!! ");
        while (true) {
            // The request is taken under the listener's lock. When none is available, requestWait
            // is called with this thread while the lock is still held, and the loop then asks
            // again.
            synchronized (mHttpThreadListener) {
                mHttpRequest = mHttpThreadListener.getHttpRequest();
                if (mHttpRequest == null) {
                    mHttpThreadListener.requestWait(this);
                    continue;
                }
            }

            try {
                // 前置处理，返回值不为null则直接回调结束
                HttpResponse httpResponse = mHttpRequest.onPreExecute();
                // A non-null pre-result is reported at once: no connection, no begin callback and
                // no onPostExecute.
                if (httpResponse != null) {
                    postHttpFinish(mHttpRequest, httpResponse);
                } else {
                    AppLog.i(TAG, "httpFrame "+" threadName:" + Thread.currentThread().getName() + " " + "HttpThread" + " : " + getName() +
                            "  开始请求==> " + mHttpRequest.getUrl());
                    // Begin is reported only on the network path, after the pre-check and before
                    // the connection is opened.
                    postHttpBegin(mHttpRequest);
                    //真正开始HTTP请求操作
                    HttpResponse response = httpConnect(mHttpRequest);
                    // While the response names a follow-up request, that request is run and its
                    // response replaces the current one. Only the last response reaches listeners,
                    // and the log line shows the original URL rather than the follow-up's.
                    if (response != null) {
                        HttpRequest continueRequest = null;
                        while ((continueRequest = response.getHttpContinueRequest()) != null) {
                            AppLog.i(TAG, "httpFrame "+" threadName:" + Thread.currentThread().getName() + " " + "HttpThread" + " : " + getName() +
                                    "  开始连续请求==> " + mHttpRequest.getUrl());
                            response = httpConnect(continueRequest);
                        }
                    } else {
                        // A null from httpConnect becomes a STATE_FAILED response, so listeners
                        // still get a finish callback.
                        response = mHttpRequest.createErrorResponse(HttpResponse.STATE_FAILED, mHttpRequest);
                    }
                    // 把最终的请求处理状态响应该回调去
                    postHttpFinish(mHttpRequest, response);
                    // onPostExecute runs after the finish callbacks have been called or posted,
                    // with true only for STATE_SUCCESS.
                    if (response.getStateCode() == HttpResponse.STATE_SUCCESS) {
                        mHttpRequest.onPostExecute(true);
                    } else {
                        mHttpRequest.onPostExecute(false);
                    }
                }
            } catch (HttpOperateException e) {
                // A listener failure raised on this thread arrives wrapped as HttpOperateException
                // and is rethrown as RuntimeException. This ends this thread's loop after the
                // finally block has run.
                e.printStackTrace();
                throw new RuntimeException("崩溃了");
            } catch (Exception e) {
                // Any other exception, including the one handleResponseHead throws for a status
                // other than 200, ends in a failed finish callback and onPostExecute(false).
                e.printStackTrace();
                postHttpError();
                AppLog.e(TAG, "httpFrame "+" threadName:" + Thread.currentThread().getName() + " " + "HttpThread" + " 连接失败 ：url ==> " + mHttpRequest.getUrl() + " Exception:" + e.toString());
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                postHttpError();
                AppLog.e(TAG, "httpFrame "+" threadName:" + Thread.currentThread().getName() + " " + "内存溢出");
            } finally {
                // Runs on every exit path so the listener can release this request; the connection
                // is then disconnected and both fields are reset.
                mHttpThreadListener.finishHttpRequest(mHttpRequest);
                mHttpRequest = null;
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                urlConnection = null;
            }
        }
    }

    /**
     * Builds a STATE_FAILED response for the current request. A listener failure while it is
     * delivered is rethrown as RuntimeException from inside run's catch block, so
     * onPostExecute(false) is then skipped.
     */
    private void postHttpError() {
        try {
            postHttpFinish(mHttpRequest, mHttpRequest.createErrorResponse(HttpResponse.STATE_FAILED, mHttpRequest));
        } catch (HttpOperateException e) {
            e.printStackTrace();
            throw new RuntimeException("崩溃了");
        }
        mHttpRequest.onPostExecute(false);
    }

    /**
     * Begin goes first to the primary request and then to each merged request, in list order.
     */
    private void postHttpBegin(HttpRequest request) throws HttpOperateException {
        updateHttpBegin(request);
        //累加请求回调
        List<HttpRequest> sameList = request.getSameRequestList();
        for (int i = 0; i < sameList.size(); i++) {
            AppLog.w(TAG, "httpFrame" + " postHttpBegin " + "累加监听回调");
            HttpRequest sameRequest = sameList.get(i);
            updateHttpBegin(sameRequest);
        }

    }

    /**
     * Only an HttpListener receives begin. With a Handler the callback is queued and this method
     * returns at once, so an exception inside it surfaces on the Handler's thread and is not
     * wrapped.
     */
    private void updateHttpBegin(final HttpRequest httpRequest) throws HttpOperateException {
        if (httpRequest.getHttpListener() instanceof HttpListener) {
            final Handler handler = httpRequest.getHandler();
            final HttpListener httpLinstener = (HttpListener) httpRequest.getHttpListener();
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.i(TAG, "httpFrame" + " updateHttpBegin " + "UI线程  " + httpRequest.getUrl());
                        httpLinstener.onHttpBegin(httpRequest);
                    }
                });
            } else {
                AppLog.i(TAG, "httpFrame "+" threadName:" + Thread.currentThread().getName() + " " + "updateHttpBegin 非UI线程  " + httpRequest.getUrl());
                try {
                    httpLinstener.onHttpBegin(httpRequest);
                } catch (Exception e) {
                    // 包装回调异常，交由调用方处理
                    throw new HttpOperateException(e);
                }
            }
        }

    }

    /**
     * A global filter listener from HttpConnector sees every response first. Its exceptions are
     * printed and ignored, so they cannot stop the request's own callbacks.
     */
    public static void postHttpFinish(HttpRequest request,
                                      HttpResponse httpResponse) throws HttpOperateException {
        try {
            // 全局过滤监听回调
            HttpSimpleListener httpFilterListener = HttpConnector
                    .getHttpFilterListener();
            if (httpFilterListener != null) {
                httpFilterListener.onHttpFinish(httpResponse);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The primary request gets the response object itself; merged requests get a copy built
        // for them by createSameResponse.
        updateHttpFinish(request, httpResponse, false);
        // 累加请求的回调
        List<HttpRequest> sameList = request.getSameRequestList();
        for (int i = 0; i < sameList.size(); i++) {
            AppLog.w(TAG, "httpFrame" + " postHttpFinish " + "累加监听回调");
            HttpRequest sameRequest = sameList.get(i);
            updateHttpFinish(sameRequest, httpResponse, true);
        }

    }

    /**
     * The instanceof test is true exactly when a listener is set, since the field is typed
     * HttpSimpleListener. With a Handler, createSameResponse runs later on the Handler's thread
     * rather than here.
     */
    public static void updateHttpFinish(final HttpRequest httpRequest,
                                        final HttpResponse httpResponse, final boolean isSameRequest) throws HttpOperateException {
        if (httpRequest.getHttpListener() instanceof HttpSimpleListener) {
            final Handler handler = httpRequest.getHandler();
            final HttpSimpleListener httpLinstener = (HttpSimpleListener) httpRequest
                    .getHttpListener();
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.i(TAG, "httpFrame updateHttpFinish UI线程" + "     httpResponse:" + httpResponse.toString());
                        if (isSameRequest) {// 累加回调
                            httpLinstener.onHttpFinish(httpResponse.createSameResponse(httpRequest));
                        } else {
                            httpLinstener.onHttpFinish(httpResponse);
                        }
                    }
                });
            } else {
                AppLog.i(TAG, "httpFrame "+" threadName:" + Thread.currentThread().getName() + " " + " updateHttpFinish" + "  httpResponse:" + httpResponse.toString());
                try {
                    if (isSameRequest) {
                        httpLinstener.onHttpFinish(httpResponse.createSameResponse(httpRequest));
                    } else {
                        httpLinstener.onHttpFinish(httpResponse);
                    }
                } catch (Exception e) {
                    // 包装回调异常，交由调用方处理
                    throw new HttpOperateException(e);
                }
            }
        }

    }

    /**
     * The percent is computed once and shared with the merged requests. Example: 50 of 200 bytes
     * gives (float)50 / 200 * 100 = 25.0. The cast makes it float division, so a sumLength of 0
     * gives infinity or NaN instead of an exception.
     */
    public static void postUploadProgress(HttpRequest httpRequest, long length,
                                          long sumLength) throws HttpOperateException {
        float percent = (float) length / sumLength * 100;
        updateUploadProgress(httpRequest, percent, length, sumLength);
        List<HttpRequest> sameList = httpRequest.getSameRequestList();
        for (int i = 0; i < sameList.size(); i++) {
            AppLog.w(TAG, "httpFrame" + " postUploadProgress " + "累加监听回调");
            HttpRequest sameRequest = sameList.get(i);
            updateUploadProgress(sameRequest, percent, length, sumLength);
        }
    }

    /**
     * Only an HttpProgressListener receives progress; other listener types are skipped without
     * error.
     */
    public static void updateUploadProgress(final HttpRequest httpRequest, final float percent, final long length, final long sumLength) throws HttpOperateException {
        AppLog.i(TAG, "httpFrame updateProgress 正在处理回调  Length:" + length + "  sumLength:" + sumLength);
        if (httpRequest.getHttpListener() instanceof HttpProgressListener) {
            final Handler httpHandler = httpRequest.getHandler();
            final HttpProgressListener httpLinstener = (HttpProgressListener) httpRequest.getHttpListener();
            if (httpHandler != null) {
                httpHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.i(TAG, "httpFrame updateProgress 回调 UI线程   Length:" + length + "  sumLength:" + sumLength);
                        httpLinstener.onProgress(httpRequest, percent, length, sumLength);
                    }
                });
            } else {
                AppLog.i(TAG, "httpFrame "+" threadName:" + Thread.currentThread().getName() + " updateProgress " + "回调 非UI线程  Length:" + length + "  sumLength:" + sumLength);
                try {
                    httpLinstener.onProgress(httpRequest, percent, length, sumLength);
                } catch (Exception e) {
                    // 包装回调异常，交由调用方处理
                    throw new HttpOperateException(e);
                }
            }
        }
    }


    /**
     * The order matters. Request properties must be set before handleParam, because writing a POST
     * body through getOutputStream opens the connection, and setRequestProperty then throws
     * IllegalStateException. Response cookies are stored only after a 200 status.
     */
    private HttpResponse httpConnect(HttpRequest request) throws Exception {
        openConnection(request);
        setHttpProperty(request);
        handleParam(request);
        AppLog.i(TAG, "httpFrame "+" threadName:" + Thread.currentThread().getName() + " " + "HttpThread" + "  准备开始建立连接");
        urlConnection.connect();
        AppLog.i(TAG, "httpFrame "+" threadName:" + Thread.currentThread().getName() + " " + "HttpThread" + "  已经成功建立连接");
        boolean isSuccess = handleResponseHead();
        if (isSuccess) {
            HttpCookie.getResponseCookies(urlConnection);
            return handleResponseData(request);
        }
        return null;
    }

    private void openConnection(HttpRequest request) throws Exception {
        String url = null;
        // For POST, only the extra URL parameters go into the query string; for any other method
        // the full parameter data does. A null result from initURL is reported by throwing.
        if ("POST".equals(request.getRequestMethod())) {
            url = HttpHelper.initURL(request.getUrl(),
                    request.getPostUrlParamData());
            AppLog.d(TAG, "httpFrame "+" threadName:" + Thread.currentThread().getName() + " " + "POST" + " " + "打开连接：");
        } else {
            url = HttpHelper.initURL(request.getUrl(), request.getParamData());
            AppLog.d(TAG, "httpFrame "+" threadName:" + Thread.currentThread().getName() + " " + "GET" + " " + "打开连接：");
        }
        if (url == null) {
            throw new Exception("请求url地址错误" + "  url:" + url);
        }
        URL requestUrl = new URL(url);
        // HTTPS使用系统默认的证书与主机名校验
        urlConnection = (HttpURLConnection) requestUrl.openConnection();
        urlConnection.setDoInput(true);//输入流  从服务器读取

    }


    /**
     * 设置各种属性
     *
     * @param request
     * @throws Exception
     */
    private void setHttpProperty(HttpRequest request) throws Exception {
        // Both values are in milliseconds and are narrowed from long to int.
        urlConnection.setConnectTimeout((int) request.getConnectTimeout());//设置连接主机超时
        urlConnection.setReadTimeout((int) request.getReadTimeout());// 设置从主机读取内容的超时时间

        // If HttpCookie returns nothing for this URL, cookieMsg stays null and is passed to
        // setRequestProperty as is.
        Object result = HttpCookie.getRequestCookies(request.getUrl());
        String cookieMsg = null;
        if (result != null) {
            cookieMsg = result.toString();
        }
        urlConnection.setRequestProperty("Cookie", cookieMsg);

        //设置Http request相关属性
        urlConnection.setRequestProperty("connection", "keep-alive");
        urlConnection.setRequestProperty("Accept",
                "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
        urlConnection.setRequestProperty("Accept-Language", "zh-CN");
        urlConnection.setRequestProperty("Charset", "UTF-8");
        // The request's hook runs after the defaults, so it can replace any of them, and before
        // headerMap, whose entries replace both.
        request.onPreExecute(urlConnection);
        // 可扩展请求头参数传入
        HashMap<String, Object> headerMap = request.getHeaderMap();
        if (headerMap != null) {
            Iterator<String> iterator = headerMap.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = headerMap.get(key);
                String valueResult;
                // A byte[] value is decoded with the platform default charset. Any other value
                // uses string concatenation, so a null value becomes the text "null".
                if (value instanceof byte[]) {
                    valueResult = new String((byte[]) value);
                } else {
                    valueResult = value + "";
                }
                urlConnection.setRequestProperty(key, valueResult);
            }
        }
    }

    private void handleParam(HttpRequest request) throws Exception {
        if ("POST".equals(request.getRequestMethod())) {
            AppLog.d(TAG, "httpFrame "+" threadName:" + Thread.currentThread().getName() + " " + "handleParam" + "  " + "POST" + " " + "正在设置参数");
            // setDoOutput must come before getOutputStream; otherwise HttpURLConnection refuses to
            // give an output stream.
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            Object paramData = request.getParamData();
            // The body format depends on the runtime type, checked in this order: byte[] raw,
            // JSONObject as text, HashMap through getRequestURLParam, HttpWriteParamCallback
            // writing on its own, and anything else as its print text. A null body sends a POST
            // with nothing written.
            if (paramData != null) {
                if (paramData instanceof byte[]) {//二进制数据
                    byte[] requestBodyData = (byte[]) paramData;
                    DataOutputStream out = new DataOutputStream(
                            urlConnection.getOutputStream());
                    out.write(requestBodyData, 0, requestBodyData.length);
                    out.close();
                    AppLog.d(TAG, "httpFrame "+" threadName:" + Thread.currentThread().getName() + " " + "handleParam" + "  " + "POST" + " paramData" + " " + "二进制数据");
                } else if (paramData instanceof JSONObject) {//json类型数据
                    String jsonStr = ((JSONObject) paramData).toString();
                    PrintStream ps = new PrintStream(
                            urlConnection.getOutputStream());
                    // PrintStream encodes text with the platform default charset, and this prints
                    // the value of a fresh getParamData call; jsonStr is used only in the log.
                    ps.print(request.getParamData());
                    ps.close();
                    AppLog.d(TAG, "httpFrame "+" threadName:" + Thread.currentThread().getName() + " " + "handleParam" + "  " + "POST" + " JsonParam :" + jsonStr);
                } else if (paramData instanceof HashMap) {//map类型数据
                    // The map is turned into a single parameter string by HttpHelper and written
                    // as the body.
                    String params = HttpHelper.getRequestURLParam(paramData);
                    PrintStream ps = new PrintStream(urlConnection.getOutputStream());
                    ps.print(params);
                    ps.close();
                    AppLog.d(TAG, "httpFrame "+" threadName:" + Thread.currentThread().getName() + " " + "handleParam" + "  " + "POST" + " mapParam :" + params);
                } else if (paramData instanceof HttpWriteParamCallback) {
                    ((HttpWriteParamCallback) paramData).writeParam(urlConnection);
                    AppLog.d(TAG, "httpFrame "+" threadName:" + Thread.currentThread().getName() + " " + "handleParam" + "  " + "POST" + " paramData" + " " + "自定义格式  ");
                } else {
                    PrintStream ps = new PrintStream(
                            urlConnection.getOutputStream());
                    ps.print(request.getParamData());
                    ps.close();
                    AppLog.d(TAG, "httpFrame "+" threadName:" + Thread.currentThread().getName() + " " + "handleParam" + "  " + "POST" + " paramData" + " ：" + request.getParamData());
                }
            }
            AppLog.d(TAG, "httpFrame "+" threadName:" + Thread.currentThread().getName() + " " + "handleParam" + "  " + "POST" + " 设置参数完毕");
        } else {                // "GET"
            AppLog.i(TAG, "httpFrame "+" threadName:" + Thread.currentThread().getName() + " " + "HttpThread" + "  " + "本次请求是GET");

            // Any method other than POST is sent as GET, whatever getRequestMethod returns.
            urlConnection.setRequestMethod("GET");
        }
    }

    private boolean handleResponseHead() throws Exception {
        // getResponseCode sends the request if it has not been sent yet, and blocks until the
        // status line arrives.
        int reponseCode = urlConnection.getResponseCode();
        AppLog.w(TAG, "httpFrame "+" threadName:" + Thread.currentThread().getName() + " " +      "handleResponseHead" + " " + "reponseCode = " + reponseCode);
        // Only 200 counts as success, so other 2xx codes such as 201 or 204 also take the error
        // path.
        switch (reponseCode) {
            case HttpURLConnection.HTTP_OK: {
                return true;
            }
            default: {
                String responseMessage = urlConnection.getResponseMessage();
                // The error body is read only for the log. The method then disconnects and throws,
                // so it never returns false.
                InputStream errorStream = urlConnection.getErrorStream();
                String errorMsg = Tools.inputStream2String(errorStream);
                AppLog.e(TAG, "httpFrame "+" threadName:" + Thread.currentThread().getName() + " " + "handleResponseHead" + " reponseCode = " + reponseCode + "   responseMessage:" + responseMessage + "  errorMsg:" + errorMsg);
                urlConnection.disconnect();
                throw new Exception("网络请求错误");

            }
        }
    }

    private HttpResponse handleResponseData(HttpRequest request) throws Exception {
        // The subclass reads the body from the live connection, which stays open until run's
        // finally block disconnects it.
        return request.onDoingExecute(urlConnection);
    }

    public HttpThreadListener getHttpThreadListener() {
        return mHttpThreadListener;
    }
}
