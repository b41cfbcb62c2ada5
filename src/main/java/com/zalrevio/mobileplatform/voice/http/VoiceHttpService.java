/*
 * Sends a voice search keyword to the server and turns the reply into result objects held in
 * VSCollection. search posts an encrypted JSON body, and the response callback parses the reply
 * according to the SearchType. After that, whether the call succeeded or failed, it sends
 * SEARCH_SERVER_FINISH to the caller's Handler with the scope in arg1. For ALL, segmentation,
 * contact and app results are appended to the grouped lists; for SERVER_CONTACT or APP only the
 * single-group list is refilled. Parsing finishes before the message is sent, so the receiver
 * reads lists that are already filled.
 */
package com.zalrevio.mobileplatform.voice.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.aes.MysoftAesCrypt;
import com.zalrevio.common.http.Constant;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.contact.entity.BelongDept;
import com.zalrevio.mobileplatform.contact.entity.ItemType;
import com.zalrevio.mobileplatform.share.util.ShareType;
import com.zalrevio.mobileplatform.voice.activity.VSResultActivity;
import com.zalrevio.mobileplatform.voice.entity.FenCiType;
import com.zalrevio.mobileplatform.voice.entity.SearchType;
import com.zalrevio.mobileplatform.voice.entity.VSApp;
import com.zalrevio.mobileplatform.voice.entity.VSBase;
import com.zalrevio.mobileplatform.voice.entity.VSCollection;
import com.zalrevio.mobileplatform.voice.entity.VSContact;
import com.zalrevio.mobileplatform.voice.entity.VSType;
import com.zalrevio.mobileplatform.workbench.entity.GridType;
import com.zalrevio.util.ListUtil;

import java.util.ArrayList;

import org.apache.cordova.yzs.PluginUtils;
import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class VoiceHttpService {
	/**
	 * 搜索
	 * 
	 * @param context
	 * @param handler
	 * @param keyword
	 *            :关键字
	 * @return
	 */
	public static boolean search(Context context, final Handler handler,
			final String keyword) {
		// Delegates with an empty group id and ALL, so the reply may carry segmentation, contacts
		// and apps together.
		return search(context, handler, keyword, "", SearchType.ALL);
	}

	/**
	 * 搜索
	 * 
	 * @param context
	 * @param handler
	 * @param keyword
	 *            :关键字
	 * @return
	 */
	public static boolean search(Context context, final Handler handler,
			final String keyword, String groupId, final SearchType searchType) {
		// The access token travels in the request params, while the keyword and group id go into
		// the encrypted body.
		RequestParams params = new RequestParams();
		params.put("access_token", MySoftCommonDataManager.getInstance()
				.getAccessToken());

		// Stays null if building or encrypting the body throws, since the exception is caught and
		// ignored; that null is then handed to post.
		StringEntity entity = null;
		// Starts from NewHttpUtil.defaultPost() and encrypts the whole JSON text with
		// MysoftAesCrypt before wrapping it as UTF-8.
		try {
			JSONObject body = NewHttpUtil.defaultPost();
			body.put("keyword", keyword);
			body.put("group_id", groupId);
			String content = MysoftAesCrypt.encrypt(body.toString());
			entity = new StringEntity(content, "utf-8");
		} catch (Exception e) {
		}

		return NewHttpUtil.getInstance().post(context,
				Constant.getV3AddressURL("/api/wzs/voice-search"), params,
				entity, new TextHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						// Results are parsed only for status 200 with a non-empty body that
						// preProcessResponse classes as HTTP_ERROR_OK; any other reply falls
						// through to the finish message and leaves the collections untouched.
						if (statusCode == 200) {
							if (!StringUtils.isNull(responseString)) {
								NewHttpUtil.BASE_RESPONSE base = NewHttpUtil
										.preProcessResponse(responseString);
								if (NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK == base.type) {
									parseSearch(base.jsonObject, searchType);
								}
							}
						}

						// 通知搜索结束
						Message msg = handler.obtainMessage();
						// Sent on every success path, whether parsed or not; arg1 carries the
						// scope code, for example 4 for APP and 0 for ALL, so the receiver knows
						// which search ended.
						msg.what = VSResultActivity.SEARCH_SERVER_FINISH;
						msg.arg1 = searchType.value();
						handler.sendMessage(msg);

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// Failure sends the same finish message, so a failed request also ends the
						// caller's wait; no results are added.
						Message msg = handler.obtainMessage();
						msg.what = VSResultActivity.SEARCH_SERVER_FINISH;
						msg.arg1 = searchType.value();
						handler.sendMessage(msg);
					}
				});
	}

	/**
	 * 解析分词
	 * 
	 * @param result
	 */
	private static void parseSearchFenCi(JSONObject result) {
		// Fills fenCiPer from the reply's "fenci.items" list: each item whose "ne" equals
		// FenCiType.PER has its "item" text appended, and other tags are skipped. Example: items
		// [{ne:"PER", item:"A"}, {ne:"v", item:"B"}] add only "A".
		if (null == result) {
			return;
		}
		JSONObject fenCiObj = result.optJSONObject("fenci");
		// Stored before the null check, so a reply without "fenci" leaves an empty JSONObject in
		// place of the previous one.
		VSCollection.setFenCiObj(fenCiObj);
		if (null == fenCiObj) {
			return;
		}
		// 解析分词
		JSONArray fenCiArray = fenCiObj.optJSONArray("items");
		if (PluginUtils.isJsonArrayEmpty(fenCiArray)) {
			return;
		}
		for (int f = 0; f < fenCiArray.length(); f++) {
			JSONObject fenCiItem = fenCiArray.optJSONObject(f);
			if (null == fenCiItem) {
				continue;
			}
			String fenCiType = StringUtils.getNoneNullString(fenCiItem
					.optString("ne"));
			if (FenCiType.PER.value().equals(fenCiType)) {// 解析人名
				VSCollection.getFenCiPer().add(
						StringUtils.getNoneNullString(fenCiItem
								.optString("item")));
			}
		}
	}

	/**
	 * 解析联系人
	 * 
	 * @param result
	 */
	private static void parseSearchContact(JSONObject result, boolean justForSingeGroup) {
		// Builds VSContact records from the "contacts" array of groups. Group fields (id, org id,
		// name, total_count) are copied onto every record of that group, and total_count falls
		// back to 0 when absent.
		if (null == result) {
			return;
		}
		// 服务端联系人
		JSONArray groupArray = result.optJSONArray("contacts");
		if (PluginUtils.isJsonArrayEmpty(groupArray)) {
			return;
		}
		/*
		 * 组循环
		 */
		for (int g = 0; g < groupArray.length(); g++) {
			JSONObject groupObj = groupArray.optJSONObject(g);
			if (null == groupObj) {
				continue;
			}
			ArrayList<VSBase> groupList = new ArrayList<VSBase>();
			String groupId = StringUtils.getNoneNullString(groupObj.optString(
					"group_id", ""));
			String groupOrgId = StringUtils.getNoneNullString(groupObj
					.optString("org_id", ""));
			String groupName = StringUtils.getNoneNullString(groupObj
					.optString("group_name", ""));
			int totalCount = groupObj.optInt("total_count");

			/*
			 * 记录循环
			 */
			JSONArray recordArray = groupObj.optJSONArray("records");
			// A group with no records adds nothing, even if its total_count is non-zero.
			if (PluginUtils.isJsonArrayEmpty(recordArray)) {
				continue;
			}
			for (int rI = 0; rI < recordArray.length(); rI++) {
				JSONObject recordObj = recordArray.optJSONObject(rI);
				if (null == recordObj) {
					continue;
				}
				VSContact vsContact = new VSContact();
				vsContact.setGroupId(groupId);
				vsContact.setGroupName(groupName);
				vsContact.setGroupType(VSType.CONTACT.value());
				vsContact.setTotalCount(totalCount);
				vsContact.setOrgId(groupOrgId);
				vsContact.setName(StringUtils.getNoneNullString(recordObj
						.optString("name", "")));
				vsContact.setPhone(StringUtils.getNoneNullString(recordObj
						.optString("phone", "")));
				// phone keeps the value as received, while callPhone holds its decrypted form.
				vsContact.setCallPhone(MysoftAesCrypt.decrypt(StringUtils
						.getNoneNullString(recordObj.optString("phone", ""))));
				vsContact.setId(StringUtils.getNoneNullString(recordObj
						.optString("id", "")));
				vsContact.setOrgUserId(StringUtils.getNoneNullString(recordObj
						.optString("org_user_id", "")));
				vsContact.setWzsUserId(StringUtils.getNoneNullString(recordObj
						.optString("wzs_user_id", "")));
				vsContact.setAvatar(StringUtils.getNoneNullString(recordObj
						.optString("avatar", "")));
				vsContact.setDept(StringUtils.getNoneNullString(recordObj
						.optString("dept", "")));
				// IM信息
				JSONObject contactImObj = recordObj.optJSONObject("im");
				// The IM user id is set only when an "im" object is present.
				if (null != contactImObj) {
					vsContact.setImUserId(StringUtils
							.getNoneNullString(contactImObj
									.optString("im_user_id", "")));
				}
				vsContact.setContactType(ItemType.SERVER_CONTACT.value());//设置为服务端联系人
				// 所属部门
				JSONArray belongDeptArray = recordObj.optJSONArray("belong_dept");
				if (!PluginUtils.isJsonArrayEmpty(belongDeptArray)) {
					for (int d = 0; d < belongDeptArray.length(); d++) {
						JSONObject deptObject = belongDeptArray.optJSONObject(d);
						if (null == deptObject) {
							continue;
						}
						BelongDept belongDept = new BelongDept();
						belongDept.hierarchyCode = deptObject.optString(
								"yzs_order_hierarchy_code", "");
						belongDept.deptName = deptObject.optString("dept_name", "");
						// Departments without a hierarchy code are dropped, even if they have a
						// name.
						if(!TextUtils.isEmpty(belongDept.hierarchyCode)){
							vsContact.getBelongDept().add(belongDept);
						}
					}
				}
				
				groupList.add(vsContact);
			}

			// For a single-group query the list is cleared and refilled for each group, so when
			// several groups come back only the last non-empty one remains; groups of 3 and then 2
			// records leave 2. Otherwise each group is appended as its own list in server order.
			if (!ListUtil.isEmpty(groupList)) {
				if (justForSingeGroup) {
					// 单组查询结果
					VSCollection.getSingeGroup().clear();
					VSCollection.getSingeGroup().addAll(groupList);
				} else {
					// 全部结果
					VSCollection.getServerContact().add(groupList);
				}
			}
		}
	}

	/**
	 * 解析应用查询结果
	 * 
	 * @param result
	 * @param justForSingeGroup
	 *            ：是否只是单前的组
	 */
	private static void parseSearchApp(JSONObject result,
			boolean justForSingeGroup) {
		// Follows the same pattern for the "apps" array, but app-wide details sit on the group
		// object and are copied to every record, while title, description, open URL and icon come
		// from the record itself.
		if (null == result) {
			return;
		}

		JSONArray appsArray = result.optJSONArray("apps");
		if (PluginUtils.isJsonArrayEmpty(appsArray)) {
			return;
		}
		/*
		 * 分组循环
		 */
		for (int g = 0; g < appsArray.length(); g++) {
			JSONObject groupObj = appsArray.optJSONObject(g);
			if (null == groupObj) {
				continue;
			}
			ArrayList<VSBase> groupVSApp = new ArrayList<VSBase>();
			String groupId = StringUtils.getNoneNullString(groupObj.optString(
					"group_id", ""));
			String groupName = StringUtils.getNoneNullString(groupObj
					.optString("group_name", ""));
			int groupTotalCount = groupObj.optInt("total_count");
			/*
			 * 记录循环
			 */
			JSONArray recordsArray = groupObj.optJSONArray("records");
			if (PluginUtils.isJsonArrayEmpty(recordsArray)) {
				continue;
			}
			for (int r = 0; r < recordsArray.length(); r++) {
				JSONObject recordObj = recordsArray.optJSONObject(r);
				if (null == recordObj) {
					continue;
				}
				VSApp vsApp = new VSApp();
				vsApp.setGroupId(groupId);
				vsApp.setGroupName(groupName);
				vsApp.setGroupType(VSType.APP.value());
				vsApp.setTotalCount(groupTotalCount);

				// app_code is read as a number and turned into text, so a missing or non-numeric
				// code becomes "0".
				vsApp.setAppCode("" + groupObj.optInt("app_code"));
				vsApp.setAppName(StringUtils.getNoneNullString(groupObj
						.optString("app_name")));
				// A missing app_type defaults to the H5 app type, and a missing share_type
				// defaults to ShareType.LIMIT.
				vsApp.setAppType(groupObj.optInt("app_type",
						GridType.H5_APP.value()));
				vsApp.setAppLogoUrl(StringUtils.getNoneNullString(groupObj
						.optString("app_logo_url")));
				vsApp.setShareType(groupObj.optInt("share_type",
						ShareType.LIMIT.value()));
				vsApp.setAppSecret(StringUtils.getNoneNullString(groupObj
						.optString("app_secret")));

				vsApp.setTitle(StringUtils.getNoneNullString(recordObj
						.optString("title")));
				vsApp.setDescription(StringUtils.getNoneNullString(recordObj
						.optString("description")));
				vsApp.setOpenUrl(StringUtils.getNoneNullString(recordObj
						.optString("open_url")));
				vsApp.setIcon(StringUtils.getNoneNullString(recordObj
						.optString("icon")));

				// Bundle id, scheme and store URL are filled only when the type is NATIVE_APP and
				// a "native" object is present; for other apps they are not set here.
				if (vsApp.getAppType() == GridType.NATIVE_APP.value()) {
					// 本地应用扩展信息
					JSONObject nativeObj = groupObj.optJSONObject("native");
					if (null != nativeObj) {
						vsApp.setBundleId(StringUtils
								.getNoneNullString(nativeObj
										.optString("bundle_id")));
						vsApp.setScheme(StringUtils
								.getNoneNullString(nativeObj
										.optString("scheme")));
						vsApp.setAppStoreUrl(StringUtils
								.getNoneNullString(nativeObj
										.optString("app_store_url")));
					}
				}

				groupVSApp.add(vsApp);
			}

			// Uses the same single-group replacement as contacts: only the last non-empty group
			// survives in singeGroup.
			if (!ListUtil.isEmpty(groupVSApp)) {
				if (justForSingeGroup) {
					// 单组查询结果
					VSCollection.getSingeGroup().clear();
					VSCollection.getSingeGroup().addAll(groupVSApp);
				} else {
					// 全部结果
					VSCollection.getAppResult().add(groupVSApp);
				}
			}
		}

	}

	/**
	 * 解析数据
	 * 
	 * @param result
	 */
	private static void parseSearch(JSONObject result, SearchType searchType) {
		// LOCAL_CONTACT and MSG match no branch, so nothing is parsed for them, though the finish
		// message is still sent. ALL appends to the grouped lists without clearing them, so
		// earlier results remain unless VSCollection.reset() runs first.
		if (searchType == SearchType.SERVER_CONTACT) {// 联系人
			parseSearchContact(result, true);
		} else if (searchType == SearchType.APP) {// 应用
			parseSearchApp(result, true);
		} else if (searchType == SearchType.ALL) {// 全部：
			// 分词
			parseSearchFenCi(result);
			// 联系人
			parseSearchContact(result, false);
			// 应用
			parseSearchApp(result, false);
		}
	}

}
