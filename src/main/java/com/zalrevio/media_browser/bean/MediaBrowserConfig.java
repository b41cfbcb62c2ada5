/*
 * Passes the browser options between components as a Parcelable. The inherited watermark fields
 * come first, then the save flag, the nested bottom bar and text configs, and the image folder.
 * The parcel carries no field names, so the constructor and writeToParcel must keep the same order
 * and types.
 */
package com.zalrevio.media_browser.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Options of the media browser: watermark text and position (inherited), tiled shadow text,
 * long-press save, bottom bar and its two buttons, and the folder images are saved into.
 */
public class MediaBrowserConfig extends WatermarkInfo implements Parcelable {
    private boolean canLongPressWithSave;
    private BottomBarConfig bottomBar;
    private TextPropertyConfig shadow;
    private TextPropertyConfig leftBtn;
    private TextPropertyConfig rightBtn;
    private String imageCacheDir;

    public MediaBrowserConfig() {
    }

    protected MediaBrowserConfig(Parcel in) {
        // The inherited fields are protected, so they are assigned directly. A parcel copy takes
        // the writer's values, not the WatermarkInfo defaults.
        text = in.readString();
        textColor = in.readString();
        textBackground = in.readString();
        horizontalOrientation = in.readInt();
        verticalOrientation = in.readInt();
        canLongPressWithSave = in.readByte() != 0;
        // A nested config may be null: writeParcelable and readParcelable carry null through,
        // which isShowBottomBar relies on.
        bottomBar = in.readParcelable(BottomBarConfig.class.getClassLoader());
        shadow = in.readParcelable(TextPropertyConfig.class.getClassLoader());
        leftBtn = in.readParcelable(TextPropertyConfig.class.getClassLoader());
        rightBtn = in.readParcelable(TextPropertyConfig.class.getClassLoader());
        imageCacheDir = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeString(textColor);
        dest.writeString(textBackground);
        dest.writeInt(horizontalOrientation);
        dest.writeInt(verticalOrientation);
        dest.writeByte((byte) (canLongPressWithSave ? 1 : 0));
        // Each nested Parcelable is written with its class name, which the reader resolves with
        // the class loader it is given.
        dest.writeParcelable(bottomBar, flags);
        dest.writeParcelable(shadow, flags);
        dest.writeParcelable(leftBtn, flags);
        dest.writeParcelable(rightBtn, flags);
        dest.writeString(imageCacheDir);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaBrowserConfig> CREATOR = new Creator<MediaBrowserConfig>() {
        @Override
        public MediaBrowserConfig createFromParcel(Parcel in) {
            return new MediaBrowserConfig(in);
        }

        @Override
        public MediaBrowserConfig[] newArray(int size) {
            return new MediaBrowserConfig[size];
        }
    };

    public boolean isCanLongPressWithSave() {
        return canLongPressWithSave;
    }

    public void setCanLongPressWithSave(boolean canLongPressWithSave) {
        this.canLongPressWithSave = canLongPressWithSave;
    }

    /**
     * False when no bottom bar was set, so a config without one hides the bar.
     */
    public boolean isShowBottomBar() {
        return bottomBar != null && bottomBar.isShow();
    }

    public void setBottomBar(BottomBarConfig bottomBar) {
        this.bottomBar = bottomBar;
    }

    public TextPropertyConfig getShadow() {
        return shadow;
    }

    public void setShadow(TextPropertyConfig shadow) {
        this.shadow = shadow;
    }

    public TextPropertyConfig getLeftBtn() {
        return leftBtn;
    }

    public void setLeftBtn(TextPropertyConfig leftBtn) {
        this.leftBtn = leftBtn;
    }

    public TextPropertyConfig getRightBtn() {
        return rightBtn;
    }

    public void setRightBtn(TextPropertyConfig rightBtn) {
        this.rightBtn = rightBtn;
    }

    /**
     * There is no setter, so this value comes only from a parcel read and is null otherwise.
     */
    public String getImageCacheDir() {
        return imageCacheDir;
    }
}
