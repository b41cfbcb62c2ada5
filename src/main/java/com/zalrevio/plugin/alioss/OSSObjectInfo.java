/*
 * Describes one object transfer: endpoint, bucket, object key, local path, optional federation
 * auth URL and download chunking settings, filled from JSON by GsonInit. getObjectLocalPath
 * resolves the stored path through FileManager on every call. The check methods return null when
 * valid, or an error message string for the caller. enableCheckPoint is writable because
 * resumeDownload clears it once the local file is already complete.
 */
package com.zalrevio.plugin.alioss;

import android.text.TextUtils;

import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;

import java.io.File;

import org.json.JSONObject;

public class OSSObjectInfo {

    private String endPoint;
    private String federationAuthUrl;
    private String bucket;
    private String objectKey;
    private String objectLocalPath;
    private boolean enableCheckPoint;
    /**
     * Bytes per resumeDownload chunk; zero or less means no limit, and positive values under 1024
     * are raised to 1024.
     */
    private long downloadLength;
    private long totalLength;

    public static OSSObjectInfo withJson(JSONObject jsonObject) {
        return GsonInit.fromJson(jsonObject, OSSObjectInfo.class);
    }

    public String getEndPoint() {
        return endPoint;
    }

    public String getFederationAuthUrl() {
        return federationAuthUrl;
    }

    public String getBucket() {
        return bucket;
    }

    public String getObjectKey() {
        return objectKey;
    }

    /**
     * The stored value is left as given; resolution happens on each read, so callers always see
     * the absolute form.
     */
    public String getObjectLocalPath() {
        return FileManager.getAbsolutePath(objectLocalPath);
    }

    public boolean isEnableCheckPoint() {
        return enableCheckPoint;
    }

    public void setEnableCheckPoint(boolean enableCheckPoint) {
        this.enableCheckPoint = enableCheckPoint;
    }

    public long getDownloadLength() {
        return downloadLength;
    }

    public long getTotalLength() {
        return totalLength;
    }

    /**
     * Upload-style callers pass true so a missing local file is reported before any network call;
     * checks stop at the first failure.
     */
    public String checkParams(boolean checkFileExist) {
        if (TextUtils.isEmpty(endPoint) ||
                TextUtils.isEmpty(bucket) ||
                TextUtils.isEmpty(objectKey) ||
                TextUtils.isEmpty(objectLocalPath)) {
            return "参数错误";
        }
        if (checkFileExist) {
            String uploadFilePath = getObjectLocalPath();
            File file = new File(uploadFilePath);
            if (file.exists() == false) {
                return "文件不存在";
            }
        }
        return null;
    }

    /**
     * Same required-field check without the local path, since a HEAD request never touches a file.
     */
    public String checkParamsForHeader() {
        if (TextUtils.isEmpty(endPoint) ||
                TextUtils.isEmpty(bucket) ||
                TextUtils.isEmpty(objectKey)) {
            return "参数错误";
        }
        return null;
    }
}
