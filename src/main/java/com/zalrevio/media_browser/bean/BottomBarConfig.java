/*
 * A Parcelable pair of bottom bar flags, each written and read as one byte.
 */
package com.zalrevio.media_browser.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Bottom bar of the media browser: whether it shows, and whether its buttons may change.
 */
public class BottomBarConfig implements Parcelable {
    /**
     * Both flags are false after the no-arg constructor.
     */
    private boolean show;
    private boolean showChange;

    public BottomBarConfig() {
    }

    protected BottomBarConfig(Parcel in) {
        // Reads must follow writeToParcel's order, show then showChange. Any non-zero byte reads
        // as true.
        show = in.readByte() != 0;
        showChange = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (show ? 1 : 0));
        dest.writeByte((byte) (showChange ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel uses this to rebuild configs, including the one nested in MediaBrowserConfig.
     */
    public static final Creator<BottomBarConfig> CREATOR = new Creator<BottomBarConfig>() {
        @Override
        public BottomBarConfig createFromParcel(Parcel in) {
            return new BottomBarConfig(in);
        }

        @Override
        public BottomBarConfig[] newArray(int size) {
            return new BottomBarConfig[size];
        }
    };

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public boolean isShowChange() {
        return showChange;
    }

    public void setShowChange(boolean showChange) {
        this.showChange = showChange;
    }
}
