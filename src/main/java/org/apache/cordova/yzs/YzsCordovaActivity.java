/*
 * Builds the Cordova web view in onCreateView and tracks the page's load state from Cordova's page
 * messages. When the engine is the system web view engine, it installs a web view client that also
 * calls initSystemWebViewClientCallBack on every history update, and it posts each vertical scroll
 * offset to the plugins as "onScrollChanged". pageState becomes "started" on each page start and
 * "error" on an error. It becomes "finished" only if no error was recorded since the last start,
 * so an error state lasts until the next start. reload loads the current URL again without
 * recreating plugins.
 */
package org.apache.cordova.yzs;

import android.os.Bundle;
import android.os.Message;
import android.webkit.WebView;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * Web page host of the app: builds the Cordova web view in onCreateView, keeps the page state
 * (PAGE_STATE value) from Cordova's page messages, and reports scroll and history changes.
 */
public class YzsCordovaActivity extends CordovaActivity {
    protected SystemWebView mSystemWebView;
    /**
     * Starts as "started" so that no page is treated as finished before its first message arrives.
     */
    protected int pageState = PAGE_STATE.ON_PAGE_STARTED.value();

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        init();
        CordovaWebViewEngine engine = appView.getEngine();
        // With any other engine or view, no client or scroll listener is installed and
        // mSystemWebView stays null.
        if (engine instanceof SystemWebViewEngine && engine.getView() instanceof SystemWebView) {
            mSystemWebView = (SystemWebView) engine.getView();
            // Subclasses SystemWebViewClient so Cordova's own handling runs through the super
            // calls.
            mSystemWebView.setWebViewClient(new SystemWebViewClient((SystemWebViewEngine) engine) {
                @Override
                public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                    super.doUpdateVisitedHistory(view, url, isReload);
                    initSystemWebViewClientCallBack(view, url);
                }
            });
            mSystemWebView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                if (appView != null && appView.getPluginManager() != null) {
                    appView.getPluginManager().postMessage("onScrollChanged", scrollY);
                }
            });
        }
    }

    /**
     * Called on every history change of the system web view, including in-page navigation.
     */
    protected void initSystemWebViewClientCallBack(WebView view, String url) {
    }

    @Override
    public void handleMessage(Message msg) {
    }

    public void reload() {
        if (appView != null) {
            // false keeps the existing plugins, unlike loadUrl, which recreates them.
            appView.loadUrlIntoView(appView.getUrl(), false);
        }
    }

    @Override
    public Object onMessage(String id, Object data) {
        if ("onPageStarted".equals(id)) {
            pageState = PAGE_STATE.ON_PAGE_STARTED.value();
        } else if ("onPageFinished".equals(id)) {
            if (pageState != PAGE_STATE.ON_RECEIVED_ERROR.value()) {
                pageState = PAGE_STATE.ON_PAGE_FINISHED.value();
            }
        } else if ("onReceivedError".equals(id)) {
            pageState = PAGE_STATE.ON_RECEIVED_ERROR.value();
        }
        // Every message, including the page-state ones, still reaches the base handling, so "exit"
        // keeps working.
        return super.onMessage(id, data);
    }
}
