/*
 * Sends encrypted JSON requests to the address-book endpoints and turns the replies into contact
 * entities for the contact screens. Each request method puts the access token in the query
 * parameters, builds a body from NewHttpUtil.defaultPost plus its own fields, encrypts it with
 * MysoftAesCrypt, and posts it asynchronously; a paired parse method then reads the reply. Results
 * go back in one of three ways: as Handler messages using the screens' own constants, through
 * HttpCallBack, or into the shared MySoftDataManager and AddressUtil state. The root-address and
 * contact-detail parsers rebuild department trees from flat node lists, using getLeafNode and
 * getParent to produce one root-to-leaf chain per final department. Root-address and auth-setting
 * replies are also written to storage files on background threads, and getAdAuthSetting applies
 * its cached file before it sends the request.
 */
package com.zalrevio.mobileplatform.contact.http;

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
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.db.entity.ImUserInfo;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.contact.activity.ContactDetailV3Activity;
import com.zalrevio.mobileplatform.contact.activity.ContactExplorerActivity;
import com.zalrevio.mobileplatform.contact.entity.BaseContact;
import com.zalrevio.mobileplatform.contact.entity.BelongDept;
import com.zalrevio.mobileplatform.contact.entity.ContactDetails;
import com.zalrevio.mobileplatform.contact.entity.CustomField;
import com.zalrevio.mobileplatform.contact.entity.SubContact;
import com.zalrevio.mobileplatform.contact.entity.TenantRootAddress;
import com.zalrevio.mobileplatform.contact.fragment.AddressBookFragment;
import com.zalrevio.mobileplatform.contact.util.AddressUtil;
import com.zalrevio.mobileplatform.im.util.ImUserProviderUtil;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.UriCodecUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.yzs.PluginUtils;
import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, and the only fields are constants, so the class keeps no state of its
 * own; parsed results are written into MySoftDataManager, AddressUtil, caller-supplied lists or
 * message payloads.
 */
public class AddressHttpService {
    public static final String TAG = "AddressHttpService";

    /**
     * Sent as the "type" field by getFavoritePeople, and used by parseFavorite to choose the list
     * it stores into; any type other than this value is stored as the collect list.
     */
    public static final int FAVORITE_TYPE_RECENTLY = 1;
    public static final int FAVORITE_TYPE_COLLECT = 2;

    /**
     * Requests the organisation roots visible for address_range. Every reply path ends in exactly
     * one handler message: UPDATE_ADDRESS_FAIL for transport, status or server errors, and
     * otherwise whichever message parseRootAddress sends. The returned Boolean is whatever
     * NewHttpUtil.post returns and does not carry the reply.
     */
    public  static Boolean getRootAddress(final Context context, final Handler handler, int address_range){

        RequestParams params = new RequestParams();
        // The token travels as a request parameter, while the endpoint-specific fields travel in
        // the encrypted body.
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());

        StringEntity stringEntity = null;
        try {
            // The plaintext JSON is the defaultPost object with address_range added. Only its
            // encrypted string is sent, as a UTF-8 entity. If any step throws, the exception is
            // swallowed and stringEntity stays null when post is called.
            JSONObject jsonObject = NewHttpUtil.defaultPost();
            jsonObject.put("address_range", address_range);

            String encodeString = MysoftAesCrypt.encrypt(jsonObject.toString());
            stringEntity = new StringEntity(encodeString, "utf-8");
        } catch (Exception e) {

        }
        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/get-root-address"),params, stringEntity, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final String responseString) {
                // A reply counts only when the status is 200 and the body is not empty. Anything
                // else takes the same FAIL path as a transport failure.
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                    // Declared final because the cache-writing thread below reads
                    // baseResponse.jsonObject after this callback returns.
                    final NewHttpUtil.BASE_RESPONSE  baseResponse = NewHttpUtil.preProcessResponse(responseString);
                    LogUtil.i(TAG, responseString);
                    if (baseResponse.type== NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                        // Parsing runs before the cache write and sends its own message, so the
                        // screen is notified whether or not the file write later succeeds.
                        parseRootAddress(handler, baseResponse.jsonObject);

                        // 数据写入本地
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The cache file lives under a folder named by the stored
                                // wzs_user_id, which keeps each user's root-address data in a
                                // separate file.
                                String userId = (String)SpfUtil.getValue("wzs_user_id", "");
                                try {
                                    // The parsed JSON is serialised again and written from a new
                                    // thread, so the file IO does not run on the HTTP callback.
                                    FileUtil.writeFileInStorage(context, userId + "/addressbook/root-address.json", baseResponse.jsonObject.toString().getBytes("utf-8"));
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }else {
                        // The server answered, but preProcessResponse did not report
                        // HTTP_ERROR_OK, so nothing is parsed or cached.
                        handler.sendEmptyMessage(AddressBookFragment.UPDATE_ADDRESS_FAIL);
                    }
                } else {
                    handler.sendEmptyMessage(AddressBookFragment.UPDATE_ADDRESS_FAIL);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.sendEmptyMessage(AddressBookFragment.UPDATE_ADDRESS_FAIL);
            }
        });
    }
    /**
     * Builds one TenantRootAddress per tenant in the reply's "address" array, stores the list in
     * MySoftDataManager, and sends UPDATE_ADDRESS_SUCCESS. A null object or an empty array stores
     * an empty list and sends UPDATE_ADDRESS_JSON_NO_DATA, which clears any earlier tenants. If an
     * exception is thrown, setTenantRootAddress is not called and UPDATE_ADDRESS_JSON_FAIL is sent
     * instead.
     */
    public static void parseRootAddress(Handler handler,JSONObject jsonObject){
        ArrayList<TenantRootAddress> tenantRootAddressList = new ArrayList<>();

        if(jsonObject == null){
            MySoftDataManager.getInstance().setTenantRootAddress(tenantRootAddressList);
            handler.sendEmptyMessage(AddressBookFragment.UPDATE_ADDRESS_JSON_NO_DATA);
            return;
        }
        try {
            JSONArray addressArray = jsonObject.optJSONArray("address");
            if (PluginUtils.isJsonArrayEmpty(addressArray)){
                MySoftDataManager.getInstance().setTenantRootAddress(tenantRootAddressList);
                handler.sendEmptyMessage(AddressBookFragment.UPDATE_ADDRESS_JSON_NO_DATA);
                return;
            }

            LogUtil.i(TAG,"租户个数:"+addressArray.length());
            // Null entries in the tenant array are skipped. Their index is lost, so the stored
            // list can be shorter than the array.
            for (int t = 0; t < addressArray.length() ; t++){
                JSONObject tenantJsonObject = addressArray.optJSONObject(t);
                if (tenantJsonObject != null) {
                    TenantRootAddress tenantRootAddress = new TenantRootAddress();
                    tenantRootAddress.setTenantId(StringUtils.optString(tenantJsonObject,"tenant_id"));
                    tenantRootAddress.setOrgId(StringUtils.optString(tenantJsonObject,"org_id"));
                    List<BaseContact> baseContactList = new ArrayList<>();

                    // The "org" array is a flat list of department nodes that are linked by pid. A
                    // tenant without it keeps an empty organisation and no department chains.
                    JSONArray nodeArray = tenantJsonObject.optJSONArray("org");
                    if (!PluginUtils.isJsonArrayEmpty(nodeArray)){
                        LogUtil.i(TAG,"节点个数:"+nodeArray.length());

                        for (int n = 0; n < nodeArray.length(); n++) {
                            JSONObject nodeObject = nodeArray.optJSONObject(n);
                            if (nodeObject != null){
                                // Every non-null node goes into baseContactList, whatever its
                                // flags, because getParent later searches this full list for
                                // ancestors.
                                BaseContact baseContact = new BaseContact();
                                baseContact.setName(StringUtils.optString(nodeObject, "name"));
                                baseContact.setId(StringUtils.optString(nodeObject, "id"));
                                baseContact.setPid(StringUtils.optString(nodeObject, "pid"));
                                baseContact.setFinalDept(nodeObject.optBoolean("is_final_dept", false));

                                if (baseContact.isFinalDept()){
                                    tenantRootAddress.getFinalDeptList().add(baseContact);
                                }

                                // The first node with an empty pid becomes the root. Any later
                                // parentless nodes are kept in the organisation but are never
                                // chosen as root.
                                if (tenantRootAddress.getRoot() == null && TextUtils.isEmpty(baseContact.getPid())){
                                    tenantRootAddress.setRoot(baseContact);
                                }

                                baseContactList.add(baseContact);
                            }
                        }


                        // When the server flags no node as final, leaves are computed instead. A
                        // node is a leaf when no other node names it as parent; getLeafNode
                        // explains the rule.
                        if(ListUtil.isEmpty(tenantRootAddress.getFinalDeptList())){//没有一个下级节点，手动计算叶子节点，设置到最底层节点
                            List<BaseContact> leafNodes = getLeafNode(baseContactList);
                            if (!ListUtil.isEmpty(leafNodes)) {
                                tenantRootAddress.getFinalDeptList().addAll(leafNodes);
                            }
                        }
                    }
                    tenantRootAddress.setOrganization(baseContactList);

                    // For each final department, the full path from the top is built. Example: A
                    // (pid ""), B (pid A), C (pid B), with C final. getParent(allList, org, "B")
                    // adds A and then B, and C is appended, so myDepartment gets [A, B, C].
                    if (!ListUtil.isEmpty(tenantRootAddress.getFinalDeptList()) && !ListUtil.isEmpty(tenantRootAddress.getOrganization())){
                        for (BaseContact baseContact : tenantRootAddress.getFinalDeptList()) {
                            // A fresh list is made for each final department, so every entry in
                            // myDepartment is its own chain and chains are not shared between
                            // departments.
                            ArrayList<BaseContact> allList = new ArrayList<BaseContact>();

                            // 遍历当前节点获取全级
                            getParent(allList, tenantRootAddress.getOrganization(), baseContact.getPid());

                            allList.add(baseContact);
                            tenantRootAddress.getMyDepartment().add(allList);
                        }
                    }


                    tenantRootAddressList.add(tenantRootAddress);
                }
            }

            // The tenant list is stored only after every tenant has parsed, so a failure halfway
            // through never leaves a partial list in MySoftDataManager.
            MySoftDataManager.getInstance().setTenantRootAddress(tenantRootAddressList);
        } catch (Exception e) {
            //解析失败
            handler.sendEmptyMessage(AddressBookFragment.UPDATE_ADDRESS_JSON_FAIL);
            return;
        }
        // Reached only when the try block completes without an exception, including the case where
        // every tenant entry was null.
        handler.sendEmptyMessage(AddressBookFragment.UPDATE_ADDRESS_SUCCESS);
    }
    /**
     * Appends the ancestors of the node whose id is pid, top-most first. The recursion runs before
     * the add, so a grandparent lands ahead of its child. Ids are matched case-insensitively and
     * nodes with empty ids are ignored. A null or empty pid adds nothing and ends the climb. If
     * several nodes share the id, each one is added, together with its own chain.
     */
    public static void getParent(List<BaseContact> allList,List<BaseContact> baseContacts,String pid){
        if (!StringUtils.isNull(pid)) {
            for (BaseContact baseContact : baseContacts) {
                if (!TextUtils.isEmpty(baseContact.getId()) && pid.equalsIgnoreCase(baseContact.getId())) {
                    getParent(allList, baseContacts, baseContact.getPid());
                    allList.add(baseContact);
                }
            }
        }
    }
    /**
     * Requests one page (page_index) of the children of node pid inside organisation org_id. Each
     * reply path sends exactly one message whose obj is subResponseData: GET_SUB_ADDRESS_FAIL
     * here, or the SUCCESS, NO_DATA or JSON_FAIL message from parseSubAddress.
     */
    public static boolean getSubAddress(Context context, final Handler handler, final String pid, String org_id, int page_index){
        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());

        StringEntity stringEntity = null;
        try {
            JSONObject jsonObject = NewHttpUtil.defaultPost();

            jsonObject.put("pid", pid);
            jsonObject.put("org_id", org_id);
            jsonObject.put("page_index", page_index);

            String encodeString = MysoftAesCrypt.encrypt(jsonObject.toString());
            stringEntity = new StringEntity(encodeString, "utf-8");
        } catch (Exception e) {

        }
        // Filled with pid and page_index before the request so every reply, failures included,
        // tells the receiver which node and page it belongs to. The subContacts list starts empty,
        // and total_count stays 0 unless the reply supplies a value.
        final SubResponseData subResponseData = new SubResponseData();
        subResponseData.total_count = 0;
        subResponseData.pid = pid;
        subResponseData.page_index = page_index;
        subResponseData.subContacts = new ArrayList<>();

        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/get-sub-address"),params, stringEntity, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final String responseString) {
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {

                    NewHttpUtil.BASE_RESPONSE baseResponse = NewHttpUtil.preProcessResponse(responseString);
                    // Attached before the type check, so a receiver of GET_SUB_ADDRESS_FAIL can
                    // inspect the server's answer. It stays null when the status check or the
                    // transport failed.
                    subResponseData.baseResponse = baseResponse;

                    if (baseResponse.type== NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                    parseSubAddress(handler, baseResponse.jsonObject, subResponseData);
                    } else {
                        handler.sendMessage(handler.obtainMessage(ContactExplorerActivity.GET_SUB_ADDRESS_FAIL, subResponseData));
                    }
                }else {
                    handler.sendMessage(handler.obtainMessage(ContactExplorerActivity.GET_SUB_ADDRESS_FAIL, subResponseData));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.sendMessage(handler.obtainMessage(ContactExplorerActivity.GET_SUB_ADDRESS_FAIL, subResponseData));
            }
        });
    }
    /**
     * Fills subResponseData with the children found in the "org" array and sends
     * GET_SUB_ADDRESS_SUCCESS. A null object sends NO_DATA with the defaults set in getSubAddress
     * untouched. total_count and hierarchyCode are read before the empty-array check, so even a
     * NO_DATA message carries the server's total.
     */
    public static void parseSubAddress(Handler handler,JSONObject jsonObject,SubResponseData subResponseData){
        if(jsonObject == null){
            handler.sendMessage(handler.obtainMessage(ContactExplorerActivity.GET_SUB_ADDRESS_NO_DATA,subResponseData));
            return;
        }
        try {
            subResponseData.total_count = jsonObject.optInt("total_count");
            subResponseData.hierarchyCode = jsonObject.optString("yzs_order_hierarchy_code","");
            JSONArray orgArray = jsonObject.optJSONArray("org");
            if (PluginUtils.isJsonArrayEmpty(orgArray)){
                handler.sendMessage(handler.obtainMessage(ContactExplorerActivity.GET_SUB_ADDRESS_NO_DATA,subResponseData));
                return;
            }


            // Null array entries are skipped. Each remaining entry becomes either a person or a
            // department, depending on is_person.
            for (int o = 0; o < orgArray.length(); o++) {
                JSONObject subObject = orgArray.optJSONObject(o);
                if (subObject != null) {
                    SubContact subContact = new SubContact();
                    subContact.setId(StringUtils.optString(subObject, "id"));
                    subContact.setName(StringUtils.optString(subObject, "name"));
                    subContact.setPid(StringUtils.optString(subObject, "pid"));
                    subContact.setOrgId(StringUtils.optString(subObject,"org_id"));

                    subContact.setOrgUserId(StringUtils.optString(subObject, "org_user_id"));

                    // The full pinyin of the name supports sorting and letter grouping. Its first
                    // character becomes the first letter, so a pinyin of "zhangsan" gives "z". An
                    // empty pinyin leaves the first letter unset.
                    String fullPinyin = PinYinUtil.getInstance().getFullPinYin(subContact.getName());
                    subContact.setFullPinYin(fullPinyin);

                    if (!StringUtils.isNull(subContact.getFullPinYin())){
                        subContact.setFirstLetter(subContact.getFullPinYin().substring(0,1));
                    }

                    // A missing is_person reads as false, so such an entry is treated as a
                    // department.
                    subContact.setPerson(subObject.optBoolean("is_person"));

                    if (subContact.isPerson()){
                        String phone = StringUtils.optString(subObject, "phone");
                        if(!StringUtils.isNull(phone)){
                            // The phone arrives encrypted and is decrypted here. getNoneNullString
                            // turns a null result into a string, and a missing phone becomes
                            // BLANK_STRING, so the phone is never null for persons.
                            subContact.setPhone(StringUtils.getNoneNullString(MysoftAesCrypt.decrypt(phone)));
                        }else
                            subContact.setPhone(StringUtils.BLANK_STRING);//防空

                        subContact.setWzsUserId(StringUtils.optString(subObject,"wzs_user_id"));
                        // For persons, the user id and the contact id both come from the same "id"
                        // field.
                        subContact.setUserId(StringUtils.optString(subObject,"id"));
                        subContact.setAvatar(UriCodecUtil.dealUrl(StringUtils.optString(subObject,"avatar")));

                        JSONObject imObject = subObject.optJSONObject("im");
                        if (imObject != null) {
                            // The IM user id is set only when an "im" object is present; otherwise
                            // the SubContact keeps its default value.
                            subContact.setImUserId(StringUtils.getNoneNullString(StringUtils.optString(imObject, "im_user_id")));
                        }

                        JSONArray belongArray = subObject.optJSONArray("belong_dept");
                        // Department memberships without a hierarchy code are dropped, so every
                        // BelongDept kept has a non-empty code.
                        if (!PluginUtils.isJsonArrayEmpty(belongArray)){
                            for (int s = 0; s < belongArray.length(); s++) {
                                JSONObject belongObject = belongArray.optJSONObject(s);
                                if (belongObject != null) {
                                    BelongDept belongDept = new BelongDept();
                                    belongDept.hierarchyCode = belongObject.optString("yzs_order_hierarchy_code", "");
                                    belongDept.deptName = belongObject.optString("dept_name", "");

                                    if (!TextUtils.isEmpty(belongDept.hierarchyCode)) {
                                        subContact.getBelongDept().add(belongDept);
                                    }
                                }
                            }

                        }
                    }else {
                        // Departments keep their hierarchy code, defaulting to "", and a count
                        // that is 0 when missing; the person-only fields are never set.
                        subContact.setHierarchyCode(subObject.optString("yzs_order_hierarchy_code", ""));
                        subContact.setCount(subObject.optInt("count"));
                    }


                    subResponseData.subContacts.add(subContact);
                }
            }
        } catch (Exception e) {
            // Contacts parsed before the exception stay in subContacts, so the JSON_FAIL payload
            // can hold a partial list.
            handler.sendMessage(handler.obtainMessage(ContactExplorerActivity.GET_SUB_ADDRESS_JSON_FAIL,subResponseData));
            return;
        }
        handler.sendMessage(handler.obtainMessage(ContactExplorerActivity.GET_SUB_ADDRESS_SUCCESS,subResponseData));
    }

    /**
     * Message payload shared by getSubAddress and getUserNum. pid and page_index identify the
     * request, total_count holds the server count (0 by default, -1 in getUserNum until answered),
     * and baseResponse is set only by getSubAddress once a 200 reply arrives.
     */
    public static class SubResponseData{
        public String pid;
        public String hierarchyCode = "";
        public int total_count = 0;
        public int page_index;
        public ArrayList<SubContact> subContacts;
        public NewHttpUtil.BASE_RESPONSE baseResponse;
    }
    /**
     * Parses the "contacts" array into SubContacts, keeps those that
     * AddressUtil.checkContactVisible accepts, and stores them as the recent or the collect list
     * depending on type. Returns false only if an exception is thrown, in which case nothing is
     * stored. A null object or a missing array stores an empty list and returns true.
     */
    public static boolean parseFavorite(JSONObject jsonObject,int type) {
        ArrayList<SubContact> contactArrayList = new ArrayList<>();

        try {
            if (jsonObject != null) {
                JSONArray jsonArray = jsonObject.optJSONArray("contacts");
                if (jsonArray != null) {
                    for (int t = 0; t < jsonArray.length(); t++) {
                        // The contact is created before the null check, but it is added only
                        // inside that check, so null array entries are dropped.
                        SubContact contact = new SubContact();
                        JSONObject jsonObjectContact = jsonArray.optJSONObject(t);
                        if (jsonObjectContact != null) {
                            contact.setName(StringUtils.optString(jsonObjectContact, "name"));
                            String phone = StringUtils.optString(jsonObjectContact, "phone");
                            if (!StringUtils.isNull(phone)) {
                                contact.setPhone(StringUtils.getNoneNullString(MysoftAesCrypt.decrypt(phone)));
                            } else
                                contact.setPhone(StringUtils.BLANK_STRING);//防空

                            contact.setWzsUserId(StringUtils.optString(jsonObjectContact, "wzs_user_id"));
                            contact.setOrgId(StringUtils.optString(jsonObjectContact, "org_id"));
                            // Both the user id and the contact id come from "id", matching how
                            // parseSubAddress fills persons.
                            contact.setUserId(StringUtils.optString(jsonObjectContact, "id"));
                            contact.setId(StringUtils.optString(jsonObjectContact,"id"));
                            contact.setAvatar(UriCodecUtil.dealUrl(StringUtils.optString(jsonObjectContact, "avatar")));
                            // update_time is kept only here; the sub-address parser does not read
                            // it.
                            contact.setUpdateTime(StringUtils.optString(jsonObjectContact, "update_time"));

                            LogUtil.i(TAG, "name=" + contact.getName());

                            JSONObject imObject = jsonObjectContact.optJSONObject("im");
                            if (imObject != null) {
                                contact.setImUserId(StringUtils.getNoneNullString(StringUtils.optString(imObject, "im_user_id")));
                            }

                            JSONArray belongArray = jsonObjectContact.optJSONArray("belong_dept");
                            if (!PluginUtils.isJsonArrayEmpty(belongArray)) {
                                for (int s = 0; s < belongArray.length(); s++) {
                                    JSONObject belongObject = belongArray.optJSONObject(s);
                                    if (belongObject != null) {
                                        BelongDept belongDept = new BelongDept();
                                        belongDept.hierarchyCode = belongObject.optString("yzs_order_hierarchy_code", "");
                                        belongDept.deptName = belongObject.optString("dept_name", "");

                                        if (!TextUtils.isEmpty(belongDept.hierarchyCode)) {
                                            contact.getBelongDept().add(belongDept);
                                        }
                                    }
                                }

                            }
                            // Only contacts that pass the visibility check with an empty first
                            // argument are kept; the rest are discarded before storing.
                            if (AddressUtil.checkContactVisible("", contact)) {
                                contactArrayList.add(contact);
                            }
                        }
                    }
                }
            }


            // The list is replaced in full on every successful parse, so contacts missing from the
            // reply disappear from the stored list.
            if (type == FAVORITE_TYPE_RECENTLY) {
                MySoftDataManager.getInstance().setRencentServerContacts(contactArrayList);
            } else {
                MySoftDataManager.getInstance().setCollectServerContacts(contactArrayList);
            }
        }catch (Exception e){
            return false;
        }
        return true;
    }

    /**
     * Fetches the recent or collected contacts (type) for address_range and stores them through
     * parseFavorite. The callback may be null. onSuccess is called only when the server reports
     * HTTP_ERROR_OK and parseFavorite returns true; every other reply path calls onFailed.
     */
    public static Boolean getFavoritePeople(Context context, final int type,int address_range,final HttpCallBack callBack) {
        RequestParams params = new RequestParams();
        StringEntity stringEntity = null;

        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());

        try {
            JSONObject jsonObject = NewHttpUtil.defaultPost();
            jsonObject.put("type", type);
            jsonObject.put("address_range", address_range);

            String encodeString = MysoftAesCrypt.encrypt(jsonObject.toString());
            stringEntity = new StringEntity(encodeString, "utf-8");
        } catch (Exception e) {

        }

        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/get-favorite-people"), params, stringEntity, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final String responseString) {
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                    NewHttpUtil.BASE_RESPONSE baseResponse = NewHttpUtil.preProcessResponse(responseString);
                    LogUtil.i(TAG, responseString);

                    // The && short-circuits, so parseFavorite runs, and overwrites the stored
                    // list, only for a reply of type HTTP_ERROR_OK.
                    if ((baseResponse.type== NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) &&
                            parseFavorite(baseResponse.jsonObject, type)) {
                        if (callBack != null) {
                            callBack.onSuccess();
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onFailed();
                        }
                    }
                } else {
                    if (callBack != null) {
                        callBack.onFailed();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callBack != null) {
                    callBack.onFailed();
                }
            }
        });
    }

    /**
     * Removes favorite_user_id from the favorites of type type in org_id. It first requires a
     * stored wzs_user_id and a non-empty favorite_user_id. If either is missing, onFailed is
     * called at once, no request is sent, and true is returned. The stored user id is only checked
     * here; it is not put in the body.
     */
    public static Boolean removeFavoritePeople(Context context, String org_id, String favorite_user_id,int type, final HttpCallBack callBack) {
        String userId = (String) SpfUtil.getValue("wzs_user_id","");

        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());
        if (StringUtils.isNull(userId) || StringUtils.isNull(favorite_user_id)) {
			if (callBack != null) {
            	callBack.onFailed();
			}
            return true;
        }

        StringEntity stringEntity = null;
        // Any exception while building the body is printed and swallowed, leaving stringEntity
        // null.
        try {
            JSONObject jsonObject = NewHttpUtil.defaultPost();
            jsonObject.put("favorite_user_id" , favorite_user_id);
            jsonObject.put("type", type);
            jsonObject.put("org_id", org_id);

            String encodeString = MysoftAesCrypt.encrypt(jsonObject.toString());
            stringEntity = new StringEntity(encodeString, "utf-8");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The reply is not parsed further: HTTP_ERROR_OK means onSuccess, and every other outcome
        // means onFailed.
        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/remove-favorite-people"), params, stringEntity, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final String responseString) {
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                    LogUtil.i(getClass(), "responseString=" + responseString);
                    NewHttpUtil.BASE_RESPONSE baseResponse = NewHttpUtil.preProcessResponse(responseString);
                    if (baseResponse.type== NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                        if (callBack != null) {
                            callBack.onSuccess();
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onFailed();
                        }
                    }
                } else {
                    if (callBack != null) {
                        callBack.onFailed();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                LogUtil.i(getClass(), "statusCode=" + statusCode);
                if (callBack != null) {
                    callBack.onFailed();
                }

            }
        });
    }


    /**
     * Adds favorite_user_id to the favorites of type type in org_id. It applies the same guard as
     * removeFavoritePeople: a missing stored user id or favorite id calls onFailed right away,
     * skips the request and returns true.
     */
    public static Boolean addFavoritePeople(Context context, String org_id, String favorite_user_id,int type,final HttpCallBack callBack) {
        String userId = (String) SpfUtil.getValue("wzs_user_id","");

        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());

        if (StringUtils.isNull(userId) || StringUtils.isNull(favorite_user_id)) {
			if (callBack != null) {
            	callBack.onFailed();
			}
            return true;
        }

        // The body is built in three separate steps: the fields, then encryption, then the UTF-8
        // entity. Only the JSON and entity steps are wrapped in try blocks.
        JSONObject jsonObject = null;
        try {
            jsonObject = NewHttpUtil.defaultPost();
            jsonObject.put("favorite_user_id" , favorite_user_id);
            jsonObject.put("type", type);
            jsonObject.put("org_id", org_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String encodeString = MysoftAesCrypt.encrypt(jsonObject.toString());
        LogUtil.i(TAG, "jsonObject=" + jsonObject.toString() + " encodeStirng=" + encodeString);
        StringEntity stringEntity = null;
        try {
            stringEntity = new StringEntity(encodeString, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The reply handling mirrors removeFavoritePeople: HTTP_ERROR_OK calls onSuccess, and
        // every other outcome calls onFailed.
        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/add-favorite-people"), params, stringEntity, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final String responseString) {
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                    LogUtil.i(getClass(), "responseString=" + responseString);
                    NewHttpUtil.BASE_RESPONSE baseResponse = NewHttpUtil.preProcessResponse(responseString);
                    if (baseResponse.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                        if (callBack != null) {
                            callBack.onSuccess();
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onFailed();
                        }
                    }
                } else {
                    if (callBack != null) {
                        callBack.onFailed();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                LogUtil.i(getClass(), "statusCode=" + statusCode);
                if (callBack != null) {
                    callBack.onFailed();
                }
            }


        });
    }

    /**
     * Result hook for the favorite requests. On each path the methods here call at most one of the
     * two methods, and they call nothing when the callback is null.
     */
    public interface HttpCallBack{
        void onSuccess();
        void onFailed();
    }

    /**
     * 获取联系人详情
     * @param context
     * @param handler
     * @param org_id 组织id
     * @param org_user_id 联系人组织用户id
     * @param contact_user_id 联系人用户id
     * @param detailList
     * @param isCurrentUser 是否是当前用户
     * @return
     */
    public static Boolean getContactDetail(Context context,final Handler handler, String org_id,String org_user_id, String contact_user_id, final ArrayList<ContactDetails> detailList,boolean isCurrentUser) {

        // The stored wzs_user_id goes into the body as user_wzs_user_id. For the current user it
        // is also the fallback identity when no user id is known.
        String userId = (String) SpfUtil.getValue("wzs_user_id","");

        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());

        StringEntity stringEntity = null;
        JSONObject jsonObject = null;
        try {
            // Uses the two-argument defaultPost, unlike the other requests in this class.
            jsonObject = NewHttpUtil.defaultPost(true,false);

            // For the current user, an empty contact_user_id falls back to the stored user_id. If
            // that is empty too, the request identifies the contact by contact_wzs_user_id
            // instead. Other contacts are always sent by the given contact_user_id.
            if (isCurrentUser){

                if (StringUtils.isNull(contact_user_id)){
                    contact_user_id = (String)SpfUtil.getValue("user_id","");
                }
                if (!StringUtils.isNull(contact_user_id)) {
                    jsonObject.put("contact_user_id", contact_user_id);
                }else {
                    jsonObject.put("contact_wzs_user_id", userId);
                }
            }else {
                jsonObject.put("contact_user_id", contact_user_id);
            }

            // org_id and contact_org_user_id are sent in every case, together with whichever
            // contact identifier was chosen above.
            jsonObject.put("org_id", org_id);
            jsonObject.put("user_wzs_user_id", userId);
            jsonObject.put("contact_org_user_id", org_user_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Encryption runs outside the try block, so it uses whatever jsonObject holds after the
        // field-building step.
        String encodeStirng = MysoftAesCrypt.encrypt(jsonObject.toString());

        try {
            stringEntity = new StringEntity(encodeStirng,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/get-contact-detail"),params, stringEntity, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final String responseString) {
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                    NewHttpUtil.BASE_RESPONSE baseResponse = NewHttpUtil.preProcessResponse(responseString);
                    LogUtil.i(TAG, responseString);
                    if (baseResponse.type== NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                            // Parsing fills the caller's detailList in place. The caller reads
                            // that list once GET_CONTACT_DETAIL_SUCCESSL arrives, because no list
                            // is put in the message.
                            parseContactDetail(handler, baseResponse.jsonObject,detailList);
                    } else {
                        // A non-OK server type sends GET_CONTACT_DETAIL_FAIL without touching
                        // detailList.
                        handler.sendEmptyMessage(ContactDetailV3Activity.GET_CONTACT_DETAIL_FAIL);
                    }
                }else {
                    handler.sendEmptyMessage(ContactDetailV3Activity.GET_CONTACT_DETAIL_FAIL);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.sendEmptyMessage(ContactDetailV3Activity.GET_CONTACT_DETAIL_FAIL);
            }
        });
    }

    /**
     * Appends one ContactDetails per element of "details" to detailList, syncs the first entry
     * into the IM user store, and sends GET_CONTACT_DETAIL_SUCCESSL. An empty or missing array
     * sends NO_DATA. A null jsonObject throws at the first optJSONArray call and ends in
     * JSON_FAIL, as does any other exception. Entries added before an exception stay in
     * detailList.
     */
    public static void parseContactDetail(Handler handler,JSONObject jsonObject,ArrayList<ContactDetails> detailList){
        try {
                ArrayList<ImUserInfo> members = new ArrayList<ImUserInfo>();
                JSONArray detailsArray = jsonObject.optJSONArray("details");
            if(PluginUtils.isJsonArrayEmpty(detailsArray)){
                    handler.sendEmptyMessage(ContactDetailV3Activity.GET_CONTACT_DETAIL_NO_DATA);
                    return;
                }

                for (int d = 0; d < detailsArray.length(); d++) {
                    JSONObject detailObject = detailsArray.optJSONObject(d);
                    // The detail is created before the null check and added after it, so a null
                    // array element still appends a blank ContactDetails at that position.
                    ContactDetails detail = new ContactDetails();
                    if(detailObject != null){
                        detail.setAvatar(UriCodecUtil.dealUrl(StringUtils.optString(detailObject, "avatar")));
                        detail.setEmail(StringUtils.optString(detailObject, "email"));
                        detail.setExtra("");
                        detail.setFavorite(detailObject.optBoolean("is_favorite"));
                        detail.setName(StringUtils.optString(detailObject, "name"));

                        // The contact's department nodes are rebuilt into chains the same way
                        // parseRootAddress does it: flagged final departments, or computed leaves
                        // when none are flagged.
                        JSONArray orgArray = detailObject.optJSONArray("org");
                        ArrayList<BaseContact> contactArrayList = new ArrayList<>();
                        List<BaseContact> finalDeptList = new ArrayList<>();
                        if(!PluginUtils.isJsonArrayEmpty(orgArray)){
                            for (int r = 0; r < orgArray.length(); r++) {
                                JSONObject object = orgArray.optJSONObject(r);
                                if(object != null){
                                    BaseContact contact = new BaseContact();
                                    contact.setId(StringUtils.optString(object,"id"));
                                    contact.setName(StringUtils.optString(object,"name"));
                                    contact.setPid(StringUtils.optString(object,"pid"));
                                    // Each node keeps its own hierarchy code here; the
                                    // root-address parser does not read this code.
                                    contact.setSingleDeptCode(StringUtils.optString(object,"yzs_order_hierarchy_code"));
                                    contact.setFinalDept(object.optBoolean("is_final_dept", false));

                                    if (contact.isFinalDept()){
                                        finalDeptList.add(contact);
                                    }
                                    contactArrayList.add(contact);
                                }
                            }

                            if(ListUtil.isEmpty(finalDeptList)){//没有一个下级节点，手动计算叶子节点，设置到最底层节点
                                List<BaseContact> leafNodes = AddressHttpService.getLeafNode(contactArrayList);
                                if (!ListUtil.isEmpty(leafNodes)) {
                                    finalDeptList.addAll(leafNodes);
                                }
                            }

                        }

                        // One root-to-leaf chain per final department. For example, with nodes P
                        // and D (pid P) and D final, the result is [[P, D]]. The list stays empty
                        // when the detail has no org data.
                        ArrayList<ArrayList<BaseContact>> orgArrayList = new ArrayList<>();
                        if (!ListUtil.isEmpty(finalDeptList)){
                            for (int o = 0; o < finalDeptList.size(); o++) {
                                List<BaseContact> list = new ArrayList<>();
                                AddressHttpService.getParent(list, contactArrayList, finalDeptList.get(o).getPid());
                                list.add(finalDeptList.get(o));
                                // The raw cast is valid because each chain was created as an
                                // ArrayList.
                                orgArrayList.add((ArrayList)list);
                            }
                        }

                        detail.setOrg(orgArrayList);



                        String phone = StringUtils.optString(detailObject, "phone");
                        if(!StringUtils.isNull(phone)){
                            // The phone is decrypted as in the other parsers, and a missing phone
                            // becomes BLANK_STRING.
                            detail.setPhone(StringUtils.getNoneNullString(MysoftAesCrypt.decrypt(phone)));
                        }else
                            detail.setPhone(StringUtils.BLANK_STRING);//防空

                        detail.setWzsUserId(StringUtils.optString(detailObject, "wzs_user_id"));
                        detail.setUserId(StringUtils.optString(detailObject, "id"));
                        detail.setPost(StringUtils.optString(detailObject, "post"));
                        // -1 marks a missing sex value, so it can be told apart from any value the
                        // server sends.
                        detail.setSex(detailObject.optInt("sex", -1));

                        detail.setTenantId(StringUtils.optString(detailObject,"tenant_id"));
                        detail.setOrgId(StringUtils.optString(detailObject,"org_id"));
                        detail.setOrgName(StringUtils.optString(detailObject,"org_name"));
                        detail.setOrgUserId(StringUtils.optString(detailObject,"org_user_id"));
                        detail.setTenantName(StringUtils.optString(detailObject,"tenant_name"));
                        detail.setUserCode(StringUtils.optString(detailObject,"user_code"));
                        detail.setQyWxUserId(StringUtils.optString(detailObject,"qy_wx_user_id"));
                        detail.setYzsUserCode(StringUtils.optString(detailObject,"yzs_user_code"));

                        JSONArray customFieldsArray = detailObject.optJSONArray("custom_fields");
                        ArrayList<CustomField> customFields = new ArrayList<>();
                        // Custom fields are copied as strings, including the support_search and
                        // support_call flags. A missing array gives an empty list, never null.
                        if (customFieldsArray != null) {
                            for (int o = 0; o < customFieldsArray.length(); o++) {
                                JSONObject fieldsObject = customFieldsArray.optJSONObject(o);
                                if (fieldsObject != null) {
                                    CustomField customField = new CustomField();

                                    customField.label = StringUtils.optString(fieldsObject, "label");
                                    customField.value = StringUtils.optString(fieldsObject, "value");
                                    customField.supportSearch = StringUtils.optString(fieldsObject, "support_search");
                                    customField.supportCall = StringUtils.optString(fieldsObject, "support_call");

                                    customFields.add(customField);
                                }
                            }
                        }
                        detail.setCustomFields(customFields);


                        JSONObject imObject = detailObject.optJSONObject("im");
                        String imUserId = "";
                        if (imObject != null) {
                            imUserId = StringUtils.getNoneNullString(StringUtils.optString(imObject, "im_user_id"));
                        }
                        // The IM user id is always set, to "" when there is no "im" object, unlike
                        // the sub-address parser, which leaves it unset.
                        detail.setImUserId(imUserId);
                        // 第一个人的信息(如果是个人的话)填入ImUserInfo add to DB
                        if (d == 0) {
                            ImUserInfo info = new ImUserInfo(); // 只拿第一个Detail的来构，不遍历
                            info.imUserId = detail.getImUserId();
                            info.userId = detail.getUserId();
                            info.name = detail.getName();
                            info.avatar = detail.getAvatar();
                            info.wzsUserId = detail.getWzsUserId();
                            members.add(info);
                        }
                    }
                        detailList.add(detail);
                    }

                // add to DB
                ImUserProviderUtil.syncDbAndMemoryImUserInfoListData(members, true);

                // Success is sent only after the IM user sync call has returned.
                handler.sendEmptyMessage(ContactDetailV3Activity.GET_CONTACT_DETAIL_SUCCESSL);

            }catch (Exception e) {
            handler.sendEmptyMessage(ContactDetailV3Activity.GET_CONTACT_DETAIL_JSON_FAIL);
            e.printStackTrace();
        }
    }

    /**
     * Applies the address-book auth settings from the tenant's cache file right away, then
     * requests fresh settings. A successful reply is parsed and written back to the same file.
     * There is no handler or callback: results appear only in AddressUtil. Failure replies change
     * nothing, so the cached settings stay in effect.
     */
    public static boolean getAdAuthSetting(final Context context){

        // The cache path is keyed by the stored tenant_id, so each tenant keeps its own settings
        // file.
        final String cachePath = (String)SpfUtil.getValue("tenant_id","") + "/ad-auth-setting.json";

        try {
            byte[] cacheBts = FileUtil.readFileFromStorage(context,cachePath);

            // A missing or empty file skips parsing. Any Throwable from reading or parsing the
            // cache is ignored, and the network request still goes out.
            if (cacheBts != null && cacheBts.length > 0 ) {
                JSONObject data = new JSONObject(new String(cacheBts, "utf-8"));
                parseAdAuthSetting(data);
            }
        }catch (Throwable e){}

        RequestParams params = new RequestParams();
        StringEntity stringEntity = null;

        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());

        try {
            // The body carries only the defaultPost fields, with nothing endpoint-specific added.
            JSONObject jsonObject = NewHttpUtil.defaultPost();
            String encodeString = MysoftAesCrypt.encrypt(jsonObject.toString());
            stringEntity = new StringEntity(encodeString, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/get-addressbook-auth-setting"), params, stringEntity, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final String responseString) {
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                    final NewHttpUtil.BASE_RESPONSE baseResponse = NewHttpUtil.preProcessResponse(responseString);
                    LogUtil.i(TAG, responseString);

                    if (baseResponse.type== NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                            // Parsing replaces the cached settings in AddressUtil before the file
                            // is rewritten, so memory is updated first.
                            parseAdAuthSetting(baseResponse.jsonObject);

                            // 数据写入本地
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        byte[] btsNew = baseResponse.jsonObject.toString().getBytes("utf-8");

                                        // The write happens on a new thread and reuses the final
                                        // cachePath computed before the request.
                                        FileUtil.writeFileInStorage(context, cachePath, btsNew);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                }
            }

        );
    }

    /**
     * Rebuilds the AddressUtil auth state from the reply. The main party id and both contact lists
     * are cleared first, so a reply without "auth_list" leaves all three empty. jsonObject must
     * not be null: optJSONObject is called on it directly.
     */
    public static void parseAdAuthSetting(JSONObject jsonObject){
        AddressUtil.setMainPartyId("");

        AddressUtil.getHideContact().clear();
        AddressUtil.getLimitExtContact().clear();
        JSONObject authList = jsonObject.optJSONObject("auth_list");
        if ( authList != null){

            // The org_id inside auth_list becomes the main party id, and is "" when the key is
            // missing.
            AddressUtil.setMainPartyId(authList.optString("org_id"));

            // Entries under limit_view_external_dept go to the limited external list; entries
            // under hide_dept_user go to the hidden list below.
            JSONArray list_auth = authList.optJSONArray("limit_view_external_dept");
            if (!PluginUtils.isJsonArrayEmpty(list_auth)){
                for (int l = 0; l < list_auth.length(); l++) {
                    SubContact subContact = parseAuthItem(list_auth.optJSONObject(l));

                    if (subContact != null){
                        AddressUtil.getLimitExtContact().add(subContact);
                    }
                }
            }

            JSONArray hidedept_auth = authList.optJSONArray("hide_dept_user");
            if (!PluginUtils.isJsonArrayEmpty(hidedept_auth)){
                for (int l = 0; l < hidedept_auth.length(); l++) {
                    SubContact subContact = parseAuthItem(hidedept_auth.optJSONObject(l));

                    if (subContact != null){
                        AddressUtil.getHideContact().add(subContact);
                    }
                }
            }
        }
    }

    /**
     * Turns one auth entry into a SubContact carrying only the fields the visibility rules read. A
     * null item returns null, and both callers skip it. Persons keep their departments that have a
     * hierarchy code, while departments keep their own code.
     */
    private static SubContact parseAuthItem(JSONObject item){
        SubContact subContact = null;
        if (item != null){
            subContact = new SubContact();
            subContact.setPerson(item.optBoolean("is_person",false));
            subContact.setId(item.optString("id",""));

            // A missing is_person reads as false, so the entry is treated as a department and only
            // its hierarchy code is read.
            if (subContact.isPerson()){
                JSONArray belongArray = item.optJSONArray("belong_dept");
                if (!PluginUtils.isJsonArrayEmpty(belongArray)){
                    for (int s = 0; s < belongArray.length(); s++) {
                        JSONObject belongObject = belongArray.optJSONObject(s);
                        if (belongObject != null) {
                            BelongDept belongDept = new BelongDept();
                            belongDept.hierarchyCode = belongObject.optString("yzs_order_hierarchy_code", "");
                            belongDept.deptName = belongObject.optString("dept_name", "");

                            if (!TextUtils.isEmpty(belongDept.hierarchyCode)) {
                                subContact.getBelongDept().add(belongDept);
                            }
                        }
                    }
                }

            }else {
                subContact.setHierarchyCode(item.optString("yzs_order_hierarchy_code", ""));
            }
        }
        return subContact;
    }


    /**
     * Asks how many users under node pid in org_id are visible to the current user. The handler
     * may be null, and every message send checks for that. The count goes back in
     * subResponseData.total_count, with GET_USER_NUM_SUCCESS or GET_USER_NUM_FAIL.
     */
    public static boolean getUserNum(Context context, final Handler handler, String org_id, String pid) {
        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());

        StringEntity stringEntity = null;
        try {
            JSONObject jsonObject = NewHttpUtil.defaultPost();

            jsonObject.put("pid", pid);
            jsonObject.put("org_id", org_id);

            String encodeString = MysoftAesCrypt.encrypt(jsonObject.toString());
            stringEntity = new StringEntity(encodeString, "utf-8");
        } catch (Exception e) {

        }
        final SubResponseData subResponseData = new SubResponseData();
        // -1 means the count is not known yet. Every FAIL message carries this value, so receivers
        // can tell it apart from a real count of 0.
        subResponseData.total_count = -1;
        subResponseData.pid = pid;

        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/get-user-can-see-dept-user-num"), params, stringEntity, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final String responseString) {
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {

                    NewHttpUtil.BASE_RESPONSE baseResponse = NewHttpUtil.preProcessResponse(responseString);

                    if (baseResponse.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                        // The count is nested in a "data" object. Without that object the reply
                        // counts as a failure, even when the server type is OK.
                        JSONObject dataJo = baseResponse.jsonObject.optJSONObject("data");

                        if (dataJo != null) {
                            // A data object without total_num still sends SUCCESS, but with
                            // total_count -1.
                            int total_num = dataJo.optInt("total_num", -1);
                            subResponseData.total_count = total_num;

                            if (handler != null) {
                                handler.sendMessage(handler.obtainMessage(ContactExplorerActivity.GET_USER_NUM_SUCCESS, subResponseData));
                            }
                        } else {
                            if (handler != null) {
                                handler.sendMessage(handler.obtainMessage(ContactExplorerActivity.GET_USER_NUM_FAIL, subResponseData));
                            }
                        }

                    } else {
                        if (handler != null) {
                            handler.sendMessage(handler.obtainMessage(ContactExplorerActivity.GET_USER_NUM_FAIL, subResponseData));
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(ContactExplorerActivity.GET_USER_NUM_FAIL, subResponseData));
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(ContactExplorerActivity.GET_USER_NUM_FAIL, subResponseData));
                }
            }
        });
    }

    /**
     * 计算叶子节点
     * @param treeNode 原始数据源
     * @return 叶子节点组
     */
    public static List<BaseContact> getLeafNode(List<BaseContact> treeNode) {
        // Compares every node with every other node, so the work grows with the square of the list
        // size. A node is a leaf when no node's pid equals its id, compared case-insensitively.
        // Nodes with an empty id are always leaves. Input order is kept. Example: A, B (pid A) and
        // C (pid A) give [B, C]. An empty input gives an empty list.
        List<BaseContact> leafNode = new ArrayList<>();

        for (BaseContact outerRecord : treeNode) { //遍历外层
            boolean isLeaf = true;
            for(BaseContact innnerRecord : treeNode){ //遍历内层
                if (!TextUtils.isEmpty(outerRecord.getId()) && outerRecord.getId().equalsIgnoreCase(innnerRecord.getPid())) {
                    isLeaf = false; //外层某个元素是内层某个元素的父节点，表明不是叶子节点
                    break;
                }
            }

            if (isLeaf) { //叶子节点，添加到list
                LogUtil.i(TAG, "叶子:" + outerRecord.getName());
                // The same node object is added, not a copy, so callers that add it to
                // final-department lists share it with the organisation list.
                leafNode.add(outerRecord);
            }
        }
        return leafNode;
    }

}
