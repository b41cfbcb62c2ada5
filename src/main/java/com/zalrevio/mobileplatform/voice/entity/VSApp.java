/*
 * One app row in the voice search results. Through VSBase it also carries group fields, so it can
 * sit in a VSGroup's childData next to other rows. All fields are private behind plain getters and
 * setters. Every String starts empty rather than null, and the int fields start at 0.
 */
package com.zalrevio.mobileplatform.voice.entity;

/**
 * 语音搜索结果中的应用条目；appType 为 GridType 值，native 应用另有 bundleId/scheme/appStoreUrl。
 */
public class VSApp extends VSBase {
    /**
     * Empty until set, and null only if a setter is handed null.
     */
    private String appCode = "";
    private String appName = "";
    /**
     * 0 until set; nothing in this class checks it against GridType.
     */
    private int appType;
    private String appLogoUrl = "";
    /**
     * 0 until set.
     */
    private int shareType;
    private String appSecret = "";
    private String title = "";
    private String description = "";
    private String openUrl = "";
    private String icon = "";
    /**
     * Along with scheme and appStoreUrl, this stays empty unless a caller sets it.
     */
    private String bundleId = "";
    private String scheme = "";
    private String appStoreUrl = "";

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

    public int getAppType() {
        return appType;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public String getAppLogoUrl() {
        return appLogoUrl;
    }

    public void setAppLogoUrl(String appLogoUrl) {
        this.appLogoUrl = appLogoUrl;
    }

    public int getShareType() {
        return shareType;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOpenUrl() {
        return openUrl;
    }

    public void setOpenUrl(String openUrl) {
        this.openUrl = openUrl;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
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
}
