/*
 * Answers four action names sent from web code and returns false for any other name, so the host
 * can treat that action as unhandled. Action names are matched without regard to case. Device
 * details are gathered and returned at once, while location is fetched asynchronously after a
 * permission request, and the reply comes later from the location listener or the denial handler.
 * The two package actions read a JSON object from the first argument, take its "apps" array and
 * look up each entry through getPackageInfo, which isInstalled also wraps.
 */
package org.apache.cordova.DeviceInfo;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.zalrevio.common.util.APICompatibleUtil;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.DeviceUtil;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.PermissionUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.weizhushou.R;

import org.apache.cordova.yzs.PluginUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo extends BaseCordovaPlugin {

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callbackContext) {
        if(action.equalsIgnoreCase("getDeviceInfo")){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("deviceId", DeviceUtil.getDeviceIdWithMD5());
                jsonObject.put("appId", "com.zalrevio.weizhushou");
                jsonObject.put("osVersion", Build.VERSION.RELEASE);
                jsonObject.put("phoneType", "android");
                jsonObject.put("deviceName", Build.MODEL);
                jsonObject.put("brand", Build.BRAND);
                jsonObject.put("manufacturer", Build.MANUFACTURER);
                // Width and height are joined with an asterisk, so a 1080 by 2340 screen gives
                // "1080*2340".
                jsonObject.put("resolution", DensityUtils.getScreenWidth() + "*" + DensityUtils.getScreenHeight());
                jsonObject.put("appVersion", MyAppUtil.getVersionName());
                callbackContext.success(jsonObject);
            } catch (JSONException e) {
                LogUtil.i(getClass(), e);
            }
            return true;
        }else if(action.equalsIgnoreCase("getDeviceLocation")){
            JSONObject rstJsonObject = new JSONObject();
            // Both fine and coarse location are requested; the action returns true straight away
            // because the reply is sent later from granted or denied.
            requestPermission(callbackContext, new PermissionRequester.Callback() {
                @Override
                public void granted() {
                    AMapLocationClient mLocationClient = new AMapLocationClient(MySoftDataManager.getInstance().getContext());
                    AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
                    // Once-location mode means the listener is expected to receive a single fix,
                    // after which the client is destroyed inside that same listener.
                    mLocationOption.setOnceLocation(true);
                    mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                    mLocationClient.setLocationOption(mLocationOption);//设置定位参数
                    // 设置定位监听
                    mLocationClient.setLocationListener(aMapLocation -> {
                        try {
                            rstJsonObject.put("longitude", aMapLocation == null ? -1 : aMapLocation.getLongitude());
                            rstJsonObject.put("latitude", aMapLocation == null ? -1 : aMapLocation.getLatitude());
                            rstJsonObject.put("accuracy", aMapLocation == null ? -1 : aMapLocation.getAccuracy());
                            rstJsonObject.put("isFromMock", APICompatibleUtil.isFromMockProvider(aMapLocation));
                            rstJsonObject.put("provider", aMapLocation == null ? "" : aMapLocation.getProvider());
                            int errorCode = aMapLocation == null ? -1 : aMapLocation.getErrorCode();
                            String errorInfo = aMapLocation == null ? cordova.getActivity().getString(R.string.plugin_locate_fail) : aMapLocation.getErrorInfo();
                            // Only error code 0 sends the filled object; any other code sends code
                            // -1 with the location's own error info, and the coordinates gathered
                            // are dropped.
                            if (errorCode == 0) {
                                callbackContext.success(rstJsonObject);
                            } else {
                                callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, errorInfo));
                            }
                        } catch (JSONException e) {
                            callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, cordova.getActivity().getString(R.string.plugin_locate_fail)));
                        }

                        // The client is torn down after replying, so each getDeviceLocation call
                        // creates, uses and discards its own client.
                        if (mLocationClient != null) {
                            mLocationClient.onDestroy();
                        }
                    });
                    // The option and listener are set before starting so that the first fix
                    // reaches the listener.
                    mLocationClient.startLocation();
                }

                @Override
                public void denied(String[] permissions) {
                    // On denial a permission tip is shown first, then the caller gets code -1 with
                    // the no-permission message.
                    PermissionUtil.showPermissionTip(cordova.getActivity(), R.string.p_locate, true);
                    callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, cordova.getActivity().getString(R.string.plugin_locate_no_permission)));
                }
            }, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            return true;
        }else if (action.equalsIgnoreCase("checkInstalledApps")) {
            JSONObject result = new JSONObject();
            JSONArray rst = new JSONArray();
            try {
                // error stays true unless the first argument is an object whose "apps" array is
                // non-empty, so a missing argument, a missing key or an empty array all get the
                // parameter-error reply.
                boolean error = true;
                JSONObject jp = args.optJSONObject(0);
                if (jp != null) {
                    JSONArray apps = jp.optJSONArray("apps");
                    if (!PluginUtils.isJsonArrayEmpty(apps)) {
                        error = false;
                        // Entries that are not installed are skipped, so for apps ["a.b", "c.d"]
                        // with only a.b present the data is ["a.b"]; if none is installed the
                        // reply still succeeds with an empty array.
                        for (int i = 0; i < apps.length(); i++) {
                            String packageName = StringUtils.optString(apps, i);
                            if (isInstalled(packageName)) {
                                rst.put(packageName);
                            }
                        }
                    }
                }

                if (error) {
                    if (callbackContext != null) {
                        callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, cordova.getActivity().getString(R.string.plugin_param_err)));
                    }
                } else {
                    // Success reply shape is {"data": [...], "code": 0, "message": ""}.
                    result.put("data", rst);
                    result.put("code", 0);
                    result.put("message", "");
                    if (callbackContext != null) {
                        callbackContext.success(result);
                    }
                }
            } catch (JSONException e) {
                LogUtil.i(getClass(), e);
            }
            return true;
        }else if (action.equalsIgnoreCase("getAppsInfo")) {
            try {
                JSONArray rst = new JSONArray();
                boolean error = true;
                JSONObject jp = args.optJSONObject(0);
                if (jp != null) {
                    JSONArray apps = jp.optJSONArray("apps");
                    if (!PluginUtils.isJsonArrayEmpty(apps)) {
                        error = false;
                        for (int i = 0; i < apps.length(); i++) {
                            String packageName = StringUtils.optString(apps, i);
                            PackageManager pm = MySoftDataManager.getInstance().getContext().getPackageManager();
                            PackageInfo packageInfo = getPackageInfo(packageName);
                            if (packageInfo != null) {
                                JSONObject app = new JSONObject();
                                app.put("packageName", packageName);
                                // The display name comes from the application label resolved
                                // through the package manager, and version is the package's
                                // versionName.
                                app.put("appName", packageInfo.applicationInfo.loadLabel(pm).toString());
                                app.put("version", packageInfo.versionName);
                                rst.put(app);
                            }
                        }
                    }
                }

                if (error) {
                    if (callbackContext != null) {
                        callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, cordova.getActivity().getString(R.string.plugin_param_err)));
                    }
                } else {
                    if (callbackContext != null) {
                        // The array is wrapped by the helper with code 0 and an empty message.
                        callbackContext.success(PluginUtils.jsonObectWithCodeAndMessageAndDataArr(0, "", rst));
                    }
                }
            } catch (JSONException e) {
                // Here a JSONException is sent to the caller as its text, whereas the other
                // synchronous actions only log it.
                if (callbackContext != null) {
                    callbackContext.error(e.toString());
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Looks up a package with flag 0; it returns null when the package is not found (after
     * printing the stack trace) or when no package manager is available, and callers treat null as
     * "not installed".
     */
    public static PackageInfo getPackageInfo(String packageName) {
        PackageManager pm = MySoftDataManager.getInstance().getContext().getPackageManager();
        if (pm != null) {
            PackageInfo packageInfo = null;
            try {
                // The name goes through getNoneNullString before the lookup, so a null entry taken
                // from the apps array is not passed on as is.
                packageInfo = pm.getPackageInfo(StringUtils.getNoneNullString(packageName), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return packageInfo;
        }
        return null;
    }
    /**
     * True exactly when getPackageInfo finds the package, so it shares that method's null cases.
     */
    public static boolean isInstalled(String packageName) {
        PackageInfo packageInfo = getPackageInfo(packageName);
        return (packageInfo != null);
    }
}
