/*
 * Uploads local files or compressed images to an OSS bucket and converts between object keys and
 * public URLs. The static connection fields must be set before an instance is made, because the
 * constructor builds the credential provider from them once; each upload method then builds a
 * fresh OSSClient from OSS_HOST. Every upload picks an object key (the given serverUrl, or a key
 * derived from tag and file content) and builds a PutObjectRequest from compressed bytes or the
 * file path. It then either waits for the result (uploadDataToAliYun) or runs asynchronously with
 * throttled progress reports, sent through ResultCall as JSON or through UpLoadCallback as raw
 * values.
 */
package org.apache.cordova.YzsCamera;

import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.PictureUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.MFile.MFile;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class FileUploadUtil {



    /**
     * First path segment of every derived object key.
     */
    private final String ROOT = "0000";
    /**
     * Read only by initOSS during construction, so changing the key fields later does not affect
     * instances that already exist.
     */
    public static String OSS_ACCESS_KEY_ID = "";
    public static String OSS_ACCESS_KEY_SECRET = "";
    /**
     * Base that getRemoteUrl puts in front of object keys and getObjectKey removes from URLs.
     */
    public static String OSS_ACCESS_URI = "";
    /**
     * OSS_BUCKET names the bucket for every PutObjectRequest; OSS_HOST is the endpoint given to
     * each new OSSClient.
     */
    public static String OSS_BUCKET = "";
    public static String OSS_HOST = "";

    private OSSCredentialProvider credentialProvider;
    /**
     * Replaced at the start of every upload method, so only the most recently created client stays
     * referenced here.
     */
    private OSSClient oss;


    public FileUploadUtil() {
        initOSS();
    }

    private void initOSS() {
        credentialProvider = new OSSPlainTextAKSKCredentialProvider(OSS_ACCESS_KEY_ID, OSS_ACCESS_KEY_SECRET);
    }

    /**
     * Joins OSS_ACCESS_URI and the key with exactly one slash: base "B" and key "k" give "B/k",
     * and base "B/" with key "k" also gives "B/k".
     */
    public static String getRemoteUrl(String objectKey){
        StringBuilder builder=new StringBuilder();
        builder.append(OSS_ACCESS_URI);
        if(!OSS_ACCESS_URI.endsWith("/")){
            builder.append("/");
        }
        builder.append(objectKey);
        return builder.toString();
    }

    /**
     * Reverse of getRemoteUrl: it builds the same base-plus-slash prefix and removes it from the
     * URL, leaving the key. Null or empty input returns an empty string.
     */
    public static String getObjectKey(String url){
        if(TextUtils.isEmpty(url)){
            return "";
        }
        StringBuilder builder=new StringBuilder();
        builder.append(OSS_ACCESS_URI);
        if(!OSS_ACCESS_URI.endsWith("/")){
            builder.append("/");
        }
        return url.replaceAll(builder.toString(),"");
    }


    /**
     * 兼容老版本的数据
     *
     * @param tag
     * @param filePath
     */
    private String appendObjectKeyCompatible(String tag, String filePath) {
        // The resource id is whatever FileUtil.getFileMD5 returns for the file, so the key follows
        // the file content rather than its path.
        return appendObjectKey(tag, FileUtil.getFileMD5(new File(filePath)));
    }

    /**
     * Produces ROOT/wzs/upload/tag/resourceId, e.g. tag "avatar" and id "abc" give
     * "0000/wzs/upload/avatar/abc". Nothing is escaped, so a slash inside tag adds another path
     * segment.
     */
    public String appendObjectKey(String tag, String resourceId) {
        StringBuilder builder = new StringBuilder();
        builder.append(ROOT)
                .append("/")
                .append("wzs")
                .append("/")
                .append("upload")
                .append("/")
                .append(tag)
                .append("/")
                .append(resourceId);
        return builder.toString();
    }



    /**
     * Waiting upload that returns true only when putObject answers with status 200. A
     * ClientException or ServiceException is printed and the method returns false. putObject waits
     * for the response, so call this off the main thread.
     */
    public boolean uploadDataToAliYun(int uploadType, String tag, String filePath, String serverUrl, int mode, int quality) {
        oss = new OSSClient(MySoftDataManager.getInstance().getContext(), OSS_HOST, credentialProvider);
        boolean status = false;
        if (oss != null) {
            try {
                String objectKey = serverUrl;
                // An empty serverUrl means the key is derived from tag and file. Otherwise
                // serverUrl is used directly as the object key, not as a full URL.
                if (TextUtils.isEmpty(objectKey)) {
                    objectKey = appendObjectKeyCompatible(tag, filePath);
                }
                PutObjectRequest request = null;
                if (uploadType == MFile.UPLOAD_TYPE.IMAGE.value()) {
                    // Mode 0 sends images as bytes from PictureUtil.compressBitmap at the given
                    // quality. Any other mode, and every non-image type, uploads the file
                    // unchanged from its path.
                    if (mode == 0) {
                        byte[] bytes = PictureUtil.compressBitmap(filePath, quality);
                        request = new PutObjectRequest(OSS_BUCKET, objectKey, bytes);
                    } else {
                        request = new PutObjectRequest(OSS_BUCKET, objectKey, filePath);
                    }
                } else {
                    request = new PutObjectRequest(OSS_BUCKET, objectKey, filePath);
                }
                PutObjectResult result = oss.putObject(request);
                if (result != null) {
                    if (result.getStatusCode() == 200) {
                        status = true;
                    }
                }
            } catch (ClientException | ServiceException e) {
                e.printStackTrace();
            }

        }

        return status;
    }



    /**
     * Async upload that reports JSON through resultCall: code 0 for progress, 1 for success with
     * progress 100, -1 for failure with a message. remoteUrl is built from the object key, which
     * is serverUrl when given and otherwise the derived key.
     */
    public void uploadDataToAliYunV2(int uploadType, String tag, String filePath,String localId, String serverUrl, int mode, int quality,final int interval, final ResultCall resultCall) {
        // Builds the key and request the same way as uploadDataToAliYun, then returns at once; all
        // outcomes arrive only through resultCall.
        oss = new OSSClient(MySoftDataManager.getInstance().getContext(), OSS_HOST, credentialProvider);
        if (oss != null) {
            String objectKey;
            if(TextUtils.isEmpty(serverUrl)){
                objectKey = appendObjectKeyCompatible(tag, filePath);
            }else{
                objectKey=serverUrl;
            }
            // Computed once and captured by both callbacks, so progress and success messages carry
            // the same URL.
            final String remoteUrl=getRemoteUrl(objectKey);
            PutObjectRequest request = null;
            if (uploadType == MFile.UPLOAD_TYPE.IMAGE.value()) {
                if (mode == 0) {
                    byte[] bytes = PictureUtil.compressBitmap(filePath, quality);
                    request = new PutObjectRequest(OSS_BUCKET, objectKey, bytes);
                } else {
                    request = new PutObjectRequest(OSS_BUCKET, objectKey, filePath);
                }
            } else {
                request = new PutObjectRequest(OSS_BUCKET, objectKey, filePath);
            }

            // A one-element list serves as a mutable holder for the last report time, because the
            // anonymous callback can only capture effectively final locals. The starting value of
            // -1 makes nowTime - lastTime larger than any int interval, so the first progress
            // event is always reported.
            final List<Long> lastTimeStamps=new ArrayList<>();
            lastTimeStamps.add(-1l);
            request.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                @Override
                public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                    // A negative interval turns off progress reports here, while success and
                    // failure are still sent.
                    if(interval<0){
                        return;
                    }
                    // The percentage is rounded down, e.g. 512 of 2048 bytes gives 25.
                    int progress = (int) ((float) currentSize / totalSize * 100);
                    try {
                        long lastTime=lastTimeStamps.get(0);
                        long nowTime=System.currentTimeMillis();
                        // Throttle: with interval 500, an event 200 ms after the last report is
                        // dropped; with interval 0, every event is reported.
                        if (nowTime - lastTime >= interval) {
                            LogUtil.i(getClass(), "progress = " + progress);
                            lastTimeStamps.set(0,nowTime);
                            JSONObject result = new JSONObject();
                            result.put("code", 0);
                            result.put("localResourceId", localId);
                            result.put("serverUrl", remoteUrl);
                            result.put("progress", progress);
                            if(resultCall!=null){
                                resultCall.onProgress(result);
                            }

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });
            oss.asyncPutObject(request, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    // The result's status code is not checked here, unlike uploadDataToAliYun;
                    // reaching onSuccess is enough to report code 1.
                    LogUtil.i("FileUploadUtil", remoteUrl);
                    JSONObject msg = new JSONObject();
                    try {
                        msg.put("code", 1);
                        msg.put("localResourceId", localId);
                        msg.put("serverUrl", remoteUrl);
                        msg.put("progress", 100);
                        if(resultCall!=null){
                            resultCall.onSuccess(msg);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    // Joins both messages with a space. With only a service exception the text
                    // starts with a space, and with neither exception it is empty.
                    String content;
                    if (clientException != null) {
                        content = clientException.getMessage();
                    } else {
                        content = "";
                    }
                    if (serviceException != null) {
                        content = content + " " + serviceException.getMessage();
                    }
                    try {
                        JSONObject error = new JSONObject();
                        error.put("code", -1);
                        error.put("message", content);
                        if(resultCall!=null){
                            resultCall.onFailure(error);
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Sends a Cordova result with keepCallback set, so the JavaScript callback stays registered
     * for later progress and final messages on the same callbackContext.
     */
    public static void sendKeepCallBackPluginResult(CallbackContext callbackContext, PluginResult.Status status, JSONObject message) {
        PluginResult pluginResult = new PluginResult(status, message);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
        LogUtil.i("FileUploadUtil","callBackId:"+callbackContext.getCallbackId()+" message:"+pluginResult.getMessage());
    }



    /**
     * 更换其他业务线，改变 Tag 即可
     */
    public void appUploadFile(int uploadType, String tag, final String uploadFilePath, final String serverUrl, int mode, int quality, final int interval, final UpLoadCallback uploadCallBack) {
        // Same key, request and throttling steps as uploadDataToAliYunV2, but reports go through
        // UpLoadCallback. There is no negative-interval cutoff: with an interval below zero, the
        // check passes for every event.
        oss = new OSSClient(MySoftDataManager.getInstance().getContext(), OSS_HOST, credentialProvider);
        if (oss != null) {
            String objectKey = serverUrl;
            if (TextUtils.isEmpty(serverUrl)) {
                objectKey = appendObjectKeyCompatible(tag, uploadFilePath);
            }
            final String remoteUrl = getRemoteUrl(objectKey);
            PutObjectRequest request = null;
            if (uploadType == MFile.UPLOAD_TYPE.IMAGE.value()) {
                if (mode == 0) {
                    byte[] bytes = PictureUtil.compressBitmap(uploadFilePath, quality);
                    request = new PutObjectRequest(OSS_BUCKET, objectKey, bytes);
                } else {
                    request = new PutObjectRequest(OSS_BUCKET, objectKey, uploadFilePath);
                }
            } else {
                request = new PutObjectRequest(OSS_BUCKET, objectKey, uploadFilePath);
            }
            final List<Long> lastTimeStamps=new ArrayList<>();
            lastTimeStamps.add(-1l);
            request.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                @Override
                public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                    int progress = (int) ((float) currentSize / totalSize * 100);
                    try {
                        long lastTime=lastTimeStamps.get(0);
                        long nowTime=System.currentTimeMillis();
                        if (nowTime - lastTime >= interval) {
                            LogUtil.i(getClass(), "progress = " + progress);
                            lastTimeStamps.set(0,nowTime);
                            // Also passes the request and the raw byte counts, so callers can work
                            // out their own percentage.
                            if (uploadCallBack != null)
                                uploadCallBack.progress(request, progress, currentSize, totalSize);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });
            oss.asyncPutObject(request, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    LogUtil.i("FileUploadUtil", remoteUrl);
                    // Hands back both the local path and the remote URL, so callers can match the
                    // result to the file when several uploads run.
                    if (uploadCallBack != null)
                        uploadCallBack.onSuccess(request, result, uploadFilePath, remoteUrl);
                }

                @Override
                public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    String content;
                    if (clientException != null) {
                        content = clientException.getMessage();
                    } else {
                        content = "";
                    }
                    if (serviceException != null) {
                        content = content + " " + serviceException.getMessage();
                    }
                    // The local path tells the caller which upload failed.
                    if (uploadCallBack != null)
                        uploadCallBack.onFailure(content, uploadFilePath);
                }
            });
        }
    }

    /**
     * Callback for appUploadFile. Passing null disables all three reports.
     */
    public interface UpLoadCallback {
        void onFailure(String eMessage, String filePath);

        void onSuccess(PutObjectRequest request, PutObjectResult result, String filePath, String url);

        void progress(PutObjectRequest request, int progress, long currentSize, long totalSize);
    }

    /**
     * Progress and success objects carry localResourceId and serverUrl, while failure objects
     * carry only code and message.
     */
    public interface ResultCall{
        void onSuccess(JSONObject response);
        void onFailure(JSONObject response);
        void onProgress(JSONObject response);
    }

}
