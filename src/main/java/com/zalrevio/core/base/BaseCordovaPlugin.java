/*
 * Routes Cordova plugin calls to subclasses: execute stores the action, the arguments and a new
 * CallbackWrapper in fields, then hands them to onExecute, which subclasses override. Permission
 * requests go through a single PermissionRequester created in initialize, and Cordova's permission
 * results are forwarded to it. When the activity is saved, only the action and arguments are kept,
 * as text; on restore a new wrapper is built around the CallbackContext that Cordova supplies.
 * LoadObserver ties a progress dialog to an Rx stream using the plugin's activity and its UI
 * thread.
 */
package com.zalrevio.core.base;

import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.core.utils.StrUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base of the app's Cordova plugins: each call goes to onExecute with a CallbackWrapper; the last
 * call's action, arguments and wrapper stay available and survive activity recreation.
 */
public abstract class BaseCordovaPlugin extends CordovaPlugin {

    protected AppCompatActivity activity;
    protected String actionStr;
    protected JSONArray params;
    protected CallbackWrapper callback;
    private PermissionRequester permissionRequester;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // initialize must run before execute, runOnUiThread or requestPermission, because activity
        // and permissionRequester stay null until it does.
        activity = cordova.getActivity();
        permissionRequester = new PermissionRequester(this);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        actionStr = action;
        params = args;
        // Each call gets a new wrapper, and the field is overwritten by the next call, so code
        // that answers later should keep the wrapper it was given.
        callback = new CallbackWrapper(this, action, args, callbackContext);
        return onExecute(action, args, callback);
    }

    /**
     * Handles one call; false means the action is unknown, and Cordova reports it as invalid.
     */
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        return false;
    }

    protected void runOnUiThread(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }

    protected void requestPermission(PermissionRequester.Callback permissionCallback, String... permissions) {
        permissionRequester.request(permissionCallback, permissions);
    }

    /**
     * Like requestPermission, but a refusal not handled by permissionCallback answers callbackWrapper.
     */
    protected void requestPermission(CallbackWrapper callbackWrapper, PermissionRequester.Callback permissionCallback, String... permissions) {
        permissionRequester.request(permissionCallback.attach(callbackWrapper), permissions);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        permissionRequester.onResult(requestCode, permissions, grantResults);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putString("actionStr", actionStr);
        // params is null before the first call; storing null sends restore down its empty-array
        // branch.
        state.putString("params", params == null ? null : params.toString());
        return state;
    }

    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        actionStr = state.getString("actionStr");
        try {
            String args = state.getString("params");
            // A missing or unparsable params string gives an empty array, so the restored wrapper
            // never holds null arguments.
            params = args == null ? new JSONArray() : new JSONArray(args);
        } catch (JSONException e) {
            params = new JSONArray();
        }
        callback = new CallbackWrapper(this, actionStr, params, callbackContext);
    }

    /**
     * Observer that shows a loading dialog with the given text until the stream ends; errors come
     * to onError(String) as text.
     */
    public abstract class LoadObserver<T> implements Observer<T> {
        /**
         * Subclasses supply onNext and onError(String); dialog is only touched inside runnables
         * posted to the UI thread.
         */
        private final String loadingText;
        private ProgressDialog dialog;

        public LoadObserver(String loadingText) {
            this.loadingText = loadingText;
        }

        @Override
        public void onSubscribe(Disposable d) {
            runOnUiThread(() -> {
                // No dialog is shown for a finishing activity; dialog then stays null, which
                // dismiss allows for.
                if (!activity.isFinishing()) {
                    dialog = ProgressDialog.show(activity, null, loadingText, true, false);
                }
            });
        }

        @Override
        public void onError(Throwable e) {
            dismiss();
            // dismiss only posts its work to the UI thread, so onError(String) can run before the
            // dialog is gone.
            onError(StrUtils.transformThrowable(e));
        }

        @Override
        public void onComplete() {
            dismiss();
        }

        public abstract void onError(String msg);

        private void dismiss() {
            runOnUiThread(() -> {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // dialog is cleared even when it was never shown, so a later dismiss does nothing.
                dialog = null;
            });
        }
    }
}
