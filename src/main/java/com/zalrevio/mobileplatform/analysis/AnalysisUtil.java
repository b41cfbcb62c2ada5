/*
 * Records analytics events in the local store and starts AnalysisService to upload them. Each
 * eventTriggered overload builds a new EventEntityV2 from stored user and tenant ids, the hashed
 * device id and the event data, then saves it immediately. When no times are given, the start time
 * is now and the end time is DEFAULT_TIME. Timed events wait in memory, keyed by request code,
 * between eventTriggeredStart and eventTriggeredEnd, and are saved only at the end. eventReport
 * starts the upload service from the top activity.
 */
package com.zalrevio.mobileplatform.analysis;

import android.app.Activity;
import android.content.Intent;

import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.util.DeviceUtil;
import com.zalrevio.common.util.MyActivityManager;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.db.entity.EventEntityV2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 统计相关类
 */

public class AnalysisUtil {

    /**
     * 缺省时间值
     */
    public static final int DEFAULT_TIME = -1;

    /**
     * 事件类型
     */
    public enum EventType {
        EVENT_TYPE_COUNT(0), // 事件触发次数
        EVENT_TYPE_VALUE(1); // 事件直接携带数值

        /**
         * This number, not the enum name, is what gets stored in the entity's eventType.
         */
        private int value;

        EventType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private static AnalysisUtil instance;

    /**
     * 持续事件map
     */
    private static Map<Integer, EventEntityV2> continuedEventMap = new HashMap<>();

    /**
     * 上传标志
     */
    private boolean uploading = false;

    private AnalysisUtil() {
    }

    /**
     * 实例化AnalysisUtil
     */
    public static void init() {
        getInstance();
    }

    /**
     * 获取 AnalysisUtil 实例
     *
     * @return AnalysisUtil
     */
    public static AnalysisUtil getInstance() {
        // Locking on the class means the instance is created only once, even when threads call
        // this together. init just forces that creation early.
        synchronized (AnalysisUtil.class) {
            if (instance == null) {
                instance = new AnalysisUtil();
            }
            return instance;
        }
    }

    public boolean isUploading() {
        return uploading;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    /**
     * 储存数据
     */
    private static void saveData(String eventId, EventType type, JSONObject json, long startTime, long endTime) {
        buildData(eventId, type, json, startTime, endTime).save();
    }

    private static EventEntityV2 buildData(String eventId, EventType type, JSONObject json, long startTime, long endTime){
        EventEntityV2 entity = new EventEntityV2();
        // Each identity value falls back to an empty string when its preference key is unset.
        entity.wzsUserId = (String) SpfUtil.getValue("wzs_user_id", "");
        entity.userId = (String) SpfUtil.getValue("user_id", "");
        entity.tenantId = (String) SpfUtil.getValue("tenant_id", "");
        entity.deviceId = DeviceUtil.getDeviceIdWithMD5();
        entity.eventId = eventId;
        entity.eventType = type.getValue();
        // When json is null, eventValue stays unset, and uploadEvents later sends an empty object
        // in its place.
        if (json != null) {
            entity.eventValue = StringUtils.getNoneNullString(json.toString());
        }
        entity.startTime = startTime;
        entity.endTime = endTime;
        return entity;
    }

    /**
     * 存储事件
     */
    public static void eventTriggered(String eventId, EventType type, JSONObject json, long startTime, long endTime) {
        // getInstance creates the singleton here if it does not exist yet.
        if (getInstance() != null) {
            saveData(eventId, type, json, startTime, endTime);
        }
    }

    public static void eventTriggered(String eventId, EventType type, long startTime, long endTime) {
        eventTriggered(eventId, type, null, startTime, endTime);
    }

    /**
     * 存储事件资料
     */
    public static void eventTriggered(String eventId, EventType type, JSONObject json) {
        eventTriggered(eventId, type, json, System.currentTimeMillis(), DEFAULT_TIME);
    }

    public static void eventTriggered(String eventId, EventType type) {
        eventTriggered(eventId, type, null, System.currentTimeMillis(), DEFAULT_TIME);
    }

    /**
     * 持续事件开始上报
     * @param eventId 事件ID
     * @param type 事件类型
     * @param requestCode 请求码
     */
    public static void eventTriggeredStart(String eventId, EventType type, int requestCode) {
        // The start time is fixed now. Starting again with the same request code replaces the
        // pending entity, so the earlier start time is lost.
        EventEntityV2 entity = buildData(eventId, type, null, System.currentTimeMillis(), DEFAULT_TIME);
        continuedEventMap.put(requestCode, entity);
    }

    /**
     * 持续事件结束上报
     * @param requestCode 请求码
     */
    public static void eventTriggeredEnd(int requestCode) {
        // An end without a matching start does nothing. Otherwise the entity is saved with its
        // original start time and an end time of now, then removed from the map.
        if (continuedEventMap.containsKey(requestCode)) {
            EventEntityV2 entity = continuedEventMap.get(requestCode);
            if (entity != null) {
                entity.endTime = System.currentTimeMillis();
                entity.save();
                continuedEventMap.remove(requestCode);
            }
        }
    }

    /**
     * 事件上报
     *
     * @param needAlreadyReport 事件上报状态
     */
    private void eventReport(boolean needAlreadyReport) {
        try {
            Activity activity = MyActivityManager.getActivityManager()
                    .getTopActivity();
            // The service starts only when there is a top activity, the main page has been shown,
            // and the uploading flag is clear, so reports made during a running upload chain start
            // nothing.
            if (activity != null && MySoftCommonDataManager.getInstance().isMainPageShowed() && !needAlreadyReport) {//主页面展示了并且没有task在跑才启动上传服务
                activity.startService(new Intent(activity, AnalysisService.class));
            }
        } catch (Exception e) {
            // A failure to find the top activity or to start the service is printed and not
            // rethrown.
            e.printStackTrace();
        }
    }

    public static void eventReport() {
        if (getInstance() != null) {
            // Passes in the singleton's current uploading flag, which AnalysisService sets and
            // clears.
            getInstance().eventReport(getInstance().isUploading());
        }
    }
}
