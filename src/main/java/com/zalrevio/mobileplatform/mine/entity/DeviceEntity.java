/*
 * Plain holder for one device-list row, where type decides which kind of row it is; all strings
 * default to empty and type to 0 until set.
 */
package com.zalrevio.mobileplatform.mine.entity;

/**
 * 登录过的设备，或设备列表中的说明行；type 为 DeviceManageAdapter.ItemType 值
 */
public class DeviceEntity {
    /**
     * An entry that is never given a type reads as 0, so it is treated as whatever row kind 0
     * stands for.
     */
    private int type;
    private String deviceId = "";
    private String deviceName = "";
    private String osVerison = "";

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getOsVerison() {
        return osVerison;
    }

    public void setOsVerison(String osVerison) {
        this.osVerison = osVerison;
    }
}
