package com.zalrevio.watermarkcamera.bean;

/**
 * Settings the watermark camera opens with (read from JSON by field name).
 */
public class CameraParams {
    /**
     * Preview height divided by width; zero or less fills the screen.
     */
    private float ratio;
    private WatermarkConfig watermarkConfig;
    private String thumbnail;
    private String storeDirectory;
    private String syncButtonIconPath;

    public float getRatio() {
        return ratio;
    }

    public WatermarkConfig getWatermarkConfig() {
        return watermarkConfig;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getStoreDirectory() {
        return storeDirectory;
    }

    public String getSyncButtonIconPath() {
        return syncButtonIconPath;
    }
}
