/*
 * Groups the MessageObject entries of one app with that app's id, key, name, type, icon URL, open
 * URL, badge text and time, all as plain settable fields. It also keeps view-side state: whether
 * the group is expanded, which starts false, and a moduleTipId, a field that MessageObject carries
 * too.
 */
package com.zalrevio.mobileplatform.work.entity;

import java.util.List;

public class MessageGroup {
    private String appId;
    private String appKey;
    private String appName;
    private String appType;//类型
    /**
     * Badge and time are kept as strings, so any count or time arithmetic has to parse them first.
     */
    private String badge;
    /**
     * Null until setMessageList runs, and the setter stores the given list itself.
     */
    private List<MessageObject> messageList;
    private String openUrl;
    private String picUrl;//应用图片
    /**
     * A boxed Boolean, so it may be null as well as true or false, and unboxing a null value
     * throws NullPointerException.
     */
    private Boolean sso;//是否sso单点
    private String time;

    private boolean isExpanded = false;
    private String moduleTipId;

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    public String getModuleTipId() {
        return moduleTipId;
    }

    public void setModuleTipId(String moduleTipId) {
        this.moduleTipId = moduleTipId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public void setMessageList(List<MessageObject> messageList) {
        this.messageList = messageList;
    }

    public void setOpenUrl(String openUrl) {
        this.openUrl = openUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setSso(Boolean sso) {
        this.sso = sso;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppType() {
        return appType;
    }

    public String getBadge() {
        return badge;
    }

    public List<MessageObject> getMessageList() {
        return messageList;
    }

    public String getOpenUrl() {
        return openUrl;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public Boolean getSso() {
        return sso;
    }

    public String getTime() {
        return time;
    }
}
