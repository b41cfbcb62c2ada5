/*
 * A Parcelable describing one browser item, written and read as three strings in a fixed order.
 */
package com.zalrevio.media_browser.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One page of the media browser: an image (URL or path, with an optional description) or a video.
 */
public class MediaBrowserSource implements Parcelable {
    private String imageSource;
    /**
     * There is no setter for imageDesc, so it is null unless it comes from a parcel.
     */
    private String imageDesc;
    private String videoSource;

    public MediaBrowserSource() {
    }

    /**
     * Reads in writeToParcel's order: image source, description, video source.
     */
    protected MediaBrowserSource(Parcel in) {
        imageSource = in.readString();
        imageDesc = in.readString();
        videoSource = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageSource);
        dest.writeString(imageDesc);
        dest.writeString(videoSource);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaBrowserSource> CREATOR = new Creator<MediaBrowserSource>() {
        @Override
        public MediaBrowserSource createFromParcel(Parcel in) {
            return new MediaBrowserSource(in);
        }

        @Override
        public MediaBrowserSource[] newArray(int size) {
            return new MediaBrowserSource[size];
        }
    };

    /**
     * An item is a video whenever videoSource is non-empty, even if imageSource is also set. Both
     * null and "" mean an image.
     */
    public boolean isVideo() {
        return !TextUtils.isEmpty(videoSource);
    }

    public String getImageSource() {
        return imageSource;
    }

    public void setImageSource(String imageSource) {
        this.imageSource = imageSource;
    }

    public String getImageDesc() {
        return imageDesc;
    }

    public String getVideoSource() {
        return videoSource;
    }

    public void setVideoSource(String videoSource) {
        this.videoSource = videoSource;
    }
}
