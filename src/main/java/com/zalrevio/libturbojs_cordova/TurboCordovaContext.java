/*
 * Sets up a Cordova plugin environment without a browser page. It reads config.xml preferences and
 * plugin entries from the given parser and backs the Cordova interface with a cached thread pool.
 * Its engine and web view route outgoing script to the supplied callback.
 */
package com.zalrevio.libturbojs_cordova;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.Executors;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginEntry;
import org.xmlpull.v1.XmlPullParser;

public class TurboCordovaContext {
    private final TurboCordovaWebView cordovaWebView;
    private final TurboCordovaWebViewEngine cordovaWebViewEngine;

    public TurboCordovaContext(Context context, XmlPullParser parser, TurboEvaluateJavascriptCallback turboEvaluateJavascriptCallback) {
        ConfigXmlParser configXmlParser = new ConfigXmlParser();
        configXmlParser.parse(parser);
        CordovaPreferences preferences = configXmlParser.getPreferences();
        ArrayList<PluginEntry> pluginEntries = configXmlParser.getPluginEntries();
        TurboCordovaInterface cordovaInterface = new TurboCordovaInterface(context, Executors.newCachedThreadPool());
        // The engine is built first because the web view is created from it; the web view is then
        // initialised with the parsed plugins and preferences.
        cordovaWebViewEngine = new TurboCordovaWebViewEngine(context, turboEvaluateJavascriptCallback);
        cordovaWebView = new TurboCordovaWebView(context, cordovaWebViewEngine, turboEvaluateJavascriptCallback);
        cordovaWebView.init(cordovaInterface, pluginEntries, preferences);
    }

    public CordovaBridge getBridge() {
        // Null until the engine has been initialised and has built its bridge.
        return cordovaWebViewEngine != null ? cordovaWebViewEngine.getBridge() : null;
    }

    public void destroy() {
        if (cordovaWebView != null) {
            cordovaWebView.handleDestroy();
        }
    }
}
