/*
 * Fetches the current user's profile from /api/wzs/get-user-info and stores it locally.
 * getUserInfo builds a JSON body holding the device id, the saved tenant code and the cached host,
 * encrypts it with MysoftAesCrypt and posts it along with the access token. The response handler
 * passes a good response to parseUserInfo and anything else to onFailed. parseUserInfo writes
 * dozens of fields to SpfUtil and updates LockUtil, AddressUtil, UserInfoUtil and
 * LoginUtil.parseOss. It then sends GET_USER_INFO_SUCCESS to the handler and broadcasts
 * USER_INFO_CHANGE locally. A non-200 or empty response, an error response type, a missing
 * user_info object or a transport failure each end in a GET_USER_INFO_FAIL message.
 */
package com.zalrevio.mobileplatform.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.aes.MysoftAesCrypt;
import com.zalrevio.common.http.Constant;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.DeviceUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.db.UserInfoUtil;
import com.zalrevio.mobileplatform.app.LockUtil;
import com.zalrevio.mobileplatform.contact.util.AddressUtil;
import com.zalrevio.util.UriCodecUtil;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserInfoService {

	/**
	 * Returns what NewHttpUtil.post returns; the result of the request itself reaches the caller
	 * only through handler messages.
	 */
	public static Boolean getUserInfo(final Context context, final Handler handler) {
		RequestParams params = new RequestParams();
		// The access token travels as a request parameter, outside the encrypted body.
		params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());

		StringEntity stringEntity = null;
        JSONObject jsonObject = null;
        try {
            // Starts from the defaultPost base object and adds three fields; a JSONException is
            // only printed.
            jsonObject = NewHttpUtil.defaultPost();
            jsonObject.put("device_id", DeviceUtil.getDeviceIdWithMD5());
            // Both values come from preferences as they stand before this call; parseUserInfo
            // later overwrites tenant_code, and overwrites host when a cloud object is present.
            jsonObject.put("tenant_code", SpfUtil.getValue("tenant_code", ""));
            jsonObject.put("app_cache_host", SpfUtil.getValue("host", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The whole JSON body is encrypted and then sent as a UTF-8 string entity.
        String content = MysoftAesCrypt.encrypt(jsonObject.toString());
		try {
			stringEntity = new StringEntity(content, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return NewHttpUtil.getInstance().post(
				context, Constant.getV3AddressURL(true, "/api/wzs/get-user-info"), params, stringEntity, new TextHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
					                      String responseString) {
						// Only a 200 status with a non-null body is preprocessed; otherwise the
						// failure carries an empty BASE_RESPONSE.
						if (statusCode == 200 && !StringUtils.isNull(responseString)) {
						    NewHttpUtil.BASE_RESPONSE baseResp = NewHttpUtil.preProcessResponse(responseString);
							// Any type other than HTTP_ERROR_OK forwards baseResp, so the handler
							// can read the server's details.
							if (baseResp.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
								parseUserInfo(context, handler, baseResp);
							} else {
								onFailed(handler, baseResp);
							}
						} else {
							onFailed(handler, new NewHttpUtil.BASE_RESPONSE());
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// Transport failures carry a fresh BASE_RESPONSE with no server data.
						onFailed(handler, new NewHttpUtil.BASE_RESPONSE());
					}
				});
	}

    /**
     * 根据 Get user_info api 接口请求返回的数据保存到本地,并且发送登录成功信息到 Handler
     * @param context 用于发送本地广播
     * @param handler 发送登录成功or失败的通知
     * @param response Get user_info api 接口请求返回的数据
     */
	private static void parseUserInfo(Context context, Handler handler, NewHttpUtil.BASE_RESPONSE response) {
        // Succeeds only when the response has a user_info object; otherwise it falls through to
        // onFailed with the original response. Missing booleans default to false except
        // often_device, which defaults to true. Missing ints default to 0, except the gesture
        // interval, which defaults to 30.
        JSONObject jsonObject = response.jsonObject;
        if (jsonObject != null) {
            JSONObject userJson = jsonObject.optJSONObject("user_info");
            if (userJson != null) {
                SpfUtil.setValue("user_id", StringUtils.optString(userJson, "id"));
                SpfUtil.setValue("avatar", UriCodecUtil.dealUrl(StringUtils.optString(userJson, "avatar")));
                SpfUtil.setValue("name", StringUtils.optString(userJson, "name"));
				SpfUtil.setValue("sex", userJson.optInt("sex"));
                SpfUtil.setValue("protected", userJson.optBoolean("protected"));
                SpfUtil.setValue("setting_tel_password", userJson.optBoolean("setting_tel_password"));
                SpfUtil.setValue("often_device", userJson.optBoolean("often_device", true));
                SpfUtil.setValue("phone", StringUtils.optString(userJson, "phone"));
                SpfUtil.setValue("tenant_id", StringUtils.optString(userJson, "tenant_id"));
                SpfUtil.setValue("tenant_name", StringUtils.optString(userJson, "tenant_name"));
                SpfUtil.setValue("tenant_code", StringUtils.optString(userJson, "tenant_code"));
                SpfUtil.setValue("wzs_user_id", StringUtils.optString(userJson, "wzs_user_id"));
                SpfUtil.setValue("tab_index", userJson.optInt("tab_index"));
                SpfUtil.setValue("page_code", StringUtils.optString(userJson, "page_code"));
                SpfUtil.setValue("erp_user_code", StringUtils.optString(userJson, "erp_user_code"));
                SpfUtil.setValue("forced_gesture", userJson.optBoolean("forced_gesture", false));
                SpfUtil.setValue("forced_protected", userJson.optBoolean("forced_protected", false));
                // Gesture lock settings go to LockUtil rather than straight to SpfUtil.
                LockUtil.saveGesturePwCypher(StringUtils.optString(userJson, "gesture_password"));
                LockUtil.saveGesturePwOpenState(userJson.optBoolean("gesture_enable", false));
                LockUtil.updateGestureIntervalTime(userJson.optInt("gesture_time_interval", 30));

                JSONObject tempJson = userJson.optJSONObject("im");
                // The IM values start empty or false and are written even when "im" is absent,
                // which replaces any values left by an earlier session.
                String im_token = "", im_user_id = "", im_user_password = "", associate_work_link = "";
                boolean im_enable = false, discussion_type_enable = false, associate_work_enable = false;
                if (tempJson != null) {
                    im_token = StringUtils.getNoneNullString(StringUtils.optString(tempJson, "token"));
                    im_enable = tempJson.optBoolean("enable", false);
                    im_user_id = StringUtils.getNoneNullString(StringUtils.optString(tempJson, "im_user_id"));
                    im_user_password =  StringUtils.getNoneNullString(StringUtils.optString(tempJson, "im_user_password"));
                    discussion_type_enable = tempJson.optBoolean("discussion_type_enable", false);
                    associate_work_enable = tempJson.optBoolean("associate_work_enable", false);
                    associate_work_link = tempJson.optString("associate_work_link", "");
                }
                SpfUtil.setValue("im_token", im_token);
                SpfUtil.setValue("im_enable", im_enable);
                SpfUtil.setValue("im_user_id", im_user_id);
                SpfUtil.setValue("im_user_password", im_user_password);
                SpfUtil.setValue("discussion_type_enable",
                        discussion_type_enable);
                SpfUtil.setValue("associate_work_enable",
                        associate_work_enable);
                SpfUtil.setValue("associate_work_link",
                        associate_work_link);

                JSONArray dept_array = userJson.optJSONArray("belong_dept");
                // Stored as a JSON array string, or "[]" when the array is missing.
                SpfUtil.setValue("belong_dept", dept_array != null ? dept_array.toString() : "[]");

                // The address feature defaults to enabled when the flag is missing.
                AddressUtil.setEnableAddress(userJson.optBoolean("address_enable", true));
                SpfUtil.setValue("can_change_account_password", userJson.optBoolean("can_change_account_password", false));
                SpfUtil.setValue("change_account_password_tip", StringUtils.optString(userJson, "change_account_password_tip"));
                SpfUtil.setValue("change_account_password_url", StringUtils.optString(userJson, "change_account_password_url"));

                JSONObject cloudUrlJson = userJson.optJSONObject("cloud");
                // host and yzs_app_publish_url change only when a cloud object is present;
                // otherwise their earlier values stay.
                if(cloudUrlJson != null){
                    SpfUtil.setValue("host",StringUtils.optString(cloudUrlJson, "host"));
                    SpfUtil.setValue("yzs_app_publish_url",StringUtils.optString(cloudUrlJson, "yzs_app_publish_url"));
                }
                SpfUtil.setValue("tenant_logo_url", StringUtils.optString(userJson, "tenant_logo_url"));
                // Runs after every preference write above, so it sees the new values.
                UserInfoUtil.updateUserInfo();
                LoginUtil.parseOss(userJson);
                // The success message goes first and the local broadcast second; the return keeps
                // onFailed from also firing.
                handler.sendEmptyMessage(SoftBaseActivity.GET_USER_INFO_SUCCESS);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("USER_INFO_CHANGE"));
                return;
            }
        }
        onFailed(handler, response);
	}

	private static void onFailed(Handler handler, NewHttpUtil.BASE_RESPONSE baseResponse) {
		// The response rides in msg.obj, which is where EnterprisesCodeActivity.handleMessage
		// reads BASE_RESPONSE for its own fail messages.
		Message message = handler.obtainMessage(SoftBaseActivity.GET_USER_INFO_FAIL, baseResponse);
		handler.sendMessage(message);
	}
}
