/*
 * Hosts the Cordova web app and manages its splash screen, load-error page and a running average
 * of startup time. onCreate registers for EventBus, reads prefs, detects the optional MPaaS helper
 * by reflection, opens the splash with its timers, builds the web view and then loads the launch
 * URL. The composite `subscribe` holds the timers and the load work, and it is cleared when the
 * splash closes or the user reloads. Page callbacks arriving through onMessage, and CoreEvent code
 * 100 arriving through EventBus, switch the error view and record the startup time. Pages can call
 * setUnFireEvent through the "fireAndroid" bridge.
 */
package com.zalrevio.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.zalrevio.core.R;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.DaemonAtyHelper;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class DaemonActivity extends CordovaActivity {
    /**
     * clear() cancels pending timers but keeps the container usable, while dispose() in onDestroy
     * also makes it dispose anything added later.
     */
    private final CompositeDisposable subscribe = new CompositeDisposable();

    /**
     * Read only when the splash opens. When true it enables the close and reload timers and skips
     * checkWebFinish.
     */
    private boolean notCheckSplashScreen;
    /**
     * Makes only the first finish or error of a load run the splash check; the reload button
     * resets it.
     */
    private boolean isPageFinished;

    private boolean useErrorPage;
    private View loadErrorView;

    private AppPrefs appPrefs;
    private boolean hasPaaS;

    /**
     * Time the splash opened. Zero means no startup measurement is pending.
     */
    private long mStartTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);

        appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
        useErrorPage = ResFinder.bool(this, "USE_ERROR_PAGE");

        // checkPaas runs first because openSplash and initView (through checkNetwork) read
        // hasPaaS, and preCordovaLoad runs last because it needs appView.
        checkPaas();
        openSplash();
        initView();
        preCordovaLoad();
    }

    private void checkPaas() {
        try {
            // Only the class's presence is tested; if it is missing, hasPaaS stays false.
            Class.forName("com.zalrevio.mpaas.MPaaSHelper");
            hasPaaS = true;
        } catch (Exception e) {
            Timber.d("not install MPaaSHelper");
        }
    }

    private void openSplash() {
        // Without a splash, mStartTime stays 0 and no startup time is recorded.
        if (!appPrefs.isOpenSplash()) return;

        notCheckSplashScreen = ResFinder.bool(this, "NOT_CHECK_SPLASH_SCREEN");
        startCloseSplashTimer();
        SplashActivity.start(this, false);
        mStartTime = System.currentTimeMillis();
    }


    private void initView() {
        SystemHelper.autoSetWebViewEngine(preferences);
        appView = makeWebView();
        appView.getView().setId(ResFinder.generateViewId());


        // 读取配置的缩放比例，并用于配置界面
        int webTextZoom = appPrefs.getWebTextZoom();
        // Zero or a negative value means no zoom is configured, so the WebView default is kept.
        if (webTextZoom > 0) {
            try {
                SystemHelper.setWebTextZoom(appView.getView(), webTextZoom);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // -1 is MATCH_PARENT.
        setContentView(appView.getView(), new FrameLayout.LayoutParams(-1, -1));
        // Added after the web view so the error layer draws on top of it.
        setLoadErrorView();

        if (!appView.isInitialized()) appView.init(cordovaInterface, pluginEntries, preferences);

        cordovaInterface.onCordovaInit(appView.getPluginManager());

        // Route the volume keys to STREAM_MUSIC when the config preferences ask for "media".
        String volumePref = preferences.getString("DefaultVolumeStream", "").toLowerCase(Locale.ENGLISH);
        if ("media".equals(volumePref)) setVolumeControlStream(AudioManager.STREAM_MUSIC);

        appView.getView().requestFocusFromTouch();

        SystemHelper.setWebChromeClient(appView.getView());
    }

    @Override
    protected CordovaWebView makeWebView() {
        CordovaWebView android = super.makeWebView();
        // The engine view's concrete type isn't known here, so the method is found by reflection;
        // if that fails, the bridge is missing and the failure is only logged.
        final View webView = android.getEngine().getView();
        try {
            //noinspection JavaReflectionMemberAccess
            Method method = webView.getClass().getMethod("addJavascriptInterface", Object.class, String.class);
            // Exposes this activity to pages as window.fireAndroid; only @JavascriptInterface
            // methods are callable from there.
            method.invoke(webView, this, "fireAndroid");
        } catch (Exception e) {
            Timber.d(e);
        }
        return android;
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void setUnFireEvent(String event) {
        Timber.d("setUnFireEvent: %s", event);
        // The page-supplied name goes out as the extra argument of a code 1300 event.
        CoreEvent.post(1300, "device_ready_timeout", event);
    }

    private void setLoadErrorView() {
        if (!useErrorPage) return;
        loadErrorView = LayoutInflater.from(this).inflate(R.layout.layout_load_error, null);
        addContentView(loadErrorView, new FrameLayout.LayoutParams(-1, -1));

        checkNetwork();

        View reloadView = findViewById(R.id.btn_reload);
        reloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posted before the network check, so taps made offline are counted too.
                CoreEvent.post(1300, "user_click_reload_in_error_page");

                if (!SystemHelper.isNetworkValid(DaemonActivity.this)) return;

                try {
                    isPageFinished = false;
                    // Reflection again, because the engine view type is unknown.
                    Method reload = appView.getView().getClass().getMethod("reload");
                    reload.invoke(appView.getView());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Cancels the previous splash timers before new ones start, so a stale
                // timeoutClose or reload cannot fire during the new load.
                subscribe.clear();
                startCloseSplashTimer();
                SplashActivity.start(DaemonActivity.this, true);
                setErrorViewStatus(View.GONE);
            }
        });
    }

    private void checkNetwork() {
        // Without MPaaS, the network check at cold start does not touch the error view.
        if (!hasPaaS) return;

        if (SystemHelper.isNetworkValid(this)) {
            setErrorViewStatus(View.GONE);
        } else {
            setErrorViewStatus(View.VISIBLE);
            CoreEvent.post(1300, "no_network_when_app_cold_start");
        }
    }

    private void setErrorViewStatus(int status) {
        if (!useErrorPage) return;
        // loadErrorView stays null when the error page is disabled.
        if (loadErrorView != null) {
            loadErrorView.setVisibility(status);
        }
    }


    private void preCordovaLoad() {
        try {
            Class<?> mPaas = Class.forName("com.zalrevio.mpaas.MPaaSHelper");
            Method preCordovaLoad = mPaas.getMethod("preCordovaLoad", Activity.class);
            // Called as a static method. A missing class or method, or an exception it throws,
            // lands in catch, and finally loads the URL in every case.
            preCordovaLoad.invoke(null, this);
        } catch (Exception e) {
            Timber.d("not found preCordovaLoad");
        } finally {
            DaemonAtyHelper.loadUrl(this, launchUrl, subscribe);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 10501) {
            if (resultCode == RESULT_OK) {
                DaemonAtyHelper.priorityPermissions(this, subscribe, preferences.getAll());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 10501) {
            // The first denied permission posts one failure event and stops; empty results post
            // nothing.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    CoreEvent.post(1200, "权限获取失败");
                    return;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering and disposing before super stops events and timers from reaching appView
        // after teardown.
        EventBus.getDefault().unregister(this);
        subscribe.dispose();
        super.onDestroy();
    }

    @Override
    public Object onMessage(String id, Object data) {
        switch (id) {
            case "onReceivedError":
                // With the error page enabled, super.onMessage is skipped for this message.
                if (useErrorPage) {
                    setErrorViewStatus(View.VISIBLE);
                    return null;
                }
                // without the error page, an error is handled like a finished page

            case "onPageFinished":
                if (!isPageFinished) {
                    if (!notCheckSplashScreen)
                        DaemonAtyHelper.checkWebFinish(appView.getView(), subscribe);
                    // Runs once per load, because isPageFinished then skips this block until a
                    // reload resets it.
                    appView.getView().setBackgroundColor(Color.WHITE);
                    isPageFinished = true;
                }
                break;
        }
        return super.onMessage(id, data);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCoreEvent(CoreEvent event) {
        switch (event.code) {
            case 100:
                switch (event.firstArg()) {
                    // Posted by the close timer in startCloseSplashTimer.
                    case "timeoutClose":
                        setErrorViewStatus(View.VISIBLE);
                        break;

                    case "checkClose":
                    case "userClose":
                        // Stops the timeout and reload timers once the splash has closed.
                        subscribe.clear();
                        // Only the first close after openSplash counts, because mStartTime is
                        // zeroed right after.
                        if (mStartTime == 0) return;

                        int u = (int) (System.currentTimeMillis() - mStartTime);
                        mStartTime = 0;
                        int lastStartUpTime = PrefsHelper.getPrefs(AppPrefs.class).getStartUpTime();
                        // Halves toward the newest value: with a stored 8000 ms and a new 12000
                        // ms, it stores 10000; the first measurement is stored as is.
                        int startupTime = lastStartUpTime > 0 ? (lastStartUpTime + u) / 2 : u;
                        PrefsHelper.getPrefs(AppPrefs.class).setStartUpTime(startupTime);
                        break;
                }
                break;
        }
    }

    private void startCloseSplashTimer() {
        if (notCheckSplashScreen) {
            int startupTime = PrefsHelper.getPrefs(AppPrefs.class).getStartUpTime();
            // Example: a stored 18000 ms gives a 25 s close timeout; anything at or below 15000
            // gives 20 s.
            int closeDelay = startupTime > 15000 ? 25 : 20;
            Disposable subscribe = Observable.timer(closeDelay, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            CoreEvent.post(100, "timeoutClose");
                        }
                    });
            this.subscribe.add(subscribe);
            // Example: 6000 ms becomes 8000 and is raised to a 10000 ms delay, and 14000 ms gives
            // 16000 ms. A value of 0 or at least 16000 skips the reload timer.
            if (hasPaaS && startupTime > 0 && startupTime < 16000) {
                startupTime += 2000;
                int delay = startupTime < 10000 ? 10000 : startupTime;
                Disposable subscribe2 = Observable.timer(delay, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {
                                CoreEvent.post(1300, "reload_by_timeout");
                                // Reloads whatever URL the engine currently shows.
                                appView.getEngine().getCordovaWebView().loadUrlIntoView(appView.getEngine().getUrl(), false);
                            }
                        });
                this.subscribe.add(subscribe2);
            }

        }
    }
}
