/*
 * Sends the results of one plugin call back to JavaScript through its CallbackContext. Each
 * success and error variant ends in send, which applies the keep flag and then clears it under the
 * object lock, so keep(true) affects only the next result sent. toResult maps Java values onto
 * PluginResult payload types, and the error helpers wrap a code and a message into the JSON object
 * built by errorJSON.
 */
package com.zalrevio.core.base;

import com.zalrevio.core.utils.StrUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a plugin call's CallbackContext. keep(true) keeps the JS callback open for the next result
 * only; results sent without it close the call. Errors go out as {"code", "message"}.
 */
public class CallbackWrapper {

    public final CordovaPlugin plugin;
    public final String action;
    public final JSONArray args;
    public final CallbackContext callbackContext;
    private boolean keepCallback;

    public CallbackWrapper(CordovaPlugin plugin, String action, JSONArray args, CallbackContext callbackContext) {
        this.plugin = plugin;
        this.action = action;
        this.args = args;
        this.callbackContext = callbackContext;
    }

    public static JSONObject errorJSON(int code, String message) {
        JSONObject object = new JSONObject();
        try {
            object.put("code", code);
            object.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public synchronized CallbackWrapper keep(boolean keep) {
        keepCallback = keep;
        return this;
    }

    public void success() {
        send(new PluginResult(PluginResult.Status.OK));
    }

    public void success(Object data) {
        send(toResult(PluginResult.Status.OK, data));
    }

    /**
     * A typed message: the array [code, args...], e.g. success(2, "热更新完成") gives [2,"热更新完成"].
     */
    public void success(int code, Object... args) {
        JSONArray array = new JSONArray();
        array.put(code);
        if (args != null) {
            for (Object arg : args) {
                array.put(arg);
            }
        }
        success(array);
    }

    public void error(Object data) {
        send(toResult(PluginResult.Status.ERROR, data));
    }

    public void error(int code, String message) {
        error(errorJSON(code, message));
    }

    public void defError(String message) {
        // defError uses code -1 and paramsError uses 1001, so JavaScript can tell the two apart by
        // the code field.
        error(-1, message);
    }

    public void defError(Throwable throwable) {
        defError(StrUtils.transformThrowable(throwable));
    }

    public void paramsError(String message) {
        error(1001, message);
    }

    public synchronized void sendPluginResult(PluginResult result) {
        // Unlike send, this keeps the callback open when the given result already asks for it,
        // even if keep was not set.
        result.setKeepCallback(keepCallback || result.getKeepCallback());
        keepCallback = false;
        callbackContext.sendPluginResult(result);
    }

    private synchronized void send(PluginResult result) {
        result.setKeepCallback(keepCallback);
        keepCallback = false;
        callbackContext.sendPluginResult(result);
    }

    private static PluginResult toResult(PluginResult.Status status, Object data) {
        // null data gives a result with a status and no payload.
        if (data == null) {
            return new PluginResult(status);
        } else if (data instanceof JSONObject) {
            return new PluginResult(status, (JSONObject) data);
        } else if (data instanceof JSONArray) {
            return new PluginResult(status, (JSONArray) data);
        } else if (data instanceof Boolean) {
            return new PluginResult(status, (Boolean) data);
        } else if (data instanceof Integer || data instanceof Short || data instanceof Byte) {
            // Integer, Short and Byte all fit in an int, so they use the int payload directly.
            return new PluginResult(status, ((Number) data).intValue());
        } else if (data instanceof Number) {
            // Long, Double and other Numbers could lose range or precision in the int constructor.
            // The result is built with 0, and getMessage is overridden to return the value's text
            // instead, e.g. 2.5 gives "2.5".
            final String number = String.valueOf(data);
            return new PluginResult(status, 0) {
                @Override
                public String getMessage() {
                    return number;
                }
            };
        } else if (data instanceof byte[]) {
            return new PluginResult(status, (byte[]) data);
        }
        // Any other object, such as a String, is sent as its String.valueOf text.
        return new PluginResult(status, String.valueOf(data));
    }
}
