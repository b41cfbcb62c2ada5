/*
 * Wraps the server's discussion-group and IM-user endpoints. Each public method builds a JSON body
 * starting from NewHttpUtil.defaultPost(), encrypts it with MysoftAesCrypt, and posts it through
 * NewHttpUtil with the access token as a request parameter. It reports the outcome through an
 * Android Handler message code, a DiscussGroupCallBack, or a returned value. A fetched group is
 * written to a per-user, per-tenant cache file and parsed on a worker thread into the caller's
 * DiscussGroupInfo. Partial updates choose their fields with the UpdateType bit flags. Create and
 * add-member failures are also logged through IMExceptionUtil together with the encrypted request
 * body.
 */
package com.zalrevio.mobileplatform.im.http;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.aes.MysoftAesCrypt;
import com.zalrevio.common.http.Constant;
import com.zalrevio.common.http.NetWorkUtil;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.db.entity.ImUserInfo;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.im.entity.DataType;
import com.zalrevio.mobileplatform.im.entity.DetailUserInfo;
import com.zalrevio.mobileplatform.im.entity.DiscussGroupInfo;
import com.zalrevio.mobileplatform.im.entity.DiscussType;
import com.zalrevio.mobileplatform.im.entity.ItemBean;
import com.zalrevio.mobileplatform.im.util.IMExceptionUtil;
import com.zalrevio.mobileplatform.im.util.ImEventListener;
import com.zalrevio.mobileplatform.im.util.ImHelper;
import com.zalrevio.mobileplatform.im.util.ImUserProviderUtil;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

import org.apache.cordova.yzs.PluginUtils;
import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 讨论组服务类
 */

public class ImHttpService {

    /**
     * Result callback for create and add-member calls. On failure groupId is "" for create but the
     * requested id for add-member, and errorMsg may be the server message, "" or the throwable
     * message, depending on which failure path ran.
     */
    public interface DiscussGroupCallBack{
        void onResult(boolean result,String groupId,String errorMsg);
    }

    /**
     * Bit flags that select which DiscussGroupInfo fields setDiscussionGroupInfo sends. Each flag
     * owns one distinct bit, so flags combine with |, for example NAME|TOPIC = 1|2 = 3, and are
     * tested with &.
     */
    public enum UpdateType{
        NAME(1<<0),
        TOPIC(1<<1),
        OPTIONAL(1<<2),
        JOINED(1<<3),
        CREATOR(1<<4),

        BUSINESS_ID(1<<5),
        MEMBER_FROM(1<<6),
        TYPE(1<<7),
        OWNER(1<<8),
        APP_CODE(1<<9),

        /**
         * ALL is the OR of the ten single-bit flags, 1+2+4+...+512 = 1023. It can read
         * NAME.value() and the others here because enum constants are built in declaration order,
         * so those constants already exist when ALL's arguments are evaluated.
         */
        ALL(NAME.value()|TOPIC.value()
                |OPTIONAL.value()|JOINED.value()
                |CREATOR.value()|BUSINESS_ID.value()
                |MEMBER_FROM.value()|TYPE.value()
                |OWNER.value()|APP_CODE.value()
        );

        private UpdateType(int value){
            this.value = value;
        }
        /**
         * The "= 0" initializer runs before the constructor body, so the constructor's assignment
         * is the value each constant keeps.
         */
        public int value=0;
        public int value(){
            return value;
        }
    }

    /**
     * Builds the cache path "<wzs_user_id>/<tenant_id>/<groupId>/group.json" from stored
     * preferences, so each user and tenant gets separate files. For example, user "u1", tenant
     * "t9" and group "g5" give "u1/t9/g5/group.json". Missing preferences default to "", which
     * gives "//g5/group.json".
     */
    public static String groupCacheRelativePath(String discussionGroupId){
        return (String) SpfUtil.getValue("wzs_user_id","")
                +"/"+ (String) SpfUtil.getValue("tenant_id","")
                +"/" + discussionGroupId
                +"/group.json";
    }

    // 获取讨论组信息
    public static boolean getDiscussGroupInfo(
            final Context context, final Handler handler,
            final DiscussGroupInfo discussGroupInfo,
            final ArrayList<String> viewPersonIds){
        // Fetches one group's info by its discussion id. Handler codes: 292 carries a
        // BASE_RESPONSE on any failure. A successful response is passed to parseDiscussGroupInfo,
        // which later sends 293 and 291.
        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());
        StringEntity entity = null;
        try{
            JSONObject jsonObject = NewHttpUtil.defaultPost();
            jsonObject.put("discussion_group_id", discussGroupInfo.getDiscussionId());
            String str = MysoftAesCrypt.encrypt(jsonObject.toString());
            entity = new StringEntity(str, "utf-8");
        }catch (Exception e){
            entity = null;
        }
        // Returns whatever NewHttpUtil.post returns. The group result itself arrives only through
        // the handler.
        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/get-discussion-group-info"), params, entity, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                    final NewHttpUtil.BASE_RESPONSE response = NewHttpUtil.preProcessResponse(responseString);
                    if(response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK){
                        // The raw response JSON is cached on its own thread. Parsing also starts
                        // its own thread, so the file write and the parse can finish in either
                        // order.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    FileUtil.writeFileInStorage(context,groupCacheRelativePath(discussGroupInfo.getDiscussionId()),response.jsonObject.toString().getBytes("utf-8"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                        parseDiscussGroupInfo(handler,response.jsonObject,discussGroupInfo,viewPersonIds);
                    }else {
                        // A non-OK server result forwards the preprocessed response, so the
                        // receiver can read its code and message.
                        handler.sendMessage(handler.obtainMessage(292, response));
                    }
                } else {
                    // A non-200 status or an empty body sends a fresh BASE_RESPONSE with no server
                    // details.
                    handler.sendMessage(handler.obtainMessage(292,new NewHttpUtil.BASE_RESPONSE()));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.sendMessage(handler.obtainMessage(292,new NewHttpUtil.BASE_RESPONSE()));
            }
        });
    }

    /**
     * Fills discussGroupInfo in place on a new thread and reports progress in two steps. Code 293
     * goes out once the scalar and topic fields are set. Code 291 goes out after the optional
     * members are parsed and viewPersonIds is updated. A receiver of 293 therefore must not rely
     * on the optional member list yet.
     */
    public static void parseDiscussGroupInfo(final Handler handler,
                                             final JSONObject jsonData,
                                             final DiscussGroupInfo discussGroupInfo,
                                             final ArrayList<String> viewPersonIds){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A missing "discussion_group_info" object leaves discussGroupInfo unchanged, but
                // both 293 and 291 are still sent.
                JSONObject jsonObject = jsonData.optJSONObject("discussion_group_info");
                if(jsonObject != null){
                    // member_from defaults to MemberFrom.any's value when the key is absent. The
                    // other string fields default to "" through getNoneNullString.
                    discussGroupInfo.setMemberFrom(StringUtils.getNoneNullString(StringUtils.optString(jsonObject, "member_from", DiscussGroupInfo.MemberFrom.any.value())));
                    discussGroupInfo.setBusinessId(StringUtils.getNoneNullString(StringUtils.optString(jsonObject,"business_id")));
                    // optInt returns 0 when group_type_id is missing or not a number.
                    int typeId = jsonObject.optInt("group_type_id");
                    String typeName = StringUtils.getNoneNullString(StringUtils.optString(jsonObject,"group_type_name"));
                    discussGroupInfo.setDiscussType(new DiscussType(typeId,typeName));
                    // app_code falls back to the literal "20000" when absent.
                    String appCode = jsonObject.optString("app_code", "20000");
                    discussGroupInfo.setAppCode(appCode);
                    // The topic fields are only overwritten when a "topic" object is present.
                    // Otherwise earlier values on discussGroupInfo remain.
                    JSONObject topic = jsonObject.optJSONObject("topic");
                    if(topic != null){
                        discussGroupInfo.setTopicTitle(StringUtils.getNoneNullString(StringUtils.optString(topic,"title")));
                        discussGroupInfo.setTopicDescription(StringUtils.getNoneNullString(StringUtils.optString(topic,"description")));
                        discussGroupInfo.setOpenUrl(StringUtils.getNoneNullString(StringUtils.optString(topic,"open_url")));
                        discussGroupInfo.setTopicIcon(StringUtils.getNoneNullString(StringUtils.optString(topic,"icon_url")));
                    }
                }
                // Sent before the optional-member loop. Keep it ahead of that loop if the receiver
                // needs the header fields early.
                handler.sendEmptyMessage(293);
                if(jsonObject != null) {
                    // The optional member list is replaced entirely, even with an empty list when
                    // the server sends none.
                    ArrayList<DetailUserInfo> optionalMembers = new ArrayList<DetailUserInfo>();
                    JSONArray optionalMember = jsonObject.optJSONArray("optional_member");
                    if(!PluginUtils.isJsonArrayEmpty(optionalMember)){
                        for(int i=0;i<optionalMember.length();i++){
                            JSONObject _optionalMember = optionalMember.optJSONObject(i);
                            if(_optionalMember != null){
                                DetailUserInfo userInfo = new DetailUserInfo();
                                userInfo.imUserId = StringUtils.getNoneNullString(StringUtils.optString(_optionalMember,"im_user_id"));
                                userInfo.groupName = StringUtils.getNoneNullString(StringUtils.optString(_optionalMember,"group_name"));
                                optionalMembers.add(userInfo);
                                // Adds each optional member's id to the caller's viewPersonIds
                                // only once, skipping ids already present. With ["a"] and members
                                // a, b, the list becomes ["a","b"].
                                if(viewPersonIds != null && !viewPersonIds.contains(userInfo.imUserId)){
                                    viewPersonIds.add(userInfo.imUserId);
                                }
                            }
                        }
                    }
                    discussGroupInfo.setOptionalMember(optionalMembers);
                }
                // Runs even when the response held no group object, so viewPersonIds is filtered
                // on every path before 291 is sent.
                ImUserProviderUtil.excludeNoPersonInfoData(viewPersonIds);

                handler.sendMessage(handler.obtainMessage(291,new NewHttpUtil.BASE_RESPONSE()));
            }
        }).start();
    }

    /**
     * Convenience form that sends every field (ALL = 1023) with no handler, so no completion
     * message is posted.
     */
    public static boolean setDiscussionGroupInfo(final Context context,
                                                 final String discussionGroupId,
                                                 final DiscussGroupInfo discussGroupInfo){
        return setDiscussionGroupInfo(context,null,discussionGroupId,discussGroupInfo,UpdateType.ALL.value());
    }

    /**
     * Sends only the fields whose UpdateType bit is set in updateType. Handler feedback is posted
     * only when the TOPIC bit is set and a handler is given: 293 on success and 294 on any
     * failure. Updates without TOPIC give no feedback.
     */
    public static boolean setDiscussionGroupInfo(final Context context,
                                                 final Handler handler,
                                                 final String discussionGroupId,
                                                 final DiscussGroupInfo discussGroupInfo,
                                                 final int updateType){
        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());
        StringEntity entity = null;
        try{
            JSONObject jsonObject = NewHttpUtil.defaultPost();
            // With a null discussGroupInfo, the body is just the default post JSON, without
            // "discussion_group_info".
            if(discussGroupInfo != null) {
                JSONObject _discussGroupInfo = new JSONObject();
                _discussGroupInfo.put("discussion_group_id", discussionGroupId);
                // 讨论组名称
                if((updateType&UpdateType.NAME.value) != 0){
                    _discussGroupInfo.put("name",discussGroupInfo.getDiscussionGroupName());
                }
                // The topic is sent as one object with all four fields, never a subset.
                if((updateType&UpdateType.TOPIC.value) != 0){
                    JSONObject topic = new JSONObject();
                    topic.put("title",discussGroupInfo.getTopicTitle());
                    topic.put("description",discussGroupInfo.getTopicDescription());
                    topic.put("open_url",discussGroupInfo.getOpenUrl());
                    topic.put("icon_url",discussGroupInfo.getTopicIcon());
                    _discussGroupInfo.put("topic",topic);
                }
                // 可选群成员
                if((updateType&UpdateType.OPTIONAL.value) != 0){
                    JSONArray optionalMembers = new JSONArray();
                    if(!ListUtil.isEmpty(discussGroupInfo.getOptionalMember())){
                        for(int i=0;i<discussGroupInfo.getOptionalMember().size();i++){
                            DetailUserInfo userInfo = discussGroupInfo.getOptionalMember().get(i);
                            if(userInfo != null &&!TextUtils.isEmpty(userInfo.imUserId)){
                                JSONObject _userInfo = new JSONObject();
                                _userInfo.put("im_user_id",userInfo.imUserId);
                                _userInfo.put("group_name",userInfo.groupName);
                                optionalMembers.put(_userInfo);
                            }
                        }
                    }
                    _discussGroupInfo.put("optional_member",optionalMembers);
                }

                // 已选群成员
                if((updateType&UpdateType.JOINED.value) != 0){
                    JSONArray joinedMembers = new JSONArray();
                    if(!ListUtil.isEmpty(discussGroupInfo.getJoinedMember())){
                        for(int i=0;i<discussGroupInfo.getJoinedMember().size();i++){
                            String imUserId = discussGroupInfo.getJoinedMember().get(i).imUserId;
                            if(!TextUtils.isEmpty(imUserId)){
                                JSONObject _userInfo = new JSONObject();
                                _userInfo.put("im_user_id", imUserId);
                                joinedMembers.put(_userInfo);
                            }
                        }}
                    _discussGroupInfo.put("joined_member", joinedMembers);
                }

                // 群组创建者
                if((updateType & UpdateType.CREATOR.value) != 0){
                    _discussGroupInfo.put("creator",discussGroupInfo.getCreatorId());
                }

                // 归属业务ID
                if((updateType & UpdateType.OWNER.value()) != 0){
                    _discussGroupInfo.put("owner",discussGroupInfo.getOwner());
                }

                // APP CODE
                if((updateType & UpdateType.APP_CODE.value()) != 0){
                    _discussGroupInfo.put("app_code",discussGroupInfo.getAppCode());
                }

                // 类型ID
                if((updateType & UpdateType.TYPE.value()) != 0){
                    // With no DiscussType the value is null, and org.json's put with a null value
                    // removes the key, so group_type_id is left out rather than sent as null.
                    _discussGroupInfo.put("group_type_id",
                            discussGroupInfo.getDiscussType()!=null?Integer.valueOf(discussGroupInfo.getDiscussType().typeId):null);
                }

                // 关联业务ID
                if((updateType & UpdateType.BUSINESS_ID.value()) != 0){
                    _discussGroupInfo.put("business_id",discussGroupInfo.getBusinessId());
                }

                // 从哪里进入的群组，哪些人可看
                if((updateType & UpdateType.MEMBER_FROM.value()) != 0){
                    _discussGroupInfo.put("member_from",discussGroupInfo.getMemberFrom());
                }

                jsonObject.put("discussion_group_info", _discussGroupInfo);
            }
            String str = MysoftAesCrypt.encrypt(jsonObject.toString());
            entity = new StringEntity(str, "utf-8");
        }catch (Exception e){
            entity = null;
        }
        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/set-discussion-group-info"), params, entity, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // A 200 status with a body still counts as a failure unless preProcessResponse
                // reports HTTP_ERROR_OK.
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                    final NewHttpUtil.BASE_RESPONSE response = NewHttpUtil.preProcessResponse(responseString);
                    if(response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK){
                        if((updateType & UpdateType.TOPIC.value()) != 0){
                            if(handler != null)
                            handler.sendEmptyMessage(293);
                        }
                    }else{
                        if((updateType & UpdateType.TOPIC.value()) != 0){
                            if(handler != null)
                            handler.sendEmptyMessage(294);
                        }
                    }
                } else {
                    if((updateType & UpdateType.TOPIC.value()) != 0){
                        if(handler != null)
                        handler.sendEmptyMessage(294);
                    }
                }
            }

            // Transport failures send 294 under the same TOPIC-and-handler condition as the other
            // failure paths.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if((updateType & UpdateType.TOPIC.value()) != 0){
                    if(handler != null)
                    handler.sendEmptyMessage(294);
                }
            }
        });
    }

    /**
     * 创建讨论组接口
     * @param context
     * @param discussGroupInfo
     * @param members 群成员
     * @param discussGroupCallBack 群组创建成功的回调
     * @return
     */
    public static boolean createDiscussionGroup(final Context context,
                                                 final DiscussGroupInfo discussGroupInfo,
                                                 final String[] members,
                                                 final DiscussGroupCallBack discussGroupCallBack){
        // encodeString keeps the encrypted body so that each failure report to IMExceptionUtil can
        // include the exact payload sent.
        RequestParams params = new RequestParams();
        String encodeString="";
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());
        StringEntity entity = null;
        try{
            JSONObject jsonObject = NewHttpUtil.defaultPost();
            if(discussGroupInfo != null) {
                JSONObject _group = new JSONObject();
                // 讨论组名称
                _group.put("group_name",discussGroupInfo.getDiscussionGroupName());
                // desc falls back to the group name when there is no topic description, so the
                // server always receives a desc value.
                if (!TextUtils.isEmpty(discussGroupInfo.getTopicDescription())) {
                    _group.put("desc", discussGroupInfo.getTopicDescription());
                }else{
                    _group.put("desc",discussGroupInfo.getDiscussionGroupName());
                }
                // 是否公开
                _group.put("public",discussGroupInfo.isPublic());

                // 最大用户数
                _group.put("max_users", discussGroupInfo.getMaxUsers());

                // 是否需要管理员同意，才能加入
                _group.put("approval",discussGroupInfo.isApproval());

                // 归属哪个业务
                _group.put("owner", discussGroupInfo.getOwner());

                // 群成员
                JSONArray jMembers = new JSONArray();
                // Null or empty member ids are skipped. A null or empty array sends "members": [].
                if(members != null && members.length>0){
                    for(String member:members){
                        if(!TextUtils.isEmpty(member)){
                            jMembers.put(member);
                        }
                    }
                }
                _group.put("members", jMembers);

                // With a null discussGroupInfo the body has no "group" object at all.
                jsonObject.put("group", _group);

            }
            String str = MysoftAesCrypt.encrypt(jsonObject.toString());
            encodeString = str;
            entity = new StringEntity(str, "utf-8");
        }catch (Exception e){
            entity = null;
        }
        // With no network the failure is reported with code -1 before the request is attempted.
        // The post still runs, and the callback is still invoked from its own failure path.
        if(NewHttpUtil.getInstance().getNetStatus() == NetWorkUtil.NetType.noneNet){
            IMExceptionUtil.imCreateDiscussionException(-1,"无网络",encodeString);
        }
        // A final copy is needed because the anonymous handler can only capture effectively final
        // locals.
        final String finalEncodeString = encodeString;
        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/create-discussion-group"), params, entity, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (statusCode == 200) {
                    if (!StringUtils.isNull(responseString)) {
                        final NewHttpUtil.BASE_RESPONSE response = NewHttpUtil.preProcessResponse(responseString);
                        // On success only group_id is read from the response JSON. The callback
                        // gets true and that id.
                        if(response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK){
                            String group_id = StringUtils.optString(response.jsonObject,"group_id");
                            if(discussGroupCallBack != null){
                                discussGroupCallBack.onResult(true,group_id,"");
                            }
                        }else{
                            IMExceptionUtil.imCreateDiscussionException(response.code,response.message, finalEncodeString);
                            if(discussGroupCallBack != null){
                                discussGroupCallBack.onResult(false,"",response.message);
                            }
                        }
                    } else {
                        // A 200 status with an empty body reports the HTTP status as the error
                        // code and gives the callback an empty message.
                        IMExceptionUtil.imCreateDiscussionException(statusCode,responseString, finalEncodeString);
                        if(discussGroupCallBack != null){
                            discussGroupCallBack.onResult(false,"","");
                        }
                    }
                } else {
                    IMExceptionUtil.imCreateDiscussionException(statusCode,responseString, finalEncodeString);
                    if(discussGroupCallBack != null){
                        discussGroupCallBack.onResult(false,"","");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Transport failures pass the throwable's message to the callback as errorMsg.
                IMExceptionUtil.imCreateDiscussionException(statusCode,responseString, finalEncodeString);
                if(discussGroupCallBack != null){
                    discussGroupCallBack.onResult(false,"",throwable.getMessage());
                }
            }
        });
    }

    /**
     * 向讨论组添加群成员
     * @param context
     * @param groupId 群组id
     * @param members 待添加的用户id
     * @param discussGroupCallBack
     * @return
     */
    public static boolean addMembersToDiscussionGroup(final Context context,
                                                final String groupId,
                                                final String[] members,
                                                final DiscussGroupCallBack discussGroupCallBack){
        // Adds the given member ids to an existing group. On success every registered
        // ImEventListener is told the group changed before the callback fires. The callback always
        // receives groupId, even on failure.
        RequestParams params = new RequestParams();
        String encodeString="";
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());
        StringEntity entity = null;
        try{
            JSONObject jsonObject = NewHttpUtil.defaultPost();
                JSONObject _group = new JSONObject();
                // 群组id
                _group.put("group_id", groupId);

                // 群成员
                JSONArray jMembers = new JSONArray();
                // Empty ids are filtered out. A null or empty array still posts an empty "members"
                // array.
                if(members != null && members.length>0){
                    for(String member:members){
                        if(!TextUtils.isEmpty(member)){
                            jMembers.put(member);
                        }
                    }
                }
                _group.put("members", jMembers);

                jsonObject.put("group", _group);

            String str = MysoftAesCrypt.encrypt(jsonObject.toString());
            encodeString = str;
            entity = new StringEntity(str, "utf-8");
        }catch (Exception e){
            entity = null;
        }
        // Like create, no network is reported to IMExceptionUtil with code -1, and the post is
        // still attempted.
        if(NewHttpUtil.getInstance().getNetStatus() == NetWorkUtil.NetType.noneNet){
            IMExceptionUtil.addMemberToDiscussionHttpException(-1,"无网络",encodeString);
        }
        final String finalEncodeString = encodeString;
        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/add-members-to-group"), params, entity, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                        final NewHttpUtil.BASE_RESPONSE response = NewHttpUtil.preProcessResponse(responseString);
                        if(response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK){
                            // Null listeners in ImHelper's list are skipped. Each non-null one
                            // gets onOperateChange(groupId).
                            for (ImEventListener imEventListener : ImHelper.getInstance().imEventListener) {
                                if(imEventListener != null) {
                                    imEventListener.onOperateChange(groupId);
                                }
                            }
                            if(discussGroupCallBack != null){
                                discussGroupCallBack.onResult(true,groupId,"");
                            }
                        }else{
                            IMExceptionUtil.addMemberToDiscussionHttpException(response.code,response.message, finalEncodeString);
                            if(discussGroupCallBack != null){
                                discussGroupCallBack.onResult(false,groupId,response.message);
                            }
                        }
                } else {
                    IMExceptionUtil.addMemberToDiscussionHttpException(statusCode,responseString, finalEncodeString);
                    if(discussGroupCallBack != null){
                        discussGroupCallBack.onResult(false,groupId,"");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                IMExceptionUtil.addMemberToDiscussionHttpException(statusCode,responseString, finalEncodeString);
                if(discussGroupCallBack != null){
                    discussGroupCallBack.onResult(false,groupId,throwable.getMessage());
                }
            }
        });
    }

    /**
     * Looks up IM user details for a list of IM user ids. The callback appends into the same list
     * object that is returned, so callers see whatever entries it has added. Failures add nothing.
     */
    public static ArrayList<ImUserInfo> getImUserInfoSyncV2(
            final ArrayList<String> imUserInfos){
        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());
        StringEntity entity = null;
        try{
            JSONObject jsonObject = NewHttpUtil.defaultPost();
            JSONArray j = new JSONArray();
            // Empty ids are dropped. A null or empty input sends "im_user_id": [].
            if(!ListUtil.isEmpty(imUserInfos)){
                for(String user:imUserInfos){
                    if(!TextUtils.isEmpty(user)){
                        j.put(user);
                    }
                }
            }
            jsonObject.put("im_user_id",j);
            String str = MysoftAesCrypt.encrypt(jsonObject.toString());
            entity = new StringEntity(str, "utf-8");
        }catch (Exception e){
            entity = null;
        }
        final ArrayList<ImUserInfo> users = new ArrayList<ImUserInfo>();
        NewHttpUtil.getInstance().post(MySoftDataManager.getInstance().getContext(), Constant.getV3AddressURL("/api/wzs/get-im-user-info-v2"), params, entity, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The status code and empty body are not checked here. The response is judged only
                // by preProcessResponse's type.
                final NewHttpUtil.BASE_RESPONSE response = NewHttpUtil.preProcessResponse(responseString);
                if(response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK){
                    JSONArray array = response.jsonObject.optJSONArray("im_user_info");
                    if(!PluginUtils.isJsonArrayEmpty(array)){
                        for(int i=0;i<array.length();i++){
                            // Non-object array elements are skipped. Each object becomes one
                            // ImUserInfo, taking its five fields as optString returns them.
                            JSONObject o = array.optJSONObject(i);
                            if(o != null) {
                                ImUserInfo imUserInfo = new ImUserInfo();
                                imUserInfo.imUserId = StringUtils.optString(o,"im_user_id");
                                imUserInfo.userId = StringUtils.optString(o,"user_id");
                                imUserInfo.name = StringUtils.optString(o,"name");
                                imUserInfo.avatar = StringUtils.optString(o,"avatar");
                                imUserInfo.wzsUserId = StringUtils.optString(o,"wzs_user_id");
                                users.add(imUserInfo);
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
        });
        return users;
    }

    /**
     * Lists the current user's discussion groups for a business id. It sends 293 with an
     * ArrayList<ItemBean>, or 294 on failure (with the response for a server error, empty
     * otherwise).
     */
    public static boolean getAllDiscussions(final Context context,final String businessId, final Handler handler){
        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());
        StringEntity entity = null;
        try{
            JSONObject jsonObject = NewHttpUtil.defaultPost();
            // A null businessId is sent as a non-null string through getNoneNullString. im_user_id
            // comes from ImHelper's current user.
            jsonObject.put("business_id", StringUtils.getNoneNullString(businessId));
            jsonObject.put("im_user_id", ImHelper.getCurrentUser().imUserId);
            String str = MysoftAesCrypt.encrypt(jsonObject.toString());
            entity = new StringEntity(str, "utf-8");
        }catch (Exception e){
            entity = null;
        }
        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/get-all-discussions"), params, entity, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                    final NewHttpUtil.BASE_RESPONSE response = NewHttpUtil.preProcessResponse(responseString);
                    if(response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK){
                        ArrayList<ItemBean> data = new ArrayList<ItemBean>();
                        JSONArray ausers = response.jsonObject.optJSONArray("discussion_group_info");
                        if(!PluginUtils.isJsonArrayEmpty(ausers)){
                            for(int i=0;i<ausers.length();i++){
                                JSONObject auser = ausers.optJSONObject(i);
                                if(auser != null){
                                    // Each group becomes an ItemBean of type HISTORY_DISCUSS that
                                    // wraps a new DiscussGroupInfo. Only id, name, creator and
                                    // joined members are filled.
                                    DiscussGroupInfo info = new DiscussGroupInfo();
                                    ItemBean itemBean = new ItemBean();
                                    itemBean.type= DataType.HISTORY_DISCUSS.value();
                                    itemBean.data = info;
                                    info.setDiscussionId(StringUtils.optString(auser,"discussion_group_id"));
                                    info.setDiscussionGroupName(StringUtils.optString(auser,"name"));
                                    JSONArray joins = auser.optJSONArray("joined_member");
                                    ArrayList<DetailUserInfo> joinss = new ArrayList<DetailUserInfo>();
                                    info.setCreatorId(StringUtils.optString(auser,"creator"));
                                    if(!PluginUtils.isJsonArrayEmpty(joins)){
                                        for(int j=0;j<joins.length();j++){
                                            // Joined members arrive as plain id strings. A missing
                                            // or non-string entry becomes an empty id rather than
                                            // being skipped.
                                            String join = joins.optString(j,"");
                                            DetailUserInfo u = new DetailUserInfo();
                                            u.imUserId = StringUtils.getNoneNullString(join);
                                            joinss.add(u);
                                        }
                                    }
                                    info.setJoinedMember(joinss);
                                    data.add(itemBean);
                                }
                            }
                        }
                        // A category header item goes in front only when at least one group was
                        // parsed. Two groups yield three items with the header at index 0, and no
                        // groups yield an empty list with no header.
                        if(!ListUtil.isEmpty(data)){
                            ItemBean header = new ItemBean();
                            header.type = DataType.HISTORY_DISCUSS_CATEGORY.value();
                            header.data = context.getString(R.string.im_choose_discuss);
                            data.add(0,header);
                        }
                        // The list is sent even when it is empty, so 293 means the request
                        // succeeded, not that groups exist.
                        handler.sendMessage(handler.obtainMessage(293,data));
                    }else{
                        handler.sendMessage(handler.obtainMessage(294,response));
                    }
                } else {
                    handler.sendEmptyMessage(294);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.sendEmptyMessage(294);
            }
        });
    }

    /**
     * 获取讨论组类型列表
     * @param context
     * @param handler
     * @return
     */
    public static boolean getGroupTypeList(final Context context,final Handler handler){
        // Fetches the available group types. It sends 1 with an ArrayList<DiscussType> on success
        // (possibly empty), and 2 for every failure path.
        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());
        StringEntity entity = null;
        try{
            JSONObject jsonObject = NewHttpUtil.defaultPost();
            String str = MysoftAesCrypt.encrypt(jsonObject.toString());
            entity = new StringEntity(str, "utf-8");
        }catch (Exception e){
            entity = null;
        }
        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/get-group-type-list"), params, entity, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                    final NewHttpUtil.BASE_RESPONSE response = NewHttpUtil.preProcessResponse(responseString);
                    if(response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK){
                        ArrayList<DiscussType> types = new ArrayList<DiscussType>();
                        JSONArray list = response.jsonObject.optJSONArray("list");
                        if(!PluginUtils.isJsonArrayEmpty(list)){
                            for(int i=0;i<list.length();i++){
                                JSONObject type = list.optJSONObject(i);
                                if(type != null){
                                    // Missing fields default to type id 0 and name "".
                                    int typeId = type.optInt("group_type_id",0);
                                    String typeName = type.optString("group_type_name","");
                                    DiscussType imType = new DiscussType(typeId,typeName);
                                    types.add(imType);
                                }
                            }
                        }
                        handler.sendMessage(handler.obtainMessage(1,types));
                    }else{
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
     * 转换群组创建者
     * @param context
     * @param handler
     * @param groupId
     * @param creatorId
     * @return
     */
    public static boolean updateGroupCreator(final Context context,final Handler handler,final String groupId,final String creatorId){
        // Transfers group ownership to creatorId, sent as "new_owner". The handler gets 1 on an OK
        // response and 2 on any failure.
        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());
        StringEntity entity = null;
        try{
            JSONObject jsonObject = NewHttpUtil.defaultPost();
            jsonObject.put("discussion_group_id", groupId);
            jsonObject.put("new_owner", creatorId);
            String str = MysoftAesCrypt.encrypt(jsonObject.toString());
            entity = new StringEntity(str, "utf-8");
        }catch (Exception e){
            entity = null;
        }
        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/change-discussion-group-owner"), params, entity, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                    final NewHttpUtil.BASE_RESPONSE response = NewHttpUtil.preProcessResponse(responseString);
                    if(response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK){
                        handler.sendEmptyMessage(1);
                    }else{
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
     * Same request as updateGroupCreator, but it reports through its return value, using the
     * application context from MySoftDataManager.
     */
    public static boolean updateGroupCreatorSync(final String groupId,final String creatorId){
        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());
        StringEntity entity = null;
        try{
            JSONObject jsonObject = NewHttpUtil.defaultPost();
            jsonObject.put("discussion_group_id", groupId);
            jsonObject.put("new_owner", creatorId);
            String str = MysoftAesCrypt.encrypt(jsonObject.toString());
            entity = new StringEntity(str, "utf-8");
        }catch (Exception e){
            entity = null;
        }
        // A one-element array lets the anonymous callback write the outcome, because captured
        // locals cannot be reassigned.
        final boolean[] result = {false};
        NewHttpUtil.getInstance().post(MySoftDataManager.getInstance().getContext(), Constant.getV3AddressURL("/api/wzs/change-discussion-group-owner"), params, entity, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                    final NewHttpUtil.BASE_RESPONSE response = NewHttpUtil.preProcessResponse(responseString);
                    if(response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK){
                        result[0] = true;
                    }else{
                        result[0] = false;
                    }
                } else {
                    result[0] =false;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                result[0] = false;
            }
        });
        // Returns the value the callback stored by the time post returned, or false if nothing was
        // stored.
        return result[0];
    }

    /**
     * 解散群组的接口
     * @param groupId
     * @return
     */
    public static boolean destroyGroup(final String groupId){
        // Deletes a group by id using the application context. The response is preprocessed, but
        // its result is not passed back.
        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());
        StringEntity entity = null;
        try{
            JSONObject jsonObject = NewHttpUtil.defaultPost();
            jsonObject.put("discussion_group_id",groupId);
            String str = MysoftAesCrypt.encrypt(jsonObject.toString());
            entity = new StringEntity(str, "utf-8");
        }catch (Exception e){
            entity = null;
        }
        // The boolean returned is NewHttpUtil.post's own result, not the server's answer.
        return NewHttpUtil.getInstance().post(MySoftDataManager.getInstance().getContext(), Constant.getV3AddressURL("/api/wzs/delete-discussion-group"), params, entity, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                    NewHttpUtil.preProcessResponse(responseString);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
        });
    }
}
