/*
 * Holds one application entry for a list, with suite, app, link, icon, platform and update data,
 * and passes it between Android components as a Parcelable. writeToParcel writes 19 values in a
 * fixed order and the Parcel constructor reads them back in that same order; CREATOR is the entry
 * point the framework uses to rebuild instances. The rest of the class is plain getters and
 * setters with no validation.
 */
package com.zalrevio.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class OnlineBean implements Parcelable {

    /**
     * 列表项类型,用于列表布局
     */
    private int itemType = 1;

    /**
     * Defaults to "" while other string fields default to null; both survive parceling, since
     * writeString accepts null and readString returns it.
     */
    private String moduleId = ""; //模块id

    /**
     * 用于区别应用中心是否是应用
     */
    private int isApp = 0;

    /**
     * 套件id
     */
    private String suiteId;

    /**
     * 套件名称
     */
    private String suiteName;

    /**
     * 应用编码
     */
    private String appCode;

    /**
     * 应用密钥
     */
    private String appSecret;

    /**
     * 应用名称
     */
    private String appName;

    /**
     * 应用描述
     */
    private String appDescription;

    /**
     * 点击时的链接地址
     */
    private String openUrl;

    /**
     * 应用图标地址
     */
    private String appIconUrl;

    /**
     * 应用类型
     */
    private int appType;

    /**
     * iOS应用的Bundle ID
     */
    private String bundleId;

    /**
     * 应用的Scheme
     */
    private String scheme;

    /**
     * 版本名称
     */
    private String versionName;

    /**
     * 应用商店地址
     */
    private String appStoreUrl;

    /**
     * 下载安装包地址
     */
    private String downloadUrl;

    /**
     * 应用版本号
     */
    private String appVersion;

    /**
     * 是否强制更新
     */
    private int forceUpdate;

    /**
     * Leaves itemType 1, moduleId "" and isApp 0 as set in the field initializers; everything else
     * starts null or 0.
     */
    public OnlineBean() {

    }
    // parcel中的读取出来的顺序必须和writeToParcel中的写入顺序一致，否则获取不到字段信息
    public OnlineBean(Parcel source) {
        // The sequence is 19 values, ints at positions 9 (appType), 14 (itemType), 16 (isApp) and
        // 19 (forceUpdate). It follows neither declaration order nor alphabetical order, so a new
        // field must be added at the same position here and in writeToParcel.
        this.suiteId = source.readString();
        this.suiteName = source.readString();
        this.appCode = source.readString();
        this.appSecret = source.readString();
        this.appName = source.readString();
        this.appDescription = source.readString();
        this.openUrl = source.readString();
        this.appIconUrl = source.readString();
        this.appType = source.readInt();
        this.bundleId = source.readString();
        this.scheme = source.readString();
        this.versionName = source.readString();
        this.appStoreUrl = source.readString();
        // Overwrites the field default of 1 with whatever the writer sent.
        this.itemType = source.readInt();
        this.moduleId = source.readString();
        this.isApp = source.readInt();
        this.downloadUrl = source.readString();
        this.appVersion = source.readString();
        this.forceUpdate = source.readInt();
    }

    /**
     * Required by the Parcelable contract; the framework calls createFromParcel to rebuild an
     * instance from the stream.
     */
    public static final Creator<OnlineBean> CREATOR = new Creator<OnlineBean>() {
        public OnlineBean createFromParcel(Parcel source) {
            return new OnlineBean(source);
        }

        // Only allocates an array of nulls; elements are filled by the caller.
        public OnlineBean[] newArray(int size) {
            return new OnlineBean[size];
        }
    };


    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags argument is ignored, since every field is a String or an int and is written
        // the same way in every case.
        dest.writeString(this.suiteId);
        dest.writeString(this.suiteName);
        dest.writeString(this.appCode);
        dest.writeString(this.appSecret);
        dest.writeString(this.appName);
        dest.writeString(this.appDescription);
        dest.writeString(this.openUrl);
        dest.writeString(this.appIconUrl);
        dest.writeInt(this.appType);
        dest.writeString(this.bundleId);
        dest.writeString(this.scheme);
        dest.writeString(this.versionName);
        dest.writeString(this.appStoreUrl);
        dest.writeInt(this.itemType);
        dest.writeString(this.moduleId);
        dest.writeInt(this.isApp);
        dest.writeString(this.downloadUrl);
        dest.writeString(this.appVersion);
        dest.writeInt(this.forceUpdate);
    }

    /**
     * Setters store any value, including null, unchanged, and that value is written to the parcel
     * as is.
     */
    public String getSuiteId() {
        return suiteId;
    }

    public void setSuiteId(String suiteId) {
        this.suiteId = suiteId;
    }

    public String getSuiteName() {
        return suiteName;
    }

    public void setSuiteName(String suiteName) {
        this.suiteName = suiteName;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppDescription() {
        return appDescription;
    }

    public void setAppDescription(String appDescription) {
        this.appDescription = appDescription;
    }

    public String getOpenUrl() {
        return openUrl;
    }

    public void setOpenUrl(String openUrl) {
        this.openUrl = openUrl;
    }

    public String getAppIconUrl() {
        return appIconUrl;
    }

    public void setAppIconUrl(String appIconUrl) {
        this.appIconUrl = appIconUrl;
    }

    public int getAppType() {
        return appType;
    }

    public void setAppType(int appType) {
        this.appType = appType;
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

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getAppStoreUrl() {
        return appStoreUrl;
    }

    public void setAppStoreUrl(String appStoreUrl) {
        this.appStoreUrl = appStoreUrl;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    /**
     * Plain int with no range check; any value round-trips through the parcel.
     */
    public int getIsApp() {
        return isApp;
    }

    public void setIsApp(int isApp) {
        this.isApp = isApp;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public int getForceUpdate() {
        return forceUpdate;
    }

    /**
     * Stored as an int and written last in the parcel, so it must stay the final read in the
     * Parcel constructor.
     */
    public void setForceUpdate(int forceUpdate) {
        this.forceUpdate = forceUpdate;
    }
}
