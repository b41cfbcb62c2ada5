/*
 * Maps the two message modes to their integer codes, which value() returns.
 */
package com.zalrevio.mobileplatform.enums;

/**
 * 消息模式，对应服务端 msg_mode
 */
public enum MsgMode {
    NEWS(0), // 普通消息
    TODO(1); // 待办

    private int value;

    MsgMode(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
