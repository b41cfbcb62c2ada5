/*
 * Supplies device identifiers: a push registration id chosen by Constants.pushChannel, and a
 * persistent random device id handed out as an MD5 hex string. Registration ids for HW, OPPO and
 * VIVO are only read from SpfUtil storage under their keys, while the Xiaomi id is fetched from
 * MiPushClient and cached there. Any missing id becomes DEFAULT_DEVICE_TOKEN.
 */
package com.zalrevio.common.util;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.UUID;

/**
 * 设备相关的信息获取
 *
 */
public class DeviceUtil {

    private final static String TAG = "DeviceUtil";

    public final static String DEFAULT_DEVICE_TOKEN = "0000000000";

    public static final String DEVICE_ID = "DEVICE_ID";

    public static final String XIAOMI_REGISTRATION_ID = "XIAOMI_REGISTRATION_ID";
    public static String HW_REGISTRATION_ID = "HW_REGISTRATION_ID";
    public static String OPPO_REGISTRATION_ID = "OPPO_REGISTRATION_ID";
    public static String VIVO_REGISTRATION_ID = "VIVO_REGISTRATION_ID";

    public static String getPushRegistrationId(Context context) {
        String registrationId;
        // Any channel code other than HW, OPPO or VIVO, including unknown ones, takes the Xiaomi
        // path.
        if (Constants.pushChannel == Constants.PUSH_CHANNEL.HW.value()) {
            registrationId = (String) SpfUtil.getValue(HW_REGISTRATION_ID, "");
            registrationId = TextUtils.isEmpty(registrationId) ? DEFAULT_DEVICE_TOKEN : registrationId;
        } else if (Constants.pushChannel == Constants.PUSH_CHANNEL.OPPO.value()) {
            registrationId = (String) SpfUtil.getValue(OPPO_REGISTRATION_ID, "");
            registrationId = TextUtils.isEmpty(registrationId) ? DEFAULT_DEVICE_TOKEN : registrationId;
        } else if (Constants.pushChannel == Constants.PUSH_CHANNEL.VIVO.value()) {
            registrationId = (String) SpfUtil.getValue(VIVO_REGISTRATION_ID, "");
            registrationId = TextUtils.isEmpty(registrationId) ? DEFAULT_DEVICE_TOKEN : registrationId;
        } else {
            registrationId = getXiaoMiRegistrationId(context);
        }

        LogUtil.i(TAG, "获取设备标识 渠道:%d,标识:%s", Constants.pushChannel, registrationId);
        return registrationId;
    }


    private static String getXiaoMiRegistrationId(Context context) {
        String result = MiPushClient.getRegId(context);
        LogUtil.i(TAG, "小米推送 生成设备ID=" + result);
        // A fresh id from the SDK overwrites the cached one; only when the SDK returns none is the
        // cached value used.
        if (StringUtils.isNull(result)) {
            result = (String) SpfUtil.getValue(XIAOMI_REGISTRATION_ID, "");
            LogUtil.i(TAG, "小米推送 缓存的设备ID=" + result);
        } else {
            SpfUtil.setValue(XIAOMI_REGISTRATION_ID, result);
        }

        if (StringUtils.isNull(result)) {
            result = DeviceUtil.DEFAULT_DEVICE_TOKEN;
        }

        return result;
    }


    private static String getDeviceId() {
        // A new UUID is generated on every call but serves only as the default; writing the result
        // back stores it on first use, so later reads of DEVICE_ID find it.
        String result = (String) SpfUtil.getValue(DEVICE_ID, UUID.randomUUID().toString());
        SpfUtil.setValue(DEVICE_ID, result);
        LogUtil.i(TAG, "getDeviceId result=" + result);
        return result;
    }

    public static String getDeviceIdWithMD5() {
        String did = getDeviceId();
        if (StringUtils.isNull(did)) {
            return "";
        }

        // The id is hashed before being handed out, so callers get a 32-character hex string.
        return Encrypt.getMD5Str(did);
    }

}
