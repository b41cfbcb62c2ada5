/*
 * A photo upload task saved so that an upload can be tracked through its file path, size limit,
 * progress percentage and object key.
 */
package com.zalrevio.db.entity;

import com.orm.SugarRecord;

/**
 * Description：上传图片任务实体类
 */
public class UploadPhotoTask extends SugarRecord<UploadPhotoTask> {
    public int isOriginal = 0;
    public String appCode;
    public int maxK;
    public float percent;
    public String filePath;
    public int uploadType = 0;
    public String objectKey;

    @Override
    public String toString() {
        // The log text leaves out `uploadType`, so two tasks differing only in that field print
        // the same.
        return "UploadPhotoTask [appCode=" + appCode + ", maxK=" + maxK
                + ", percent=" + percent + ", filePath=" + filePath
                + ", isOriginal=" + isOriginal + ", objectKey=" + objectKey
                + "]";
    }
}
