package com.zalrevio.watermarkcamera.bean;

/**
 * Sync status shown on the camera screen (read from JSON by field name).
 */
public class SyncStateParams {
    private String syncStateText;
    private String syncFailText;
    private String syncButtonIconPath;

    public String getSyncStateText() {
        return syncStateText;
    }

    public String getSyncFailText() {
        return syncFailText;
    }

    public String getSyncButtonIconPath() {
        return syncButtonIconPath;
    }
}
