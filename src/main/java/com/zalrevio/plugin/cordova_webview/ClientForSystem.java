/*
 * Sets up a Cordova system WebView and routes its events to a ClientInterface. init turns on
 * mixed-content compatibility on Lollipop and later, enables zoom when the WebConfig asks for it,
 * and replaces the view's page and chrome clients with subclasses of Cordova's own clients. Each
 * subclass lets the Cordova handler run first and then forwards the event. A long-press listener
 * reports image URLs, and all forwarding is skipped when the interface is null.
 */
package com.zalrevio.plugin.cordova_webview;

import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class ClientForSystem {

    public static void init(CordovaWebView cordovaWebView, final ClientInterface clientInterface, WebConfig config) {
        // The casts here and below assume Cordova is running its system engine; any other engine
        // view fails with a ClassCastException.
        final SystemWebView webView = (SystemWebView) cordovaWebView.getView();
        WebSettings webSettings = webView.getSettings();
        //是否允许混合内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        //是否允许缩放
        if (config.isSupportZoom()) {
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            // Pinch and built-in zoom stay active while the on-screen zoom buttons are hidden.
            webSettings.setDisplayZoomControls(false);
        }

        // Both clients extend Cordova's system clients and call super, so Cordova's own page
        // handling keeps working alongside the forwarding.
        WebViewClient webViewClient = new WebViewClient((SystemWebViewEngine) cordovaWebView.getEngine(), clientInterface);
        webView.setWebViewClient(webViewClient);
        WebChromeClient webChromeClient = new WebChromeClient((SystemWebViewEngine) cordovaWebView.getEngine(), clientInterface);
        webView.setWebChromeClient(webChromeClient);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (clientInterface != null) {
                    WebView.HitTestResult result = webView.getHitTestResult();
                    switch (result.getType()) {
                        case WebView.HitTestResult.IMAGE_TYPE:
                        case WebView.HitTestResult.IMAGE_ANCHOR_TYPE:
                        case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                            // For these image hit types getExtra holds the image URL, which is
                            // handed over; long presses on text or plain links are ignored.
                            clientInterface.onWebImageLongClick(result.getExtra());
                            break;
                    }
                }
                // Returning false leaves the long click unconsumed, so the WebView's default
                // long-press handling still runs.
                return false;
            }
        });
    }

    private static class WebViewClient extends SystemWebViewClient {
        private ClientInterface clientInterface;

        WebViewClient(SystemWebViewEngine parentEngine, ClientInterface clientInterface) {
            super(parentEngine);
            this.clientInterface = clientInterface;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Cordova's handling runs before the interface is told, here and in the other
            // overrides.
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (clientInterface != null) {
                clientInterface.onReceivedError(errorCode, description, failingUrl);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (clientInterface != null) {
                clientInterface.onPageFinished(url);
            }
        }
    }

    private static class WebChromeClient extends SystemWebChromeClient {

        private ClientInterface clientInterface;

        WebChromeClient(SystemWebViewEngine parentEngine, ClientInterface clientInterface) {
            super(parentEngine);
            this.clientInterface = clientInterface;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (clientInterface != null) {
                clientInterface.onReceivedTitle(title);
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (clientInterface != null) {
                clientInterface.onProgressChanged(newProgress);
            }
        }
    }

}
