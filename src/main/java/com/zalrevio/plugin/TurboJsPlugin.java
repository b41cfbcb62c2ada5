/*
 * Wraps a TurboWebWorker bound to the app's WebView. It is created in initialize only when the
 * Cordova view is an Android WebView, answers the bindWebViewId action, and is destroyed with the
 * plugin.
 */
package com.zalrevio.plugin;

import android.webkit.WebView;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.libturbojs.TurboWebWorker;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class TurboJsPlugin extends BaseCordovaPlugin {
    private TurboWebWorker turboWebWorker;
    /**
     * @param cordova 包含插件运行所需的 Activity 和线程对象
     * @param webView   CordovaWebView 实例表示应用程序的 WebView
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // For a non-WebView view the field stays null, and bindWebViewId still returns true
        // without calling the callback.
        if (webView.getView() instanceof WebView) {
            turboWebWorker = new TurboWebWorker((WebView) webView.getView());
        }
    }


    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        if ("bindWebViewId".equals(action)) {
            if (turboWebWorker != null) {
                // The callback is answered asynchronously with whatever getWebViewInfo hands to
                // success.
                turboWebWorker.getWebViewInfo(callback::success);
            }
            return true;
        }
        // Any other action is left to the base class.
        return super.onExecute(action, args, callback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (turboWebWorker != null) {
            turboWebWorker.destroy();
        }
    }
}
