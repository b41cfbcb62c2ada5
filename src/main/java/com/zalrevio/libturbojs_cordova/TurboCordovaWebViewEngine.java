/*
 * Implements the Cordova engine interface with no browser behind it, so plugins can run without a
 * page. Nothing loads or navigates, and every script Cordova wants run goes to the
 * TurboEvaluateJavascriptCallback. init registers two bridge modes on the native-to-JS queue and
 * builds the CordovaBridge that the owner reads through getBridge.
 */
package com.zalrevio.libturbojs_cordova;

import android.content.Context;
import android.view.View;
import android.webkit.ValueCallback;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.ICordovaCookieManager;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;

public class TurboCordovaWebViewEngine implements CordovaWebViewEngine {
    private final Context context;
    private final TurboEvaluateJavascriptCallback evaluateJavascriptCallback;
    /**
     * Built in init; null before it.
     */
    private CordovaBridge bridge;
    private CordovaWebView parentWebView;
    private View webView;

    public TurboCordovaWebViewEngine(Context context, TurboEvaluateJavascriptCallback turboEvaluateJavascriptCallback) {
        this.context = context;
        this.evaluateJavascriptCallback = turboEvaluateJavascriptCallback;
    }

    public CordovaBridge getBridge() {
        return bridge;
    }

    @Override
    public void init(CordovaWebView parentWebView, CordovaInterface cordova, Client client,
                     CordovaResourceApi resourceApi, PluginManager pluginManager,
                     NativeToJsMessageQueue nativeToJsMessageQueue) {

        // Store for future reference
        this.parentWebView = parentWebView;

        // A plain View returned by getView; it renders nothing.
        this.webView = new View(context);

        // The online-events mode ignores network changes and runs its tasks on the Cordova
        // activity's UI thread.
        nativeToJsMessageQueue.addBridgeMode(new NativeToJsMessageQueue.OnlineEventsBridgeMode(new NativeToJsMessageQueue.OnlineEventsBridgeMode.OnlineEventsBridgeModeDelegate() {
            @Override
            public void setNetworkAvailable(boolean value) {
            }

            @Override
            public void runOnUiThread(Runnable r) {
                cordova.getActivity().runOnUiThread(r);
            }
        }));
        // The eval mode pops and encodes queued messages itself and passes the script to the
        // callback instead of evaluating it in a page; a null pop means nothing was queued.
        nativeToJsMessageQueue.addBridgeMode(new NativeToJsMessageQueue.EvalBridgeMode(this, cordova) {
            @Override
            public void onNativeToJsMessageAvailable(NativeToJsMessageQueue queue) {
                String js = queue.popAndEncodeAsJs();
                if (js != null) {
                    evaluateJavascriptCallback.evaluateJavascript(js);
                }
            }
        });
        // Created after both modes are added, from the plugin manager and queue that Cordova
        // passes in.
        bridge = new CordovaBridge(pluginManager, nativeToJsMessageQueue);
    }

    @Override
    public CordovaWebView getCordovaWebView() {
        return this.parentWebView;
    }

    @Override
    public View getView() {
        return this.webView;
    }

    @Override
    public boolean canGoBack() {
        // With no history kept, back navigation always reports false.
        return false;
    }

    @Override
    public void clearCache() {
    }

    @Override
    public void clearHistory() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public ICordovaCookieManager getCookieManager() {
        return null;
    }

    @Override
    public String getUrl() {
        return null;
    }

    @Override
    public boolean goBack() {
        return false;
    }

    @Override
    public void evaluateJavascript(String js, ValueCallback<String> callback) {
        // The script goes to the callback only; the ValueCallback is never called, so callers get
        // no result back.
        evaluateJavascriptCallback.evaluateJavascript(js);
    }

    @Override
    public void setPaused(boolean value) {
    }

    @Override
    public void loadUrl(String url, boolean clearNavigationStack) {
    }

    @Override
    public void stopLoading() {
    }
}
