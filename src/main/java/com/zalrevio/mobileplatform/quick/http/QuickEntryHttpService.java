/*
 * Calls the quick-entry endpoints and turns their JSON into QuickEntryBean lists stored on
 * MySoftDataManager, reporting outcomes to a Handler by message code. The user's own entries are
 * parsed and stored as a selected list; the catalogue parse then reads that stored list to mark
 * matching catalogue entries selected and give each its index there, so selection state reflects
 * whatever parseMyOftenUsed last stored. Requests send the access token as a parameter and an
 * AES-encrypted JSON body. Codes 1 and 2 mean parse success and failure; 3 and 4 mean save success
 * and failure.
 */
package com.zalrevio.mobileplatform.quick.http;

import android.content.Context;
import android.os.Handler;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.aes.MysoftAesCrypt;
import com.zalrevio.common.http.Constant;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.quick.adapter.DraggableGridAdapter;
import com.zalrevio.mobileplatform.quick.entity.QuickEntryBean;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.UriCodecUtil;

import java.util.ArrayList;

import org.apache.cordova.yzs.PluginUtils;
import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class QuickEntryHttpService {
	public static final String TAG = "QuickEntryHttpService";

	/**
	 * Parses the modules array into selected data cells; a missing array stores an empty list. Any
	 * exception sends 2 instead of 1, and a null handler is skipped.
	 */
	public static void parseMyOftenUsed(JSONObject obj, Handler handler) {
		JSONArray modules = obj.optJSONArray("modules");
		ArrayList<QuickEntryBean> quickEntryList = new ArrayList<QuickEntryBean>();
		try {
			if (modules != null) {
				for (int i = 0; i < modules.length(); i++) {
					JSONObject item = modules.optJSONObject(i);
					if (item == null) {
						continue;
					}
					QuickEntryBean quickEntryBean = parseQuickEntryBean(item);
					if (quickEntryBean != null) {
						// Every entry here is one the user chose, so each is forced to the data
						// cell type and marked selected.
						quickEntryBean.setViewType(DraggableGridAdapter.ItemType.REAL_DATA.value());
						quickEntryBean.setSelect(true);
						quickEntryList.add(quickEntryBean);
					}
				}
			}

			MySoftDataManager.getInstance().setMyQuickEntry(quickEntryList);

			if (handler != null) {
				handler.sendEmptyMessage(1);
			}
		} catch (Exception e) {
			if (handler != null) {
				handler.sendEmptyMessage(2);
			}
		}
	}

	/**
	 * Posts the given array under modules in an encrypted body; if building or encrypting fails
	 * the entity is null and the post is still made. Returns NewHttpUtil.post's result, and
	 * handler must not be null since the callbacks use it without a check.
	 */
	public static Boolean setMyOftenUsed(Context context, JSONArray appCodeArray, final Handler handler) {
		RequestParams param = new RequestParams();
		param.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());
		StringEntity entity = null;

		try {
			JSONObject response = NewHttpUtil.defaultPost();
			response.put("modules", appCodeArray);

			String encryptDataString = MysoftAesCrypt.encrypt(response.toString());
			entity = new StringEntity(encryptDataString, "utf-8");
		} catch (Exception e) {
			entity = null;
		}

		return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/set-my-often-used"), param, entity, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				// Only a 200 with a non-empty body whose preprocessed type is OK sends 3; every
				// other outcome sends 4.
				if (statusCode == 200 && !StringUtils.isNull(responseString)) {
					NewHttpUtil.BASE_RESPONSE response = NewHttpUtil.preProcessResponse(responseString);
					if (response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
						handler.sendEmptyMessage(3);
					} else {
						handler.sendEmptyMessage(4);
					}
				} else {
					handler.sendEmptyMessage(4);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				handler.sendEmptyMessage(4);
			}
		});
	}

	/**
	 * Requests the full catalogue with an encrypted default body; on an OK response parsing runs
	 * inside the callback and sends 1 or 2 itself.
	 */
	public static Boolean getAllOftenUsed(Context context, final Handler handler) {
		RequestParams param = new RequestParams();
		param.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());

		StringEntity entity = null;

		try {
			String encryptDataString = MysoftAesCrypt.encrypt(NewHttpUtil.defaultPost().toString());
			entity = new StringEntity(encryptDataString, "utf-8");
		} catch (Exception e) {
			entity = null;
		}
		return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/get-all-often-used"), param, entity, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				if (statusCode == 200 && !StringUtils.isNull(responseString)) {
					NewHttpUtil.BASE_RESPONSE response = NewHttpUtil.preProcessResponse(responseString);
					if (response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
						parseAllOftenUsed(response.jsonObject, handler);
					} else {
						handler.sendEmptyMessage(2);
					}
				} else {
					handler.sendEmptyMessage(2);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				handler.sendEmptyMessage(2);
			}
		});
	}

	/**
	 * Flattens the apps array into one list: for each app with modules, a category row carrying
	 * the app name, then its first entries as data cells, then, if any remain, one more row
	 * holding the rest in its nested list. Apps with an empty modules array add nothing.
	 */
	protected static void parseAllOftenUsed(JSONObject obj, Handler handler) {
		try {
			ArrayList<QuickEntryBean> myOftenUsedList = MySoftDataManager.getInstance().getMyQuickEntry();
			ArrayList<QuickEntryBean> allOftenUsedList = new ArrayList<QuickEntryBean>();

			JSONArray apps = obj.optJSONArray("apps");
			if (apps != null) {
				for (int i = 0; i < apps.length(); i++) {
					JSONObject appModuleObj = apps.optJSONObject(i);
					if (appModuleObj != null) {
						String appCode = StringUtils.optString(appModuleObj, "app_code");
						JSONArray apps_modules = appModuleObj.optJSONArray("modules");
						if (!PluginUtils.isJsonArrayEmpty(apps_modules)) {
							QuickEntryBean t = new QuickEntryBean(appCode, "", StringUtils.optString(appModuleObj, "app_name"), "", "", DraggableGridAdapter.ItemType.ALL_OFTEN_USE_CATEGORY.value());
							allOftenUsedList.add(t);
							ArrayList<QuickEntryBean> extraList = new ArrayList<>();
							// entries after this index go into the collapsed "more" list
							int splitIndex = 4;
							int totalCount = 0;
							for (int j = 0; j < apps_modules.length(); j++) {
								JSONObject item = apps_modules.optJSONObject(j);
								if (item == null) {
									continue;
								}
								QuickEntryBean quickEntryBean = parseQuickEntryBean(appCode, item);
								if (quickEntryBean != null) {
									// Counts every parsed entry, whether visible or kept for the
									// more row, and is stored on the category row.
									totalCount++;
									mergeSelectState(myOftenUsedList, quickEntryBean);
									// The split uses the raw array index j, not the number of
									// parsed beans, so skipped null items still use up slots; with
									// no nulls, j from 0 to 4 gives five visible entries and the
									// sixth goes into extraList.
									if (j <= splitIndex) {
										allOftenUsedList.add(quickEntryBean);
									}else {
										extraList.add(quickEntryBean);
									}
								}
							}

							t.setAllCount(totalCount);
							if (!ListUtil.isEmpty(extraList)) {
								// The more row starts collapsed and repeats the category row's app
								// code and name.
								QuickEntryBean extraBean = new QuickEntryBean(appCode, "", StringUtils.optString(appModuleObj, "app_name"), "", "", DraggableGridAdapter.ItemType.ALL_OFTEN_USE_MORE.value());
								extraBean.setExpand(false);
								extraBean.setExtraList(extraList);
								allOftenUsedList.add(extraBean);
							}
						}
					}
				}
			}
			// Replaces the stored catalogue even when apps is missing, in which case the stored
			// list is empty.
			MySoftDataManager.getInstance().setAllQuickEntry(allOftenUsedList);
			handler.sendEmptyMessage(1);
		} catch (Exception e) {
            handler.sendEmptyMessage(2);
		}
	}

	/**
	 * Reads app_code from the item itself and leaves viewType at its default; returns null only
	 * for a null item.
	 */
	public static QuickEntryBean parseQuickEntryBean(JSONObject item) {
		QuickEntryBean quickEntryBean = null;

		if (item != null) {
			quickEntryBean = new QuickEntryBean();
			quickEntryBean.setAppCode(StringUtils.optString(item, "app_code"));
			quickEntryBean.setIconUrl(UriCodecUtil.dealUrl(StringUtils.optString(item, "icon_url")));
			quickEntryBean.setId(StringUtils.optString(item, "id"));
			quickEntryBean.setModuleName(StringUtils.optString(item, "module_name"));
			quickEntryBean.setOpenUrl(UriCodecUtil.dealUrl(StringUtils.optString(item, "open_url")));
		}

		return quickEntryBean;
	}

	/**
	 * Takes the app code from the enclosing app object and sets the data cell type explicitly.
	 */
	private static QuickEntryBean parseQuickEntryBean(String appCode, JSONObject item) {
		QuickEntryBean quickEntryBean = null;
		if (item != null) {
			quickEntryBean = new QuickEntryBean();
			quickEntryBean.setIconUrl(UriCodecUtil.dealUrl(StringUtils.optString(item, "icon_url")));
			quickEntryBean.setAppCode(appCode);
			quickEntryBean.setId(StringUtils.optString(item, "id"));
			quickEntryBean.setModuleName(StringUtils.optString(item, "module_name"));
			quickEntryBean.setOpenUrl(UriCodecUtil.dealUrl(StringUtils.optString(item, "open_url")));
			quickEntryBean.setViewType(DraggableGridAdapter.ItemType.REAL_DATA.value());
		}

		return quickEntryBean;
	}

	/**
	 * Scans selectList for the first bean whose id matches ignoring case; its index becomes the
	 * sort index, so a match at index 2 gives sortIndex 2, while an entry with no match keeps
	 * Integer.MAX_VALUE and stays unselected.
	 */
	private static void mergeSelectState(ArrayList<QuickEntryBean> selectList, QuickEntryBean t) {
		if (selectList != null) {
			for (int i = 0; i < selectList.size(); i++) {
				QuickEntryBean selectBean = selectList.get(i);
				if (selectBean != null) {
					if (StringUtils.getNoneNullString(selectBean.getId()).equalsIgnoreCase(t.getId())) {
						t.setSortIndex(i);
						t.setSelect(true);
						break;
					}
				}
			}
		}

	}
}
