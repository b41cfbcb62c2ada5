package com.zalrevio.core.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalrevio.core.base.CoreEvent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import org.apache.cordova.CordovaActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Steps of DaemonActivity: loading the start page, asking for the permissions the config marks
 * as needed up front, and closing the splash once the page has rendered.
 */
public class DaemonAtyHelper {

    public static void loadUrl(CordovaActivity activity, String launchUrl, CompositeDisposable subscribe) {
        activity.loadUrl(launchUrl);
    }

    /**
     * Requests (request code 10501) the permissions listed, comma separated, in the config
     * preference "PriorityPermissions" that are not granted yet.
     */
    public static void priorityPermissions(Activity activity, CompositeDisposable subscribe, Map<String, String> preferences) {
        String value = preferences == null ? null : preferences.get("prioritypermissions");
        if (TextUtils.isEmpty(value)) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : value.split(",")) {
            permission = permission.trim();
            if (!permission.isEmpty() && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 10501);
        }
    }

    /**
     * Polls the web view every 200 ms until it reports full progress, then posts the splash
     * "checkClose" event (code 100).
     */
    public static void checkWebFinish(final View webView, final CompositeDisposable subscribe) {
        subscribe.add(Observable.interval(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(tick -> getProgress(webView) >= 100)
                .take(1)
                .subscribe(tick -> CoreEvent.post(100, "checkClose")));
    }

    private static int getProgress(View webView) {
        try {
            return (Integer) webView.getClass().getMethod("getProgress").invoke(webView);
        } catch (Exception e) {
            return 100;
        }
    }
}
