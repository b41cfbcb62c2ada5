/*
 * Adapts upload results for the uploadVideo action: it renames localResourceId to localId and
 * serverUrl to url, and adds a progress field before sending the result to JavaScript. Failures
 * pass through unchanged.
 */
package org.apache.cordova.YzsCamera;

import androidx.annotation.Nullable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.yzs.PluginUtils;
import org.json.JSONObject;

class VideoUploadCallback implements FileUploadUtil.ResultCall {

    final CallbackContext callbackContext;
    final CameraLauncher launcher;

    VideoUploadCallback(CameraLauncher launcher, CallbackContext callbackContext) {
        this.launcher = launcher;
        this.callbackContext = callbackContext;
    }

    @Override
    public void onProgress(@Nullable JSONObject result) {
        //针对视频，重新定义返回的 json
        if (result != null) {
            try {
                JSONObject finalResult = new JSONObject();
                //主要是增加了一个 progress 字段
                finalResult.put("code", result.optInt("code", 0));
                finalResult.put("localId", result.optString("localResourceId", ""));
                finalResult.put("url", result.optString("serverUrl", ""));
                finalResult.put("progress", result.optInt("progress", 0));
                PluginUtils.sendCallBack(callbackContext, PluginResult.Status.OK, finalResult, true);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onSuccess(@Nullable JSONObject result) {
        // Builds the same shape as onProgress and also passes true as the last sendCallBack
        // argument.
        if (result != null) {
            try {
                JSONObject finalResult = new JSONObject();
                //主要是增加了一个 progress 字段
                finalResult.put("code", result.optInt("code", 0));
                finalResult.put("localId", result.optString("localResourceId", ""));
                finalResult.put("url", result.optString("serverUrl", ""));
                finalResult.put("progress", result.optInt("progress", 0));
                PluginUtils.sendCallBack(callbackContext, PluginResult.Status.OK, finalResult, true);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onFailure(@Nullable JSONObject result) {
        // A failure is forwarded as received, with ERROR status, false as the last argument and no
        // key renaming.
        PluginUtils.sendCallBack(callbackContext, PluginResult.Status.ERROR, result, false);
    }
}
