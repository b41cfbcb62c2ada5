/*
 * A Parcelable text style. The no-arg constructor leaves the text null with defaults of "#FFFFFF",
 * 14 and 1.
 */
package com.zalrevio.media_browser.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A text with its color ("#RRGGBB" or "0xRRGGBB"), size in sp and alpha (0-1); read by Gson.
 */
public class TextPropertyConfig implements Parcelable {
    private String text;
    /**
     * The parcel constructor overwrites all four defaults, so a copy keeps the writer's values, a
     * null text included.
     */
    private String color = "#FFFFFF";
    private float size = 14;
    private float alpha = 1;

    public TextPropertyConfig() {
    }

    /**
     * Reads in the same order as writeToParcel: text, color, size, alpha.
     */
    protected TextPropertyConfig(Parcel in) {
        text = in.readString();
        color = in.readString();
        size = in.readFloat();
        alpha = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeString(color);
        dest.writeFloat(size);
        dest.writeFloat(alpha);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TextPropertyConfig> CREATOR = new Creator<TextPropertyConfig>() {
        @Override
        public TextPropertyConfig createFromParcel(Parcel in) {
            return new TextPropertyConfig(in);
        }

        @Override
        public TextPropertyConfig[] newArray(int size) {
            return new TextPropertyConfig[size];
        }
    };

    public String getText() {
        return text;
    }

    public String getColor() {
        return color;
    }

    public float getSize() {
        return size;
    }

    public float getAlpha() {
        return alpha;
    }
}
