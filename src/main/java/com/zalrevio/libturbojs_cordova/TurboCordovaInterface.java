/*
 * Supplies a CordovaInterface backed only by a Context and a caller-supplied ExecutorService, both
 * returned to plugins as given. Activity launches and permission requests are handled in place,
 * not routed through an activity. As a result, this class never delivers activity results, and
 * permission answers are computed synchronously from what the app already holds.
 */
package com.zalrevio.libturbojs_cordova;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.concurrent.ExecutorService;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

import timber.log.Timber;

/**
 * CordovaInterface for plugins that run without an activity of their own: activities are started
 * as new tasks (their results cannot come back), and permission requests are answered at once
 * with the permissions the app already holds.
 */
public class TurboCordovaInterface implements CordovaInterface {
    private final Context context;
    private final ExecutorService threadPool;

    public TurboCordovaInterface(Context context, ExecutorService threadPool) {
        this.context = context;
        this.threadPool = threadPool;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        // NEW_TASK lets a non-activity context start an activity. The flag is added to the
        // caller's own intent, and requestCode is dropped, so no result comes back for it.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Does nothing, since no activity result is ever routed back to a plugin.
     */
    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
    }

    @Override
    public AppCompatActivity getActivity() {
        // Null unless the constructor's context is itself an AppCompatActivity, so plugins that
        // call getActivity must cope with null.
        return context instanceof AppCompatActivity ? (AppCompatActivity) context : null;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Messages from plugins are ignored and answered with null.
        return null;
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
        // Wraps the single permission so that both request paths share one answer.
        requestPermissions(plugin, requestCode, new String[]{permission});
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        // Nothing is asked of the user: each entry becomes GRANTED if already held and DENIED
        // otherwise, and the plugin's callback runs before this method returns. An empty array
        // yields an empty result.
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            results[i] = hasPermission(permissions[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        try {
            plugin.onRequestPermissionResult(requestCode, permissions, results);
        } catch (JSONException e) {
            // A JSONException from the plugin's handler is logged and dropped, so the caller sees
            // no failure.
            Timber.e(e);
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        // Checks only the current grant state, so an entry reports DENIED until the permission is
        // granted elsewhere.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
