/*
 * Lets bursts of update signals collapse into the latest one by remembering, per data source, the
 * time of the last updateTime call. A caller stamps an event with updateTime and later sends it
 * with that stamp through sendMsgBroadcast or sendMsgHandlerMessage. The send goes out only if no
 * newer stamp was taken for the same source in between. APP maps to globalT1 and IM to globalT2.
 */
package com.zalrevio.mobileplatform.im.util;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrevio.mobileplatform.MySoftDataManager;

/**
 * 消息合并时间Util，用于获取发送消息广播的时间和添加消息广播
 */
public class MessageMergeUtil {
    private static MessageMergeUtil instance;
    /**
     * Holds the last stamp for APP, while globalT2 below holds the one for IM; both start at 0 and
     * live in the singleton.
     */
    private long globalT1 = 0L;
    private long globalT2 = 0L;

    /**
     * 数据来源枚举
     */
    public enum DataSource {
        APP(0),
        IM(1),
        WORK_GROUP(2);

        private int value = 0;

        DataSource(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public static MessageMergeUtil getInstance() {
        synchronized (MessageMergeUtil.class) {
            if (instance == null) {
                instance = new MessageMergeUtil();
            }
        }
        return instance;
    }


    /**
     * 通过 dataSource 获取对应的全局时间参数
     *
     * @param dataSource
     * @return
     */
    private static long getGlobalT(int dataSource) {
        long globalT = 0L;
        // WORK_GROUP and any unknown value have no stored time and read as 0, so their sends
        // always pass the check for non-negative times; setGlobalT ignores them too.
        if (dataSource == DataSource.APP.value) {
            globalT = getGlobalT1();
        } else if (dataSource == DataSource.IM.value) {
            globalT = getGlobalT2();
        }
        return globalT;
    }

    /**
     * 通过 dataSource 更新对应的全局时间参数
     *
     * @param dataSource
     * @param time
     */
    private static void setGlobalT(int dataSource, long time) {
        if (dataSource == DataSource.APP.value) {
            setGlobalT1(time);
        } else if (dataSource == DataSource.IM.value) {
            setGlobalT2(time);
        }
    }

    /**
     * 更新并获取对应的全局时间参数
     *
     * @param dataSource
     */
    public static long updateTime(int dataSource) {
        long time = System.currentTimeMillis();
        setGlobalT(dataSource, time);
        return time;
    }

    /**
     * 添加全局消息统一更新时间的广播
     *
     * @param action
     * @param dataSource
     */
    public static void sendMsgBroadcast(String action, int dataSource, long time) {
        // Example: updateTime(IM) returns 1000, then 1005. A send stamped 1000 is dropped because
        // 1005 > 1000, while the one stamped 1005 goes out with the extras time and dataSource.
        if (getGlobalT(dataSource) <= time) {//不一致情况
            Intent intent = new Intent(action);
            intent.putExtra("time", time);
            intent.putExtra("dataSource", dataSource);
            LocalBroadcastManager.getInstance(MySoftDataManager.getInstance().getContext()).sendBroadcast(intent);
        }
    }

    /**
     * 添加全局消息统一更新时间的Handle消息
     *
     * @param handler
     * @param messageWhat
     * @param dataSource
     */
    public static void sendMsgHandlerMessage(Handler handler, int messageWhat, int dataSource, long time) {
        // Applies the same rule as sendMsgBroadcast, but delivers a Message whose Bundle carries
        // time and dataSource; a null handler sends nothing.
        if (handler != null) {
            if (getGlobalT(dataSource) <= time) {//不一致情况
                Message msg = handler.obtainMessage();
                msg.what = messageWhat;
                Bundle bundle = new Bundle();
                bundle.putLong("time", time);
                bundle.putInt("dataSource", dataSource);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }
    }

    public static long getGlobalT1() {
        return getInstance().globalT1;
    }

    public static void setGlobalT1(long globalT1) {
        getInstance().globalT1 = globalT1;
    }

    public static long getGlobalT2() {
        return getInstance().globalT2;
    }

    public static void setGlobalT2(long globalT2) {
        getInstance().globalT2 = globalT2;
    }
}
