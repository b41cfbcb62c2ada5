// Stands in for the IM chat SDK (Hyphenate): client options.
package com.hyphenate.chat;

public class EMOptions {
    private String appKey;

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }
}
