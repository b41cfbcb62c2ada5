/*
 * Fetches the workbench tenant data and the user's often-used list from the server, passes them to
 * their parsers and keeps a JSON copy of each in app storage. Every request carries the access
 * token as a parameter and an AES-encrypted default post body. For tenant data,
 * getOfflineAppVersion first writes offline app version fields into the response JSON in place, so
 * the later parse and the saved copy both include them. readDataFromDisk rebuilds the workbench
 * from the saved copy without network access, and callers that pass a Handler get failure messages
 * through it.
 */
package com.zalrevio.mobileplatform.workbench.util;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lzy.okgo.OkGo;
import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.aes.MysoftAesCrypt;
import com.zalrevio.common.http.Constant;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.mine.MainPageSettingUtil;
import com.zalrevio.mobileplatform.quick.http.QuickEntryHttpService;
import com.zalrevio.mobileplatform.workbench.entity.GridType;
import com.zalrevio.mobileplatform.workbench.http.MicroAppHttpService;
import com.zalrevio.util.FileUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkBenchUtil {

	private static final String TAG = "WorkBenchUtil";
	/**
	 * Message codes for callers' Handlers; in this class only UPDATE_DATA_FAIL is sent, by
	 * getTenantApp.
	 */
	public static final int UPDATE_DATA_SUCCESS = 0x11111;
	public static final int UPDATE_DATA_FAIL = 0x11112;
	public static final int REFRESH_UI = 0x11113;

	/**
	 * Files sit under a folder named by the stored user id, so each user keeps a separate copy;
	 * e.g. user u1 gives u1/often/my-often-used.json.
	 */
	public static String oftenUseRelativePath() {
		return SpfUtil.getValue("wzs_user_id", "") + "/often/my-often-used.json";
	}

	/**
	 * Same user folder; e.g. user u1 gives u1/microapp-v4/tenant.json, which readDataFromDisk
	 * later reads back.
	 */
	public static String workBenchRelativePath() {
		return SpfUtil.getValue("wzs_user_id", "") + "/microapp-v4/tenant.json";
	}

	public static void writeOftenUseFunctionToDisk(final JSONObject json) {
		if (json == null)
			return;

		// Writing on a new thread lets callers, such as the response handlers below, return
		// without waiting for storage.
		new Thread(() -> {
            try {
                FileUtil.writeFileInStorage(MySoftDataManager.getInstance().getContext(),
                        oftenUseRelativePath(), json.toString().getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }).start();
	}

	public static void writeTenantToDisk(final JSONObject json) {
		if (json == null)
			return;

		// Same background UTF-8 write as writeOftenUseFunctionToDisk, for the tenant JSON.
		new Thread(() -> {
            try {
                FileUtil.writeFileInStorage(MySoftDataManager.getInstance().getContext(),
                        workBenchRelativePath(), json.toString().getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }).start();
	}

	public static void readDataFromDisk() {
		JSONObject json;
		try {
			// Clearing first means a missing or empty file leaves the workbench empty instead of
			// holding stale items.
			MySoftDataManager.getInstance().getWorkBenchData().clear();

			byte[] tenantsByte = FileUtil.readFileFromStorage(MySoftDataManager.getInstance().getContext(),
					workBenchRelativePath());

			if (tenantsByte != null && tenantsByte.length > 0) {
				json = new JSONObject(new String(tenantsByte, "utf-8"));
				// A null handler means the parse sends no Handler message.
				MicroAppHttpService.parseWorkBenchData(null, json);
			}

			// The fragment is notified here and again in the catch, so it refreshes even when the
			// file is unreadable or not valid JSON.
			MainPageSettingUtil.notifyMicroAppFragment();
		} catch (Throwable e) {
			LogUtil.i(TAG, "readDataFromDisk error:%s", Log.getStackTraceString(e));
			MainPageSettingUtil.notifyMicroAppFragment();
		}
	}

	/**
	 * 获取离线App最新版本号
	 * @param jsonObject 工作台数据
	 */
	public static void getOfflineAppVersion(JSONObject jsonObject){
		// Builds an app_code_list from offline grid items, asks the server for their latest
		// versions and merges the answer into those same grid objects. On any exception it returns
		// with whatever fields were merged so far.
		try {
			JSONObject postParams = NewHttpUtil.defaultPost();

			JSONArray appCodeArray = new JSONArray();
			// The array is put before it is filled; the object holds that same array, so the codes
			// appended below appear in the posted body.
			postParams.put("app_code_list", appCodeArray);

			Map<String, JSONObject> offlineApp = new HashMap<>();

			if(jsonObject != null) {
				JSONArray groups = jsonObject.optJSONArray("group");
				if (groups != null && groups.length() > 0) {
					for (int i = 0; i < groups.length(); i++) {
						JSONObject group = groups.optJSONObject(i);
						if (group != null) {
							String group_type = StringUtils.optString(group, "group_type");
							if (MicroAppHttpService.ServerGroupType.GRID.value().equalsIgnoreCase(group_type)) {
								JSONArray grids = group.optJSONArray("items");
								if (grids == null || grids.length() == 0) {
									continue;
								}
								for (int j = 0; j < grids.length(); j++) {
									JSONObject gridJson = grids.optJSONObject(j);
									if (gridJson != null) {
										// Items without app_type count as H5 apps, so only items
										// marked as offline apps are collected.
										if(gridJson.optInt("app_type", GridType.H5_APP.value()) == GridType.OFFLINE_APP.value()){
											String app_code = StringUtils.optString(gridJson, "app_code");
											if(!TextUtils.isEmpty(app_code)){
												// A repeated app_code is sent twice, but the map
												// keeps only the last grid object with it, so only
												// that one gets the version fields.
												offlineApp.put(app_code, gridJson);
												appCodeArray.put(app_code);
											}
										}
									}
								}
							}
						}
					}
				}
			}

			String param = MysoftAesCrypt.encrypt(postParams.toString());
			// execute() blocks the calling thread until the response arrives.
			Response response = OkGo.<String>post(Constant.getV3AddressURL("/api/wzs/get-offline-app-last-open-version") + "?access_token=" + MySoftCommonDataManager.getInstance().getAccessToken())
					.upRequestBody(RequestBody.create(param, MediaType.parse("text/plain;charset=utf-8")))
					.execute();

			NewHttpUtil.BASE_RESPONSE baseResponse = NewHttpUtil.preProcessResponse(response.body().string());
			JSONArray data = baseResponse.jsonObject.optJSONArray("data");
			if(data != null && data.length() > 0){
				for(int i = 0; i < data.length(); i++){
					JSONObject dataObj = data.optJSONObject(i);
					if(dataObj != null) {
						// Example: response item {app_code:"a", app_version:"3", download_url:u,
						// force_update:true} copies those three fields onto the grid item with
						// app_code "a"; codes that were not sent find no entry and are skipped.
						JSONObject offlineAppObj = offlineApp.get(dataObj.optString("app_code", ""));
						if(offlineAppObj != null){
							offlineAppObj.put("app_version", dataObj.optString("app_version"));
							offlineAppObj.put("download_url", dataObj.optString("download_url"));
							offlineAppObj.put("force_update", dataObj.optBoolean("force_update"));
						}
					}
				}
			}
		}catch (Exception e){
		}
	}

	/**
	 * Does the tenant request on a new thread and needs no Handler; success parses, merges
	 * versions and saves, while failure is only logged.
	 */
	public static void getTenantAppAndModules() {
		new Thread(() -> {
            RequestParams params = new RequestParams();
            params.put("access_token", MySoftCommonDataManager.getInstance()
                    .getAccessToken());

            StringEntity entity = null;
            try {
                String rawParam = NewHttpUtil.defaultPost().toString();
                String param = MysoftAesCrypt.encrypt(rawParam);
                entity = new StringEntity(param, "utf-8");

            } catch (Exception e) {
                ;
            }
            NewHttpUtil.getInstance().post(
                    MySoftDataManager.getInstance().getContext(), Constant.getV3AddressURL("/api/wzs/get-tenants-v4"), params, entity,
                    new TextHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode,
                                              Header[] headers, String responseString) {
                            if (statusCode == 200
                                    && !StringUtils
                                    .isNull(responseString)) {
                                NewHttpUtil.BASE_RESPONSE base_response = NewHttpUtil
                                        .preProcessResponse(responseString);
                                // Order matters: version fields are merged before parsing and
                                // saving, so both see them.
                                if (base_response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {

                                    //获取离线App最新版本号
									getOfflineAppVersion(base_response.jsonObject);

                                    MicroAppHttpService.parseWorkBenchData(null,
                                            base_response.jsonObject);

                                    writeTenantToDisk(base_response.jsonObject);
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode,
                                              Header[] headers, String responseString,
                                              Throwable throwable) {
                            LogUtil.i(
                                    TAG,
                                    "statusCode:%d,responseString:%s,throwable:%s",
                                    statusCode, responseString,
                                    Log.getStackTraceString(throwable));
                        }
                    });
            // Called once post returns, independent of how the response is handled.
            MainPageSettingUtil.notifyMicroAppFragment();
        }).start();

	}

	/**
	 * Returns post's result. The handler gets UPDATE_DATA_FAIL on a server error type or a failed
	 * request; a non-200 status or an empty body in onSuccess sends nothing.
	 */
	public static boolean getTenantApp(final Context context,
			final Handler handler) {

		RequestParams params = new RequestParams();
		params.put("access_token", MySoftCommonDataManager.getInstance()
				.getAccessToken());

		StringEntity entity = null;
		try {
			String rawParam = NewHttpUtil.defaultPost().toString();
			String param = MysoftAesCrypt.encrypt(rawParam);
			entity = new StringEntity(param, "utf-8");

		} catch (Exception e) {
			;
		}

		return NewHttpUtil.getInstance().post(
				context, Constant.getV3AddressURL("/api/wzs/get-tenants-v4"), params, entity,
				new TextHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode,
							Header[] headers, String responseString) {
						if (statusCode == 200
								&& !StringUtils
								.isNull(responseString)) {
							NewHttpUtil.BASE_RESPONSE base_response = NewHttpUtil
									.preProcessResponse(responseString);
							// Same merge, parse and save order as in getTenantAppAndModules, but
							// the parser gets the caller's handler.
							if (base_response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {

								//获取离线App最新版本号
								getOfflineAppVersion(base_response.jsonObject);

								MicroAppHttpService.parseWorkBenchData(handler,
										base_response.jsonObject);
								writeTenantToDisk(base_response.jsonObject);
							} else {
								// Reached when the response parses but reports an error type.
								if (handler != null) {
									handler.sendEmptyMessage(UPDATE_DATA_FAIL);
								}
							}
						}
					}

					@Override
					public void onFailure(int statusCode,
							Header[] headers, String responseString,
							Throwable throwable) {
						LogUtil.i(
								TAG,
								"statusCode:%d,responseString:%s,throwable:%s",
								statusCode, responseString,
								Log.getStackTraceString(throwable));
						if (handler != null) {
							handler.sendEmptyMessage(UPDATE_DATA_FAIL);
						}
					}
				});
	}

	/**
	 * 获取我的常用应用
	 */
	public static boolean getMyOftenUsed(final Context context,
			final Handler handler) {
		RequestParams params = new RequestParams();
		params.put("access_token", MySoftCommonDataManager.getInstance()
				.getAccessToken());

		StringEntity entity = null;
		try {
			String rawParam = NewHttpUtil.defaultPost().toString();
			String param = MysoftAesCrypt.encrypt(rawParam);
			entity = new StringEntity(param, "utf-8");
		} catch (Exception e) {
			;
		}

		return NewHttpUtil.getInstance().post(
				context, Constant.getV3AddressURL("/api/wzs/get-my-often-used"), params, entity,
				new TextHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode,
							Header[] headers, String responseString) {
						if (statusCode == 200
								&& !StringUtils
								.isNull(responseString)) {
							NewHttpUtil.BASE_RESPONSE base_response = NewHttpUtil
									.preProcessResponse(responseString);
							if (base_response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
								// The parsed list is saved to disk only after the parser has run.
								QuickEntryHttpService.parseMyOftenUsed(
										base_response.jsonObject, handler);
								writeOftenUseFunctionToDisk(base_response.jsonObject);
							} else {
								if (handler != null) {
									handler.sendEmptyMessage(2);
								}
							}
						}
					}

					@Override
					public void onFailure(int statusCode,
							Header[] headers, String responseString,
							Throwable throwable) {
						LogUtil.i(
								TAG,
								"statusCode:%d,responseString:%s,throwable:%s",
								statusCode, responseString,
								Log.getStackTraceString(throwable));
						if (handler != null) {
							handler.sendEmptyMessage(2);
						}
					}
				});
	}

	// 获取默认字体
	public static Typeface getTypeFace(Context context) {
		// Returns null for a null context; otherwise builds a new Typeface from the bundled asset
		// on every call.
		if (context != null)
			return Typeface.createFromAsset(context.getAssets(),
					"fonts/FangZheng-XDX-JT.ttf");
		else
			return null;
	}
}
