package com.zalrevio.plugin.cordova_webview;

/**
 * Page events that the web view clients pass to the screen hosting the page.
 */
public interface ClientInterface {
    void onReceivedError(int errorCode, String description, String failingUrl);

    void onPageFinished(String url);

    void onReceivedTitle(String title);

    void onProgressChanged(int progress);

    void onWebImageLongClick(String extra);
}
