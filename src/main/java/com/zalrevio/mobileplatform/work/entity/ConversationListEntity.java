/*
 * Carries one list entry: a payload object plus its time, pinned time, message count, latest
 * ImMessage and a source type from MessageMergeUtil.DataSource. Each field is set and read through
 * plain accessors, with no checks.
 */
package com.zalrevio.mobileplatform.work.entity;

import com.zalrevio.mobileplatform.im.entity.ImMessage;
import com.zalrevio.mobileplatform.im.util.MessageMergeUtil;

/**
 * 聊一聊数据源
 */

public class ConversationListEntity {
    /**
     * Starts at -1 rather than 0, as stickTopTime does, so an entry never given a time compares
     * lower than any non-negative time.
     */
    private long time = -1;
    private int msgSourceType = MessageMergeUtil.DataSource.APP.value();
    /**
     * Held as Object, so each reader must cast it to the type it expects.
     */
    private Object data;
    private long stickTopTime = -1;
    private int msgCount = 0;
    private ImMessage lateImMessage;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getMsgSourceType() {
        return msgSourceType;
    }

    public void setMsgSourceType(int msgSourceType) {
        this.msgSourceType = msgSourceType;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public long getStickTopTime() {
        return stickTopTime;
    }

    public void setStickTopTime(long stickTopTime) {
        this.stickTopTime = stickTopTime;
    }

    public int getMsgCount() {
        return msgCount;
    }

    public void setMsgCount(int msgCount) {
        this.msgCount = msgCount;
    }

    public ImMessage getLateImMessage() {
        return lateImMessage;
    }

    public void setLateImMessage(ImMessage lateImMessage) {
        this.lateImMessage = lateImMessage;
    }
}
