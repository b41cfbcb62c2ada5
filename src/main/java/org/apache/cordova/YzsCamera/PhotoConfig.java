/*
 * Holds the options for picking or shooting media: target size, how many items may be chosen,
 * video limit, whether editing is allowed, pick mode and source. It travels between components as
 * a Parcelable. The constructor fills in defaults from the screen size and single-image picking.
 * writeToParcel and CREATOR must keep the same field order, because parcel values are read back by
 * position.
 */
package org.apache.cordova.YzsCamera;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrevio.common.util.DensityUtils;

public class PhotoConfig implements Parcelable {

    /**
     * Reads the seven ints in exactly the order writeToParcel writes them. Adding a field means
     * changing both, or every later value lands in the wrong setter. allowEdit comes back true
     * only for the value 1.
     */
    public static Creator<PhotoConfig> CREATOR = new Creator<PhotoConfig>() {
        @Override
        public PhotoConfig createFromParcel(Parcel source) {
            PhotoConfig config=new PhotoConfig();
            config.setTargetHeight(source.readInt());
            config.setTargetWidth(source.readInt());
            config.setMaxCount(source.readInt());
            config.setMaxVideoSize(source.readInt());
            config.setAllowEdit(source.readInt()==1);
            config.setMode(source.readInt());
            config.setSourceType(source.readInt());
            return config;
        }

        @Override
        public PhotoConfig[] newArray(int size) {
            return new PhotoConfig[size];
        }
    };

    //图片高度
    private int targetHeight;
    //图片宽度
    private int targetWidth;

    //最大选择数量
    private int maxCount;

    //视频最大上限
    private int maxVideoSize;

    //是否允许编辑
    private boolean allowEdit;

    //选择模式，取值见 CameraLauncher.Mode
    private int mode;

    /**
     * Holds a SourceType value; the default is ALL.
     */
    private int sourceType;

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public PhotoConfig(){
        // Width and height are read from DensityUtils at the moment the object is built.
        targetHeight= DensityUtils.screenHeight;
        targetWidth=DensityUtils.screenWidth;
        // Defaults: one item, maxVideoSize -1, editing allowed, image mode.
        maxCount=1;
        maxVideoSize=-1;
        allowEdit=true;
        mode=CameraLauncher.Mode.IMG.value();
        sourceType=SourceType.ALL.value();
    }

    public int getTargetHeight() {
        return targetHeight;
    }

    public void setTargetHeight(int targetHeight) {
        this.targetHeight = targetHeight;
    }

    public int getTargetWidth() {
        return targetWidth;
    }

    public void setTargetWidth(int targetWidth) {
        this.targetWidth = targetWidth;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public int getMaxVideoSize() {
        return maxVideoSize;
    }

    public void setMaxVideoSize(int maxVideoSize) {
        this.maxVideoSize = maxVideoSize;
    }

    public boolean isAllowEdit() {
        return allowEdit;
    }

    public void setAllowEdit(boolean allowEdit) {
        this.allowEdit = allowEdit;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(targetHeight);
        dest.writeInt(targetWidth);
        dest.writeInt(maxCount);
        dest.writeInt(maxVideoSize);
        // The boolean is written as 1 or 0, matching the ==1 test in CREATOR.
        dest.writeInt(allowEdit?1:0);
        dest.writeInt(mode);
        dest.writeInt(sourceType);
    }
}
