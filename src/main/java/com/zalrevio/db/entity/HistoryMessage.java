/*
 * A stored message from an app, holding the app's identity, launch and store links, and share
 * settings. `clone` produces a detached copy built field by field through the constructor rather
 * than through `Object.clone`.
 */
package com.zalrevio.db.entity;

import com.zalrevio.mobileplatform.share.util.ShareType;
import com.orm.SugarRecord;

/**
 * Description：历史消息
 */
public class HistoryMessage extends SugarRecord<HistoryMessage> {

    public String schemeUrl = "";
    public String appCode;
    public String appName;
    public String appLogoUrl;
    public String type;
    public String msgTime;
    public String msgId;
    public int isApp;
    public String appOpenUrl;
    public String original;
    public String userId = "";
    public String title;
    public String content;
    public String openUrl;

    public int canShared = 0;     // 是否可分享 默认0
    public String shareLogoUrl = ""; // 分享Logo图标
    public String appSecret = "";
    public int appType;
    public String bundleId = "";
    public String scheme = "";
    public String versionName = "";
    public String appStoreUrl = "";

    /**
     * New messages default to `ShareType.LIMIT`. `canShared` separately starts at 0.
     */
    public int shareType = ShareType.LIMIT.value();

    public HistoryMessage() {
    }

    /**
     * Builds a fresh instance and copies each listed field, so it never throws
     * `CloneNotSupportedException`. The SugarRecord row id is not assigned, so the copy does not
     * carry the original's row id. String fields are shared by reference, which is harmless
     * because strings are immutable. A field added to the class is left at its default in copies
     * unless it is also assigned here.
     */
    @Override
    public HistoryMessage clone() {
        HistoryMessage historyMessage = new HistoryMessage();
        historyMessage.appCode = this.appCode;
        historyMessage.appName = this.appName;
        historyMessage.appLogoUrl = this.appLogoUrl;
        historyMessage.type = this.type;
        historyMessage.msgTime = this.msgTime;
        historyMessage.msgId = this.msgId;
        historyMessage.appLogoUrl = this.appLogoUrl;
        historyMessage.isApp = this.isApp;
        historyMessage.appOpenUrl = this.appOpenUrl;
        historyMessage.original = this.original;
        historyMessage.userId = this.userId;
        historyMessage.title = this.title;
        historyMessage.content = this.content;
        historyMessage.openUrl = this.openUrl;
        historyMessage.schemeUrl = this.schemeUrl;
        historyMessage.canShared = this.canShared;
        historyMessage.shareLogoUrl = this.shareLogoUrl;
        historyMessage.appSecret = this.appSecret;
        historyMessage.appType = this.appType;
        historyMessage.bundleId = this.bundleId;
        historyMessage.scheme = this.scheme;
        historyMessage.versionName = this.versionName;
        historyMessage.appStoreUrl = this.appStoreUrl;
        historyMessage.shareType = this.shareType;
        return historyMessage;
    }
}
