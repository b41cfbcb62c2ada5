/*
 * Hosts a Cordova web app inside the app's base activity and forwards Android lifecycle, intent,
 * activity-result, permission and configuration events to the Cordova web view and its interface
 * object. onCreate reads config.xml preferences and plugin entries, builds the
 * CordovaInterfaceImpl and restores its saved state, and only then runs the base onCreate. init
 * then creates the web view, makes it the content view, initialises it with those preferences and
 * plugins, and hands its plugin manager to the interface. loadUrl runs init lazily, so the
 * lifecycle forwards that touch appView first check it for null. Plugin messages come back through
 * onMessage, which subclasses override and chain to.
 */
package org.apache.cordova.yzs;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalrevio.mobileplatform.activity.SoftBaseActivity;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginEntry;
import org.json.JSONException;

/**
 * Cordova's CordovaActivity on top of SoftBaseActivity, so a web app gets the app's head view,
 * handler and base behaviour. The web view goes into the content area below the head view.
 */
public abstract class CordovaActivity extends SoftBaseActivity {
    /**
     * Log tag used when a permission result cannot be passed to the plugins.
     */
    public static String TAG = "CordovaActivity";

    /**
     * Stays null until init runs, either from a subclass or lazily from loadUrl.
     */
    protected CordovaWebView appView;
    /**
     * Passed to handlePause and handleResume, and reread from the KeepRunning preference on every
     * loadUrl, where it defaults to true.
     */
    protected boolean keepRunning = true;
    /**
     * Set by loadConfig. It is replaced with empty preferences in onCreate if an overriding
     * loadConfig leaves it null.
     */
    protected CordovaPreferences preferences;
    protected String launchUrl;
    protected ArrayList<PluginEntry> pluginEntries;
    /**
     * Created in onCreate before the base class runs. It receives activity results, permission
     * results and saved state from this activity.
     */
    protected CordovaInterfaceImpl cordovaInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // loadConfig can be overridden, so the two null checks after it guarantee non-null
        // preferences and a non-null plugin list for the log level call and for init.
        loadConfig();
        if (preferences == null) {
            preferences = new CordovaPreferences();
        }
        if (pluginEntries == null) {
            pluginEntries = new ArrayList<>();
        }
        // When config.xml has no loglevel preference, logging stays at ERROR.
        LOG.setLogLevel(preferences.getString("loglevel", "ERROR"));
        // Made before super.onCreate, which calls onCreateView where subclasses build the web view.
        cordovaInterface = makeCordovaInterface();
        // Restoring here, before super.onCreate, gives the interface its saved state back before
        // any web view is built.
        if (savedInstanceState != null) {
            cordovaInterface.restoreInstanceState(savedInstanceState);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * The steps must run in this order: create the web view, put it in the layout, initialise it
     * only if not already initialised, then give the plugin manager to the interface. Every call
     * builds a new web view and replaces the content view.
     */
    protected void init() {
        appView = makeWebView();
        createViews();
        if (!appView.isInitialized()) {
            appView.init(cordovaInterface, pluginEntries, preferences);
        }
        cordovaInterface.onCordovaInit(appView.getPluginManager());
        // Lowercasing with Locale.ENGLISH lets "Media" or "MEDIA" match without locale-specific
        // case rules. The empty default never matches, so the volume stream is left unchanged.
        if ("media".equals(preferences.getString("DefaultVolumeStream", "").toLowerCase(Locale.ENGLISH))) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * Attaches the launching intent's extras to the preferences read from config.xml, then takes
     * the launch URL and plugin entries from the same parse.
     */
    protected void loadConfig() {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        preferences = parser.getPreferences();
        preferences.setPreferencesBundle(getIntent().getExtras());
        launchUrl = parser.getLaunchUrl();
        pluginEntries = parser.getPluginEntries();
    }

    protected void createViews() {
        // The web view fills its parent in both directions and becomes the whole content view.
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(appView.getView());
        // The colour is applied only when the preference exists, so the opaque-black fallback is
        // used only if the stored value cannot be read.
        if (preferences.contains("BackgroundColor")) {
            appView.getView().setBackgroundColor(preferences.getInteger("BackgroundColor", 0xFF000000));
        }
        // Gives the web view focus even in touch mode, so key input reaches the page.
        appView.getView().requestFocusFromTouch();
    }

    /**
     * Factory hooks that subclasses can override to supply a different web view or engine. The
     * engine is chosen from the preferences loaded earlier.
     */
    protected CordovaWebView makeWebView() {
        return new CordovaWebViewImpl(makeWebViewEngine());
    }

    protected CordovaWebViewEngine makeWebViewEngine() {
        return CordovaWebViewImpl.createEngine(this, preferences);
    }

    /**
     * This anonymous subclass routes plugin messages to the activity's own onMessage, so subclass
     * overrides see them too.
     */
    protected CordovaInterfaceImpl makeCordovaInterface() {
        return new CordovaInterfaceImpl(this) {
            @Override
            public Object onMessage(String id, Object data) {
                return CordovaActivity.this.onMessage(id, data);
            }
        };
    }

    /**
     * The first call builds the web view. Later calls reuse it and only reread KeepRunning.
     */
    public void loadUrl(String url) {
        if (appView == null) {
            init();
        }
        keepRunning = preferences.getBoolean("KeepRunning", true);
        // Passing true asks Cordova to recreate the plugins for the new page.
        appView.loadUrlIntoView(url, true);
    }

    /**
     * Messages the plugin manager passes up: "exit" closes the page.
     */
    public Object onMessage(String id, Object data) {
        // Returns null for every id. Only "exit" has an effect.
        if ("exit".equals(id)) {
            finish();
        }
        return null;
    }

    @Override
    protected void onPause() {
        // The base class handles the pause first, then the web view pauses. keepRunning decides
        // whether the page keeps running in the background.
        super.onPause();
        if (appView != null) {
            appView.handlePause(keepRunning);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (appView != null) {
            appView.onNewIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (appView != null) {
            appView.handleResume(keepRunning);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (appView != null) {
            appView.handleStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (appView != null) {
            appView.handleStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (appView != null) {
            appView.handleDestroy();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // The request code is recorded before the activity starts, so
        // cordovaInterface.onActivityResult can match the returning result to it.
        cordovaInterface.setActivityResultRequestCode(requestCode);
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        cordovaInterface.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The interface writes its state first, so that state is already in outState when the base
        // class saves the bundle.
        cordovaInterface.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The plugin manager can be null, so both checks are needed before forwarding the new
        // configuration.
        if (appView != null && appView.getPluginManager() != null) {
            appView.getPluginManager().onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A JSONException is only logged here, so a bad permission callback does not end the
        // activity.
        try {
            cordovaInterface.onRequestPermissionResult(requestCode, permissions, grantResults);
        } catch (JSONException e) {
            LOG.d(TAG, "JSONException: Parameters fed into the method are not valid");
        }
    }
}
