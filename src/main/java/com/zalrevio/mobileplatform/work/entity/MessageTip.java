/*
 * Holds one tip as an id plus its text. Both default to "", and the setters accept any value, null
 * included.
 */
package com.zalrevio.mobileplatform.work.entity;

/**
 * 消息列表顶部提示，对应服务端 tip_id / tip_content
 */
public class MessageTip {
    private String tipId = "";
    private String tipContent = "";

    public String getTipId() {
        return tipId;
    }

    public void setTipId(String tipId) {
        this.tipId = tipId;
    }

    public String getTipContent() {
        return tipContent;
    }

    public void setTipContent(String tipContent) {
        this.tipContent = tipContent;
    }
}
