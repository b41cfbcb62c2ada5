/*
 * Routes traffic between JavaScript runtimes and app code. bindMessageReceiver installs a global
 * TurboServiceJSBridge object whose four methods pass a string to an IMessageCallback, along with
 * the runtime id and a message type. dispatchMessage later takes such a message and fans it out to
 * the callbacks registered for that runtime and type. Channel actions go through
 * dispatchChannelCallback to registered ChannelCallback handlers, which answer through the
 * service. Registrations live in five maps keyed by runtime id and then by a caller-chosen tag, so
 * one tag can unregister a caller from every runtime and kind at once.
 */
package com.zalrevio.libturbojs.service;

import android.os.RemoteException;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Object;
import com.zalrevio.libturbojs.IMessageCallback;
import com.zalrevio.libturbojs.ITurboService;
import com.zalrevio.libturbojs.callback.ChannelCallback;
import com.zalrevio.libturbojs.callback.EvaluateJavascriptCallback;
import com.zalrevio.libturbojs.callback.MessageCallback;
import com.zalrevio.libturbojs.callback.ResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息
 *
 */
public class TurboMessenger {

    /**
     * 消息类型：网页通讯
     */
    private static final String TYPE_POST_MESSAGE = "postMessage";
    /**
     * 消息类型：执行代码
     */
    private static final String TYPE_EVALUATE_JAVASCRIPT = "evaluateJavascript";
    /**
     * 消息类型：APP通讯
     */
    private static final String TYPE_POST_APP_MESSAGE = "postAppMessage";
    /**
     * 消息类型：工作线程卸载
     */
    private static final String TYPE_WORKER_UNINSTALL = "workerUninstall";

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile TurboMessenger sInstance;
    /**
     * Each registry maps a runtime id to a map from caller tag to callback; putting a tag again
     * under the same runtime replaces its previous callback.
     */
    private final Map<String, Map<Object, MessageCallback>> webMessageCallbacks = new HashMap<>();
    private final Map<String, Map<Object, EvaluateJavascriptCallback>> evaluateJavascriptCallbacks = new HashMap<>();
    private final Map<String, Map<Object, MessageCallback>> appMessageCallbacks = new HashMap<>();
    private final Map<String, Map<Object, ResultCallback<String>>> workerUninstallCallbacks = new HashMap<>();
    /**
     * Unlike the other registries, this one is read across all runtime ids by
     * dispatchChannelCallback.
     */
    private final Map<String, Map<Object, ChannelCallback>> channelCallbacks = new HashMap<>();

    private TurboMessenger() {

    }

    public static TurboMessenger getInstance() {
        if (sInstance == null) {
            synchronized (TurboMessenger.class) {
                if (sInstance == null) {
                    sInstance = new TurboMessenger();
                }
            }
        }
        return sInstance;
    }

    /**
     * Each bridge method forwards only its first argument, as a string, tagged with this runtimeId
     * and with the method's own name as the message type. For example,
     * TurboServiceJSBridge.postAppMessage(text) reaches messageCallback.onMessage(runtimeId,
     * "postAppMessage", text).
     */
    protected static void bindMessageReceiver(String runtimeId, V8 v8, IMessageCallback messageCallback) {
        V8Object turboJsBridge = new V8Object(v8);
        turboJsBridge.registerJavaMethod((receiver, parameters) -> {
            // With a null messageCallback the bridge calls do nothing; binder failures are printed
            // and not reported to the script.
            if (messageCallback != null) {
                try {
                    messageCallback.onMessage(runtimeId, TYPE_POST_MESSAGE, parameters.getString(0));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }, TYPE_POST_MESSAGE);
        turboJsBridge.registerJavaMethod((receiver, parameters) -> {
            if (messageCallback != null) {
                try {
                    messageCallback.onMessage(runtimeId, TYPE_EVALUATE_JAVASCRIPT, parameters.getString(0));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }, TYPE_EVALUATE_JAVASCRIPT);
        turboJsBridge.registerJavaMethod((receiver, parameters) -> {
            if (messageCallback != null) {
                try {
                    messageCallback.onMessage(runtimeId, TYPE_POST_APP_MESSAGE, parameters.getString(0));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }, TYPE_POST_APP_MESSAGE);
        turboJsBridge.registerJavaMethod((receiver, parameters) -> {
            if (messageCallback != null) {
                try {
                    messageCallback.onMessage(runtimeId, TYPE_WORKER_UNINSTALL, parameters.getString(0));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }, TYPE_WORKER_UNINSTALL);
        // Scripts can reach the bridge only after it is added to the runtime's global object.
        v8.add("TurboServiceJSBridge", turboJsBridge);
        // Frees only the Java-side handle; the JavaScript object stays reachable through the
        // global added above.
        turboJsBridge.release();
    }

    /**
     * Unknown types and runtimes with no registrations are ignored. For the JSON types, a missing
     * "programId" throws JSONException to the caller before any callback runs.
     */
    protected void dispatchMessage(String runtimeId, String type, String data) throws JSONException {
        switch (type) {
            case TYPE_POST_MESSAGE:
                Map<Object, MessageCallback> callbacks = webMessageCallbacks.get(runtimeId);
                if (callbacks != null) {
                    // Each web callback gets the programId taken from the data plus the whole
                    // unparsed JSON text, e.g. {"programId":"p1","msg":"hi"} gives ("p1", that
                    // text).
                    String programId = new JSONObject(data).getString("programId");
                    for (MessageCallback callback : callbacks.values()) {
                        // Callbacks run one after another on the calling thread, in hash-map
                        // order.
                        callback.onMessage(programId, data);
                    }
                }
                break;
            case TYPE_EVALUATE_JAVASCRIPT:
                Map<Object, EvaluateJavascriptCallback> evaluateJavascriptCallbacks = this.evaluateJavascriptCallbacks.get(runtimeId);
                if (evaluateJavascriptCallbacks != null) {
                    JSONObject customContext = new JSONObject(data);
                    String programId = customContext.getString("programId");
                    // Both fields must be present, and callbacks receive the script text alone,
                    // not the surrounding JSON.
                    String script = customContext.getString("script");
                    for (EvaluateJavascriptCallback callback : evaluateJavascriptCallbacks.values()) {
                        callback.onEvaluateJavascript(programId, script);
                    }
                }
                break;
            case TYPE_POST_APP_MESSAGE:
                Map<Object, MessageCallback> appMessageCallbacks = this.appMessageCallbacks.get(runtimeId);
                if (appMessageCallbacks != null) {
                    String programId = new JSONObject(data).getString("programId");
                    // App messages have the same shape as web messages but go to the separate app
                    // registry.
                    for (MessageCallback callback : appMessageCallbacks.values()) {
                        callback.onMessage(programId, data);
                    }
                }
                break;
            case TYPE_WORKER_UNINSTALL:
                Map<Object, ResultCallback<String>> workerUninstallCallbacks = this.workerUninstallCallbacks.get(runtimeId);
                if (workerUninstallCallbacks != null) {
                    // a copy: the reload callback removes itself while the worker's uninstall is dispatched
                    for (ResultCallback<String> callback : new ArrayList<>(workerUninstallCallbacks.values())) {
                        // The data is passed through as raw text without parsing.
                        callback.onResult(data);
                    }
                }
                break;
        }
    }

    /**
     * Parses data as a JSON array, so text that is not an array is printed and no handler runs.
     */
    protected void dispatchChannelCallback(ITurboService turboService, String action, String data, String callbackId) {
        try {
            JSONArray jsonArray = new JSONArray(data);
            // One Callback is shared by every handler, so several handlers may answer the same id,
            // and a keep setting made by one handler carries over to answers sent by later ones.
            ChannelCallback.Callback callback = new ChannelCallback.Callback(turboService, callbackId);
            // Every registered ChannelCallback of every runtime receives the action, in hash-map
            // order.
            for (Map<Object, ChannelCallback> map : channelCallbacks.values()) {
                if (map != null) {
                    for (ChannelCallback channelCallback : map.values()) {
                        if (channelCallback != null) {
                            channelCallback.onExecute(action, jsonArray, callback);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The inner map is created on the first registration for a runtime, and the same tag may be
     * registered under several runtimes.
     */
    public synchronized void addWebMessageCallback(String runtimeId, Object tag, MessageCallback messageCallback) {
        Map<Object, MessageCallback> callbacks = webMessageCallbacks.get(runtimeId);
        if (callbacks == null) {
            callbacks = new HashMap<>();
            webMessageCallbacks.put(runtimeId, callbacks);
        }
        callbacks.put(tag, messageCallback);
    }

    /**
     * Removes the tag from every runtime; emptied inner maps stay in place.
     */
    public synchronized void removeWebMessageCallback(Object tag) {
        for (Map<Object, MessageCallback> callbacks : webMessageCallbacks.values()) {
            callbacks.remove(tag);
        }
    }

    public synchronized void addAppMessageCallback(String runtimeId, Object tag, MessageCallback messageCallback) {
        Map<Object, MessageCallback> callbacks = appMessageCallbacks.get(runtimeId);
        if (callbacks == null) {
            callbacks = new HashMap<>();
            appMessageCallbacks.put(runtimeId, callbacks);
        }
        callbacks.put(tag, messageCallback);
    }

    /**
     * Removal takes only the tag, so the same tag object must be kept from registration.
     */
    public synchronized void removeAppMessageCallback(Object tag) {
        for (Map<Object, MessageCallback> callbacks : appMessageCallbacks.values()) {
            callbacks.remove(tag);
        }
    }

    public synchronized void addEvaluateJavascriptCallback(String runtimeId, Object tag, EvaluateJavascriptCallback evaluateJavascriptCallback) {
        Map<Object, EvaluateJavascriptCallback> callbacks = evaluateJavascriptCallbacks.get(runtimeId);
        if (callbacks == null) {
            callbacks = new HashMap<>();
            evaluateJavascriptCallbacks.put(runtimeId, callbacks);
        }
        callbacks.put(tag, evaluateJavascriptCallback);
    }

    public synchronized void removeEvaluateJavascriptCallback(Object tag) {
        for (Map<Object, EvaluateJavascriptCallback> callbacks : evaluateJavascriptCallbacks.values()) {
            callbacks.remove(tag);
        }
    }

    public synchronized void addWorkerUninstallCallback(String runtimeId, Object tag, ResultCallback<String> workerUninstallCallback) {
        Map<Object, ResultCallback<String>> callbacks = workerUninstallCallbacks.get(runtimeId);
        if (callbacks == null) {
            callbacks = new HashMap<>();
            workerUninstallCallbacks.put(runtimeId, callbacks);
        }
        callbacks.put(tag, workerUninstallCallback);
    }

    public synchronized void removeWorkerUninstallCallback(Object tag) {
        for (Map<Object, ResultCallback<String>> callbacks : workerUninstallCallbacks.values()) {
            callbacks.remove(tag);
        }
    }

    /**
     * Registrations here receive every dispatched channel action, whatever runtime id they were
     * added under.
     */
    public synchronized void addChannelCallback(String runtimeId, Object tag, ChannelCallback channelCallback) {
        Map<Object, ChannelCallback> callbacks = channelCallbacks.get(runtimeId);
        if (callbacks == null) {
            callbacks = new HashMap<>();
            channelCallbacks.put(runtimeId, callbacks);
        }
        callbacks.put(tag, channelCallback);
    }

    public synchronized void removeChannelCallback(Object tag) {
        for (Map<Object, ChannelCallback> callbacks : channelCallbacks.values()) {
            callbacks.remove(tag);
        }
    }

    /**
     * A null tag clears every registry for every runtime, so a callback added with a null tag
     * cannot be removed on its own this way.
     */
    public synchronized void removeTargetCallbacks(Object tag) {
        if (tag == null) {
            webMessageCallbacks.clear();
            evaluateJavascriptCallbacks.clear();
            appMessageCallbacks.clear();
            workerUninstallCallbacks.clear();
            channelCallbacks.clear();
        } else {
            // Otherwise the tag is removed from all five registries across all runtime ids.
            removeWebMessageCallback(tag);
            removeEvaluateJavascriptCallback(tag);
            removeAppMessageCallback(tag);
            removeWorkerUninstallCallback(tag);
            removeChannelCallback(tag);
        }
    }
}
