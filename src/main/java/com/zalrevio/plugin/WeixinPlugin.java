package com.zalrevio.plugin;

import org.apache.cordova.CordovaPlugin;

/**
 * WeChat plugin of the web apps; holds the WeChat app id from the "WECHATAPPID" preference of the
 * Cordova config, which the WeChat entry activities and the share helper register with.
 */
public class WeixinPlugin extends CordovaPlugin {
    private static String appId = "";

    public static String appId() {
        return appId;
    }

    @Override
    protected void pluginInitialize() {
        appId = preferences.getString("WECHATAPPID", appId);
    }
}
