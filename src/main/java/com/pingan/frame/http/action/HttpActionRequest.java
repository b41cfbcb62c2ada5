package com.pingan.frame.http.action;

import com.pingan.frame.datahandle.PADataHandler;
import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;
import com.pingan.frame.util.AppFluxLog;
import com.pingan.frame.util.Tools;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Interface call returning text. The body is parsed by its first character: "{" as a JSONObject,
 * "[" as a JSONArray, "<" as XML into a PAHashMap, anything else is kept as a String.
 */
public class HttpActionRequest extends HttpRequest {

    private Object mParamData;

    /**
     * @param method HttpRequest.REQUEST_METHOD_GET or REQUEST_METHOD_POST
     */
    public HttpActionRequest(String url, String method) {
        super(url, method);
    }

    /**
     * GET: a map or query string added to the url. POST: the body (map, JSONObject, bytes or
     * text).
     */
    public void setParamData(Object paramData) {
        mParamData = paramData;
    }

    @Override
    public Object getParamData() {
        return mParamData;
    }

    @Override
    public int getRequestType() {
        return REQUEST_TYPE_ACTION;
    }

    @Override
    public HttpResponse onPreExecute() {
        return null;
    }

    @Override
    public void onPreExecute(HttpURLConnection connection) {
    }

    @Override
    public void onPostExecute(boolean isSuccess) {
    }

    @Override
    public HttpResponse onDoingExecute(HttpURLConnection connection) throws Exception {
        String body = Tools.inputStream2String(connection.getInputStream());
        AppFluxLog.i("AppFluxLog", "上行:未知   下行:" + body.length() + "   时间:"
                + AppFluxLog.LOG_TIME_FORMAT.format(new Date()) + "   url:" + mUrl);
        String text = body.trim();
        Object data;
        if (text.startsWith("{")) {
            data = new JSONObject(text);
        } else if (text.startsWith("[")) {
            data = new JSONArray(text);
        } else if (text.startsWith("<")) {
            PADataHandler handler = new PADataHandler();
            handler.parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
            data = handler.getObjectMap();
        } else {
            data = body;
        }
        return new HttpActionResponse(HttpResponse.STATE_SUCCESS, this, data);
    }

    @Override
    public HttpResponse createErrorResponse(int state, HttpRequest httpTask) {
        return new HttpActionResponse(state, httpTask, null);
    }

    @Override
    public long getConnectTimeout() {
        return 30000L;
    }

    @Override
    public long getReadTimeout() {
        return 30000L;
    }

    @Override
    public int getFirstLevel() {
        return mFirstLevel;
    }
}
