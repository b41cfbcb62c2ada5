/*
 * Describes one app entry in a message list: its code, name, logo, last message, count, tenant,
 * display mode and do-not-disturb setting, plus launch details such as bundle, scheme, version and
 * store URL. It implements Parcelable so the entry can be passed between Android components, with
 * writeToParcel and CREATOR.createFromParcel moving the fields in one fixed order. A new field has
 * to go at the same position in both methods, or each value after it is read into the wrong field.
 */
package com.zalrevio.mobileplatform.work.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrevio.mobileplatform.enums.AvoidDisturbMode;
import com.zalrevio.mobileplatform.enums.MsgMode;

public class MessageItem implements Parcelable {
    private String app_code;
    private String app_logo_url;
    private String app_name;
    /**
     * A plain int, 0 until set, and setCount stores any value, negative ones included.
     */
    private int count;
    private String last_msg_content;
    private String last_msg_time;
    private String last_msg_type;
    private String openurl;
    private String tenant_id;
    /**
     * Marks whether this entry came from a cache, and it travels through the parcel as an int, 1
     * for true and 0 for false.
     */
    private boolean isGetFromCache = false;
    // 1:废消息，0，移动端或者web端返回,2:是工作台应用,3:是移动应用
    private int isApp;
    /**
     * markText and markColor start as empty strings rather than null, so they stay non-null until
     * a setter passes null.
     */
    private String markText = "";
    private String markColor = "";// ffffff/ff615460/...
    //0 及时信息、1 务必留意、2 暂无信息、3 功能接入、4 信息发布、5忙时免扰
    private int msgMode = MsgMode.NEWS.value();
    //-1 不允许设置免扰,0 不免扰、1 免扰信息、2 免扰时段、EXCEPTION(非法值)
    private int avoidDisturb = AvoidDisturbMode.EXCEPTION.value();

    //以下是使用域名配置类型的应用入口需要用到的信息
    private String bundleId;
    private int appType;
    private String scheme;
    private String versionName;
    private String appStoreUrl;

    //appToken所需要的appSecret
    private String appSecret;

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

    public int getMsgMode() {
        return msgMode;
    }

    public void setMsgMode(int msgMode) {
        this.msgMode = msgMode;
    }

    public String getMarkText() {
        return markText;
    }

    public void setMarkText(String markText) {
        this.markText = markText;
    }

    public String getMarkColor() {
        return markColor;
    }

    public void setMarkColor(String markColor) {
        this.markColor = markColor;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getApp_code() {
        return app_code;
    }

    public void setApp_code(String app_code) {
        this.app_code = app_code;
    }

    public String getApp_logo_url() {
        return app_logo_url;
    }

    public void setApp_logo_url(String app_logo_url) {
        this.app_logo_url = app_logo_url;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getLast_msg_content() {
        return last_msg_content;
    }

    public void setLast_msg_content(String last_msg_content) {
        this.last_msg_content = last_msg_content;
    }

    public String getLast_msg_time() {
        return last_msg_time;
    }

    public void setLast_msg_time(String last_msg_time) {
        this.last_msg_time = last_msg_time;
    }

    public String getLast_msg_type() {
        return last_msg_type;
    }

    public void setLast_msg_type(String last_msg_type) {
        this.last_msg_type = last_msg_type;
    }

    public String getOpenurl() {
        return openurl;
    }

    public void setOpenurl(String openurl) {
        this.openurl = openurl;
    }

    public String getTenant_id() {
        return tenant_id;
    }

    public void setTenant_id(String tenant_id) {
        this.tenant_id = tenant_id;
    }

    public boolean getIsGetFromCache() {
        return isGetFromCache;
    }

    public void setIsGetFromCache(boolean isGetFromCache) {
        this.isGetFromCache = isGetFromCache;
    }

    /**
     * Returns an int code rather than a boolean, and setApp is its setter.
     */
    public int isApp() {
        return isApp;
    }

    public void setApp(int app) {
        isApp = app;
    }

    public int getAvoidDisturb() {
        return avoidDisturb;
    }

    public void setAvoidDisturb(int avoidDisturb) {
        this.avoidDisturb = avoidDisturb;
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the shared static CREATOR used to rebuild instances.
     */
    public static Creator<MessageItem> getCREATOR() {
        return CREATOR;
    }

    public static void setCREATOR(Creator<MessageItem> CREATOR) {
        MessageItem.CREATOR = CREATOR;
    }

    /**
     * Writes fields in a fixed order that createFromParcel reads back one for one: strings with
     * writeString, ints with writeInt, and the boolean as 1 or 0. last_msg_content is written
     * twice, at the fourth and seventh string slots, and it is read twice at the same slots, so
     * the stream stays aligned. Dropping either copy on only one side would shift every later
     * field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(app_code);
        dest.writeString(app_logo_url);
        dest.writeString(app_name);
        dest.writeString(last_msg_content);
        dest.writeString(last_msg_time);
        dest.writeString(last_msg_type);
        dest.writeString(last_msg_content);
        dest.writeString(openurl);
        dest.writeString(tenant_id);
        dest.writeInt(count);
        dest.writeInt(isGetFromCache ? 1 : 0);
        dest.writeInt(isApp);
        dest.writeString(markText);
        dest.writeString(markColor);
        dest.writeInt(msgMode);
        dest.writeInt(avoidDisturb);

        // The launch fields come after the display fields, with appType first, written as an int.
        dest.writeInt(appType);
        dest.writeString(bundleId);
        dest.writeString(scheme);
        dest.writeString(versionName);
        dest.writeString(appStoreUrl);

        // appSecret is the last value written, so createFromParcel reads it last.
        dest.writeString(appSecret);
    }


    /**
     * Rebuilds a MessageItem from a parcel that writeToParcel wrote.
     */
    public static Creator<MessageItem> CREATOR = new Creator<MessageItem>() {
        // Returns an array of the given size whose slots all start null.
        @Override
        public MessageItem[] newArray(int size) {
            return new MessageItem[size];
        }

        @Override
        public MessageItem createFromParcel(Parcel source) {
            // Starts from the no-argument defaults, then overwrites every field the writer sent,
            // so after a round trip no field keeps its initial default such as msgMode or
            // markText.
            MessageItem messageEntity = new MessageItem();
            messageEntity.app_code = source.readString();
            messageEntity.app_logo_url = source.readString();
            messageEntity.app_name = source.readString();
            messageEntity.last_msg_content = source.readString();
            messageEntity.last_msg_time = source.readString();
            messageEntity.last_msg_type = source.readString();
            // This second read of last_msg_content matches the duplicate write and replaces the
            // first value with the same string.
            messageEntity.last_msg_content = source.readString();
            messageEntity.openurl = source.readString();
            messageEntity.tenant_id = source.readString();
            messageEntity.count = source.readInt();
            // Only the int 1 restores true, and writeToParcel writes nothing here but 1 or 0.
            messageEntity.isGetFromCache = 1 == source.readInt();
            messageEntity.isApp = source.readInt();
            messageEntity.markText = source.readString();
            messageEntity.markColor = source.readString();
            messageEntity.msgMode = source.readInt();
            messageEntity.avoidDisturb = source.readInt();

            messageEntity.appType = source.readInt();
            messageEntity.bundleId = source.readString();
            messageEntity.scheme = source.readString();
            messageEntity.versionName = source.readString();
            messageEntity.appStoreUrl = source.readString();

            messageEntity.appSecret = source.readString();
            return messageEntity;
        }
    };

}
