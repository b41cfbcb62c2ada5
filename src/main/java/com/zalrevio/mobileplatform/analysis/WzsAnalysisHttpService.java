/*
 * Builds and sends the analytics requests: a page-view report with user and device details, and
 * the upload of stored events. Both wrap their JSON in NewHttpUtil.defaultPost, encrypt the
 * serialized text with MysoftAesCrypt, send it as a UTF-8 body, and pass the access token as a
 * request parameter. uploadEvents turns each stored EventEntityV2 into one JSON object and returns
 * whether the server accepted the batch, and AnalysisService uses that result to decide what to
 * delete.
 */
package com.zalrevio.mobileplatform.analysis;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.aes.MysoftAesCrypt;
import com.zalrevio.common.http.Constant;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.DeviceUtil;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.db.entity.EventEntityV2;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.util.ListUtil;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class WzsAnalysisHttpService {

    public static final String TAG = "WzsAnalysisHttpService";

    /**
     * Returns whatever NewHttpUtil.post returns. Its response handler ignores both success and
     * failure.
     */
    public static Boolean pv(Context context) {
        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());
        StringEntity entity = null;
        try {
            JSONObject defaultObj = NewHttpUtil.defaultPost();
            JSONObject user = new JSONObject();
            user.put("tenant_id", SpfUtil.getValue("tenant_id", ""));
            // Here user_id is sent as a number parsed from the stored string, whereas uploadEvents
            // sends the stored string as it is.
            user.put("user_id", Integer.parseInt((String) SpfUtil.getValue("user_id", "")));
            user.put("user_name", SpfUtil.getValue("name", ""));
            user.put("wzs_user_id", SpfUtil.getValue("wzs_user_id", ""));
            defaultObj.put("user_info", user);

            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("os", 2);
            deviceInfo.put("os_version", Build.VERSION.RELEASE);
            deviceInfo.put("device_id", DeviceUtil.getDeviceIdWithMD5());
            deviceInfo.put("version_name", MyAppUtil.getVersionName());
            deviceInfo.put("build_no", MyAppUtil.getBuildNo());
            deviceInfo.put("device_model", Build.MODEL);
            deviceInfo.put("device_brand", Build.BRAND);
            defaultObj.put("device_info", deviceInfo);
            defaultObj.put("from", "wzs");

            // The body carries the encrypted text, not readable JSON.
            String encryptStr = MysoftAesCrypt.encrypt(defaultObj.toString());
            entity = new StringEntity(encryptStr, "utf-8");
        } catch (Exception e) {
        }
        return NewHttpUtil.getInstance().post(
                context,
                Constant.getV3AddressURL(true, "/api/wzs/pv"),
                params,
                entity,
                new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String responseString) {

                    }
                });
    }

    /**
     * The result reports whether the server accepted this exact batch. AnalysisService deletes the
     * batch only when it is true.
     */
    public static Boolean uploadEvents(List<EventEntityV2> list) {
        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());
        StringEntity entity = null;
        try {
            JSONObject mainObj = NewHttpUtil.defaultPost();
            JSONArray events = new JSONArray();
            // A null or empty list produces an empty events array, and null entries are skipped.
            if(!ListUtil.isEmpty(list)){
                for(EventEntityV2 e : list){
                    if(e!=null){
                        JSONObject singleObj = new JSONObject();
                        singleObj.put("wzs_user_id", e.wzsUserId);
                        singleObj.put("user_id", e.userId);
                        singleObj.put("tenant_id", e.tenantId);
                        singleObj.put("device_id", e.deviceId);
                        singleObj.put("event_id", e.eventId);
                        singleObj.put("event_type", e.eventType);
                        // eventValue is stored as JSON text. Empty or null becomes an empty
                        // object. Otherwise the text is parsed back into an object, so it nests
                        // inside the event instead of going out as a quoted string.
                        if (TextUtils.isEmpty(e.eventValue)) {
                            singleObj.put("event_value", new JSONObject());
                        } else {
                            singleObj.put("event_value", new JSONObject(e.eventValue));
                        }
                        singleObj.put("start_time", e.startTime);
                        // end_time is omitted while it still equals DEFAULT_TIME (-1), so only
                        // timed events closed by eventTriggeredEnd carry it.
                        if (AnalysisUtil.DEFAULT_TIME != e.endTime) {
                            singleObj.put("end_time", e.endTime);
                        }

                        events.put(singleObj);
                    }

                }
            }
            mainObj.put("events", events);
            String encryptStr = MysoftAesCrypt.encrypt(mainObj.toString());
            entity = new StringEntity(encryptStr, "utf-8");
            // Logs the plain JSON from before encryption.
            LogUtil.i(TAG,"分析数据:"+mainObj.toString());
        } catch (Exception e) {
        }
        // A one-element array lets the anonymous handler write the outcome back. It starts as
        // false.
        final boolean[] result = new boolean[1];

        NewHttpUtil.getInstance().post(
                MySoftDataManager.getInstance().getContext(),
                Constant.getV3AddressURL(true, "/api/wzs/upload-events"),
                params,
                entity,
                new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String responseString) {

                        // Success requires status 200, a non-empty body, and preProcessResponse
                        // classifying the body as HTTP_ERROR_OK. Anything else counts as failure.
                        if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                            if (NewHttpUtil.preProcessResponse(responseString).type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                                result[0] = true;
                            } else {
                                result[0] = false;
                            }
                        } else {
                            result[0] = false;
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        result[0] = false;
                    }
                });

        // This is read as soon as post returns, so it reflects the handler's outcome only if the
        // handler ran within post. If the handler has not run, the value is still false, and
        // AnalysisService treats the batch as failed.
        return result[0];
    }
}
