/*
 * Acts as Cordova's web view for a Turbo runtime. init builds the plugin manager, resource API and
 * native-to-JS message queue, gives them to the engine and then starts the plugins. Navigation,
 * history, cache and view calls pass straight to the engine. Lifecycle calls go to the plugin
 * manager, and pause and resume also toggle the engine. Until init runs, pluginManager,
 * resourceApi and nativeToJsMessageQueue are null, so the methods that use them need init first.
 */
package com.zalrevio.libturbojs_cordova;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CoreAndroid;
import org.apache.cordova.ICordovaCookieManager;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;

/**
 * The Cordova web view of a Turbo runtime: it owns the plugin manager and the native-to-JS queue
 * like Cordova's CordovaWebViewImpl, but has no page; "javascript:" URLs go to the callback.
 */
public class TurboCordovaWebView implements CordovaWebView {
    private final Context context;
    private final CordovaWebViewEngine engine;
    private final TurboEvaluateJavascriptCallback evaluateJavascriptCallback;
    /**
     * Holds the key codes passed to setButtonPlumbedToJs with override true. As a HashSet it keeps
     * one entry per code, and removing an absent code does nothing.
     */
    private final Set<Integer> boundKeyCodes = new HashSet<>();
    /**
     * Set only by init, so isInitialized reads a null here as not yet initialised.
     */
    private CordovaInterface cordova;
    private CordovaPreferences preferences;
    private PluginManager pluginManager;
    private CordovaResourceApi resourceApi;
    private NativeToJsMessageQueue nativeToJsMessageQueue;

    public TurboCordovaWebView(Context context, CordovaWebViewEngine engine, TurboEvaluateJavascriptCallback evaluateJavascriptCallback) {
        this.context = context;
        this.engine = engine;
        this.evaluateJavascriptCallback = evaluateJavascriptCallback;
    }

    @Override
    public void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences) {
        this.cordova = cordova;
        this.preferences = preferences;
        pluginManager = new PluginManager(this, cordova, pluginEntries);
        resourceApi = new CordovaResourceApi(context, pluginManager);
        nativeToJsMessageQueue = new NativeToJsMessageQueue();
        // Same bridge mode numbering as CordovaWebViewImpl; the engine adds online-events and eval.
        nativeToJsMessageQueue.addBridgeMode(new NativeToJsMessageQueue.NoOpBridgeMode());
        nativeToJsMessageQueue.addBridgeMode(new NativeToJsMessageQueue.LoadUrlBridgeMode(engine, cordova));
        // Runs after both bridge modes are registered and before pluginManager.init, so the queue
        // and engine are complete before any plugin starts. No engine client is passed.
        engine.init(this, cordova, null, resourceApi, pluginManager, nativeToJsMessageQueue);
        // Registered by class name only, so the manager has this entry before init runs.
        pluginManager.addService(CoreAndroid.PLUGIN_NAME, "org.apache.cordova.CoreAndroid");
        pluginManager.init();
    }

    @Override
    public boolean isInitialized() {
        return cordova != null;
    }

    @Override
    public View getView() {
        return engine.getView();
    }

    @Override
    public void loadUrlIntoView(String url, boolean recreatePlugins) {
        // A "javascript:" URL is never navigated. The text after the prefix goes to the callback,
        // so "javascript:foo()" becomes "foo()". Any other URL goes to the engine.
        if (url.startsWith("javascript:")) {
            evaluateJavascriptCallback.evaluateJavascript(url.substring("javascript:".length()));
        } else {
            engine.loadUrl(url, recreatePlugins);
        }
    }

    @Override
    public void loadUrl(String url) {
        loadUrlIntoView(url, true);
    }

    @Override
    public void stopLoading() {
        engine.stopLoading();
    }

    @Override
    public boolean canGoBack() {
        return engine.canGoBack();
    }

    @Override
    public void clearCache() {
        engine.clearCache();
    }

    @Override
    public void clearCache(boolean b) {
        engine.clearCache();
    }

    @Override
    public void clearHistory() {
        engine.clearHistory();
    }

    @Override
    public boolean backHistory() {
        return engine.goBack();
    }

    @Override
    public void handlePause(boolean keepRunning) {
        // Plugins hear the pause first. The engine is paused only when keepRunning is false, so
        // with true it keeps running.
        pluginManager.onPause(keepRunning);
        if (!keepRunning) {
            engine.setPaused(true);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        pluginManager.onNewIntent(intent);
    }

    @Override
    public void handleResume(boolean keepRunning) {
        // Mirrors handlePause in reverse order: the engine is unpaused first, whatever keepRunning
        // is, and then the plugins are told.
        engine.setPaused(false);
        pluginManager.onResume(keepRunning);
    }

    @Override
    public void handleStart() {
        pluginManager.onStart();
    }

    @Override
    public void handleStop() {
        pluginManager.onStop();
    }

    @Override
    public void handleDestroy() {
        // Before init there is nothing to tear down, and pluginManager would still be null.
        if (!isInitialized()) {
            return;
        }
        // Plugins are destroyed while the engine still exists.
        pluginManager.onDestroy();
        engine.destroy();
    }

    @Override
    public void sendJavascript(String statement) {
        // The statement is queued rather than run at once. It reaches the runtime when the queue
        // is flushed through its active bridge mode.
        nativeToJsMessageQueue.addJavaScript(statement);
    }

    @Override
    public void showWebPage(String url, boolean openExternal, boolean clearHistory, Map<String, Object> params) {
        // External URLs open in whatever activity handles ACTION_VIEW, with NEW_TASK because
        // context may not be an Activity. Internal URLs go through loadUrlIntoView with
        // clearHistory as recreatePlugins, so a "javascript:" URL still reaches the callback.
        if (openExternal) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            loadUrlIntoView(url, clearHistory);
        }
    }

    @Override
    public boolean isCustomViewShowing() {
        // With no page, a custom view is never showing, and the two methods below do nothing.
        return false;
    }

    @Override
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
    }

    @Override
    public void hideCustomView() {
    }

    @Override
    public CordovaResourceApi getResourceApi() {
        return resourceApi;
    }

    @Override
    public void setButtonPlumbedToJs(int keyCode, boolean override) {
        if (override) {
            boundKeyCodes.add(keyCode);
        } else {
            boundKeyCodes.remove(keyCode);
        }
    }

    @Override
    public boolean isButtonPlumbedToJs(int keyCode) {
        return boundKeyCodes.contains(keyCode);
    }

    @Override
    public void sendPluginResult(PluginResult cr, String callbackId) {
        // Results are queued in the same way as sendJavascript and drained by the same bridge
        // modes.
        nativeToJsMessageQueue.addPluginResult(cr, callbackId);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CordovaWebViewEngine getEngine() {
        return engine;
    }

    @Override
    public CordovaPreferences getPreferences() {
        return preferences;
    }

    @Override
    public ICordovaCookieManager getCookieManager() {
        return engine.getCookieManager();
    }

    @Override
    public String getUrl() {
        return engine.getUrl();
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public Object postMessage(String id, Object data) {
        return pluginManager.postMessage(id, data);
    }
}
