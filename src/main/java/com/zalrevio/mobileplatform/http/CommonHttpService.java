/*
 * Fetches the activity configuration from the server, stores it locally and pre-caches its
 * picture. getActivityConfig sends a POST that carries the access token and an encrypted body. On
 * a 200 response that NewHttpUtil marks OK, a background thread saves the JSON to app storage and
 * then signals AppProcessControlUtil. For any non-empty 200 response, the JSON is parsed into an
 * ActivityConfigBean, and if the activity has not passed its deadline and has an id, its picture
 * is loaded into the image loader's disk cache.
 */
package com.zalrevio.mobileplatform.http;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.aes.MysoftAesCrypt;
import com.zalrevio.common.http.Constant;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.AppProcessControlUtil;
import com.zalrevio.mobileplatform.MyApplication;
import com.zalrevio.mobileplatform.share.util.ShareType;
import com.zalrevio.util.FileUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class CommonHttpService {
    public static final String TAG = "CommonHttpService";

    /**
     * 获取活动配置
     */
    public static boolean getActivityConfig(Context context) {
        RequestParams params = new RequestParams();
        // The token goes in the request parameters, while the payload travels in the encrypted
        // body.
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());
        StringEntity stringEntity = null;
        try {
            // If encryption or entity creation throws, stringEntity stays null and the request is
            // still sent.
            String json = MysoftAesCrypt.encrypt(NewHttpUtil.defaultPost().toString());
            stringEntity = new StringEntity(json, "utf-8");
        } catch (Exception e) {
        }
        // Returns NewHttpUtil's own post result straight away; the handler below runs once the
        // response arrives.
        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/get-activity-config"), params, stringEntity, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final String s) {
                // A non-200 status, or a body that StringUtils.isNull rejects, is ignored
                // entirely.
                if (statusCode == 200 && !StringUtils.isNull(s)) {
                    final NewHttpUtil.BASE_RESPONSE baseResponse = NewHttpUtil.preProcessResponse(s);
                    LogUtil.i(TAG, s);
                    if (baseResponse.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The show message is sent only after the write, so its
                                    // receiver can read the new file; an encoding failure skips
                                    // the message.
                                    FileUtil.writeFileInStorage(context, "activityconfig/activity-config.json", baseResponse.jsonObject.toString().getBytes("utf-8"));
                                    // 通知显示活动配置
                                    AppProcessControlUtil.sendShowActivityConfigMessage();
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                    // 图片下载
                    downloadPicOrNot(baseResponse.jsonObject);
                }
            }

            // Failures are ignored: no file is written and nothing is signalled.
            @Override
            public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {

            }
        });
    }

    /**
     * 下载配置图片
     */
    private static void downloadPicOrNot(JSONObject jsonObject){
        ActivityConfigBean bean = parseActivityConfig(jsonObject);
        if(bean!=null){
            // A deadline of 0 or less means no end date; otherwise it is compared with the current
            // time in milliseconds, so a deadline of 5000 allows the download only while the clock
            // reads below 5000.
            if(bean.deadLine<=0||System.currentTimeMillis()<bean.deadLine){
                if(!TextUtils.isEmpty(bean.activityId)){
                    // Disk-only caching with a null listener preloads the picture for later
                    // display without holding it in memory.
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cacheOnDisc(true)
                            .cacheInMemory(false)
                            .build();
                    MyApplication.getInstance().imageLoader.loadImage(bean.picUrl, options, null);
                }
            }
        }
    }
    /**
     * Never returns null: a null JSON object or a missing "config" object yields a bean with its
     * field defaults, and missing numeric fields also keep those defaults.
     */
    public static ActivityConfigBean parseActivityConfig(JSONObject jsonObject) {
        ActivityConfigBean activityConfigBean = new ActivityConfigBean();
        if (jsonObject == null) {
            return activityConfigBean;
        }
        JSONObject config = jsonObject.optJSONObject("config");
        if (config == null) {
            return activityConfigBean;
        }
        activityConfigBean.picUrl = StringUtils.optString(config, "pic_url");
        activityConfigBean.activityId = StringUtils.optString(config, "activity_id");
        activityConfigBean.openUrl = StringUtils.optString(config, "open_url");
        activityConfigBean.title = StringUtils.optString(config, "title");
        activityConfigBean.description = StringUtils.optString(config, "description");
        // Without share_type, the LIMIT value is used, matching the field's default.
        activityConfigBean.shareType = config.optInt("share_type", ShareType.LIMIT.value());
        activityConfigBean.active_time = config.optLong("active_time", 0);
        activityConfigBean.deadLine = config.optLong("deadline", 0);
        return activityConfigBean;
    }

    /**
     * Mutable holder filled by parseActivityConfig; strings start empty and times start at 0,
     * which downloadPicOrNot reads as no deadline.
     */
    public static class ActivityConfigBean {
        /**
         * 图片地址
         */
        public String picUrl = "";
        /**
         * 活动id
         */
        public String activityId = "";
        /**
         * 打开地址
         */
        public String openUrl = "";
        /**
         * 标题
         */
        public String title = "";
        /**
         * 描述
         */
        public String description = "";
        /**
         * Holds a ShareType's integer value rather than the enum itself.
         */
        public int shareType = ShareType.LIMIT.value();
        /**
         * 活动启动时长
         */
        public long active_time = 0;
        /**
         * 截至时间
         */
        public long deadLine = 0;
    }
}
