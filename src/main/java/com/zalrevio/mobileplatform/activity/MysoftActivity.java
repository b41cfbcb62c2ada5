/*
 * Hosts a Cordova web app chosen by an identifier passed in the launching Intent, along with an
 * optional argument string. The identifier selects three things: an xml config resource in
 * loadConfig, a subfolder of the www directory, and an asset zip named after it. load re-extracts
 * that zip when the app's version name differs from the one last recorded or index.html is
 * missing, then loads index.html from disk. initView builds and initialises the web view itself. A
 * later Intent's arguments are forwarded as a JSON event instead of reloading the page.
 */
package com.zalrevio.mobileplatform.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.common.util.PermissionUtil;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;
import com.zalrevio.core.utils.UIToast;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginEntry;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有cordova应用都将使用此activity启动, 可通过MysoftActivity.start传递额外参数.
 * 在Intent Extra中使用sdk_args为key值来传递额外参数.
 */
public class MysoftActivity extends CordovaActivity {

    private static final String EXTRA_IDENTIFIER = "identifier";
    private static final String EXTRA_SDK_ARGS = "sdk_args";
    private String identifier;
    private String sdkArgs;
    private AppPrefs appPrefs;
    private CompositeDisposable subscribe = new CompositeDisposable();

    /**
     * Both extras are read back in onCreate; args may be null and is stored as is.
     */
    public static void start(Context context, String identifier, String args) {
        Intent intent = new Intent(context, MysoftActivity.class);
        intent.putExtra(EXTRA_IDENTIFIER, identifier);
        intent.putExtra(EXTRA_SDK_ARGS, args);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate because CordovaActivity.onCreate calls
        // loadConfig, which needs identifier to pick the config resource.
        identifier = getIntent().getStringExtra(EXTRA_IDENTIFIER);
        sdkArgs = getIntent().getStringExtra(EXTRA_SDK_ARGS);
        super.onCreate(savedInstanceState);
        // Without an identifier there is no config, web folder or zip to use, so the activity
        // closes before touching prefs or views.
        if (TextUtils.isEmpty(identifier)) {
            finish();
            return;
        }
        appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
        appPrefs.setIdentifier(identifier);
        appPrefs.setSdkArgs(sdkArgs);
        SystemHelper.autoSetWebViewEngine(preferences);

        initView();
        load();
        // Asked for only on API 23 and up, where runtime permissions exist; the answer arrives in
        // onRequestPermissionsResult under request code 102.
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Args are posted as event 110 only when non-empty. Text that is not valid JSON is printed
        // and dropped.
        if (intent != null) {
            String args = intent.getStringExtra(EXTRA_SDK_ARGS);
            if (!TextUtils.isEmpty(args)) {
                try {
                    CoreEvent.post(110, new JSONObject(args));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void loadConfig() {
        // Looks for an xml resource named by identifier, first in this class's package and then in
        // the app's package. If neither has it, preferences and pluginEntries are left empty and
        // launchUrl is not set here.
        int id = TextUtils.isEmpty(identifier) ? 0
                : getResources().getIdentifier(identifier, "xml", getClass().getPackage().getName());
        if (id == 0) {
            id = TextUtils.isEmpty(identifier) ? 0
                    : getResources().getIdentifier(identifier, "xml", this.getPackageName());
            if (id == 0) {
                LOG.e(TAG, "res/xml/config.xml is missing!");
                preferences = new CordovaPreferences();
                pluginEntries = new ArrayList<PluginEntry>();
                return;
            }
        }

        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(getResources().getXml(id));
        preferences = parser.getPreferences();
        // Lets preference lookups also see the launching Intent's extras.
        preferences.setPreferencesBundle(getIntent().getExtras());
        launchUrl = parser.getLaunchUrl();
        pluginEntries = parser.getPluginEntries();

    }

    @Override
    public void onDestroy() {
        // Disposing stops a pending extraction from calling loadUrl or finish on a destroyed
        // activity.
        if (subscribe != null) {
            subscribe.dispose();
        }
        super.onDestroy();
    }

    private void initView() {
        appView = makeWebView();
        appView.getView().setId(ResFinder.generateViewId());
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Zero or a negative value means no stored zoom, so the web view keeps its default. A
        // failure while applying the zoom is only printed.
        int textZoom = appPrefs.getWebTextZoom();
        if (textZoom > 0) {
            try {
                SystemHelper.setWebTextZoom(appView.getView(), textZoom);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The wrapper layout is optional. ResFinder returns 0 when it is absent, and the web view
        // becomes the whole content; otherwise the web view goes into the wrapper's view named
        // content.
        int voiceCallLayoutId = ResFinder.layoutId(this, "layout_debug_tools");
        View view;
        if (voiceCallLayoutId == 0) {
            view = appView.getView();
        } else {
            view = LayoutInflater.from(this).inflate(voiceCallLayoutId, null);
            FrameLayout content = (FrameLayout) ResFinder.findViewById(this, view, "content");
            content.addView(appView.getView());
        }
        setContentView(view);
        // Guarded so a web view already initialised is not set up a second time. The plugin
        // manager is handed to cordovaInterface either way.
        if (!appView.isInitialized()) {
            appView.init(cordovaInterface, pluginEntries, preferences);
        }
        cordovaInterface.onCordovaInit(appView.getPluginManager());

        // Wire the hardware volume controls to control media if desired.
        String volumePref = preferences.getString("DefaultVolumeStream", "");
        // Compared in lower case with a fixed locale, so values such as Media also match whatever
        // the device language.
        if ("media".equals(volumePref.toLowerCase(Locale.ENGLISH))) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        appView.getView().requestFocusFromTouch();
    }

    private void load() {
        AppPrefs appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
        String localWebVersion = appPrefs.getLocalWebVersion();
        final String appVersion = SystemHelper.getVersionName(this);
        Log.d("MysoftActivity", "localWebVersion:" + localWebVersion + ", appVersion:" + appVersion);
        final File webDir = new File(FileManager.getWwwDir(this), identifier);
        final File indexFile = new File(webDir, "index.html");
        final String indexUrl = Uri.fromFile(indexFile).toString();
        // Extraction runs when the recorded web version differs from the app's version name or
        // index.html is gone, so an app update and a deleted folder both refresh the files.
        if (!appVersion.equals(localWebVersion) || !indexFile.exists()) {
            subscribe.add(Observable.just(identifier + ".zip")
                    .map(new Function<String, File>() {
                        @Override
                        public File apply(String s) throws Exception {
                            // Runs on the io scheduler, copying the asset zip to the temp folder
                            // first. A copy error is only printed, and the file is still passed
                            // on, so the unzip step decides the outcome.
                            File localFile = new File(FileManager.getTempDir(MysoftActivity.this), s);
                            try {
                                FileManager.copyAssets(MysoftActivity.this, s, localFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return localFile;
                        }
                    })
                    .map(new Function<File, Boolean>() {
                        @Override
                        public Boolean apply(File file) throws Exception {
                            boolean success = FileManager.unZip(file, webDir);
                            // The temporary zip is removed whether or not unzipping succeeded.
                            IOUtils.delFileOrFolder(file);
                            return success;
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean success) {
                            // Back on the main thread, only a successful unzip records the
                            // version, so a failed one is retried on the next launch. On failure
                            // the activity shows a toast and closes.
                            if (success) {
                                appPrefs.setLocalWebVersion(appVersion);
                                loadUrl(indexUrl);
                            } else {
                                UIToast.show("页面不存在");
                                finish();
                            }
                        }
                    }));
        } else {
            // The files are current, so the page loads without extraction.
            loadUrl(indexUrl);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 102) {
            // Only the first result is checked. An empty result array, as when the request is
            // interrupted, shows nothing.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                PermissionUtil.showPermissionTip(this, com.zalrevio.weizhushou.R.string.p_write_ext_tip, true);
            }
        }
    }
}
