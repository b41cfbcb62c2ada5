/*
 * Asks only for the permissions a Cordova plugin lacks and routes each system answer back to the
 * callback that made the request. request drops permissions already held and calls granted at once
 * if none remain; otherwise it stores the callback under a new request code in a map guarded by
 * its own lock. onResult takes that entry out and sorts the answer into granted, denied or cancel.
 * The plugin must forward its permission result to onResult, or the callback is never called and
 * stays in the map.
 */
package com.zalrevio.core.utils;

import android.content.pm.PackageManager;
import android.util.SparseArray;

import com.zalrevio.core.base.CallbackWrapper;

import org.apache.cordova.CordovaPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission requests of a Cordova plugin. Permissions already held are not asked for
 * again; the plugin passes its onRequestPermissionResult to onResult.
 */
public class PermissionRequester {

    /**
     * granted() when every permission is held; denied(refused) when the user refused one;
     * cancel(all) when the request was interrupted without an answer. Unless overridden, denied
     * and cancel answer the attached plugin call with error 1100 / 1101.
     */
    public static abstract class Callback {
        /**
         * Set by attach; while it is null, the default denied and cancel do nothing.
         */
        private CallbackWrapper callbackWrapper;

        public abstract void granted();

        public void denied(String[] permissions) {
            if (callbackWrapper != null) {
                callbackWrapper.error(1100, "用户拒绝权限");
            }
        }

        public void cancel(String[] permissions) {
            if (callbackWrapper != null) {
                callbackWrapper.error(1101, "用户取消权限");
            }
        }

        public Callback attach(CallbackWrapper callbackWrapper) {
            this.callbackWrapper = callbackWrapper;
            return this;
        }
    }

    private final CordovaPlugin plugin;
    private final SparseArray<Callback> pending = new SparseArray<>();
    /**
     * Each request takes the next code, so two requests of one instance never share a code.
     */
    private int nextRequestCode = 0x5100;

    public PermissionRequester(CordovaPlugin plugin) {
        this.plugin = plugin;
    }

    public void request(Callback callback, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!plugin.cordova.hasPermission(permission)) {
                missing.add(permission);
            }
        }
        // An empty permissions list also ends here and counts as granted.
        if (missing.isEmpty()) {
            callback.granted();
            return;
        }
        int requestCode;
        synchronized (pending) {
            requestCode = nextRequestCode++;
            pending.put(requestCode, callback);
        }
        // Only the missing permissions are asked for, so the result arrays cover those and not the
        // full list passed to request.
        plugin.cordova.requestPermissions(plugin, requestCode, missing.toArray(new String[0]));
    }

    public void onResult(int requestCode, String[] permissions, int[] grantResults) {
        Callback callback;
        synchronized (pending) {
            callback = pending.get(requestCode);
            // Removed before dispatch, so a second result with the same code finds nothing and is
            // ignored.
            pending.remove(requestCode);
        }
        if (callback == null) {
            return;
        }
        // Android reports an interrupted request with empty result arrays; cancel gets the
        // permissions that were asked for.
        if (grantResults == null || grantResults.length == 0) {
            callback.cancel(permissions);
            return;
        }
        List<String> refused = new ArrayList<>();
        for (int i = 0; i < grantResults.length; i++) {
            // One refusal makes the whole request denied: results [GRANTED, DENIED] for [CAMERA,
            // RECORD_AUDIO] call denied with [RECORD_AUDIO].
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                refused.add(permissions[i]);
            }
        }
        if (refused.isEmpty()) {
            callback.granted();
        } else {
            callback.denied(refused.toArray(new String[0]));
        }
    }
}
