/*
 * Media sources, with the int codes that PhotoConfig stores and parcels.
 */
package org.apache.cordova.YzsCamera;

public enum SourceType {
    ALBUM(0),//从相册选取
    CAMERA(1),//从相机选取
    ALL(2);//都支持
    private int value;
    SourceType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

}
