/*
 * Plain data holder for one message hit in voice search. Every String field starts as "" and every
 * int field as 0, so a getter returns an empty value, not null, until a setter stores something
 * else. The setters store whatever they get, null included, with no checks.
 */
package com.zalrevio.mobileplatform.voice.entity;

/**
 * 语音搜索结果中的本地历史消息，字段取自 HistoryMessage。
 */
public class VSMsg extends VSBase {
    private String msgId = "";
    private String msgType = "";
    private String title = "";
    private String content = "";
    /**
     * The time is kept as text exactly as set; nothing here parses or checks its format, so any
     * ordering by time is left to the code that reads it.
     */
    private String time = "";
    private String openUrl = "";
    private String schemeUrl = "";
    private String original = "";
    private String shareLogoUrl = "";
    /**
     * shareType, isApp and appType are plain ints that default to 0; this class gives their values
     * no meaning and does not restrict them.
     */
    private int shareType;
    private int isApp;
    private String appCode = "";
    private String appName = "";
    private String appLogoUrl = "";
    private String appOpenUrl = "";
    private int appType;
    private String appSecret = "";
    private String bundleId = "";
    private String scheme = "";
    private String appStoreUrl = "";
    private String versionName = "";

    public String getMsgId() {
        return msgId;
    }

    /**
     * Like every setter in this class, it stores the argument as given. Passing null replaces the
     * "" default, and the matching getter then returns null.
     */
    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getOpenUrl() {
        return openUrl;
    }

    public void setOpenUrl(String openUrl) {
        this.openUrl = openUrl;
    }

    public String getSchemeUrl() {
        return schemeUrl;
    }

    public void setSchemeUrl(String schemeUrl) {
        this.schemeUrl = schemeUrl;
    }

    public String getOriginal() {
        return original;
    }

    public void setOriginal(String original) {
        this.original = original;
    }

    public String getShareLogoUrl() {
        return shareLogoUrl;
    }

    public void setShareLogoUrl(String shareLogoUrl) {
        this.shareLogoUrl = shareLogoUrl;
    }

    public int getShareType() {
        return shareType;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public int getIsApp() {
        return isApp;
    }

    public void setIsApp(int isApp) {
        this.isApp = isApp;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppLogoUrl() {
        return appLogoUrl;
    }

    public void setAppLogoUrl(String appLogoUrl) {
        this.appLogoUrl = appLogoUrl;
    }

    public String getAppOpenUrl() {
        return appOpenUrl;
    }

    public void setAppOpenUrl(String appOpenUrl) {
        this.appOpenUrl = appOpenUrl;
    }

    public int getAppType() {
        return appType;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getAppStoreUrl() {
        return appStoreUrl;
    }

    public void setAppStoreUrl(String appStoreUrl) {
        this.appStoreUrl = appStoreUrl;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
