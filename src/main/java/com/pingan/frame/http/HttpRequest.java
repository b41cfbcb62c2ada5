/*
 * Describes one network request: its URL, method, optional headers, caller data, priority, and the
 * Handler and listener used for callbacks. Subclasses supply the request type, the timeouts, the
 * body through getParamData, and the hooks that HttpThread calls in a fixed order. That order is
 * onPreExecute() first, then onPreExecute(connection) while headers are set, then onDoingExecute
 * to read a 200 response, and last onPostExecute with the outcome. Requests judged equal can be
 * attached to a primary request with addSameRequest. A single connection then serves them all, and
 * HttpThread repeats each callback for every attached request.
 */
package com.pingan.frame.http;

import android.os.Handler;

import com.pingan.frame.http.listener.HttpSimpleListener;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 请求参数实体,用于描述网络请求
 */
public abstract class HttpRequest {
    /**
     * 请求方法：POST
     */
    public static final String REQUEST_METHOD_POST = "POST";
    /**
     * 请求方法：GET
     */
    public static final String REQUEST_METHOD_GET = "GET";
    /**
     * 请求优先级
     */
    public final static int FIRST_LEVEL_TOP = 1;
    /**
     * 请求优先级
     */
    public final static int FIRST_LEVEL_BOTTOM = 2;
    /**
     * 请求优先级
     */
    public final static int FIRST_LEVEL_SOON = 3;
    /**
     * 请求优先级
     */
    public final static int FIRST_LEVEL_CLEAR_TOP = 4;
    /**
     * POST请求参数
     */
    private Object mPostURLParam;
    /**
     * 请求头
     */
    private HashMap<String, Object> mHeaderMap;
    /**
     * 请求入参参数
     */
    private Object[] mObArrary;
    /**
     * 请求标识
     */
    protected String mUrl;
    /**
     * 请求方法
     */
    protected String mRequestMethod;
    /**
     * 请求优先级
     */
    protected int mFirstLevel = FIRST_LEVEL_TOP;
    /**
     * 请求类型：文本数据请求
     */
    public static final int REQUEST_TYPE_ACTION = 1;
    /**
     * 请求类型：文件下载
     */
    public static final int REQUEST_TYPE_DOWNLOAD = 2;
    /**
     * 请求类型：文件上传
     */
    public static final int REQUEST_TYPE_UPLOAD = 3;
    /**
     * 是否有响应
     */
    private boolean isResponse = false;
    /**
     * Running flag, read and written only through isExecute and setExecute; no method in this
     * class changes it by itself.
     */
    private boolean isExecute = false;
    /**
     * When non-null, HttpThread posts listener callbacks to this Handler's thread; when null, it
     * calls the listener directly on the worker thread.
     */
    private Handler mHandler;
    /**
     * HttpThread checks the runtime type of this listener to decide which callbacks apply: begin
     * only for HttpListener, progress only for HttpProgressListener, and finish whenever it is
     * non-null.
     */
    protected HttpSimpleListener mHttpListener = null;
    // 以下是整合后相同请求的处理
    /**
     * 相同的请求
     */
    private List<HttpRequest> mSameRequestList = new ArrayList<HttpRequest>();

    /**
     * 构造函数
     *
     * @param url
     * @param handler
     */
    public HttpRequest(String url, Handler handler, String method) {
        // Priority keeps its FIRST_LEVEL_TOP default and no extra headers are sent.
        mUrl = url;
        mHandler = handler;
        mRequestMethod = method;
        mHeaderMap = null;
    }

    /**
     * 构造函数
     *
     * @param url
     * @param handler
     */
    public HttpRequest(String url, Handler handler, String method, HashMap<String, Object> headerMap) {
        mUrl = url;
        mHandler = handler;
        mRequestMethod = method;
        mHeaderMap = headerMap;
    }

    /**
     * 构造函数
     *
     * @param url
     * @param firstLevel
     * @param handler
     */
    public HttpRequest(String url, int firstLevel, Handler handler, String method, HashMap<String, Object> headerMap) {
        mUrl = url;
        mFirstLevel = firstLevel;
        mHandler = handler;
        mRequestMethod = method;
        mHeaderMap = headerMap;
    }

    /**
     * No Handler is set, so callbacks for this request run on the worker thread unless setHandler
     * is called later.
     */
    public HttpRequest(String url, String method) {
        mUrl = url;
        mHandler = null;
        mRequestMethod = method;
        mHeaderMap = null;
    }

    /**
     * 设置URL
     *
     * @param url
     */
    public void setUrl(String url){
        mUrl = url;
    }

    /**
     * 设置请求头
     *
     * @param headerMap
     */
    public void setHeaderMap(HashMap<String, Object> headerMap){
        mHeaderMap = headerMap;
    }

    /**
     * 获取请求头
     *
     * @return
     */
    public HashMap<String, Object> getHeaderMap(){
        return mHeaderMap;
    }

    /**
     * 设置入参数据
     *
     * @param param
     */
    public void setData(Object... param) {
        // The varargs array is stored as passed; getData unwraps it only when it holds exactly one
        // element.
        mObArrary = param;
    }

    /**
     * 获取传过来的参数对象
     *
     * @return
     */
    public Object getData() {
        // Example: setData(a) gives a, setData(a, b) gives the Object[] {a, b}, setData() gives an
        // empty array, and without any setData call the result is null.
        if (mObArrary != null) {
            if (mObArrary.length == 1) {
                return mObArrary[0];
            }
            return mObArrary;
        }
        return null;
    }

    /**
     * 是否有响应
     *
     * @return
     */
    public boolean isResponse() {
        return isResponse;
    }

    /**
     * 设置请求响应状态
     *
     * @param response
     */
    public void setResponse(boolean response) {
        isResponse = response;
    }

    /**
     * 是否正在执行
     *
     * @return
     */
    public boolean isExecute() {
        return isExecute;
    }

    /**
     * 设置请求执行状态
     *
     * @param execute
     */
    public void setExecute(boolean execute) {
        isExecute = execute;
    }

    public abstract int getRequestType();

    /**
     * HttpThread calls this first; a non-null return is delivered as the final result, and then no
     * connection is opened and onPostExecute is not called.
     */
    public abstract HttpResponse onPreExecute() throws Exception;

    /**
     * Called after HttpThread sets its default headers and before the headerMap entries are
     * applied, so a headerMap entry with the same name replaces what is set here.
     */
    public abstract void onPreExecute(HttpURLConnection connection) throws Exception;

    /**
     * 请求处理完成后的调用方法
     *
     * @param isSuccess true为成功,false失败
     */
    public abstract void onPostExecute(boolean isSuccess);

    /**
     * Called only after a 200 status; the returned response, followed through its
     * getHttpContinueRequest chain, becomes the reported result.
     */
    public abstract HttpResponse onDoingExecute(HttpURLConnection httpsURLConnection) throws Exception;

    /**
     * HttpThread uses this to build the STATE_FAILED result when a connection yields no response
     * or throws.
     */
    public abstract HttpResponse createErrorResponse(int state, HttpRequest httpTask);

    /**
     * HttpThread casts this to int and passes it as milliseconds, where zero means no timeout.
     */
    public abstract long getConnectTimeout();

    public abstract long getReadTimeout();

    public String getUrl() {
        return mUrl;
    }

    public abstract int getFirstLevel();

    /**
     * For POST this is the request body; for GET, HttpHelper.initURL merges it into the URL
     * instead.
     */
    public abstract Object getParamData() throws Exception;

    /**
     * 附加上传参数
     *
     * @return
     */
    public Object getPostUrlParamData() {
        // Used only for POST: HttpHelper.initURL merges this value into the URL, while
        // getParamData supplies the body.
        return mPostURLParam;
    }

    /**
     * 设置POST请求附加在URL上的参数
     *
     * @param object
     */
    public void setPostUrlParamData(String object){
        mPostURLParam=object;
    }
    public void setPostUrlParamData(HashMap<String, String> object){
        mPostURLParam=object;
    }

    /**
     * 请求是否完整：URL带协议且请求方法为GET或POST
     *
     * @return
     */
    public boolean isComplete() {
        // The method must match the uppercase constants exactly, so a request built with "get" is
        // not complete.
        if (HttpHelper.hasProtocol(mUrl) && (REQUEST_METHOD_GET.equals(mRequestMethod) || REQUEST_METHOD_POST.equals(mRequestMethod))) {
            return true;
        }
        return false;
    }

    /**
     * 是否是重复请求，子类可覆盖
     *
     * @param tempTask
     * @return
     */
    public boolean isRepeatRequest(HttpRequest tempTask) {
        // The base version never treats two requests as repeats, so merging happens only in
        // subclasses that override this.
        return false;
    }

    /**
     * 获取Http回调
     *
     * @return
     */
    public HttpSimpleListener getHttpListener() {
        return mHttpListener;
    }

    /**
     * 设置Http回调
     *
     * @param httpListener
     */
    public void setHttpListener(HttpSimpleListener httpListener) {
        mHttpListener = httpListener;
    }

    public String getRequestMethod() {
        return mRequestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        mRequestMethod = requestMethod;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Requests added here are not connected themselves; they get their own begin, progress and
     * finish callbacks whenever HttpThread reports on this request.
     */
    protected void addSameRequest(HttpRequest newRequest) {
        mSameRequestList.add(newRequest);
    }

    protected List<HttpRequest> getSameRequestList() {
        // Returns the live list, so HttpThread iterates the same list that addSameRequest appends
        // to.
        return mSameRequestList;
    }

}
