/*
 * Connects a Cordova WebView hosted by TurboService to that service. execute forwards each action,
 * its argument text and the Cordova callback id, and the service answers later through
 * dispatchToChannel with the same id. Only contexts stored in callbackContextMap can receive
 * answers, and execute stores them for the "alert" action alone. Each answer's state picks OK or
 * ERROR, its value picks the PluginResult payload, and an answer without keepCallback ends the
 * entry.
 */
package com.zalrevio.libturbojs.service;

import com.zalrevio.libturbojs.callback.DispatchToChannelCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TurboJsChannel extends CordovaPlugin implements DispatchToChannelCallback {
    private TurboService turboService;
    private final Map<String, CallbackContext> callbackContextMap = new ConcurrentHashMap<>();

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Outside TurboService, turboService stays null and execute defers every action to the
        // base plugin.
        if (cordova.getContext() instanceof TurboService) { // only add channel to turbo service
            turboService = (TurboService) cordova.getContext();
            turboService.setDispatchToChannelCallback(this);
        }
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        if (turboService != null) {
            if ("alert".equals(action)) {
                // Other actions are still forwarded below but never stored, so dispatchToChannel
                // finds no context for their ids and sends nothing back.
                callbackContextMap.put(callbackContext.getCallbackId(), callbackContext);
            }
            // A null argument array is sent as an empty string rather than as "[]".
            turboService.onChannelExecute(action, data == null ? "" : data.toString(), callbackContext.getCallbackId());
            return true;
        } else {
            return super.execute(action, data, callbackContext);
        }
    }

    @Override
    public void dispatchToChannel(String callbackId, String params, boolean keepCallback) {
        CallbackContext callbackContext = callbackContextMap.get(callbackId);
        if (callbackContext != null) {
            try {
                JSONObject json = new JSONObject(params);
                boolean success = json.optBoolean("state");
                Object data = json.opt("value");
                PluginResult pluginResult;
                // The value's runtime type picks the payload. Long, Double, String and a missing
                // value fall to the last branch, e.g. a missing value arrives as the text "null".
                if (data instanceof JSONObject) {
                    pluginResult = new PluginResult(success ? PluginResult.Status.OK : PluginResult.Status.ERROR, (JSONObject) data);
                } else if (data instanceof JSONArray) {
                    pluginResult = new PluginResult(success ? PluginResult.Status.OK : PluginResult.Status.ERROR, (JSONArray) data);
                } else if (data instanceof Boolean) {
                    pluginResult = new PluginResult(success ? PluginResult.Status.OK : PluginResult.Status.ERROR, (Boolean) data);
                } else if (data instanceof Integer) {
                    pluginResult = new PluginResult(success ? PluginResult.Status.OK : PluginResult.Status.ERROR, (Integer) data);
                } else if (data instanceof Float) {
                    pluginResult = new PluginResult(success ? PluginResult.Status.OK : PluginResult.Status.ERROR, (Float) data);
                } else {
                    pluginResult = new PluginResult(success ? PluginResult.Status.OK : PluginResult.Status.ERROR, String.valueOf(data));
                }
                pluginResult.setKeepCallback(keepCallback);
                callbackContext.sendPluginResult(pluginResult);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs even when no context was found or params failed to parse, so a finished id does not
        // stay in the map.
        if (!keepCallback) {
            callbackContextMap.remove(callbackId);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        callbackContextMap.clear();
    }
}
