package com.zalrevio.plugin.alioss;

import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;

import org.json.JSONObject;

/**
 * Endpoint and STS address of a batch transfer, filled from JSON by Gson; each entry of the batch's
 * "data" array is one OSSObject.
 */
public class OSSObjectBatchInfo {
    private String endPoint;
    private String federationAuthUrl;

    public static OSSObjectBatchInfo withJson(JSONObject jsonObject) {
        return GsonInit.fromJson(jsonObject, OSSObjectBatchInfo.class);
    }

    public String getEndPoint() {
        return endPoint;
    }

    public String getFederationAuthUrl() {
        return federationAuthUrl;
    }

    public static class OSSObject {
        private String bucket;
        private String objectKey;
        private String objectLocalPath;

        public static OSSObject withJson(JSONObject jsonObject) {
            return GsonInit.fromJson(jsonObject, OSSObject.class);
        }

        public String getBucket() {
            return bucket;
        }

        public String getObjectKey() {
            return objectKey;
        }

        public String getObjectLocalPath() {
            return FileManager.getAbsolutePath(objectLocalPath);
        }
    }
}
