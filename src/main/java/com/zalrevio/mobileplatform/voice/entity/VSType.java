/*
 * Result group kinds; value() is stored as each parsed record's group type, for example "app" for
 * apps.
 */
package com.zalrevio.mobileplatform.voice.entity;

public enum VSType {
    CONTACT("contact"), // 联系人
    APP("app"), // 应用
    MSG("msg");// 消息
    private String value = "";

    private VSType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

}
