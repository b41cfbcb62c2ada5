/*
 * Answers getCurrentPosition by requesting location-related permissions and then starting a
 * LocationHelper lookup. Each pending request's callback is queued in a shared list. The first
 * location or error delivered to any started listener is sent to every queued callback, and then
 * the list is cleared.
 */
package com.zalrevio.plugin;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.gaode_map_location.LocationHelper;
import com.zalrevio.gaode_map_location.callback.LocationListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GaodeMapLocationPlugin extends BaseCordovaPlugin {

    /**
     * Created in initialize and rebuilt lazily in the permission callback if it is still null.
     */
    private LocationHelper locationHelper;

    /**
     * Holds callbacks from every getCurrentPosition call that has not yet been answered. It is
     * shared across calls, so one result can answer several requests.
     */
    private List<CallbackWrapper> callbacks = new ArrayList<>();

    @Override
    public void initialize(CordovaInterface ci, CordovaWebView pw) {
        super.initialize(ci, pw);
        locationHelper = new LocationHelper(activity);
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, final CallbackWrapper callback) throws JSONException {
        switch (action) {
            case "getCurrentPosition":
                // The callback is queued before permissions are requested, so it is answered by
                // whichever listener fires first, not necessarily the one started for this call.
                callbacks.add(callback);
                requestPermission(callback, new PermissionRequester.Callback() {
                    @Override
                    public void granted() {
                        if (locationHelper == null) {
                            locationHelper = new LocationHelper(activity);
                        }
                        locationHelper.start(new LocationListener() {
                            @Override
                            public void onReceiveLocation(JSONObject obj) {
                                // Delivers the same location object to every waiting callback.
                                // Clearing the list afterwards means a listener firing later finds
                                // nothing to answer.
                                for (CallbackWrapper callback : callbacks) {
                                    if (callback != null) callback.success(obj);
                                }
                                callbacks.clear();
                            }

                            @Override
                            public void onError(int code, String error) {
                                // Errors go out the same way: the code and message are sent to all
                                // queued callbacks, and then the list is emptied.
                                for (CallbackWrapper callback : callbacks) {
                                    if (callback != null) callback.error(code, error);
                                }
                                callbacks.clear();
                            }
                        });
                    }
                }, "android.permission.READ_PHONE_STATE", "android.permission.ACCESS_COARSE_LOCATION",
                        "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE");
                // Returns true as soon as the request is queued; the position or error arrives
                // asynchronously.
                return true;
            default:
                break;
        }
        return false;
    }
}
