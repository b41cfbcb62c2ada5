/*
 * Launches a camera scanning screen when the web page calls "scan" and returns the scanned text to
 * it. execute accepts only scanMode 0 or 1, requests the camera permission on the UI thread, and
 * starts ScanActivity for a result. onActivityResult wraps the "result" extra into a success
 * object and sends it to the callback kept in scanCallBack. Error replies carry code -1 for a bad
 * mode and -2 for a refused permission.
 */
package org.apache.cordova.MQRcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.zalrevio.app.zxing.ScanActivity;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.PermissionUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.weizhushou.R;
import com.tbruyelle.rxpermissions2.RxPermissions;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.yzs.PluginUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MQRcode extends CordovaPlugin {

    /**
     * Used when args carry no object or no "scanMode"; it is neither 0 nor 1, so missing input
     * ends in the parameter error.
     */
    private final int INVALID_SCAN_MODE = -1;
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to pick out
     * this plugin's scan result.
     */
    private final int REQUEST_CODE_SCAN = 256;

    /**
     * Callback of the latest "scan" call; each new scan overwrites it, so only the most recent
     * caller receives a result.
     */
    private CallbackContext scanCallBack;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // "scan" returns true even when its parameters are rejected, so Cordova treats the action
        // as known; any other action returns false.
        if (action.equalsIgnoreCase("scan")) {
            scanCallBack = callbackContext;
            int scanMode = INVALID_SCAN_MODE;
            JSONObject data = args.optJSONObject(0);
            if (null != data) {
                scanMode = data.optInt("scanMode", INVALID_SCAN_MODE);
            }
            final FragmentActivity activity = (FragmentActivity) this.cordova.getActivity();
            final CordovaInterface cordova = this.cordova;
            // Only modes 0 and 1 go on to the scanner; for example {"scanMode": 2} or a missing
            // object takes the else branch and gets code -1.
            if (scanMode == 0 || scanMode == 1) {
                final int finalScanMode = scanMode;
                // The permission request is built and subscribed on the UI thread because execute
                // may run on another thread.
                this.cordova.getActivity().runOnUiThread(() -> {
                    RxPermissions rxPermissions = new RxPermissions(activity);
                    rxPermissions.request(Manifest.permission.CAMERA)
                            .subscribe(granted -> {
                                if (granted) {
                                    Intent intent = new Intent();
                                    intent.setClass(activity, ScanActivity.class);
                                    intent.putExtra("scanMode", finalScanMode);
                                    // Passing this plugin makes Cordova route the finished
                                    // activity's result to onActivityResult below.
                                    cordova.startActivityForResult(MQRcode.this, intent, REQUEST_CODE_SCAN);
                                }
                                else {
                                    // On refusal the user sees a permission tip and the caller
                                    // gets code -2; no scan screen is started.
                                    PermissionUtil.showPermissionTip( cordova.getActivity(), R.string.p_camera, true);
                                    if (null != callbackContext) {
                                        callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-2, cordova.getActivity().getString(R.string.scan_camera_failed)));
                                    }
                                }
                            });
                });
            }
            else {
                if (null != callbackContext) {
                    callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, cordova.getActivity().getString(R.string.plugin_param_err)));
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_SCAN) {
            try {
                JSONObject dataObject = new JSONObject();
                dataObject.put("code", 0);
                dataObject.put("message", "");
                // A cancelled scan or a missing intent still replies with code 0 and an empty
                // "data", so the page gets success with "" rather than an error.
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    dataObject.put("data", StringUtils.getNoneNullString(intent.getStringExtra("result")));
                }
                else {
                    dataObject.put("data", "");
                }
                if (null != scanCallBack) {
                    scanCallBack.success(dataObject);
                }
            }
            catch (Exception e) {
                // A JSON failure is only logged, and the caller then gets no reply.
                LogUtil.i(getClass(), e);
            }
        }
    }
}
