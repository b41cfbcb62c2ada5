/*
 * Describes one message hit from a search: the source application's code, name, logo and type, the
 * message title, content, time and open links, and fields for launching or sharing the app. It is
 * Parcelable: writeToParcel flattens every field into a fixed sequence of strings and ints, and
 * the CREATOR reads them back in exactly that sequence into a new instance through its setters.
 * Adding, removing or reordering a field in one method but not the other shifts every later read
 * onto the wrong value.
 */
package com.zalrevio.mobileplatform.search.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrevio.mobileplatform.share.util.ShareType;

public class SearchResultMessage implements Parcelable {
    private String appCode;//应用code
    private String appName;//应用名称
    private String msgType;//消息类型
    private String appLogoUrl;//应用logo
    private String title;//标题
    private String content;//内容
    private String openUrl;
    private String schemeUrl;
    private String time;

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

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getOpenUrl() {
        return openUrl;
    }

    public void setOpenUrl(String openUrl) {
        this.openUrl = openUrl;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getOriginal() {
        return original;
    }

    public void setOriginal(String original) {
        this.original = original;
    }

    public String getAppOpenUrl() {
        return appOpenUrl;
    }

    public void setAppOpenUrl(String appOpenUrl) {
        this.appOpenUrl = appOpenUrl;
    }

    /**
     * Returns the raw int flag rather than a boolean, so callers compare it to a value themselves.
     */
    public int isApp() {
        return isApp;
    }

    public void setApp(int app) {
        isApp = app;
    }

    private String original;
    /**
     * Public, as are isApp and shareLogoUrl, so other classes can read and write them without the
     * accessors.
     */
    public String appOpenUrl;
    //是否是应用消息
    public int isApp;
    /**
     * Starts as an empty string, like the app launch fields below, so their getters return ""
     * until set; the string fields declared earlier start null.
     */
    public String shareLogoUrl = "";
    private String appSecret = "";
    private int appType;//应用类型
    private String bundleId = "";
    private String scheme = "";
    private String versionName = "";
    private String appStoreUrl = "";
    private String msgId = "";
    /**
     * Defaults to ShareType.LIMIT's value; any int may be set later, and the parcel carries the
     * raw int.
     */
    private int shareType = ShareType.LIMIT.value();

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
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

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public int getShareType() {
        return shareType;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public String getSchemeUrl() {
        return schemeUrl;
    }

    public void setSchemeUrl(String schemeUrl) {
        this.schemeUrl = schemeUrl;
    }

    public String getShareLogoUrl() {
        return shareLogoUrl;
    }

    public void setShareLogoUrl(String shareLogoUrl) {
        this.shareLogoUrl = shareLogoUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The first nine strings follow declaration order, from appCode to time.
        dest.writeString(appCode);
        dest.writeString(appName);
        dest.writeString(msgType);
        dest.writeString(appLogoUrl);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(openUrl);
        dest.writeString(schemeUrl);
        dest.writeString(time);
        dest.writeString(original);
        dest.writeString(appOpenUrl);
        // The three ints (isApp, shareType, appType) sit between strings, so reading the wrong
        // type at any of these points would desynchronise all later fields.
        dest.writeInt(isApp);
        // shareType is written here, right after isApp, even though it is declared last; the
        // CREATOR reads it at the same point.
        dest.writeInt(shareType);
        dest.writeString(shareLogoUrl);
        dest.writeString(appSecret);
        dest.writeInt(appType);
        dest.writeString(bundleId);
        dest.writeString(scheme);
        dest.writeString(versionName);
        dest.writeString(appStoreUrl);
        dest.writeString(msgId);
    }

    public static Parcelable.Creator<SearchResultMessage> CREATOR = new Parcelable.Creator<SearchResultMessage>() {
        public SearchResultMessage[] newArray(int size) {
            return new SearchResultMessage[size];
        }

        public SearchResultMessage createFromParcel(Parcel in) {
            // Built with the no-arg constructor, then filled by setters in write order, so
            // defaults such as shareType are overwritten by the parcelled values.
            SearchResultMessage message = new SearchResultMessage();
            message.setAppCode(in.readString());
            message.setAppName(in.readString());
            message.setMsgType(in.readString());
            message.setAppLogoUrl(in.readString());
            message.setTitle(in.readString());
            message.setContent(in.readString());
            message.setOpenUrl(in.readString());
            message.setSchemeUrl(in.readString());
            message.setTime(in.readString());
            message.setOriginal(in.readString());
            message.setAppOpenUrl(in.readString());
            // Reads isApp then shareType, matching their adjacent writes.
            message.setApp(in.readInt());
            message.setShareType(in.readInt());
            message.setShareLogoUrl(in.readString());
            message.setAppSecret(in.readString());
            message.setAppType(in.readInt());
            message.setBundleId(in.readString());
            message.setScheme(in.readString());
            message.setVersionName(in.readString());
            message.setAppStoreUrl(in.readString());
            // This is the last value written, so it is read last; a new field must be appended
            // after it in both methods.
            message.setMsgId(in.readString());
            return message;
        }
    };
}
