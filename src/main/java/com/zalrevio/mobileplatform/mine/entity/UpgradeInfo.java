/*
 * Plain holder for an upgrade check reply whose field names and accessors keep snake_case; strings
 * default to empty and the three integers to 0 until set.
 */
package com.zalrevio.mobileplatform.mine.entity;

/**
 * 升级信息，对应 /api/wzs/upgrade 的返回
 */
public class UpgradeInfo {
    private String download_url = "";
    private String download_page = "";
    private String remark = "";
    private String version = "";
    /**
     * An info that is never given an md5 reads as an empty string, not null.
     */
    private String md5 = "";
    /**
     * Defaults to 0 until set.
     */
    private int version_code;
    /**
     * force_update and can_update are ints rather than booleans; what each value means is left to
     * the caller, and 0 is what an unset field reads as.
     */
    private int force_update;
    private int can_update;

    public String getDownload_url() {
        return download_url;
    }

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    public String getDownload_page() {
        return download_page;
    }

    public void setDownload_page(String download_page) {
        this.download_page = download_page;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getVersion_code() {
        return version_code;
    }

    public void setVersion_code(int version_code) {
        this.version_code = version_code;
    }

    public int getForce_update() {
        return force_update;
    }

    public void setForce_update(int force_update) {
        this.force_update = force_update;
    }

    public int getCan_update() {
        return can_update;
    }

    public void setCan_update(int can_update) {
        this.can_update = can_update;
    }
}
