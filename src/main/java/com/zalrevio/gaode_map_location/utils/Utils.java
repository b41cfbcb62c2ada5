/*
 * Flattens an AMapLocation into a JSONObject for the location callback. The result holds
 * coordinates and the full address at the top level, a nested addressDetail object with the
 * address parts, and an extra object with horizontal accuracy and a readable location-type name.
 */
package com.zalrevio.gaode_map_location.utils;

import com.amap.api.location.AMapLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {


    public static JSONObject convertAMapLocation(AMapLocation aMapLocation) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("latitude", aMapLocation.getLatitude());
        object.put("longitude", aMapLocation.getLongitude());
        object.put("altitude", aMapLocation.getAltitude());
        object.put("address", aMapLocation.getAddress());
        object.put("altitude", aMapLocation.getAltitude());
        // The puts run in the anonymous JSONObject subclass's initializer, and a JSONException
        // raised there propagates out of convertAMapLocation.
        object.put("addressDetail", new JSONObject() {{
            put("country", aMapLocation.getCountry());
            put("province", aMapLocation.getProvince());
            put("city", aMapLocation.getCity());
            put("district", aMapLocation.getDistrict());
            put("streetName", aMapLocation.getStreet());
            put("streetNumber", aMapLocation.getStreetNum());
        }});

        object.put("extra", new JSONObject() {{
            put("horizontalAccuracy", aMapLocation.getAccuracy());
            // A type code with no matching LocType gives null, and org.json's put with a null
            // value removes the key, so locationType is then absent from extra.
            put("locationType", convertLocType(aMapLocation.getLocationType()));

        }});
        return object;
    }

    /**
     * Scans the enum in declaration order and returns the name of the constant whose value equals
     * type, so 5 gives "wifi" and 10 gives null.
     */
    private static String convertLocType(int type) {
        for (LocType item : LocType.values()) {
            if (type == item.value) {
                return item.name();
            }
        }
        return null;
    }


    // Maps AMap location type codes to readable names
    private enum LocType {
        gps(1)
        , same_req(2)
        , fast(3)
        , fix_cache(4)
        , wifi(5)
        , cell(6)
        , amap(7)
        , offline(8)
        , last_location_cache(9);

        int value;

        LocType(int value) {
            this.value = value;
        }
    }
}
