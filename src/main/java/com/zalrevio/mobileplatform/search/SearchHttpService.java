/*
 * Sends contact searches to the server and turns the JSON replies into SearchResultGroup and
 * SearchResultContact objects held by MySoftDataManager. Each request method builds a JSON body
 * from NewHttpUtil.defaultPost plus the search fields, encrypts it with MysoftAesCrypt and posts
 * it with the access token as a request parameter. When the reply arrives, it is parsed by one of
 * the two parse methods. The caller's Handler then gets SEARCH_SERVER_CONTACT_FINISHED with the
 * request's serial number. getSearchResult compares that serial number with the static
 * SearchActivity.searchSerialNumber to drop replies from older searches. Both parse methods map
 * groups and contacts the same way: parseSearch keeps every group that yields at least one
 * contact, while parseSearchSingleGroup reads only the first group.
 */
package com.zalrevio.mobileplatform.search;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.hyphenate.easeui.utils.PinYinUtil;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.aes.MysoftAesCrypt;
import com.zalrevio.common.http.Constant;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.contact.entity.BelongDept;
import com.zalrevio.mobileplatform.search.entity.SearchResultContact;
import com.zalrevio.mobileplatform.search.entity.SearchResultGroup;
import com.zalrevio.util.UriCodecUtil;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.cordova.yzs.PluginUtils;
import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WEB接口封装
 */
public class SearchHttpService {

    public final static String TAG = "SearchHttpService";

    /**
     * 根据查询条件搜索联系人
     *
     * @param context
     * @param address_range 通信录类型
     * @param handler
     * @param searchSerialNumber
     */
    public static boolean getSearchResult(Context context, final int address_range, String keyword, final Handler handler, final long searchSerialNumber, String search_mode) {
        // The access token travels as a plain request parameter, while the search fields go in the
        // encrypted body built below.
        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());
        StringEntity myEntity = null;
        try {
            // 生成JSON对象
            JSONObject post = NewHttpUtil.defaultPost();
            post.put("keyword", keyword);
            post.put("search_mode", search_mode);
            post.put("address_range", address_range);
            // The whole JSON text is encrypted as one string. If building or encrypting throws,
            // the exception is dropped and myEntity stays null when it is passed to post.
            String encrypt = MysoftAesCrypt.encrypt(post.toString());
            myEntity = new StringEntity(encrypt, "utf-8");
        } catch (Exception e) {
        }
        // The return value is whatever NewHttpUtil's post gives back. The search result itself
        // arrives later through the callbacks of this response handler.
        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/search-contact"), params, myEntity, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int arg0, Header[] arg1, String arg2) {
                // Only a 200 status with a non-null body is parsed. Every other status still
                // reaches the serial check below, so the finished message can be sent either way.
                if (arg0 == 200 && !StringUtils.isNull(arg2)) {
                    NewHttpUtil.BASE_RESPONSE parse = NewHttpUtil.preProcessResponse(arg2);
                    LogUtil.i(TAG, arg2);
                    // The serial check keeps stale replies out of the shared result. For example,
                    // if this request carried 3 and the activity has since started search 4, then
                    // 3 >= 4 is false and parseSearch is skipped.
                    if (parse.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK && searchSerialNumber >= SearchActivity.searchSerialNumber) {
                        parseSearch(parse.jsonObject);
                    }
                }
                // The same check applies to the message, so only the current search is reported.
                // The message object is the serial number, boxed as a Long.
                if (searchSerialNumber >= SearchActivity.searchSerialNumber) {
                    handler.sendMessage(handler.obtainMessage(SearchActivity.SEARCH_SERVER_CONTACT_FINISHED, searchSerialNumber));
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
                // On failure nothing is parsed, but the finished message is still sent for the
                // current search, so the caller learns that the request ended.
                if (searchSerialNumber >= SearchActivity.searchSerialNumber) {
                    handler.sendMessage(handler.obtainMessage(SearchActivity.SEARCH_SERVER_CONTACT_FINISHED, searchSerialNumber));
                }
            }
        });
    }

    /**
     * 在单个分组下搜索联系人
     *
     * @param context
     */
    public static Boolean getSearchResultWithGroupId(Context context,String keyword, String groupId, final Handler handler, final long searchSerialNumber, String search_mode) {
        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());
        StringEntity myEntity = null;
        try {
            JSONObject post = NewHttpUtil.defaultPost();
            post.put("keyword", keyword);
            // group_id takes the place of address_range, so the server searches within that one
            // group.
            post.put("group_id", groupId);
            post.put("search_mode", search_mode);
            String encrypt = MysoftAesCrypt.encrypt(post.toString());
            myEntity = new StringEntity(encrypt, "utf-8");
        } catch (Exception e) {
        }
        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/search-contact"), params, myEntity, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int arg0, Header[] arg1, String arg2) {
                if (arg0 == 200 && !StringUtils.isNull(arg2)) {
                    NewHttpUtil.BASE_RESPONSE parse = NewHttpUtil.preProcessResponse(arg2);
                    LogUtil.i(TAG, arg2);
                    // This method makes no serial comparison, and both branches send the same
                    // finished message. The only difference is whether parseSearchSingleGroup runs
                    // first.
                    if (parse.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                        parseSearchSingleGroup(parse.jsonObject);
                        handler.sendMessage(handler.obtainMessage(SearchActivity.SEARCH_SERVER_CONTACT_FINISHED, searchSerialNumber));
                    } else {
                        handler.sendMessage(handler.obtainMessage(SearchActivity.SEARCH_SERVER_CONTACT_FINISHED, searchSerialNumber));
                    }
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
                // The failure path sends the finished message without any serial comparison.
                handler.sendMessage(handler.obtainMessage(SearchActivity.SEARCH_SERVER_CONTACT_FINISHED, searchSerialNumber));
            }
        });
    }

    /**
     * 解析搜索结果，按分组转换为实体类
     *
     * @param object
     */

    public static void parseSearch(JSONObject object) {
        // A null object returns before setSearchResult, so whatever result was stored before stays
        // in place.
        if (object == null) {
            return;
        }
        ArrayList<SearchResultGroup> datas = new ArrayList<SearchResultGroup>();
        try {
            JSONArray group = object.optJSONArray("group");
            // A missing or empty "group" array also returns early, without touching the stored
            // result.
            if (PluginUtils.isJsonArrayEmpty(group)) {
                return;
            }
            LogUtil.i(TAG, "分组个数:" + group.length());
            for (int i = 0; i < group.length(); i++) {
                JSONObject obj = group.optJSONObject(i);
                if (obj != null) {
                    SearchResultGroup mGroup = new SearchResultGroup();
                    mGroup.setGroupName(StringUtils.optString(obj, "group_name"));
                    mGroup.setGroupId(StringUtils.optString(obj, "group_id"));
                    mGroup.setOrgId(StringUtils.optString(obj, "org_id"));
                    // Every group built here gets the CONTACT_SERVER type, whatever the server
                    // sends.
                    mGroup.setGroupType(SearchAdapter.GroupType.CONTACT_SERVER.value());
                    mGroup.setTotalCount(obj.optInt("total_count"));
                    mGroup.setFullPinYin(PinYinUtil.getInstance().getFullPinYin(mGroup.getGroupName()));
                    // The sort key is the first character of the full pinyin. For example, pinyin
                    // "zhangsan" gives "z", which becomes "Z" and matches [A-Z]. Pinyin starting
                    // with "1", or an empty pinyin giving "", fails the match and falls to "#".
                    String sortKey = !StringUtils.isNull(mGroup.getFullPinYin()) ? mGroup.getFullPinYin().substring(0, 1) : "";
                    if (sortKey.toUpperCase(java.util.Locale.getDefault()).matches("[A-Z]")) {
                        mGroup.setFirstLetter(sortKey.toUpperCase(java.util.Locale.getDefault()));
                    } else {
                        mGroup.setFirstLetter("#");
                    }
                    LogUtil.i(TAG, "分组类型:" + mGroup.getGroupType());

                    ArrayList<SearchResultContact> mContacts = new ArrayList<SearchResultContact>();
                    JSONArray myContact = obj.optJSONArray("contacts");
                    if (!PluginUtils.isJsonArrayEmpty(myContact)) {
                        LogUtil.i(TAG, "分组下的集合个数:" + myContact.length());
                        for (int n = 0; n < myContact.length(); n++) {
                            JSONObject contact = myContact.optJSONObject(n);
                            if (contact != null) {
                                SearchResultContact mContact = new SearchResultContact();
                                mContact.setName(StringUtils.optString(contact, "name"));
                                String phone = StringUtils.optString(contact, "phone");
                                if (!StringUtils.isNull(phone)) {
                                    // The phone field arrives encrypted and is decrypted with the
                                    // same AES helper that encrypts the request bodies. Only a
                                    // value that isNull rejects skips decryption and gets
                                    // BLANK_STRING.
                                    mContact.setPhone(StringUtils.getNoneNullString(MysoftAesCrypt.decrypt(phone)));
                                } else {
                                    mContact.setPhone(StringUtils.BLANK_STRING);
                                }
                                mContact.setWzsUserId(StringUtils.optString(contact, "wzs_user_id"));
                                // The server's "id" is stored twice, as the user id and as the id.
                                mContact.setUserId(StringUtils.optString(contact, "id"));
                                mContact.setId(StringUtils.optString(contact, "id"));
                                mContact.setOrgUserId(StringUtils.optString(contact, "org_user_id"));
                                // Here the avatar goes through UriCodecUtil.dealUrl, while
                                // parseSearchSingleGroup stores the raw string.
                                mContact.setAvatar(UriCodecUtil.dealUrl(StringUtils.optString(contact, "avatar")));
                                mContact.setDepartment(StringUtils.optString(contact, "dept"));
                                mContact.setFullPinYin(PinYinUtil.getInstance().getFullPinYin(mContact.getName()));
                                String contactSortKey = !StringUtils.isNull(mContact.getFullPinYin()) ? mContact.getFullPinYin().substring(0, 1) : "";
                                if (contactSortKey.toUpperCase(java.util.Locale.getDefault()).matches("[A-Z]")) {
                                    mContact.setFirstLetter(contactSortKey.toUpperCase(java.util.Locale.getDefault()));
                                } else {
                                    mContact.setFirstLetter("#");
                                }
                                // The IM user id is set only when an "im" object is present;
                                // otherwise the contact keeps the default from
                                // SearchResultContact.
                                JSONObject im = contact.optJSONObject("im");
                                if (im != null) {
                                    mContact.setImUserId(StringUtils.getNoneNullString(StringUtils.optString(im, "im_user_id")));
                                }
                                JSONArray belongDept = contact.optJSONArray("belong_dept");
                                if (!PluginUtils.isJsonArrayEmpty(belongDept)) {
                                    for (int bd = 0; bd < belongDept.length(); bd++) {
                                        JSONObject jsonBelongDept = belongDept.optJSONObject(bd);
                                        if (jsonBelongDept != null) {
                                            BelongDept dept = new BelongDept();
                                            dept.hierarchyCode = jsonBelongDept.optString("yzs_order_hierarchy_code", "");
                                            dept.deptName = jsonBelongDept.optString("dept_name", "");
                                            // optString defaults to "", so a department whose
                                            // hierarchy code is missing or empty is never added.
                                            if (!TextUtils.isEmpty(dept.hierarchyCode)) {
                                                mContact.getBelongDept().add(dept);
                                            }
                                        }
                                    }
                                }
                                mContacts.add(mContact);
                            }
                        }
                    }
                    // A group without any parsed contact is left out even if total_count is
                    // nonzero. For example, total_count 5 with an empty "contacts" array adds no
                    // group.
                    if (mContacts.size() > 0) {
                        mGroup.setServerContacts(mContacts);
                        datas.add(mGroup);
                    }
                }
            }
            // 把联系人加到DataManager的联系人列表中
            MySoftDataManager.getInstance().setSearchResult(datas);
        } catch (Exception e) {
            // Any exception thrown while parsing is logged, and setSearchResult is never reached,
            // so no partly built list is stored.
            LogUtil.i(TAG, e);
        }

    }

    /**
     * 单个群组联系人搜索结果
     *
     * @param object
     */

    public static void parseSearchSingleGroup(JSONObject object) {
        if (object == null) {
            return;
        }
        // The group is created before parsing, so if element 0 is not an object, a group with
        // unset fields is still stored below.
        SearchResultGroup mGroup = new SearchResultGroup();
        try {
            JSONArray group = object.optJSONArray("group");
            if (PluginUtils.isJsonArrayEmpty(group)) {
                return;
            }
            LogUtil.i(TAG, "分组个数:" + group.length());
            // Only the first element of "group" is read; any further groups in the reply are
            // ignored.
            JSONObject obj = group.optJSONObject(0);
            if (obj != null) {
                mGroup.setGroupName(StringUtils.optString(obj, "group_name"));
                mGroup.setGroupId(StringUtils.optString(obj, "group_id"));
                mGroup.setOrgId(StringUtils.optString(obj, "org_id"));
                mGroup.setGroupType(SearchAdapter.GroupType.CONTACT_SERVER.value());
                mGroup.setTotalCount(obj.optInt("total_count"));
                mGroup.setFullPinYin(PinYinUtil.getInstance().getFullPinYin(mGroup.getGroupName()));
                String sortKey = !StringUtils.isNull(mGroup.getFullPinYin()) ? mGroup.getFullPinYin().substring(0, 1) : "";
                if (sortKey.toUpperCase(java.util.Locale.getDefault()).matches("[A-Z]")) {
                    mGroup.setFirstLetter(sortKey.toUpperCase(java.util.Locale.getDefault()));
                } else {
                    mGroup.setFirstLetter("#");
                }
                LogUtil.i(TAG, "分组类型:" + mGroup.getGroupType());

                ArrayList<SearchResultContact> mContacts = new ArrayList<SearchResultContact>();
                JSONArray myContact = obj.optJSONArray("contacts");
                if (!PluginUtils.isJsonArrayEmpty(myContact)) {
                    LogUtil.i(TAG, "分组下的集合个数:" + myContact.length());
                    for (int n = 0; n < myContact.length(); n++) {
                        JSONObject contact = myContact.optJSONObject(n);
                        if (contact != null) {
                            SearchResultContact mContact = new SearchResultContact();
                            mContact.setName(StringUtils.optString(contact, "name"));
                            String phone = StringUtils.optString(contact, "phone");
                            if (!StringUtils.isNull(phone)) {
                                mContact.setPhone(StringUtils.getNoneNullString(MysoftAesCrypt.decrypt(phone)));
                            } else {
                                mContact.setPhone(StringUtils.BLANK_STRING);
                            }
                            mContact.setWzsUserId(StringUtils.optString(contact, "wzs_user_id"));
                            mContact.setOrgUserId(StringUtils.optString(contact, "org_user_id"));
                            // Unlike parseSearch, this method does not call setId, and it stores
                            // the avatar without running it through dealUrl.
                            mContact.setUserId(StringUtils.optString(contact, "id"));
                            mContact.setAvatar(StringUtils.optString(contact, "avatar"));
                            mContact.setDepartment(StringUtils.optString(contact, "dept"));
                            mContact.setFullPinYin(PinYinUtil.getInstance().getFullPinYin(mContact.getName()));
                            String contactSortKey = !StringUtils.isNull(mContact.getFullPinYin()) ? mContact.getFullPinYin().substring(0, 1) : "";
                            if (contactSortKey.toUpperCase(java.util.Locale.getDefault()).matches("[A-Z]")) {
                                mContact.setFirstLetter(contactSortKey.toUpperCase(java.util.Locale.getDefault()));
                            } else {
                                mContact.setFirstLetter("#");
                            }
                            JSONObject im = contact.optJSONObject("im");
                            if (im != null) {
                                mContact.setImUserId(StringUtils.getNoneNullString(StringUtils.optString(im, "im_user_id")));
                            }
                            JSONArray belongDept = contact.optJSONArray("belong_dept");
                            if (!PluginUtils.isJsonArrayEmpty(belongDept)) {
                                for (int bd = 0; bd < belongDept.length(); bd++) {
                                    JSONObject jsonBelongDept = belongDept.optJSONObject(bd);
                                    if (jsonBelongDept != null) {
                                        BelongDept dept = new BelongDept();
                                        dept.hierarchyCode = jsonBelongDept.optString("yzs_order_hierarchy_code", "");
                                        dept.deptName = jsonBelongDept.optString("dept_name", "");
                                        if (!TextUtils.isEmpty(dept.hierarchyCode)) {
                                            mContact.getBelongDept().add(dept);
                                        }
                                    }
                                }
                            }
                            mContacts.add(mContact);
                        }
                    }
                }
                // With no contacts, the server contacts list is not set, but the group is still
                // stored with its name, ids and total_count.
                if (mContacts.size() > 0) {
                    mGroup.setServerContacts(mContacts);
                }
            }

            // 把联系人加到DataManager的联系人列表中
            MySoftDataManager.getInstance().setSearchSingleGroup(mGroup);
        } catch (Exception e) {
            LogUtil.i(TAG, e);
        }

    }


}
