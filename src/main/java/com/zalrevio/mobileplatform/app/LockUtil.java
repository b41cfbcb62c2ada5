/*
 * Decides whether the gesture-password lock screen should show, keeping its state in SpfUtil
 * preferences. The cypher and on/off flag are stored per user, under a name built from the saved
 * "wzs_user_id" value, while the interval start and length are shared by all users.
 * setGestureTimePoint records when an interval starts, and needShowLock combines the elapsed time
 * with the cypher, open flag, controlEnableLock and the last login result.
 */
package com.zalrevio.mobileplatform.app;

import android.text.TextUtils;

import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.mobileplatform.AppProcessControlUtil;

public class LockUtil {
    private final static String GESTURE_INTERVAL_START = "gesture_interval_start";
    public static final int DEFAULT_INTERVAL_TIME = 30;//s
    public static long gestureTimePoint=0;
    private static final String KEY_STR_SPNAME_GESTURE = "key_name_pwgesure";
    private static final String KEY_STR_GESTURE_CYPHER = "key_pwgesure_cypher";
    private static final String KEY_INT_GESTURE_IS_OPEN = "key_pwgesure_is_open";
    /**
     * Held in milliseconds, so a stored 30 becomes 30000; it is loaded from preferences at class
     * initialisation and kept in step by updateGestureIntervalTime.
     */
    public static int GESTURE_INTERVAL_TIME = getGestureIntervalTime();
    private static final String DELAY_LOCK = "isDelayLock";
    /**
     * Held in memory only, so it starts as true again whenever the class is loaded afresh.
     */
    private static boolean controlEnableLock = true;

    public static boolean isControlEnableLock() {
        return controlEnableLock;
    }

    public static void setControlEnableLock(boolean controlEnableLock) {
        LockUtil.controlEnableLock = controlEnableLock;
    }

    public static void setGestureTimePoint() {
        gestureTimePoint = System.currentTimeMillis();
        setLockIntervalStart(gestureTimePoint);
    }

    public static long getGestureTimePoint() {
        gestureTimePoint = getLockIntervalStart();
        // A zero start means none was recorded; returning the current time makes the elapsed time
        // 0, so isOverTime reports false.
        return gestureTimePoint==0?System.currentTimeMillis():gestureTimePoint;
    }

    public static boolean isOverTime() {
        // With the 30000 ms default, a start 31 seconds ago gives 31000 > 30000, so the interval
        // has passed.
        return System.currentTimeMillis() - getGestureTimePoint() > GESTURE_INTERVAL_TIME;
    }

    public static long getLockIntervalStart() {
        return (Long) SpfUtil.getValue("_" + KEY_STR_SPNAME_GESTURE, GESTURE_INTERVAL_START,0l);
    }

    public static void setLockIntervalStart(long start) {
        SpfUtil.setValue("_" + KEY_STR_SPNAME_GESTURE, GESTURE_INTERVAL_START,start);
    }

    public static Boolean saveGesturePwCypher(String cypher) {
        return SpfUtil.setValue(SpfUtil.getValue("wzs_user_id", "") + "_" + KEY_STR_SPNAME_GESTURE, KEY_STR_GESTURE_CYPHER, cypher);
    }

    public static void saveGesturePwOpenState(boolean ifOpen) {
        SpfUtil.setValue(SpfUtil.getValue("wzs_user_id", "") + "_" + KEY_STR_SPNAME_GESTURE, KEY_INT_GESTURE_IS_OPEN, ifOpen);
    }

    public static String getGesturePwCypher(){
        return (String) SpfUtil.getValue(SpfUtil.getValue("wzs_user_id", "") + "_" + KEY_STR_SPNAME_GESTURE, KEY_STR_GESTURE_CYPHER,"");
    }

    public static boolean getGesturePwOpenState(){
        return (Boolean) SpfUtil.getValue(SpfUtil.getValue("wzs_user_id", "") + "_" + KEY_STR_SPNAME_GESTURE, KEY_INT_GESTURE_IS_OPEN,false);
    }
    public static void clearGesturePw(){
        // An empty cypher alone already makes needShowLock false for this user.
        saveGesturePwCypher("");
        saveGesturePwOpenState(false);
    }
    public static boolean needShowLock(){
        // The delay flag defaults to true; when it is false the elapsed-time check is skipped.
        boolean delayLock = (boolean) SpfUtil.getValue(DELAY_LOCK,true);
        if(delayLock){
            return !TextUtils.isEmpty(LockUtil.getGesturePwCypher())
                    &&controlEnableLock
                    &&LockUtil.getGesturePwOpenState()
                    &&LockUtil.isOverTime()
                    &&AppProcessControlUtil.isLoginSuccessLast();
        }else{
            return !TextUtils.isEmpty(LockUtil.getGesturePwCypher())
                    &&controlEnableLock
                    &&LockUtil.getGesturePwOpenState()
                    &&AppProcessControlUtil.isLoginSuccessLast();
        }

    }

    /**
     * The argument is in seconds and zero or less falls back to 30; e.g. 60 stores 60 and sets
     * 60000.
     */
    public static void updateGestureIntervalTime(int gestureIntervalTime) {
        if (gestureIntervalTime <= 0) {
            GESTURE_INTERVAL_TIME = DEFAULT_INTERVAL_TIME * 1000;
            SpfUtil.setValue("gesture_time_interval", DEFAULT_INTERVAL_TIME);
        } else {
            GESTURE_INTERVAL_TIME = gestureIntervalTime * 1000;
            SpfUtil.setValue("gesture_time_interval", gestureIntervalTime);
        }
    }

    public static int getGestureIntervalTime() {
        int intervalTime = ((int) SpfUtil.getValue("gesture_time_interval", DEFAULT_INTERVAL_TIME)) * 1000;
        // Guards against a stored zero or negative value.
        return intervalTime <= 0 ? DEFAULT_INTERVAL_TIME * 1000 : intervalTime;
    }


}
