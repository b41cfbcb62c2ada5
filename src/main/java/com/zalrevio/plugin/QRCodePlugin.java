/*
 * Exposes two Cordova actions: scanning a QR code with the camera and writing a QR code image to a
 * file. Scanning asks for camera permission, then starts QRCodeActivity through
 * cordova.startActivityForResult so that onActivityResult here receives the outcome. Each scan
 * outcome is pushed to the shared scanCallback as a JSON array whose first item names the event.
 * scanCallback is set on each scan request and rebuilt when Cordova restores the plugin after the
 * activity was recreated. Generation runs on an IO thread and reports the absolute file path on
 * the main thread.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.rxlifecycle_cordova.RxBaseCordovaPlugin;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.libqrcode.QRCodeActivity;
import com.zalrevio.libqrcode.QRCodeStater;
import com.zalrevio.libqrcode.bean.QRCodeConfig;
import com.zalrevio.libqrcode.bean.QRCodeGenerateConfig;
import com.zalrevio.libqrcode.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QRCodePlugin extends RxBaseCordovaPlugin {

    /**
     * Holds the callback of the latest scan. A new scan replaces it, so only the last caller
     * receives scan results.
     */
    private CallbackWrapper scanCallback;

    @Override
    protected boolean onExecute(String action, JSONArray params, final com.zalrevio.core.base.CallbackWrapper callback) throws JSONException {
        switch (action) {
            case "scanQRCode":
                scanCallback = callback;
                scanQRCode(params, callback);
                break;
            case "generateQRCode":
                generateQRCode(params, callback);
                break;
            default:
                return false;
        }

        return true;
    }

    private void scanQRCode(JSONArray params, final com.zalrevio.core.base.CallbackWrapper callback) {
        JSONObject configJson = params.optJSONObject(0);
        // A missing or non-object args[0] is replaced by an empty object, so the scanner starts
        // with default settings.
        final QRCodeConfig qrCodeConfig = GsonInit.fromJson(configJson == null ? new JSONObject() : configJson, QRCodeConfig.class);
        requestPermission(new PermissionRequester.Callback() {
            @Override
            public void granted() {
                // The starter routes the launch through Cordova, so the activity result is
                // delivered to this plugin's onActivityResult.
                QRCodeActivity.start(activity, qrCodeConfig, new QRCodeStater() {
                    @Override
                    public void execute(Intent intent, int requestCode) {
                        cordova.startActivityForResult(QRCodePlugin.this, intent, requestCode);
                    }
                });
            }

            @Override
            public void denied(String[] permission) {
                // A refused or cancelled permission arrives as an onError result on scanCallback,
                // with code 1100 or 1101.
                postErrorResult(1100,"用户拒绝权限");
            }

            @Override
            public void cancel(String[] permission) {
                postErrorResult(1101,"用户取消权限");
            }
        },Manifest.permission.CAMERA);
    }

    private void generateQRCode(JSONArray params, final com.zalrevio.core.base.CallbackWrapper callback) {
        // optString turns a missing item into an empty string rather than null before the
        // emptiness check.
        final String content = params.optString(0);
        final String generatePath = params.optString(1);
        if (StrUtils.isEmpty(content) || StrUtils.isEmpty(generatePath)) {
            callback.paramsError("内容不能为空或生成二维码地址不能为空");
            return;
        }
        JSONObject optionsJson = params.optJSONObject(2);
        QRCodeGenerateConfig.Options options = GsonInit.fromJson(optionsJson == null ? new JSONObject() : optionsJson, QRCodeGenerateConfig.Options.class);
        // Falls back to default options when the Gson conversion yields null.
        options = options == null ? new QRCodeGenerateConfig.Options() : options;

        QRCodeGenerateConfig config = new QRCodeGenerateConfig();
        config.setContent(content);
        config.setGeneratePath(generatePath);
        config.setOptions(options);

        // The generation runs on the IO scheduler and its result is observed on the main thread.
        // bindToLifecycle ties the subscription to the plugin's lifecycle.
        Observable.just(config)
                .map(new Function<QRCodeGenerateConfig, Boolean>() {
                    @Override
                    public Boolean apply(QRCodeGenerateConfig config) throws Exception {
                        return Utils.generateQRCode(config);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<Boolean>bindToLifecycle())
                .subscribe(new BaseCordovaPlugin.LoadObserver<Boolean>("正在生成二维码") {
                    @Override
                    public void onError(String msg) {
                        callback.defError(msg);
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        // A true result replies with the absolute form of generatePath; false
                        // replies with an error message.
                        if (aBoolean) {
                            callback.success(FileManager.getAbsolutePath(generatePath));
                        } else {
                            callback.defError("生成失败");
                        }
                    }
                });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for the scanner's request code are handled, and only while a scan callback
        // exists. For example, RESULT_OK with extra_result "abc" posts ["onSuccess","abc"], while
        // RESULT_CANCELED posts ["onCancel"].
        if (requestCode == QRCodeActivity.REQUEST_CODE && scanCallback != null) {
            // Other result codes are ignored.
            switch (resultCode) {
                case QRCodeActivity.RESULT_FAIL:
                    postResult("onCannotScan");
                    break;
                case Activity.RESULT_OK:
                    postResult("onSuccess", data.getStringExtra("extra_result"));
                    break;
                case Activity.RESULT_CANCELED:
                    postResult("onCancel");
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        super.onRestoreStateForActivityResult(state, callbackContext);
        // When the activity was recreated during a scan, Cordova supplies a fresh CallbackContext
        // here. Rebuilding scanCallback from it, with the saved action and params, lets the
        // pending result still reach JavaScript.
        if ("scanQRCode".equals(actionStr)) {
            scanCallback = new CallbackWrapper(this, actionStr, params, callbackContext);
        }
    }

    private void postErrorResult(int reasson, String error) {
        // Wraps the code and message with errorJSON. For example, a denied permission posts
        // ["onError", errorJSON(1100, ...)].
        postResult("onError", CallbackWrapper.errorJSON(reasson, error));
    }

    private void postResult(Object... msg) {
        if (scanCallback != null) {
            // Each argument becomes one array item in order, and the array is sent with
            // keep(true). For example, postResult("onCannotScan") sends ["onCannotScan"].
            JSONArray array = new JSONArray();
            if (msg != null) {
                for (Object object : msg) {
                    array.put(object);
                }
            }
            scanCallback.keep(true).success(array);
        }
    }

}
