/*
 * Helpers for Cordova plugins that build code/message JSON replies, with an optional data array,
 * and deliver a reply to JavaScript. sendCallBack is the delivery step: it takes the status and a
 * flag choosing between a one-shot reply and a kept callback.
 */
package org.apache.cordova.yzs;

import com.zalrevio.common.util.LogUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.YzsCamera.FileUploadUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginUtils {
    private static final String TAG = "PluginUtils";

    public static JSONObject jsonObectWithCodeAndMessage(int code, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("message", message);
        } catch (JSONException e) {
            LogUtil.i(TAG, e);
        }
        return json;
    }

    /**
     * org.json put with a null array drops the data key rather than storing null.
     */
    public static JSONObject jsonObectWithCodeAndMessageAndDataArr(int code, String message, JSONArray array) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("message", message);
            json.put("data", array);
        } catch (JSONException e) {
            LogUtil.i(TAG, e);
        }
        return json;
    }

    public static boolean isJsonArrayEmpty(JSONArray array) {
        return array == null || array.length() == 0;
    }

    /**
     * Does nothing when the context or result is null. With keep false, only OK and ERROR reach
     * JavaScript and other statuses are dropped. With keep true, every status goes to
     * FileUploadUtil so the callback can fire again.
     */
    public static void sendCallBack(CallbackContext callbackContext, PluginResult.Status status, JSONObject result,boolean keep) {
        if (callbackContext!=null&&result != null) {
            if (keep){
                FileUploadUtil.sendKeepCallBackPluginResult(callbackContext, status, result);
            }else {
                if (PluginResult.Status.OK == status) {
                    callbackContext.success(result);
                } else if (PluginResult.Status.ERROR == status) {
                    callbackContext.error(result);
                }
            }

        }
    }
}
