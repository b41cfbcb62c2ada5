package com.zalrevio.mobileplatform.mine.http;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.forlong401.log.transaction.utils.Utils;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.aes.MysoftAesCrypt;
import com.zalrevio.common.http.Constant;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.db.UserInfoUtil;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.app.LockUtil;
import com.zalrevio.mobileplatform.mine.adapter.DeviceManageAdapter;
import com.zalrevio.mobileplatform.mine.entity.DeviceEntity;
import com.zalrevio.mobileplatform.mine.entity.UpgradeInfo;
import com.zalrevio.util.UriCodecUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.DownloadNotification;

import java.io.File;

import org.apache.cordova.yzs.PluginUtils;
import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and one static log tag, so there is no instance state and no setup or
 * call order between methods.
 */
public class SettingV3HttpService {

    /**
     * Used as the log tag by the catch blocks of setPatternLock, getPatternLock, upgrade,
     * unBindPhone and setMainPage; the response callbacks log with getClass() instead.
     */
    private static final String TAG = "SettingV3HttpService";

    /**
     * Sends name and sex on every call, and the avatar only when avatarBase64 is non-empty. On
     * success parseEditInfo stores the returned user_info; failures post 528, and a reply lacking
     * user_info posts 529.
     */
    public static Boolean editInfo(final Context context, final Handler handler, String name, String avatarBase64, int sex) {
        RequestParams params = new RequestParams();
        MySoftCommonDataManager dataManager = MySoftCommonDataManager.getInstance();
        params.put("access_token", dataManager.getAccessToken());
        // Stays null if building or encrypting the body throws; the request is still posted with
        // whatever value postBody holds at that point.
        StringEntity postBody = null;
        Boolean isEditAvatar = false;
        try {
            JSONObject postJson = NewHttpUtil.defaultPost();
            postJson.put("name", name);
            // TextUtils.isEmpty treats both null and "" as empty, so either one leaves the avatar
            // out and isEditAvatar false.
            if (!TextUtils.isEmpty(avatarBase64)) {
                // The raw base64 is wrapped as a data URI, e.g. "abc" is sent as
                // "data:image/jpg;base64,abc".
                postJson.put("avatar", "data:image/jpg;base64," + avatarBase64);
                isEditAvatar = true;
            }
            postJson.put("sex", sex);
            String encryPostBody = MysoftAesCrypt.encrypt(postJson.toString());
            postBody = new StringEntity(encryPostBody, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // isEditAvatar is reassigned above, so it is not effectively final and the anonymous
        // callback cannot capture it; this final copy carries its value into parseEditInfo.
        final Boolean tempIsEditAvatar = isEditAvatar;
        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/edit"), params, postBody, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // A 200 status with a body is required before parsing; any other status or an
                // empty body is reported as 528 with no payload.
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                    LogUtil.i(getClass(), "responseString=" + responseString);
                    // preProcessResponse yields a BASE_RESPONSE whose type says whether the server
                    // accepted the call and whose jsonObject holds the data passed to the parse
                    // step.
                    NewHttpUtil.BASE_RESPONSE response = NewHttpUtil.preProcessResponse(responseString);
                    if (response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                        parseEditInfo(handler, response.jsonObject, tempIsEditAvatar);
                    } else {
                        // Only a server-side rejection carries the BASE_RESPONSE as obj; the
                        // transport and empty-body paths send 528 with obj null, so the receiver
                        // must handle both forms.
                        handler.sendMessage(handler.obtainMessage(528, response));
                    }
                } else {
                    handler.sendEmptyMessage(528);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                LogUtil.i(getClass(), "statusCode=" + statusCode);
                handler.sendEmptyMessage(528);
            }
        });
    }

    /**
     * Turns the edit reply into stored preferences. 528 means no data object or an exception, 529
     * means no user_info, and 530 is sent only after every write and the user-info refresh have
     * run.
     */
    private static void parseEditInfo(Handler handler, JSONObject jsonObject, Boolean tempIsEditAvatar) {
        if (jsonObject == null) {
            handler.sendEmptyMessage(528);
        } else {
            try {
                JSONObject userJson = jsonObject.optJSONObject("user_info");
                if (userJson != null) {
                    // The avatar preference is overwritten only when this request carried an
                    // avatar, so a name-only or sex-only edit keeps the previously stored avatar.
                    if (tempIsEditAvatar) {
                        SpfUtil.setValue("avatar", UriCodecUtil.dealUrl(StringUtils.optString(userJson, "avatar")));
                    }
                    SpfUtil.setValue("name", StringUtils.optString(userJson, "name"));
                    // A reply without a sex field stores -1, keeping an absent value apart from
                    // any real sex code.
                    SpfUtil.setValue("sex", userJson.optInt("sex", -1));
                    // Called after the three preference writes, so it runs with the new name, sex
                    // and avatar already stored.
                    UserInfoUtil.updateUserInfo();
                    handler.sendEmptyMessage(530);
                } else {
                    handler.sendEmptyMessage(529);
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(528);
            }
        }
    }

    /**
     * The request body carries only the default fields. On OK the reply is parsed into the shared
     * device list; every other outcome posts 272.
     */
    public static Boolean getDeviceList(final Context context, final Handler handler) {
        RequestParams params = new RequestParams();
        MySoftCommonDataManager dataManager = MySoftCommonDataManager.getInstance();
        params.put("access_token", dataManager.getAccessToken());
        StringEntity postBody = null;
        try {
            JSONObject postJson = NewHttpUtil.defaultPost();
            String encryPostBody = MysoftAesCrypt.encrypt(postJson.toString());
            postBody = new StringEntity(encryPostBody, "utf-8");
        } catch (Exception e) {
        }
        // context is kept final because parseDeviceList needs it to load the fallback device name
        // string.
        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/get-device-list"), params, postBody, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                    NewHttpUtil.BASE_RESPONSE response = NewHttpUtil.preProcessResponse(responseString);
                    if (response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                        parseDeviceList(context, handler, response.jsonObject);
                    } else {
                        handler.sendEmptyMessage(272);
                    }
                } else {
                    handler.sendEmptyMessage(272);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.sendEmptyMessage(272);
            }
        });
    }

    /**
     * Rebuilds the shared device list from the devices array. The result is 273 with entries
     * filled, 274 for a missing or empty array, and 272 for a null object or an exception.
     */
    private static void parseDeviceList(Context context, Handler handler, JSONObject jsonObject) {
        // The list is cleared before any check, so it is empty on every failure path; without
        // this, a second fetch would append the same devices again after the old ones.
        MySoftDataManager.getInstance().getDeviceList().clear();
        if (jsonObject == null) {
            handler.sendEmptyMessage(272);
        } else {
            try {
                JSONArray devices = jsonObject.optJSONArray("devices");
                // A missing or empty devices array counts as its own outcome, 274, and leaves the
                // list empty, not as an error.
                if (PluginUtils.isJsonArrayEmpty(devices)) {
                    handler.sendEmptyMessage(274);
                } else {
                    for (int i = 0; i < devices.length(); i++) {
                        JSONObject deviceJson = devices.optJSONObject(i);
                        // Elements that are not JSON objects are skipped without failing the call,
                        // e.g. [{"device_id":"a"}, 5] adds one device and still posts 273.
                        if (deviceJson != null) {
                            DeviceEntity device = new DeviceEntity();
                            device.setDeviceId(StringUtils.optString(deviceJson, "device_id"));
                            String deviceName = StringUtils.optString(deviceJson, "device_name");
                            // A blank or missing device_name is replaced with the localized
                            // device_unknown string, so every stored entry has a displayable name.
                            if (TextUtils.isEmpty(deviceName)) {
                                deviceName = context.getString(R.string.device_unknown);
                            }
                            device.setDeviceName(deviceName);
                            device.setOsVerison(StringUtils.optString(deviceJson, "os_version"));
                            // Each parsed entry is tagged with the DEVICE item type value, the
                            // type the device management adapter uses for its rows.
                            device.setType(DeviceManageAdapter.ItemType.DEVICE.value());
                            MySoftDataManager.getInstance().getDeviceList().add(device);
                        }
                    }
                    handler.sendEmptyMessage(273);
                }
            } catch (Exception e) {
                // Entries added before the exception stay in the shared list even though 272 is
                // posted.
                handler.sendEmptyMessage(272);
            }
        }
    }

    /**
     * Sends device_id and the new device_name. OK posts 276 and every other outcome posts 275; the
     * shared device list is not changed here.
     */
    public static Boolean modifyDevice(Context context, final Handler handler, String newDeviceName, String deviceId) {
        RequestParams params = new RequestParams();
        final MySoftCommonDataManager dataManager = MySoftCommonDataManager.getInstance();
        params.put("access_token", dataManager.getAccessToken());
        StringEntity postBody = null;
        try {
            JSONObject postJson = NewHttpUtil.defaultPost();
            postJson.put("device_id", deviceId);
            postJson.put("device_name", newDeviceName);
            String encryPostBody = MysoftAesCrypt.encrypt(postJson.toString());
            postBody = new StringEntity(encryPostBody, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/update-device"), params, postBody, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                    LogUtil.i(getClass(), "responseString=" + responseString);
                    NewHttpUtil.BASE_RESPONSE response = NewHttpUtil.preProcessResponse(responseString);
                    if (response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                        handler.sendEmptyMessage(276);
                    } else {
                        handler.sendEmptyMessage(275);
                    }
                } else {
                    handler.sendEmptyMessage(275);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                LogUtil.i(getClass(), "statusCode=" + statusCode);
                handler.sendEmptyMessage(275);
            }
        });
    }

    /**
     * 设置账号保护状态
     */
    public static Boolean setProtectStatus(Context context, final Handler handler, final Boolean isProtect, final int showTip) {
        // Sends the protected flag. OK posts 278 with the requested isProtect as obj; the other
        // paths post 277. showTip is copied into arg1 of every message, whatever the outcome.
        RequestParams params = new RequestParams();
        final MySoftCommonDataManager dataManager = MySoftCommonDataManager.getInstance();
        params.put("access_token", dataManager.getAccessToken());
        StringEntity postBody = null;
        try {
            JSONObject postJson = NewHttpUtil.defaultPost();
            // With org.json, putting a null value removes the key, so a null isProtect sends a
            // body without the protected field.
            postJson.put("protected", isProtect);
            String encryPostBody = MysoftAesCrypt.encrypt(postJson.toString());
            postBody = new StringEntity(encryPostBody, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/set-account-protect-status"), params, postBody, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                    LogUtil.i(getClass(), "responseString=" + responseString);
                    NewHttpUtil.BASE_RESPONSE response = NewHttpUtil.preProcessResponse(responseString);
                    if (response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                        // obj echoes the value that was requested, not a value read back from the
                        // reply.
                        Message message = handler.obtainMessage(278, isProtect);
                        message.arg1 = showTip;
                        handler.sendMessage(message);
                    } else {
                        Message message = handler.obtainMessage(277);
                        message.arg1 = showTip;
                        handler.sendMessage(message);
                    }
                } else {
                    Message message = handler.obtainMessage(277);
                    message.arg1 = showTip;
                    handler.sendMessage(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                LogUtil.i(getClass(), "statusCode=" + statusCode);
                Message message = handler.obtainMessage(277);
                message.arg1 = showTip;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * 设备管理中，删除设备
     */
    public static Boolean delDevice(Context context, final Handler handler, String deviceId) {
        // Sends only the device_id to delete. OK posts 280 and every other outcome posts 279; the
        // shared device list is left as it is.
        RequestParams params = new RequestParams();
        final MySoftCommonDataManager dataManager = MySoftCommonDataManager.getInstance();
        params.put("access_token", dataManager.getAccessToken());
        StringEntity postBody = null;
        try {
            JSONObject postJson = NewHttpUtil.defaultPost();
            postJson.put("device_id", deviceId);
            String encryPostBody = MysoftAesCrypt.encrypt(postJson.toString());
            postBody = new StringEntity(encryPostBody, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/del-device"), params, postBody, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                    LogUtil.i(getClass(), "responseString=" + responseString);
                    NewHttpUtil.BASE_RESPONSE response = NewHttpUtil.preProcessResponse(responseString);
                    if (response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                        handler.sendEmptyMessage(280);
                    } else {
                        handler.sendEmptyMessage(279);
                    }
                } else {
                    handler.sendEmptyMessage(279);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                LogUtil.i(getClass(), "statusCode=" + statusCode);
                handler.sendEmptyMessage(279);
            }
        });
    }

    /**
     * 设置消息通知的动作，只提交取值为 0 或 1 的项
     */
    public static Boolean setMessageNotificationConfig(Context context, final Handler handler,
                                                       int can_receive_msg, int msg_freed, int show_msg_detail, final long currentTime) {
        RequestParams params = new RequestParams();
        final MySoftCommonDataManager dataManager = MySoftCommonDataManager.getInstance();
        params.put("access_token", dataManager.getAccessToken());
        StringEntity postBody = null;
        try {
            JSONObject postJson = NewHttpUtil.defaultPost();
            // Values outside 0 and 1 leave their key out of the body. For example (1, -1, 0) sends
            // can_receive_msg=1 and show_msg_detail=0 with no msg_freed.
            if (can_receive_msg == 0 || can_receive_msg == 1) {
                postJson.put("can_receive_msg", can_receive_msg);
            }

            if (msg_freed == 0 || msg_freed == 1) {
                postJson.put("msg_freed", msg_freed);
            }
            if (show_msg_detail == 0 || show_msg_detail == 1) {
                postJson.put("show_msg_detail", show_msg_detail);
            }
            String encryPostBody = MysoftAesCrypt.encrypt(postJson.toString());
            postBody = new StringEntity(encryPostBody, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/set-message-notification-config"),
                params, postBody, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                    LogUtil.i(getClass(), "responseString=" + responseString);
                    NewHttpUtil.BASE_RESPONSE response = NewHttpUtil.preProcessResponse(responseString);
                    if (response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                        // currentTime is autoboxed to a Long and returned unchanged as obj, 97 on
                        // OK and 98 on every other path.
                        handler.sendMessage(handler.obtainMessage(97, currentTime));
                    } else {
                        handler.sendMessage(handler.obtainMessage(98, currentTime));
                    }
                } else {
                    handler.sendMessage(handler.obtainMessage(98, currentTime));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                LogUtil.i(getClass(), "statusCode=" + statusCode);
                handler.sendMessage(handler.obtainMessage(98, currentTime));
            }
        });
    }

    /**
     * 获取消息通知的配置
     */
    public static Boolean getMessageNotificationConfig(Context context, final Handler handler, final long currentTime) {
        // Asks the server for exactly three settings by listing their names in a config array. OK
        // replies are stored through parseGetMessageNotificationConfig; every other outcome posts
        // 100 with currentTime as obj.
        RequestParams params = new RequestParams();
        final MySoftCommonDataManager dataManager = MySoftCommonDataManager.getInstance();
        params.put("access_token", dataManager.getAccessToken());
        StringEntity postBody = null;
        try {
            JSONObject postJson = NewHttpUtil.defaultPost();
            JSONArray configArray = new JSONArray();
            try {
                configArray.put("can_receive_msg");
                configArray.put("msg_freed");
                configArray.put("show_msg_detail");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The array order follows the put calls above: can_receive_msg, msg_freed,
            // show_msg_detail.
            postJson.put("config", configArray);
            String encryPostBody = MysoftAesCrypt.encrypt(postJson.toString());
            postBody = new StringEntity(encryPostBody, "utf-8");
        } catch (Exception e) {
        }
        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/get-message-notification-config"),
                params, postBody, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                    LogUtil.i(getClass(), "responseString=" + responseString);
                    NewHttpUtil.BASE_RESPONSE response = NewHttpUtil.preProcessResponse(responseString);
                    if (response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                        parseGetMessageNotificationConfig(handler, response.jsonObject, currentTime);
                    } else {
                        // Every send in this method and in its parse step checks handler for null.
                        // A caller may pass null and a successful reply is still written to
                        // preferences.
                        if (handler != null) {
                            handler.sendMessage(handler.obtainMessage(100, currentTime));
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(100, currentTime));
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                LogUtil.i(getClass(), "statusCode=" + statusCode);
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(100, currentTime));
                }
            }
        });
    }

    /**
     * Stores the three settings under keys prefixed with an underscore, then posts 99. A null
     * object, a missing config object or an exception post 100 instead; each message carries
     * currentTime.
     */
    private static void parseGetMessageNotificationConfig(Handler handler, JSONObject jsonObject, final long currentTime) {
        if (jsonObject == null) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(100, currentTime));
            }
        } else {
            try {
                JSONObject configJson = jsonObject.optJSONObject("config");
                if (configJson != null) {
                    // optInt falls back to 0 for a missing or non-numeric field. For example
                    // config {"can_receive_msg":1} stores 1, 0 and 0 for the three keys.
                    SpfUtil.setValue("_can_receive_msg", configJson.optInt("can_receive_msg"));
                    SpfUtil.setValue("_msg_freed", configJson.optInt("msg_freed"));
                    SpfUtil.setValue("_show_msg_detail", configJson.optInt("show_msg_detail"));
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(99, currentTime));
                    }
                } else {
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(100, currentTime));
                    }
                }
            } catch (Exception e) {
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(100, currentTime));
                }
            }
        }
    }

    /**
     * 设置手势密码
     */
    public static Boolean setPatternLock(Context context, final Handler handler, final String password, final Boolean enable) {
        // Sends the password through StringUtils.getNoneNullString, together with the enable flag.
        // Local lock state changes only after the server returns OK, so on 50 the stored pattern
        // and on/off state stay as they were.
        RequestParams params = new RequestParams();
        final MySoftCommonDataManager dataManager = MySoftCommonDataManager.getInstance();
        params.put("access_token", dataManager.getAccessToken());
        StringEntity postBody = null;
        try {
            JSONObject postJson = NewHttpUtil.defaultPost();
            postJson.put("password", StringUtils.getNoneNullString(password));
            postJson.put("enable", enable);
            String encryPostBody = MysoftAesCrypt.encrypt(postJson.toString());
            postBody = new StringEntity(encryPostBody, "utf-8");
        } catch (Exception e) {
            LogUtil.i(TAG, e);
        }
        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/set-pattern-lock"), params, postBody, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                    LogUtil.i(getClass(), "responseString=" + responseString);
                    NewHttpUtil.BASE_RESPONSE response = NewHttpUtil.preProcessResponse(responseString);
                    if (response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                        // The stored value is the encrypt helper's output for the same normalized
                        // password that was sent, followed by the enable flag; 49 is posted after
                        // both writes.
                        LockUtil.saveGesturePwCypher(MysoftAesCrypt.encrypt(StringUtils.getNoneNullString(password)));
                        LockUtil.saveGesturePwOpenState(enable);
                        handler.sendEmptyMessage(49);
                    } else {
                        // A server rejection passes the BASE_RESPONSE as obj on 50; the empty-body
                        // and transport paths send 50 with obj null.
                        handler.sendMessage(handler.obtainMessage(50, response));
                    }
                } else {
                    handler.sendEmptyMessage(50);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.sendEmptyMessage(50);
            }
        });
    }

    /**
     * 获取手势密码
     */
    public static Boolean getPatternLock(Context context, final Handler handler) {
        // Sends only the default body. On OK the reply's config object is stored by
        // parseGetPatternLock; a rejection posts 52 with the BASE_RESPONSE and the other failures
        // post 52 alone.
        RequestParams params = new RequestParams();
        final MySoftCommonDataManager dataManager = MySoftCommonDataManager.getInstance();
        params.put("access_token", dataManager.getAccessToken());
        StringEntity postBody = null;
        try {
            JSONObject postJson = NewHttpUtil.defaultPost();
            String encryPostBody = MysoftAesCrypt.encrypt(postJson.toString());
            postBody = new StringEntity(encryPostBody, "utf-8");
        } catch (Exception e) {
            LogUtil.i(TAG, e);
        }
        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/get-pattern-lock"), params, postBody, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                    LogUtil.i(getClass(), "responseString=" + responseString);
                    NewHttpUtil.BASE_RESPONSE response = NewHttpUtil.preProcessResponse(responseString);
                    if (response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                        parseGetPatternLock(handler, response.jsonObject);
                    } else {
                        handler.sendMessage(handler.obtainMessage(52, response));
                    }
                } else {
                    handler.sendEmptyMessage(52);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.sendEmptyMessage(52);
            }
        });
    }

    /**
     * Copies the server's lock config into LockUtil and posts 51, or posts 52 when config is
     * absent. The password string is saved exactly as received, without the local encryption
     * setPatternLock applies before saving.
     */
    protected static void parseGetPatternLock(Handler handler, JSONObject jsonObject) {
        JSONObject configJson = jsonObject.optJSONObject("config");
        if (configJson != null) {
            String password = StringUtils.optString(configJson, "password");
            // optBoolean yields false when enable is missing or not a boolean, so such a reply
            // stores the lock as off.
            Boolean enable = configJson.optBoolean("enable");
            LockUtil.saveGesturePwCypher(password);
            LockUtil.saveGesturePwOpenState(enable);
            handler.sendEmptyMessage(51);
        } else {
            handler.sendEmptyMessage(52);
        }
    }

    /**
     * Sends the app version code and the Android release string, using the two-argument
     * getV3AddressURL overload with true. The result arrives as 97 with an UpgradeInfo, 99 when
     * the reply has no upgrade object, or 98; showTip rides in arg1 on every message.
     */
    public static Boolean upgrade(final Context context, final Handler handler, final int showTip) {
        RequestParams params = new RequestParams();
        final MySoftCommonDataManager dataManager = MySoftCommonDataManager.getInstance();
        params.put("access_token", dataManager.getAccessToken());
        StringEntity postBody = null;
        try {
            JSONObject postJson = NewHttpUtil.defaultPost();
            postJson.put("version_code", Utils.getVersionCode(context));
            postJson.put("os_version", Build.VERSION.RELEASE);
            String encryPostBody = MysoftAesCrypt.encrypt(postJson.toString());
            postBody = new StringEntity(encryPostBody, "utf-8");
        } catch (Exception e) {
            LogUtil.i(TAG, e);
        }
        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL(true, "/api/wzs/upgrade"), params, postBody, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                    LogUtil.i(getClass(), "responseString=" + responseString);
                    NewHttpUtil.BASE_RESPONSE response = NewHttpUtil.preProcessResponse(responseString);
                    if (response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                        parseUpgrade(handler, response.jsonObject, showTip);
                    } else {
                        Message message = handler.obtainMessage(98, response);
                        message.arg1 = showTip;
                        handler.sendMessage(message);
                    }
                } else {
                    // Where no server response exists, a new empty BASE_RESPONSE is supplied, so
                    // obj on 98 is never null in this flow.
                    Message message = handler.obtainMessage(98, new NewHttpUtil.BASE_RESPONSE());
                    message.arg1 = showTip;
                    handler.sendMessage(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Message message = handler.obtainMessage(98, new NewHttpUtil.BASE_RESPONSE());
                message.arg1 = showTip;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Builds an UpgradeInfo from the upgrade object. A null reply object or any exception posts
     * 98, and a missing upgrade object posts 99.
     */
    protected static void parseUpgrade(Handler handler, JSONObject jsonObject, int showTip) {
        if (jsonObject == null) {
            Message message = handler.obtainMessage(98, new NewHttpUtil.BASE_RESPONSE());
            message.arg1 = showTip;
            handler.sendMessage(message);
        } else {
            try {
                JSONObject upgradeJson = jsonObject.optJSONObject("upgrade");
                if (upgradeJson != null) {
                    UpgradeInfo upgradeInfo = new UpgradeInfo();
                    // Only the download URL goes through UriCodecUtil.dealUrl; download_page and
                    // the other strings are stored as read.
                    upgradeInfo.setDownload_url(UriCodecUtil.dealUrl(StringUtils.optString(upgradeJson, "downloadurl")));
                    upgradeInfo.setDownload_page(StringUtils.optString(upgradeJson, "download_page"));
                    upgradeInfo.setRemark(StringUtils.optString(upgradeJson, "remark"));
                    upgradeInfo.setVersion(StringUtils.optString(upgradeJson, "version"));
                    upgradeInfo.setMd5(StringUtils.optString(upgradeJson, "md5"));
                    // A missing version_code becomes 0.
                    upgradeInfo.setVersion_code(upgradeJson.optInt("version_code"));
                    // 默认不强制更新
                    upgradeInfo.setForce_update(upgradeJson.optInt("force_update", 0));
                    // 默认不可以更新
                    upgradeInfo.setCan_update(upgradeJson.optInt("can_update", 0));
                    // The filled UpgradeInfo is the obj of 97, so the receiver reads every field
                    // from the message itself instead of from storage.
                    Message message = handler.obtainMessage(97, upgradeInfo);
                    message.arg1 = showTip;
                    handler.sendMessage(message);
                } else {
                    // 当前已经是最新版本
                    Message message = handler.obtainMessage(99, new NewHttpUtil.BASE_RESPONSE());
                    message.arg1 = showTip;
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
                Message message = handler.obtainMessage(98, new NewHttpUtil.BASE_RESPONSE());
                message.arg1 = showTip;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Streams the file at the UpgradeInfo download URL into apkFile. Success posts 100. A failure,
     * a non-200 status or a null file posts 101 and removes apkFile, so a partial download is not
     * left behind.
     */
    public static Boolean downloadApk(final Handler handler, UpgradeInfo upgradeInfo, final File apkFile, final DownloadNotification mNotification) {
        return NewHttpUtil.getInstance().get(upgradeInfo.getDownload_url(), new FileAsyncHttpResponseHandler(apkFile, false, false) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                // A callback with a status other than 200 or with no file is handled like a
                // failure: 101 is posted and the target file is deleted.
                if (statusCode == 200 && file != null) {
                    LogUtil.i("file", "fileLength=" + file.length());
                    handler.sendEmptyMessage(100);
                } else {
                    handler.sendEmptyMessage(101);
                    if (apkFile != null && apkFile.exists()) {
                        apkFile.delete();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  File file) {
                handler.sendEmptyMessage(101);
                if (apkFile != null && apkFile.exists()) {
                    apkFile.delete();
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // The super call comes first so the library's own progress handling still runs
                // before the notification is updated.
                super.onProgress(bytesWritten, totalSize);
                // The totalSize > 0 check skips updates when the size is unknown and prevents
                // division by zero; a null notification also skips them.
                if (mNotification != null && totalSize > 0) {
                    // Float division keeps the fraction, e.g. 512 of 2048 bytes gives 0.25 * 100 =
                    // 25, which is truncated toward zero by the int cast.
                    int count = (int) ((float) bytesWritten / totalSize * 100);
                    LogUtil.i(getClass(), "bytesWritten=" + bytesWritten + " totalSize=" + totalSize + " count=" + count);
                    mNotification.setCurrentProgress(count);
                }
            }
        });
    }

    /**
     * 解绑手机
     */
    public static Boolean unBindPhone(Context context, final Handler handler) {
        // Sends only the default body. OK posts 369; every other outcome posts 370 with a new
        // empty BASE_RESPONSE, so the server's rejection details are not passed on.
        RequestParams params = new RequestParams();
        final MySoftCommonDataManager dataManager = MySoftCommonDataManager.getInstance();
        params.put("access_token", dataManager.getAccessToken());
        StringEntity postBody = null;
        try {
            JSONObject postJson = NewHttpUtil.defaultPost();
            String encryPostBody = MysoftAesCrypt.encrypt(postJson.toString());
            postBody = new StringEntity(encryPostBody, "utf-8");
        } catch (Exception e) {
            LogUtil.i(TAG, e);
        }
        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/unbind-phone"), params, postBody, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                    LogUtil.i(getClass(), "responseString=" + responseString);
                    NewHttpUtil.BASE_RESPONSE response = NewHttpUtil.preProcessResponse(responseString);
                    if (response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                        handler.sendEmptyMessage(369);
                    } else {
                        handler.sendMessage(handler.obtainMessage(370, new NewHttpUtil.BASE_RESPONSE()));
                    }
                } else {
                    handler.sendMessage(handler.obtainMessage(370, new NewHttpUtil.BASE_RESPONSE()));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.sendMessage(handler.obtainMessage(370, new NewHttpUtil.BASE_RESPONSE()));
            }
        });
    }

    /**
     * 设置首页
     *
     * @param handler 成功收到 257，失败收到 258
     */
    public static Boolean setMainPage(Context context, final Handler handler, String code) {
        // Sends the page_code value. On 258, a server rejection forwards its BASE_RESPONSE as obj,
        // while an empty body or transport failure passes a new empty one, so obj is never null.
        RequestParams params = new RequestParams();
        final MySoftCommonDataManager dataManager = MySoftCommonDataManager.getInstance();
        params.put("access_token", dataManager.getAccessToken());
        StringEntity postBody = null;
        try {
            JSONObject postJson = NewHttpUtil.defaultPost();
            postJson.put("page_code", code);
            String encryPostBody = MysoftAesCrypt.encrypt(postJson.toString());
            postBody = new StringEntity(encryPostBody, "utf-8");
        } catch (Exception e) {
            LogUtil.i(TAG, e);
        }
        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/set-main-page"), params, postBody, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                    LogUtil.i(getClass(), "responseString=" + responseString);
                    NewHttpUtil.BASE_RESPONSE response = NewHttpUtil.preProcessResponse(responseString);
                    // The reply's data is not read; any OK response counts as success and 257 is
                    // posted with no payload.
                    if (response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                        handler.sendEmptyMessage(257);
                    } else {
                        handler.sendMessage(handler.obtainMessage(258, response));
                    }
                } else {
                    handler.sendMessage(handler.obtainMessage(258, new NewHttpUtil.BASE_RESPONSE()));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.sendMessage(handler.obtainMessage(258, new NewHttpUtil.BASE_RESPONSE()));
            }
        });
    }
}
