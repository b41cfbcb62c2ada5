/*
 * Hosts a Cordova web view in a full-screen activity whose chrome (floating back button, progress
 * view, navigation bar and error page) is driven by a WebConfig passed in the launching intent.
 * onCreate reads that config and lets CordovaActivity call loadConfig, which narrows the plugin
 * list. It then builds the web view, styles the chrome and loads the URL. The engine-specific
 * client reports back through the ClientInterface methods to update the title, progress and error
 * page, and onMessage injects a local cordova.js after each page finishes. Leaving through close,
 * or through back at the start of the web history, posts WebCloseEvent first.
 */
package com.zalrevio.plugin.cordova_webview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zalrevio.bindview.ViewInjector;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebView;

import timber.log.Timber;

public class CordovaWebActivity extends CordovaActivity implements ClientInterface {
    private static final String WEB_CONFIG = "web_config";
    private static final String URL = "url";

    ImageView mFloatBack;
    TextView mTitle;
    ImageView mBack;
    ImageView mClose;
    ProgressBar mProgressBar;
    ProgressView mProgressView;
    LinearLayout mErrorPage;
    FrameLayout mNavBar;
    FrameLayout mWebViewContainer;
    /**
     * Set when a load error shows the error page, so the onPageFinished that follows the failed
     * load leaves that page visible; every onPageFinished clears it.
     */
    private boolean loadError;
    private WebConfig webConfig;
    /**
     * True once cordova.js has been injected into the current page; reset on page start and on
     * manual refresh so each new page gets the script once.
     */
    private boolean isInjectJS = false;

    /**
     * Passes the URL and config as extras; onCreate reads them back and substitutes a default
     * WebConfig when none is given.
     */
    public static void start(Context context, String url, WebConfig webConfig) {
        Intent intent = new Intent(context, CordovaWebActivity.class);
        intent.putExtra(URL, url);
        intent.putExtra(WEB_CONFIG, webConfig);
        context.startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // Detaches the web view from its container before the superclass destroy runs.
        if (mWebViewContainer != null) {
            mWebViewContainer.removeAllViews();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String url = getIntent().getStringExtra("url");
        // The config must be read before super.onCreate, because CordovaActivity.onCreate calls
        // loadConfig, which reads the plugin services from webConfig.
        webConfig = getIntent().getParcelableExtra(WEB_CONFIG);
        if (webConfig == null) {
            webConfig = new WebConfig();
        }
        super.onCreate(savedInstanceState);
        // Populates the view fields, such as mWebViewContainer, that initView and processData
        // read, so it must run before them.
        ViewInjector.inject(this);
        initView();
        processData();
        loadUrl(url);
    }

    @Override
    protected void loadConfig() {
        ConfigXmlParser configXmlParser = new ConfigXmlParser();
        // A bundled xml resource named supper_app replaces the default Cordova config.
        // getIdentifier returns 0 when that resource is absent, and parse(this) then reads the
        // app's standard config.xml.
        int resId = getResources().getIdentifier("supper_app", "xml", getPackageName());
        if (resId == 0) {
            configXmlParser.parse(this);
        } else {
            configXmlParser.parse(getResources().getXml(resId));
        }
        preferences = configXmlParser.getPreferences();
        // Intent extras take precedence over config preferences of the same name.
        preferences.setPreferencesBundle(getIntent().getExtras());
        launchUrl = configXmlParser.getLaunchUrl();
        pluginEntries = configXmlParser.getPluginEntries();
        SystemHelper.autoSetWebViewEngine(preferences);

        // With a service list, only config entries whose service matches one of its names,
        // ignoring case, are kept, in config order. A name listed twice adds the entry twice, and
        // an empty list removes every plugin. Example: config [A, MicCore, B] with list [b,
        // miccore] leaves [MicCore, B].
        List<String> pluginServices = webConfig.getPluginServices();
        if (pluginServices != null) {
            List<PluginEntry> entries = new ArrayList<>();
            for (PluginEntry entry : pluginEntries) {
                PluginEntry pluginEntry = entry;
                // The MicCore entry is rebuilt with onload true so the plugin is created when the
                // web view starts; the else branch does the same when no list is given.
                if ("MicCore".equals(entry.service)) {
                    pluginEntry = new PluginEntry(entry.service, entry.pluginClass, true);
                }
                for (String ps : pluginServices) {
                    if (ps.equalsIgnoreCase(pluginEntry.service)) {
                        entries.add(pluginEntry);
                    }
                }
            }
            pluginEntries.clear();
            pluginEntries.addAll(entries);
        } else {
            for (int i = 0; i < pluginEntries.size(); i++) {
                PluginEntry entry = pluginEntries.get(i);
                if ("MicCore".equals(entry.service)) {
                    PluginEntry pluginEntry = new PluginEntry(entry.service, entry.pluginClass, true);
                    pluginEntries.set(i, pluginEntry);
                }
            }
        }
    }

    private void initView() {
        appView = makeWebView();
        appView.getView().setId(ResFinder.generateViewId());
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The debug layout is used only when that layout resource exists and the service list
        // contains exactly MDebugging, which is case-sensitive, unlike the plugin filter. In that
        // case the web view goes into the layout's content frame instead of straight into the
        // container.
        int layoutId = ResFinder.layoutId(this, "layout_debug_tools");
        if (layoutId != 0 && webConfig.getPluginServices() != null
                && webConfig.getPluginServices().contains("MDebugging")) {
            LayoutInflater mInflater = LayoutInflater.from(this);
            mWebViewContainer.addView(mInflater.inflate(layoutId, null));
            FrameLayout mContentRoot = ResFinder.findViewById(this, "content");
            mContentRoot.addView(appView.getView());
        } else {
            mWebViewContainer.addView(appView.getView());
        }
        // Clients that call back into this activity are attached per engine. The system WebView
        // uses ClientForSystem, while any other engine has ClientForX5.init looked up by name and
        // invoked reflectively. If that lookup fails, the error is only printed and no client is
        // attached.
        if (appView.getView() instanceof SystemWebView) {
            ClientForSystem.init(appView, this, webConfig);
        } else {
            try {
                @SuppressLint("PrivateApi")
                Class<?> clientForX5 = Class.forName("com.zalrevio.plugin.cordova_webview.ClientForX5");
                Method init = clientForX5.getMethod("init", CordovaWebView.class, ClientInterface.class, WebConfig.class);
                init.invoke(null, appView, this, webConfig);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // init hands over the plugin entries and preferences prepared in loadConfig; it is skipped
        // if the view was already initialized.
        if (!appView.isInitialized()) {
            appView.init(cordovaInterface, pluginEntries, preferences);
        }
        cordovaInterface.onCordovaInit(appView.getPluginManager());
        try {
            // Settings are reached by reflection because the view's class depends on the engine.
            // The user agent loses every CordovaWebViewEngine substring and gains a CordovaWebView
            // suffix, so Mozilla/5.0 X CordovaWebViewEngine becomes Mozilla/5.0 X  CordovaWebView.
            // Errors, including an engine without these methods, are only logged.
            Method getSettings = appView.getView().getClass().getMethod("getSettings");
            Object webSettings = getSettings.invoke(appView.getView());
            if (webSettings != null) {
                Method getUserAgentString = webSettings.getClass().getMethod("getUserAgentString");
                Object ua = getUserAgentString.invoke(webSettings);
                Timber.d(ua.toString());
                String expectUA = ua.toString().replaceAll("CordovaWebViewEngine", "");
                Method setUserAgentString = webSettings.getClass().getMethod("setUserAgentString", String.class);
                setUserAgentString.invoke(webSettings, expectUA + " CordovaWebView");
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        appView.getView().requestFocusFromTouch();
    }

    private void tintColor(ImageView view, String color) {
        // mutate keeps the tint from reaching other views that share the same drawable state.
        // parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws on anything else.
        Drawable drawable = view.getDrawable().mutate();
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(Color.parseColor(color)));
        view.setImageDrawable(drawable);
    }

    private void processData() {
        if (webConfig.isShowFloatReturn()) {
            mFloatBack.setVisibility(View.VISIBLE);
            tintColor(mFloatBack, webConfig.getFloatReturnColor());
        }
        // The progress view is shown up front unless the config hides it; onProgressChanged then
        // toggles it.
        if (!webConfig.isProgressHide()) {
            mProgressView.setVisibility(View.VISIBLE);
            mProgressView.setProgressColor(webConfig.getProgressColor());
        }
        WebConfig.NavBar navBar = webConfig.getNavBar();
        // Without a NavBar config the bar is hidden; otherwise its buttons, title and background
        // all come from that config.
        if (navBar == null) {
            mNavBar.setVisibility(View.GONE);
        } else {
            tintColor(mBack, navBar.getBarButtonColor());
            tintColor(mClose, navBar.getBarButtonColor());
            mTitle.setText(navBar.getBarTitle());
            mTitle.setTextSize(navBar.getBarFontSize());
            mTitle.setTextColor(Color.parseColor(navBar.getBarTitleColor()));
            String barColor = navBar.getBarColor();
            // A bar color starting with # is parsed as a color. Any other value is handed to Glide
            // as an image source, and the bitmap becomes the background once it loads, so the bar
            // has no background until then.
            if (barColor.startsWith("#")) {
                mNavBar.setBackgroundColor(Color.parseColor(barColor));
            } else {
                Glide.with(this).asBitmap().load(barColor).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        mNavBar.setBackground(new BitmapDrawable(getResources(), resource));
                    }
                });
            }
        }
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        // The error page only appears when the config allows it, and loadError stops
        // onPageFinished from hiding it right after.
        if (webConfig.isShowLoadFailView()) {
            mErrorPage.setVisibility(View.VISIBLE);
            loadError = true;
        }
    }

    @Override
    public void onPageFinished(String url) {
        // After a failed load the error page stays up; the flag is then cleared so the next
        // finished load hides it.
        if (!loadError) {
            mErrorPage.setVisibility(View.GONE);
        }
        loadError = false;
    }

    @Override
    public void onReceivedTitle(String title) {
        WebConfig.NavBar navBar = webConfig.getNavBar();
        // The page title is used only when the config sets no bar title.
        if (navBar == null || TextUtils.isEmpty(navBar.getBarTitle())) {
            mTitle.setText(title);
        }
    }

    @Override
    public void onProgressChanged(int progress) {
        if (mProgressView != null && !webConfig.isProgressHide()) {
            // At 100 the view is hidden. Any lower value reshows it if it was hidden and then sets
            // the value, so 30 after an earlier finished load shows the view again at 30.
            if (progress == 100) {
                mProgressView.setVisibility(View.GONE);
            } else {
                if (mProgressView.getVisibility() == View.GONE) {
                    mProgressView.setVisibility(View.VISIBLE);
                }
                mProgressView.setProgress(progress);
            }
        }
    }


    @Override
    public void onWebImageLongClick(String extra) {
        // Asks for confirmation first; only the positive button passes extra and mProgressBar to
        // WebUtils.saveImage.
        new AlertDialog.Builder(this).setMessage("保存图片到相册？").setNegativeButton(
                "取消",
                null
        ).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WebUtils.saveImage(CordovaWebActivity.this, mProgressBar, extra);
            }
        }).show();
    }

    /**
     * Handles chrome actions by name; unknown names do nothing. close posts WebCloseEvent and
     * finishes regardless of history, while back and float_back go through onBackPressed.
     */
    public void onClick(String action) {
        switch (action) {
            case "back":
            case "float_back":
                onBackPressed();
                break;
            case "close":
                WebCloseEvent.post(null);
                finish();
                break;
            case "error_check_network":
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            // Resetting both flags lets the reload hide the error page on success and inject
            // cordova.js again.
            case "error_refresh_page":
                loadError = false;
                isInjectJS = false;
                appView.loadUrl(appView.getUrl());
                break;
        }
    }

    @Override
    public void onBackPressed() {
        CordovaWebViewEngine webViewEngine = appView.getEngine();
        // Web history is walked first; only at its start is WebCloseEvent posted and the activity
        // left.
        if (webViewEngine != null && webViewEngine.canGoBack()) {
            webViewEngine.goBack();
        } else {
            WebCloseEvent.post(null);
            super.onBackPressed();
        }
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Each onPageStarted message re-arms the injection for the page that follows.
        if ("onPageStarted".equals(id)) {
            isInjectJS = false;
        }
        if ("onPageFinished".equals(id) && !isInjectJS) {
            // Inject the local cordova.js once per page load
            String prefix = "/app_web";
            // The script source is the prefix joined to the files-dir path: with a files dir of
            // /data/x/files it is /app_web/data/x/files/cordova_webview_resources/cordova.js.
            File docDir = new File(getFilesDir(), "cordova_webview_resources");
            String path = docDir.getPath();
            String js = String.format(Locale.getDefault(), "var s=document.createElement('script');s.src='%s%s/cordova.js';document.head.appendChild(s);", prefix, path);
            appView.getEngine().evaluateJavascript(js, null);
            isInjectJS = true;
        }
        // Every message, including the two handled above, still reaches the superclass.
        return super.onMessage(id, data);
    }
}
