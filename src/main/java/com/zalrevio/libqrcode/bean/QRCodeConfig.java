/*
 * Carries the scan screen's options from the page to the scanner activity. Gson fills the private
 * fields by name from the page's JSON and keeps the field defaults for keys that are missing. The
 * Parcelable methods carry the options through an Intent. The getters soften bad input: colors
 * that fail to parse fall back to the default color, and a null decodeType reads as "all".
 */
package com.zalrevio.libqrcode.bean;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Options of the scan screen, read by Gson from the page's JSON: title, hint, which buttons show,
 * frame colors ("#RRGGBB") and decodeType ("qr" 2D codes, "bar" 1D codes, anything else all).
 */
public class QRCodeConfig implements Parcelable {
    private static final String DEFAULT_COLOR = "#1E88E5";

    private String navTitle = "扫一扫";
    private String tip = "将二维码/条码放入框内，即可自动扫描";
    private boolean unableScanShow;
    private boolean flashSwitchShow;
    private String gridColor = DEFAULT_COLOR;
    private String cornerColor = DEFAULT_COLOR;
    private String decodeType = "all";

    public QRCodeConfig() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, so any new field must be
     * added to both in the same place.
     */
    protected QRCodeConfig(Parcel in) {
        navTitle = in.readString();
        tip = in.readString();
        // Each boolean travels as one byte, 1 for true.
        unableScanShow = in.readByte() != 0;
        flashSwitchShow = in.readByte() != 0;
        gridColor = in.readString();
        cornerColor = in.readString();
        decodeType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(navTitle);
        dest.writeString(tip);
        dest.writeByte((byte) (unableScanShow ? 1 : 0));
        dest.writeByte((byte) (flashSwitchShow ? 1 : 0));
        dest.writeString(gridColor);
        dest.writeString(cornerColor);
        dest.writeString(decodeType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<QRCodeConfig> CREATOR = new Creator<QRCodeConfig>() {
        @Override
        public QRCodeConfig createFromParcel(Parcel in) {
            return new QRCodeConfig(in);
        }

        @Override
        public QRCodeConfig[] newArray(int size) {
            return new QRCodeConfig[size];
        }
    };

    public String getNavTitle() {
        return navTitle;
    }

    public String getTip() {
        return tip;
    }

    public boolean isUnableScanShow() {
        return unableScanShow;
    }

    public boolean isFlashSwitchShow() {
        return flashSwitchShow;
    }

    public void setFlashSwitchShow(boolean flashSwitchShow) {
        this.flashSwitchShow = flashSwitchShow;
    }

    public int getGridColor() {
        return parseColor(gridColor);
    }

    public int getCornerColor() {
        return parseColor(cornerColor);
    }

    public String getDecodeType() {
        // An explicit null in the JSON overrides the field default through Gson, hence this check.
        return decodeType == null ? "all" : decodeType;
    }

    private static int parseColor(String color) {
        try {
            // An unparseable string such as "#12" and a null value both end in the catch and give
            // the default color.
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return Color.parseColor(DEFAULT_COLOR);
        }
    }
}
