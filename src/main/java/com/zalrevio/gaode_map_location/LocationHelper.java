/*
 * Wraps an AMap location client set up for one high-accuracy fix with address lookup and no cache,
 * and forwards the result to a single caller-supplied listener. The constructor builds and
 * configures the client. start stores the listener and begins locating, rebuilding the client if
 * onDestroy has released it. A fix with error code 0 is converted to JSON and delivered; any other
 * code goes to onError with the SDK's detail text.
 */
package com.zalrevio.gaode_map_location;

import android.content.Context;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.zalrevio.gaode_map_location.callback.LocationListener;
import com.zalrevio.gaode_map_location.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationHelper {
    private Context context;
    private AMapLocationClient client;
    private LocationListener listener;
    /**
     * The one SDK callback registered on the client. It reads the listener field only when a
     * result arrives, so the listener from the latest start call receives it, and a result is
     * dropped while that field is null.
     */
    private final AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (aMapLocation.getErrorCode() == 0) {
                if (listener != null) {
                    try {
                        JSONObject object = Utils.convertAMapLocation(aMapLocation);
                        listener.onReceiveLocation(object);
                    } catch (JSONException e) {
                        // A conversion failure is only logged, so the listener receives neither
                        // onReceiveLocation nor onError for that fix.
                        Log.e("LocationHelper", e.getMessage());
                    }
                }
            } else if (listener != null) {
                listener.onError(aMapLocation.getErrorCode(), aMapLocation.getLocationDetail());
            }
        }
    };

    public LocationHelper(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        // The client gets the application context, not the one passed in, so it does not keep a
        // caller's Activity alive.
        client = new AMapLocationClient(context.getApplicationContext());
        AMapLocationClientOption option = new AMapLocationClientOption()
                .setLocationCacheEnable(false) //关闭缓存
                .setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
                .setMockEnable(false)
                .setNeedAddress(true)
                .setOnceLocation(true) //关闭定位持续请求
                .setOnceLocationLatest(true)
                .setWifiScan(true);
        client.setLocationOption(option);
        client.setLocationListener(locationListener);
    }


    public void start(LocationListener listener) {
        this.listener = listener;
        // onDestroy sets the client to null, so a start after it rebuilds and reconfigures the
        // client here before locating.
        if (client == null) init();
        client.startLocation();
    }

    public void onDestroy() {
        // The null check makes repeated onDestroy calls harmless. The listener field is left as it
        // was.
        if (client != null) {
            client.unRegisterLocationListener(locationListener);
            client.stopLocation();
            client.onDestroy();
            client = null;
        }
    }
}
