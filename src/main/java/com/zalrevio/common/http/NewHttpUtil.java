/*
 * Sends GET and POST requests through one lazily created instance that holds both a loopj
 * asynchronous client and a synchronous client, and interprets the server's JSON replies. Each
 * request method first asks for the network type and returns false without sending anything when
 * there is none. Otherwise it uses the synchronous client on a thread with no Looper and the
 * asynchronous one on a thread with a Looper. Text requests wrap the caller's handler in one that
 * logs the request and its timing before forwarding the same callback. preProcessResponse sorts a
 * reply into the HTTP_ERROR_TYPE cases, defaultPost builds the shared request body and forceHttp
 * downgrades https URLs.
 */
package com.zalrevio.common.http;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.aes.MysoftAesCrypt;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.mine.MultiLangUtil;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("AlibabaAvoidChineseComment")
public class NewHttpUtil {

    /**
     * Result categories that preProcessResponse writes into BASE_RESPONSE.type; each parsed reply
     * gets exactly one of them.
     */
    public enum HTTP_ERROR_TYPE {

        /**
         * 无错误
         */
        HTTP_ERROR_OK,

        /**
         * 框架错误
         */
        HTTP_ERROR_FRAMEWORK,

        /**
         * 业务错误
         */
        HTTP_ERROR_BUSSINESS,

        /**
         * json非法
         */
        HTTP_ERROR_JSON_INVAILD

    }

    /**
     * Result of preProcessResponse. code stays 0 and message stays null unless the branch that
     * sets them runs. jsonObject is non-null only when type is HTTP_ERROR_OK, and then it holds
     * the "data" object, not the whole reply.
     */
    public static class BASE_RESPONSE {
        public HTTP_ERROR_TYPE type;
        public String message;
        public int code;
        public JSONObject jsonObject;
    }

    private static final String TAG = "NewHttpUtil";

    /**
     * Both clients are public and shared by every request made through the instance, so settings
     * changed on them affect all later calls.
     */
    public AsyncHttpClient mAsyncClient;
    public SyncHttpClient mSyncClient;

    /**
     * volatile so the double-checked read in getInstance sees a fully built instance; destroy
     * resets it to null.
     */
    private static volatile NewHttpUtil mInstance;

    /**
     * Private, so instances come only from getInstance.
     */
    private NewHttpUtil() {

        mAsyncClient = new AsyncHttpClient();
        // With encoding off, loopj sends the URL string as given, so callers must pass URLs that
        // are already encoded; the synchronous client is set the same way so both paths behave
        // alike.
        mAsyncClient.setURLEncodingEnabled(false);

        mSyncClient = new SyncHttpClient();
        mSyncClient.setURLEncodingEnabled(false);
    }

    /**
     * Double-checked lazy singleton: the unlocked fast path returns an existing instance, and the
     * locked re-check stops two racing threads from each building clients.
     */
    public static NewHttpUtil getInstance() {

        if (mInstance != null) {
            return mInstance;
        }

        synchronized (NewHttpUtil.class) {
            if (mInstance == null) {
                mInstance = new NewHttpUtil();
            }
            return mInstance;
        }
    }

    /**
     * Drops the static reference only; callers that still hold the old instance keep using its
     * clients, and the next getInstance builds new ones.
     */
    public static void destroy() {
        LogUtil.i(TAG, "destroy()。。。");
        mInstance = null;
    }

    /**
     * Plain GET with a text response. Returns false only when there is no network, and then the
     * handler is never called; true means the request was handed to a client, not that it
     * succeeded, since failures reach the handler.
     */
    public boolean get(final String url, final TextHttpResponseHandler handler) {

        if (getNetStatus() == NetWorkUtil.NetType.noneNet) {
            LogUtil.i(getClass(), "\nurl:%s\nnetStatus:noneNet", url);
            return false;
        }

        // Taken before the client call, so the elapsed seconds in the logs cover the whole request
        // up to the callback; for example 1530 ms becomes 1530 / 1000.0f = 1.53.
        final long startTime = System.currentTimeMillis();

        try {

            // A thread without a Looper cannot receive loopj's asynchronous callbacks, so it uses
            // SyncHttpClient, which runs the request on the calling thread and calls the handler
            // before returning.
            if (Looper.myLooper() == null) {

                mSyncClient.get(url, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // The response body is passed through MysoftAesCrypt.encrypt before it is
                        // logged; the caller's handler below still gets the unchanged string.
                        // getClass() here is the anonymous handler's class, not NewHttpUtil.
                        LogUtil.i(getClass(), "\nuse mSyncClient\nurl:%s\nstatusCode:%d\nresponseString:%s\ne:%s\n耗时:%.2f秒", url, statusCode, MysoftAesCrypt.encrypt(responseString), Log.getStackTraceString(throwable), (System.currentTimeMillis() - startTime) / 1000.0f);

                        // Forwarded with the same arguments after logging, so the caller sees
                        // exactly what loopj reported.
                        handler.onFailure(statusCode, headers, responseString, throwable);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        LogUtil.i(getClass(), "\nuse mSyncClient\nurl:%s\nstatusCode:%d\nresponseString:%s\n耗时:%.2f秒", url, statusCode, MysoftAesCrypt.encrypt(responseString), (System.currentTimeMillis() - startTime) / 1000.0f);

                        handler.onSuccess(statusCode, headers, responseString);
                    }
                });
            } else {
                // Thread has a Looper, so the asynchronous client is used and the callbacks run
                // later through that Looper, after this method has returned.
                mAsyncClient.get(url, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        LogUtil.i(getClass(), "\nuse mAsyncClient\nurl:%s\nstatusCode:%d\nresponseString:%s\ne:%s\n耗时:%.2f秒", url, statusCode, MysoftAesCrypt.encrypt(responseString), Log.getStackTraceString(throwable), (System.currentTimeMillis() - startTime) / 1000.0f);

                        handler.onFailure(statusCode, headers, responseString, throwable);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        LogUtil.i(getClass(), "\nuse mAsyncClient\nurl:%s\nstatusCode:%d\nresponseString:%s\n耗时:%.2f秒", url, statusCode, MysoftAesCrypt.encrypt(responseString), (System.currentTimeMillis() - startTime) / 1000.0f);

                        handler.onSuccess(statusCode, headers, responseString);
                    }
                });
            }
        } catch (Exception e) {
            // Reached only when starting the request throws, for example on a URL the client
            // rejects. It is logged here because no wrapped callback will run.
            LogUtil.i(getClass(), "\nurl:%s\ne:%s\n耗时:%.2f秒", url, Log.getStackTraceString(e), (System.currentTimeMillis() - startTime) / 1000.0f);
            // Reports the exception as a failure with status 0, null headers and a null body, so
            // callers must tolerate nulls here. The method still returns true after this.
            handler.onFailure(0, null, (String) null, e);
        }

        return true;
    }

    /**
     * Same flow as the URL-only GET, with params sent by loopj as the query string. Every log line
     * renders the params through StringUtils.requestParams2Str.
     */
    public boolean get(final String url, final RequestParams params, final TextHttpResponseHandler handler) {

        if (getNetStatus() == NetWorkUtil.NetType.noneNet) {
            LogUtil.i(getClass(), "\nurl:%s\nnetStatus:noneNet", url);
            return false;
        }

        final long startTime = System.currentTimeMillis();

        try {

            if (Looper.myLooper() == null) {
                mSyncClient.get(url, params, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        LogUtil.i(getClass(), "\nuse mSyncClient\nurl:%s\nparams:%s\nstatusCode:%d\nresponseString:%s\ne:%s\n耗时:%.2f秒", url, StringUtils.requestParams2Str(params), statusCode, MysoftAesCrypt.encrypt(responseString), Log.getStackTraceString(throwable), (System.currentTimeMillis() - startTime) / 1000.0f);

                        handler.onFailure(statusCode, headers, responseString, throwable);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        LogUtil.i(getClass(), "\nuse mSyncClient\nurl:%s\nparams:%s\nstatusCode:%d\nresponseString:%s\n耗时:%.2f秒", url, StringUtils.requestParams2Str(params), statusCode, MysoftAesCrypt.encrypt(responseString), (System.currentTimeMillis() - startTime) / 1000.0f);

                        handler.onSuccess(statusCode, headers, responseString);
                    }
                });
            } else {
                mAsyncClient.get(url, params, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        LogUtil.i(getClass(), "\nuse mAsyncClient\nurl:%s\nparams:%s\nstatusCode:%d\nresponseString:%s\ne:%s\n耗时:%.2f秒", url, StringUtils.requestParams2Str(params), statusCode, MysoftAesCrypt.encrypt(responseString), Log.getStackTraceString(throwable), (System.currentTimeMillis() - startTime) / 1000.0f);

                        handler.onFailure(statusCode, headers, responseString, throwable);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        LogUtil.i(getClass(), "\nuse mAsyncClient\nurl:%s\nparams:%s\nstatusCode:%d\nresponseString:%s\n耗时:%.2f秒", url, StringUtils.requestParams2Str(params), statusCode, MysoftAesCrypt.encrypt(responseString), (System.currentTimeMillis() - startTime) / 1000.0f);

                        handler.onSuccess(statusCode, headers, responseString);
                    }
                });
            }

        } catch (Exception e) {
            LogUtil.i(getClass(), "\nurl:%s\nparams:%s\ne:%s\n耗时:%.2f秒", url, StringUtils.requestParams2Str(params), Log.getStackTraceString(e), (System.currentTimeMillis() - startTime) / 1000.0f);
            handler.onFailure(0, null, (String) null, e);
        }
        return true;
    }

    /**
     * POST without a body. The branch choice, logging, forwarding and return values match the GET
     * variants.
     */
    public boolean post(final String url, final TextHttpResponseHandler handler) {

        if (getNetStatus() == NetWorkUtil.NetType.noneNet) {
            LogUtil.i(getClass(), "\nurl:%s\nnetStatus:noneNet", url);
            return false;
        }

        final long startTime = System.currentTimeMillis();

        try {

            if (Looper.myLooper() == null) {
                mSyncClient.post(url, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        LogUtil.i(getClass(), "\nuse mSyncClient\nurl:%s\nstatusCode:%d\nresponseString:%s\ne:%s\n耗时:%.2f秒", url, statusCode, MysoftAesCrypt.encrypt(responseString), Log.getStackTraceString(throwable), (System.currentTimeMillis() - startTime) / 1000.0f);

                        handler.onFailure(statusCode, headers, responseString, throwable);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        LogUtil.i(getClass(), "\nuse mSyncClient\nurl:%s\nstatusCode:%d\nresponseString:%s\n耗时:%.2f秒", url, statusCode, MysoftAesCrypt.encrypt(responseString), (System.currentTimeMillis() - startTime) / 1000.0f);

                        handler.onSuccess(statusCode, headers, responseString);
                    }
                });
            } else {
                mAsyncClient.post(url, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        LogUtil.i(getClass(), "\nuse mAsyncClient\nurl:%s\nstatusCode:%d\nresponseString:%s\ne:%s\n耗时:%.2f秒", url, statusCode, MysoftAesCrypt.encrypt(responseString), Log.getStackTraceString(throwable), (System.currentTimeMillis() - startTime) / 1000.0f);

                        handler.onFailure(statusCode, headers, responseString, throwable);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        LogUtil.i(getClass(), "\nuse mAsyncClient\nurl:%s\nstatusCode:%d\nresponseString:%s\n耗时:%.2f秒", url, statusCode, MysoftAesCrypt.encrypt(responseString), (System.currentTimeMillis() - startTime) / 1000.0f);

                        handler.onSuccess(statusCode, headers, responseString);
                    }
                });
            }
        } catch (Exception e) {
            LogUtil.i(getClass(), "\nurl:%s\ne:%s\n耗时:%.2f秒", url, Log.getStackTraceString(e), (System.currentTimeMillis() - startTime) / 1000.0f);
            handler.onFailure(0, null, (String) null, e);
        }

        return true;
    }

    /**
     * POST whose body is the given HttpEntity with the fixed content type
     * "text/plain;charset=utf-8". params do not go into the body; they are appended to the URL.
     */
    public boolean post(Context context, final String url, final RequestParams params, HttpEntity httpEntity, final TextHttpResponseHandler handler) {

        if (getNetStatus() == NetWorkUtil.NetType.noneNet) {
            LogUtil.i(getClass(), "\nurl:%s\nnetStatus:noneNet", url);
            return false;
        }

        final long startTime = System.currentTimeMillis();

        // The parameters are copied into final locals so the anonymous handlers below can use
        // them.
        final HttpEntity entity = httpEntity;

        final Context cContext = context;

        try {
            if (Looper.myLooper() == null) {
                // getUrlWithQueryString adds params to the URL as a query string, with the true
                // flag asking loopj to encode the URL, since URL encoding is switched off on the
                // client itself.
                mSyncClient.post(cContext, SyncHttpClient.getUrlWithQueryString(true, url, params), entity, "text/plain;charset=utf-8", new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // The body is logged through StringUtils.httpEntity2Str in every branch,
                        // so the entity is read for logging on success, on failure and in the
                        // catch block.
                        LogUtil.i(getClass(), "\nuse mSyncClient\nurl:%s\nparams:%s\npost:%s\nstatusCode:%d\nresponseString:%s\ne:%s\n耗时:%.2f秒", url, StringUtils.requestParams2Str(params), StringUtils.httpEntity2Str(entity), statusCode, MysoftAesCrypt.encrypt(responseString), Log.getStackTraceString(throwable), (System.currentTimeMillis() - startTime) / 1000.0f);

                        handler.onFailure(statusCode, headers, responseString, throwable);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        LogUtil.i(getClass(), "\nuse mSyncClient\nurl:%s\nparams:%s\npost:%s\nstatusCode:%d\nresponseString:%s\n耗时:%.2f秒", url, StringUtils.requestParams2Str(params), StringUtils.httpEntity2Str(entity), statusCode, MysoftAesCrypt.encrypt(responseString), (System.currentTimeMillis() - startTime) / 1000.0f);

                        handler.onSuccess(statusCode, headers, responseString);
                    }
                });
            } else {
                // Same call on the asynchronous client; the URL and query string are built the
                // same way as on the synchronous path.
                mAsyncClient.post(cContext, AsyncHttpClient.getUrlWithQueryString(true, url, params), entity, "text/plain;charset=utf-8", new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        LogUtil.i(getClass(), "\nuse mAsyncClient\nurl:%s\nparams:%s\npost:%s\nstatusCode:%d\nresponseString:%s\ne:%s\n耗时:%.2f秒", url, StringUtils.requestParams2Str(params), StringUtils.httpEntity2Str(entity), statusCode, MysoftAesCrypt.encrypt(responseString), Log.getStackTraceString(throwable), (System.currentTimeMillis() - startTime) / 1000.0f);

                        handler.onFailure(statusCode, headers, responseString, throwable);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        LogUtil.i(getClass(), "\nuse mAsyncClient\nurl:%s\nparams:%s\npost:%s\nstatusCode:%d\nresponseString:%s\n耗时:%.2f秒", url, StringUtils.requestParams2Str(params), StringUtils.httpEntity2Str(entity), statusCode, MysoftAesCrypt.encrypt(responseString), (System.currentTimeMillis() - startTime) / 1000.0f);

                        handler.onSuccess(statusCode, headers, responseString);
                    }
                });
            }
        } catch (Exception e) {
            LogUtil.i(getClass(), "\nurl:%s\nparams:%s\npost:%s\ne:%s\n耗时:%.2f秒", url, StringUtils.requestParams2Str(params), StringUtils.httpEntity2Str(entity), Log.getStackTraceString(e), (System.currentTimeMillis() - startTime) / 1000.0f);
            handler.onFailure(0, null, (String) null, e);
        }
        return true;
    }

    /**
     * Same as the previous POST, except that the caller supplies the content type sent with the
     * entity.
     */
    public boolean post(Context context, final String url, final RequestParams params, HttpEntity httpEntity, String contentType, final TextHttpResponseHandler handler) {

        if (getNetStatus() == NetWorkUtil.NetType.noneNet) {
            LogUtil.i(getClass(), "\nurl:%s\nnetStatus:noneNet", url);
            return false;
        }

        final long startTime = System.currentTimeMillis();

        final HttpEntity entity = httpEntity;

        final Context cContext = context;

        try {
            if (Looper.myLooper() == null) {
                mSyncClient.post(cContext, SyncHttpClient.getUrlWithQueryString(true, url, params), entity, contentType, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        LogUtil.i(getClass(), "\nuse mSyncClient\nurl:%s\nparams:%s\npost:%s\nstatusCode:%d\nresponseString:%s\ne:%s\n耗时:%.2f秒", url, StringUtils.requestParams2Str(params), StringUtils.httpEntity2Str(entity), statusCode, MysoftAesCrypt.encrypt(responseString), Log.getStackTraceString(throwable), (System.currentTimeMillis() - startTime) / 1000.0f);

                        handler.onFailure(statusCode, headers, responseString, throwable);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        LogUtil.i(getClass(), "\nuse mSyncClient\nurl:%s\nparams:%s\npost:%s\nstatusCode:%d\nresponseString:%s\n耗时:%.2f秒", url, StringUtils.requestParams2Str(params), StringUtils.httpEntity2Str(entity), statusCode, MysoftAesCrypt.encrypt(responseString), (System.currentTimeMillis() - startTime) / 1000.0f);
                        handler.onSuccess(statusCode, headers, responseString);
                    }
                });
            } else {
                mAsyncClient.post(cContext, AsyncHttpClient.getUrlWithQueryString(true, url, params), entity, contentType, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        LogUtil.i(getClass(), "\nuse mAsyncClient\nurl:%s\nparams:%s\npost:%s\nstatusCode:%d\nresponseString:%s\ne:%s\n耗时:%.2f秒", url, StringUtils.requestParams2Str(params), StringUtils.httpEntity2Str(entity), statusCode, MysoftAesCrypt.encrypt(responseString), Log.getStackTraceString(throwable), (System.currentTimeMillis() - startTime) / 1000.0f);
                        handler.onFailure(statusCode, headers, responseString, throwable);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        LogUtil.i(getClass(), "\nuse mAsyncClient\nurl:%s\nparams:%s\npost:%s\nstatusCode:%d\nresponseString:%s\n耗时:%.2f秒", url, StringUtils.requestParams2Str(params), StringUtils.httpEntity2Str(entity), statusCode, MysoftAesCrypt.encrypt(responseString), (System.currentTimeMillis() - startTime) / 1000.0f);
                        handler.onSuccess(statusCode, headers, responseString);
                    }
                });
            }
        } catch (Exception e) {
            LogUtil.i(getClass(), "\nurl:%s\nparams:%s\npost:%s\ne:%s\n耗时:%.2f秒", url, StringUtils.requestParams2Str(params), StringUtils.httpEntity2Str(entity), Log.getStackTraceString(e), (System.currentTimeMillis() - startTime) / 1000.0f);
            handler.onFailure(0, null, (String) null, e);
        }
        return true;
    }

    /**
     * Form-style POST: loopj puts params into the request body rather than the URL, unlike the
     * entity overloads above.
     */
    public boolean post(final String url, final RequestParams params, final TextHttpResponseHandler handler) {

        if (getNetStatus() == NetWorkUtil.NetType.noneNet) {
            LogUtil.i(getClass(), "\nurl:%s\nnetStatus:noneNet", url);
            return false;
        }

        final long startTime = System.currentTimeMillis();

        try {

            if (Looper.myLooper() == null) {
                mSyncClient.post(url, params, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        LogUtil.i(getClass(), "\nuse mSyncClient\nurl:%s\nparams:%s\nstatusCode:%d\nresponseString:%s\ne:%s\n耗时:%.2f秒", url, StringUtils.requestParams2Str(params), statusCode, MysoftAesCrypt.encrypt(responseString), Log.getStackTraceString(throwable), (System.currentTimeMillis() - startTime) / 1000.0f);

                        handler.onFailure(statusCode, headers, responseString, throwable);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        LogUtil.i(getClass(), "\nuse mSyncClient\nurl:%s\nparams:%s\nstatusCode:%d\nresponseString:%s\n耗时:%.2f秒", url, StringUtils.requestParams2Str(params), statusCode, MysoftAesCrypt.encrypt(responseString), (System.currentTimeMillis() - startTime) / 1000.0f);

                        handler.onSuccess(statusCode, headers, responseString);
                    }
                });
            } else {
                mAsyncClient.post(url, params, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        LogUtil.i(getClass(), "\nuse mAsyncClient\nurl:%s\nparams:%s\nstatusCode:%d\nresponseString:%s\ne:%s\n耗时:%.2f秒", url, StringUtils.requestParams2Str(params), statusCode, MysoftAesCrypt.encrypt(responseString), Log.getStackTraceString(throwable), (System.currentTimeMillis() - startTime) / 1000.0f);

                        handler.onFailure(statusCode, headers, responseString, throwable);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        LogUtil.i(getClass(), "\nuse mAsyncClient\nurl:%s\nparams:%s\nstatusCode:%d\nresponseString:%s\n耗时:%.2f秒", url, StringUtils.requestParams2Str(params), statusCode, MysoftAesCrypt.encrypt(responseString), (System.currentTimeMillis() - startTime) / 1000.0f);

                        handler.onSuccess(statusCode, headers, responseString);
                    }
                });
            }
        } catch (Exception e) {
            LogUtil.i(getClass(), "\nurl:%s\nparams:%s\ne:%s\n耗时:%.2f秒", url, StringUtils.requestParams2Str(params), Log.getStackTraceString(e), (System.currentTimeMillis() - startTime) / 1000.0f);
            handler.onFailure(0, null, (String) null, e);
        }
        return true;
    }

    /**
     * File download. The caller's handler is passed straight to the client without a wrapper, so
     * only the start of the request is logged and results are not.
     */
    public boolean get(final String url, final FileAsyncHttpResponseHandler handler) {

        if (getNetStatus() == NetWorkUtil.NetType.noneNet) {
            LogUtil.i(getClass(), "\nurl:%s \nnetStatus:noneNet", url);
            return false;
        }

        final long startTime = System.currentTimeMillis();

        try {
            if (Looper.myLooper() == null) {
                // Logged before the call because on this path the synchronous client finishes the
                // whole download, including the caller's callbacks, before the next line runs.
                LogUtil.i(getClass(), "\nuse mSyncClient \nurl:%s", url);
                mSyncClient.get(url, handler);
            } else {
                LogUtil.i(getClass(), "\nuse mAsyncClient \nurl:%s", url);
                mAsyncClient.get(url, handler);
            }
        } catch (Exception e) {
            LogUtil.i(getClass(), "\nurl:%s\ne:%s\n耗时:%.2f秒", url, Log.getStackTraceString(e), (System.currentTimeMillis() - startTime) / 1000.0f);
            // FileAsyncHttpResponseHandler's failure signature takes the Throwable third and the
            // File last, passed here as null.
            handler.onFailure(0, null, e, null);
        }
        return true;
    }

    /**
     * Reads the network type from the application context held by MySoftCommonDataManager. Every
     * request method compares the result with noneNet before sending.
     */
    public NetWorkUtil.NetType getNetStatus() {

        return NetWorkUtil.getAPNType(MySoftCommonDataManager.getInstance().getContext());
    }

    /**
     * Sorts a reply string into a BASE_RESPONSE without throwing. Examples:
     * {"success":1,"data":{"code":1,"message":"ok"}} gives OK with code 1 and jsonObject set to
     * the data object. {"success":1,"data":{"code":5,"message":"x"}} gives BUSSINESS with code 5
     * and message "x". {"success":0,"data":"err"} gives FRAMEWORK with message "err".
     */
    public static BASE_RESPONSE preProcessResponse(String responseString) {

        BASE_RESPONSE res = new BASE_RESPONSE();

        try {

            JSONObject obj = new JSONObject(responseString);

            // optInt returns 0 for a missing or non-numeric "success", so such replies take the
            // FRAMEWORK branch.
            if (obj.optInt("success") == 1) {

                JSONObject dataObj = obj.optJSONObject("data");

                res.type = HTTP_ERROR_TYPE.HTTP_ERROR_OK;

                // type was set to OK above and is overwritten below unless data exists and its
                // code is 1.
                if (dataObj != null) {

                    res.code = dataObj.optInt("code");
                    res.message = StringUtils.optString(dataObj, "message");

                    // A missing "code" reads as 0 and is treated as a business error, while
                    // message is kept either way.
                    if (res.code == 1) {
                        res.jsonObject = dataObj;
                    } else {
                        res.type = HTTP_ERROR_TYPE.HTTP_ERROR_BUSSINESS;
                    }

                } else {
                    // success is 1 but there is no "data" object, so the result is BUSSINESS with
                    // code 0 and message null.
                    res.type = HTTP_ERROR_TYPE.HTTP_ERROR_BUSSINESS;
                }
            } else {
                // In this branch "data" is read as a string holding the error text, not as an
                // object.
                res.type = HTTP_ERROR_TYPE.HTTP_ERROR_FRAMEWORK;
                res.message = StringUtils.optString(obj, "data");
            }

        } catch (JSONException e) {
            // Text that is not a JSON object ends here with type JSON_INVAILD; code and message
            // keep their defaults. The broader catch below maps any other exception to the same
            // type.
            res.type = HTTP_ERROR_TYPE.HTTP_ERROR_JSON_INVAILD;
        } catch (Exception e) {
            res.type = HTTP_ERROR_TYPE.HTTP_ERROR_JSON_INVAILD;
        }
        return res;
    }



    /**
     * Builds the common request body with platform, version_name, package_name and __language__,
     * plus wzs_user_id and tenant_id when asked for. Stored IDs are read through SpfUtil with ""
     * as the fallback argument. JSONObject.put is declared to throw JSONException, so callers must
     * handle it.
     */
    public static JSONObject defaultPost(boolean needTenantId,
                                         boolean needUserId)  throws JSONException {

        JSONObject data = new JSONObject();

        if (needUserId) {
            data.put("wzs_user_id", SpfUtil.getValue("wzs_user_id", ""));
        }

        // A fixed numeric value sent with every body built here.
        data.put("platform", 2);
        data.put("version_name", MyAppUtil.getVersionName());
        data.put("package_name", MyAppUtil.getPackageName(MySoftCommonDataManager.getInstance().getContext()));
        data.put("__language__", MultiLangUtil.getCurrentLanguage());

        // Key order does not matter in a JSONObject, so tenant_id being added last has no effect
        // on the request.
        if (needTenantId) {
            data.put("tenant_id", SpfUtil.getValue("tenant_id", ""));
        }

        return data;
    }

    /**
     * Shortcut that includes both the user ID and the tenant ID.
     */
    public static JSONObject defaultPost() throws JSONException {

        return defaultPost(true, true);
    }

    public static String forceHttp(String url) {

        // A null or empty URL, as judged by StringUtils.isNull, is returned as is, which keeps the
        // substring below from failing.
        if (StringUtils.isNull(url)) {
            return url;
        }

        if (!url.startsWith("https://")) {
            return url;
        }

        return "http://" + url.substring(8);
    }
}
