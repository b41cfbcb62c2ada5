/*
 * Conversation event kinds, each with a fixed int code from 0 to 4, read through value().
 */
package com.zalrevio.mobileplatform.im.util;

/**
 * 定义会话事件类型
 */

public enum EventType {
    GROUP_NAME_CHANGE(0),   //讨论组名称改变
    MEMBER_CHANGE(1),
    TOPIC_CHANGE(2),
    CHANGE_OWNER(3),
    DELETE_EXIT(4);
    private int value = 0;

    private EventType(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }
}
