/*
 * Text message: BaseMsgEntity's common fields plus a content string that defaults to "".
 */
package com.zalrevio.mobileplatform.work.entity;

/**
 * 文本消息 (msg_type "text")
 */
public class TextMsgEntity extends BaseMsgEntity {
    private String content = "";

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
