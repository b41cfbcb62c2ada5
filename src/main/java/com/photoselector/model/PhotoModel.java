package com.photoselector.model;

import java.io.Serializable;

/**
 * One picked or previewed item: a local path or url, whether it is a photo or a video
 * (AlbumModel.Type), and for media-store items the video length in ms, the size in bytes and the
 * mime type.
 */
public class PhotoModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String imagePath;
    private int type = AlbumModel.Type.PHOTO.value();
    private long duration;
    private long fileSize;
    private String format;

    public PhotoModel() {
    }

    public PhotoModel(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }
}
