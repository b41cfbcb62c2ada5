/*
 * Receives a location as JSON, or an error code with message.
 */
package com.zalrevio.gaode_map_location.callback;

import org.json.JSONObject;

public interface LocationListener {


    void onReceiveLocation(JSONObject json);

    void onError(int code, String msg);
}
