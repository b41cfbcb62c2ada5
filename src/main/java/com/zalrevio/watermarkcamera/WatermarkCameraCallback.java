package com.zalrevio.watermarkcamera;

/**
 * Events of the watermark camera screen, reported to whoever opened it.
 */
public interface WatermarkCameraCallback {
    void onClose();

    void onThumbnailClick();

    void onWatermarkSettingClick();

    void onSyncClick();

    void onSyncFailClick();

    /**
     * @param path absolute path of the saved JPEG
     */
    void onTakePicture(String path);
}
