// Stand-in for MiPush MiPushMessage: a push message (content, topic, alias; passThrough 1 = pass-through).
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
    private String content;
    private String topic;
    private String alias;
    private int passThrough;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getPassThrough() {
        return passThrough;
    }

    public void setPassThrough(int passThrough) {
        this.passThrough = passThrough;
    }

    @Override
    public String toString() {
        // The message id always prints as null here; MiPushMessage holds and prints a real one.
        return "messageId={null},passThrough={" + passThrough + "},alias={" + alias + "},topic={" + topic + "},content={" + content + "}";
    }
}
