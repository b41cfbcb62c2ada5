/*
 * Exposes instant-messaging actions to Cordova web pages: creating a discussion group, asking
 * whether IM is enabled, opening a discussion group, starting a share or talk conversation, and
 * publishing a topic. execute reads the first JSON argument, validates it and answers through the
 * callback with a {code, message} object, built by sendErrCallBack or sendSuccessCallBack in most
 * branches. createDiscussionGroup does its work on the Cordova thread pool, while the other
 * actions run on the calling thread. For a conversation with no target user, createConversation
 * stores its request in the conversationCreate field and opens a contact picker; chListener later
 * completes that stored request and passes it to shareOrTalk. The nested Topic is a Parcelable
 * that carries topic data to the hosting WebAppActivity.
 */
package org.apache.cordova.MIm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.MyActivityManager;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.analysis.AnalysisUtil;
import com.zalrevio.mobileplatform.contact.entity.CHListener;
import com.zalrevio.mobileplatform.contact.entity.CHParam;
import com.zalrevio.mobileplatform.contact.entity.CH_TYPE;
import com.zalrevio.mobileplatform.contact.entity.SubContact;
import com.zalrevio.mobileplatform.contact.entity.TypeContact;
import com.zalrevio.mobileplatform.im.activity.CreateDiscussActivity;
import com.zalrevio.mobileplatform.im.entity.ConversationCreate;
import com.zalrevio.mobileplatform.im.entity.DetailUserInfo;
import com.zalrevio.mobileplatform.im.entity.DiscussGroupInfo;
import com.zalrevio.mobileplatform.im.util.IMExceptionUtil;
import com.zalrevio.mobileplatform.im.util.ImHelper;
import com.zalrevio.mobileplatform.im.util.ImUserProviderUtil;
import com.zalrevio.mobileplatform.share.util.YzsContentType;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.util.FileUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.MContact.CHHelper;
import org.apache.cordova.YzsCamera.CameraLauncher;
import org.apache.cordova.yzs.PluginUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIm extends CordovaPlugin {
    private final String TAG = "MIm";

    /**
     * Picker configuration created once per plugin instance and reused each time
     * createConversation has to open the contact picker.
     */
    private CHParam chParam = CHHelper.createCHParam(CH_TYPE.SHARE_OR_TALK);
    /**
     * Pending conversation request, set just before the picker opens; chListener reads it when a
     * contact is chosen, so it has to be assigned before CHHelper.jumpToChoose is called.
     */
    private ConversationCreate conversationCreate;
    /**
     * Completes a pending createConversation request from the contact picker's result.
     */
    private CHListener chListener = new CHListener() {
        @Override
        public boolean onSelect(TypeContact typeContact) {
            // Only SubContact selections carry an IM user id; other contact types are ignored, but
            // true is still returned.
            if (typeContact != null && (typeContact instanceof SubContact)) {
                SubContact contact = (SubContact) typeContact;
                // Overwrites the target fields of the stored request, so the request that was
                // parked most recently decides the mode and topic that are sent.
                conversationCreate.imUserId = contact.getImUserId();
                conversationCreate.name = contact.getName();
                conversationCreate.avatar = contact.getAvatar();
                // needChooseUser is still true on the stored request, which makes shareOrTalk call
                // CHHelper.goBack in talk mode before it opens the conversation.
                shareOrTalk( ((SoftBaseActivity) cordova.getActivity()),conversationCreate);
            }
            return true;
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onFinish() {

        }
    };

    /**
     * Dispatches on the action name, compared case-insensitively. The return value only tells
     * Cordova whether the action is recognised; success or failure is reported through the
     * callback.
     */
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {

        if (action.equalsIgnoreCase("createDiscussionGroup")) {
            LogUtil.i(TAG, "插件调用 createDiscussionGroup");
            // Collects the imUserIds of the members parsed from the request; the current user is
            // not added if the code inserts them itself.
            ArrayList<String> localUsers = new ArrayList<>();
            // The work runs off the calling thread, so execute returns true at once and the
            // callback fires later. An exception inside is only passed to IMExceptionUtil and
            // leaves the callback uninvoked.
            cordova.getThreadPool().execute(() -> {
                // optJSONObject returns null when the first argument is missing or is not an
                // object; the checks below then fail because name stays empty.
                JSONObject jsonObject = args.optJSONObject(0);
                try {
                    String name = "";
                    String businessId = "";
                    String memberFrom = "";
                    String appCode = "";
                    String title = "";
                    String description = "";
                    String openUrl = "";
                    String iconUrl = "";
                    String extra = "";
                    if (null != jsonObject) {
                        //讨论组名称   必填
                        String discussionGroupName = StringUtils.optString(jsonObject, "name");
                        name = StringUtils.getNoneNullString(discussionGroupName);

                        //业务id     必填
                        String businessId1 = StringUtils.optString(jsonObject, "businessId");
                        businessId = StringUtils.getNoneNullString(businessId1);

                        //成员来源      必填
                        String optionType = StringUtils.optString(jsonObject, "memberFrom");
                        memberFrom = StringUtils.getNoneNullString(optionType);


                        String extra1 = StringUtils.optString(jsonObject, "extra");
                        extra = StringUtils.getNoneNullString(extra1);

                        // A missing appCode falls back to the literal default, which matches the
                        // default of Topic.appCode.
                        appCode = jsonObject.optString("appCode", "20000");

                        //添加话题标签 非必填
                        JSONObject topicJson = jsonObject.optJSONObject("topic");
                        // The topic block is optional; when it is absent, title, description,
                        // openUrl and iconUrl stay as empty strings.
                        if (topicJson != null) {
                            title = StringUtils.optString(topicJson, "title");
                            title = StringUtils.getNoneNullString(title);

                            description = StringUtils.optString(topicJson, "description");
                            description = StringUtils.getNoneNullString(description);

                            openUrl = StringUtils.optString(topicJson, "openUrl");
                            openUrl = StringUtils.getNoneNullString(openUrl);

                            iconUrl = StringUtils.optString(topicJson, "iconUrl");
                            iconUrl = StringUtils.getNoneNullString(iconUrl);

                        }
                    }


                    // TextUtils.isEmpty treats null and "" alike, so a missing or blank name or
                    // businessId ends the call with code -1.
                    if (TextUtils.isEmpty(name) || TextUtils.isEmpty(businessId)) {
                        IMExceptionUtil.imPluginException("创建讨论组(插件)", jsonObject);
                        sendErrCallBack(callbackContext, -1, cordova.getActivity().getString(R.string.plugin_param_err));
                        return;
                    }
                    // memberFrom must equal one of the two MemberFrom values, ignoring case; any
                    // other value, including an empty one, is rejected with the unlawful-mode
                    // message.
                    if (!DiscussGroupInfo.MemberFrom.specify.value().equalsIgnoreCase(memberFrom) &&
                            !DiscussGroupInfo.MemberFrom.any.value().equalsIgnoreCase(memberFrom)) {
                        IMExceptionUtil.imPluginException("创建讨论组(插件)", jsonObject);
                        sendErrCallBack(callbackContext, -1, cordova.getActivity().getString(R.string.plugin_unlawful_mode));
                        return;
                    }

                    // Set when any member entry is malformed; one bad entry rejects the whole
                    // request rather than being skipped.
                    boolean exception = false;
                    ArrayList<DetailUserInfo> optionalMember = new ArrayList<>();
                    // Records whether the caller listed the current user, which decides whether
                    // the current user gets inserted below.
                    boolean isHasSelf = false;
                    //optionalMember        可选成员  非必填
                    if (null != jsonObject) {

                        // Member parsing only happens when optionalMember is present and
                        // non-empty; otherwise the group is created with an empty member list and
                        // no self entry.
                        JSONArray jsonArray = jsonObject.optJSONArray("optionalMember");

                        if (!PluginUtils.isJsonArrayEmpty(jsonArray)) {
                            // The bound i <= length - 1 covers every index, the same as i <
                            // length.
                            for (int i = 0; i <= jsonArray.length() - 1; i++) {
                                JSONObject member = jsonArray.optJSONObject(i);
                                // A non-object entry, such as a bare string, counts as malformed.
                                if (member == null) {
                                    exception = true;
                                    break;
                                }
                                String memberAvatar = "";
                                String memberName = "";
                                String memberImUserId = "";
                                String memberGroupName = "";
                                String memberWzsUserId = "";
                                boolean isSelected = false;
                                memberAvatar = StringUtils.optString(member, "avatar");
                                memberAvatar = StringUtils.getNoneNullString(memberAvatar);
                                memberName = StringUtils.optString(member, "name");
                                memberName = StringUtils.getNoneNullString(memberName);
                                memberImUserId = StringUtils.optString(member, "imUserId");
                                memberImUserId = StringUtils.getNoneNullString(memberImUserId);
                                memberWzsUserId = StringUtils.optString(member, "wzsUserId");
                                memberWzsUserId = StringUtils.getNoneNullString(memberWzsUserId);
                                memberGroupName = StringUtils.optString(member, "groupName");
                                memberGroupName = StringUtils.getNoneNullString(memberGroupName);
                                // Members are unselected unless "selected" is true.
                                isSelected = member.optBoolean("selected", false);

                                // avatar and groupName may be empty, but name, imUserId and
                                // wzsUserId are required. For example,
                                // {"name":"A","imUserId":"u1"} with no wzsUserId sets exception
                                // and stops the loop.
                                if (TextUtils.isEmpty(memberName) ||
                                        TextUtils.isEmpty(memberImUserId) ||
                                        TextUtils.isEmpty(memberWzsUserId)) {
                                    exception = true;
                                    break;
                                }
                                DetailUserInfo member1 = new DetailUserInfo();
                                member1.avatar = memberAvatar;
                                member1.name = memberName;
                                member1.imUserId = memberImUserId;
                                member1.select = isSelected;
                                member1.wzsUserId = memberWzsUserId;
                                member1.groupName = memberGroupName;
                                // The match ignores case, so "U1" and "u1" both mark the entry as
                                // the current user.
                                if (memberImUserId.equalsIgnoreCase(ImHelper.getCurrentUser().imUserId)) {
                                    isHasSelf = true;
                                    member1.self = true;
                                } else {
                                    member1.self = false;
                                }
                                // Members keep the order the caller gave them; a listed current
                                // user is not moved.
                                optionalMember.add(member1);
                                localUsers.add(member1.imUserId);
                            }

                            // the current user is always put first in the member list
                            if (!isHasSelf) {
                                // Runs only when the caller left the current user out of a
                                // non-empty member list; the user is built from ImHelper's current
                                // user and inserted at index 0.
                                DetailUserInfo user = new DetailUserInfo();
                                user.avatar = ImHelper.getCurrentUser().avatar;
                                user.name = ImHelper.getCurrentUser().name;
                                user.imUserId = ImHelper.getCurrentUser().imUserId;
                                // The inserted current user is preselected, unlike listed members,
                                // which default to unselected.
                                user.select = true;
                                user.wzsUserId = ImHelper.getCurrentUser().wzsUserId;
                                user.groupName = "";
                                user.self = true;
                                optionalMember.add(0, user);
                            }
                        }

                    }
                    // Raised by the member loop; this check comes after the loop so that the
                    // partial member list is never used.
                    if (exception) {

                        IMExceptionUtil.imPluginException("创建讨论组(插件)", jsonObject);
                        sendErrCallBack(callbackContext, -1, cordova.getActivity().getString(R.string.plugin_param_err));
                        return;
                    }

                    // Reported before the screen opens, with the topic title and extra as event
                    // data.
                    eventTriggered("20000_05_02", AnalysisUtil.EventType.EVENT_TYPE_COUNT,
                            title, extra);

                    // Success is sent as soon as validation passes, before CreateDiscussActivity
                    // starts, so it confirms the request was accepted and not that the group
                    // exists.
                    sendSuccessCallBack(callbackContext, 0, "");

                    // The current user is both creator and owner, and the discussion id is left
                    // empty.
                    DiscussGroupInfo discussGroupInfo = new DiscussGroupInfo();
                    discussGroupInfo.setCreatorId(ImHelper.getCurrentUser().imUserId);
                    discussGroupInfo.setOwner(ImHelper.getCurrentUser().imUserId);
                    discussGroupInfo.setBusinessId(businessId);
                    discussGroupInfo.setDiscussionGroupName(name);
                    discussGroupInfo.setDiscussionId("");
                    discussGroupInfo.setOpenUrl(openUrl);
                    discussGroupInfo.setOptionalMember(optionalMember);
                    discussGroupInfo.setTopicDescription(description);
                    discussGroupInfo.setTopicTitle(title);
                    discussGroupInfo.setMemberFrom(memberFrom);
                    discussGroupInfo.setTopicIcon(iconUrl);
                    discussGroupInfo.setAppCode(appCode);

                    // CreateDiscussActivity receives the parcel inside a Bundle under "data",
                    // keyed "discussGroupInfo"; the two key names must match what that activity
                    // reads.
                    Intent intent = new Intent(cordova.getActivity(), CreateDiscussActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("discussGroupInfo", discussGroupInfo);
                    intent.putExtra("data", bundle);
                    cordova.getActivity().startActivity(intent);

                    // Called with the imUserIds of the parsed members, after the activity has been
                    // started.
                    ImUserProviderUtil.excludeNoPersonInfoData(localUsers);

                } catch (Exception e) {

                    // Any exception from parsing, validation or startup ends up here, but no
                    // callback is sent to the page.
                    IMExceptionUtil.imPluginException("创建讨论组(插件)", e.getMessage(), jsonObject);

                }

            });
            return true;
        } else if (action.equalsIgnoreCase("isImEnable")) {
            LogUtil.i(TAG, "插件调用 isImEnable");
            // With no callback nothing is computed; the result is {code:0, message:"", enable},
            // with enable taken from ImHelper.enableIM().
            if (callbackContext != null) {
                try {
                    JSONObject returnResultJson = new JSONObject();
                    returnResultJson.put("code", 0);
                    returnResultJson.put("message", "");
                    returnResultJson.put("enable", ImHelper.enableIM());
                    callbackContext.success(returnResultJson);
                } catch (Exception e) {
                }
            }
            return true;
        } else if (action.equalsIgnoreCase("openDiscussionGroup")) {
            LogUtil.i(TAG, "插件调用 openDiscussionGroup");
            // Runs synchronously on the calling thread, unlike createDiscussionGroup.
            JSONObject jsonObject = args.optJSONObject(0);

            try {
                String discussionGroupId = "";
                String discussionGroupName = "";

                if (jsonObject != null) {
                    //讨论组id   必填
                    String discussionGroupId1 = StringUtils.optString(jsonObject, "discussionGroupId");
                    discussionGroupId = StringUtils.getNoneNullString(discussionGroupId1);

                    //讨论组名称
                    String discussionGroupName1 = StringUtils.optString(jsonObject, "discussionGroupName");
                    discussionGroupName = StringUtils.getNoneNullString(discussionGroupName1);

                }

                // Only the discussion group id is required; the name may be empty and is passed
                // through as it is.
                if (TextUtils.isEmpty(discussionGroupId)) {
                    IMExceptionUtil.imPluginException("打开讨论组(插件)", jsonObject);
                    if (callbackContext != null) {
                        JSONObject returnResultJson = new JSONObject();
                        returnResultJson.put("code", -1);
                        returnResultJson.put("message", cordova.getActivity().getString(R.string.plugin_param_err));
                        callbackContext.error(returnResultJson);
                    }

                } else {
                    // conversation type 2: discussion group
                    ImHelper.startConversationActivity(cordova.getActivity(),discussionGroupId,discussionGroupName, 2);
                    // Success is sent after startConversationActivity returns, without waiting for
                    // the screen.
                    if (callbackContext != null) {
                        JSONObject returnResultJson = new JSONObject();
                        returnResultJson.put("code", 0);
                        returnResultJson.put("message", "");
                        callbackContext.success(returnResultJson);
                    }
                }

            } catch (Exception e) {
                // Failures reach the page as the exception's toString rather than as a {code,
                // message} object.
                IMExceptionUtil.imPluginException("打开讨论组(插件)", e.getMessage(), jsonObject);
                if (callbackContext != null) {
                    callbackContext.error(e.toString());
                }
            }

            return true;
        } else if (action.equalsIgnoreCase("createConversation")) {
            LogUtil.i(TAG, "插件调用 createConversation");
            JSONObject jsonObject = args.optJSONObject(0);

            try {
                // Created for each call; it becomes the shared field only when the picker is
                // needed.
                ConversationCreate conversationCreate = new ConversationCreate();
                String extra = "";
                if (jsonObject != null) {
                    //话题页面  非必填
                    JSONObject topicJson = jsonObject.optJSONObject("topic");
                    if (topicJson != null) {
                        conversationCreate.title = StringUtils.optString(topicJson, "title");
                        conversationCreate.title = StringUtils.getNoneNullString(conversationCreate.title);

                        conversationCreate.description = StringUtils.optString(topicJson, "description");
                        conversationCreate.description = StringUtils.getNoneNullString(conversationCreate.description);

                        conversationCreate.openUrl = StringUtils.optString(topicJson, "openUrl");
                        conversationCreate.openUrl = StringUtils.getNoneNullString(conversationCreate.openUrl);

                        conversationCreate.iconUrl = StringUtils.optString(topicJson, "iconUrl");
                        conversationCreate.iconUrl = StringUtils.getNoneNullString(conversationCreate.iconUrl);
                    }

                    //分享对象   非必填
                    JSONObject talkToJson = jsonObject.optJSONObject("talkTo");
                    if (talkToJson != null) {
                        conversationCreate.imUserId = StringUtils.optString(talkToJson, "imUserId");
                        conversationCreate.imUserId = StringUtils.getNoneNullString(conversationCreate.imUserId);

                        conversationCreate.name = StringUtils.optString(talkToJson, "name");
                        conversationCreate.name = StringUtils.getNoneNullString(conversationCreate.name);

                        conversationCreate.avatar = StringUtils.optString(talkToJson, "avatar");
                        conversationCreate.avatar = StringUtils.getNoneNullString(conversationCreate.avatar);
                    }

                    conversationCreate.localResourceId = StringUtils.optString(jsonObject, "imageLocalResourceId");

                    //模式    必填      目前只支持share，talk两个值
                    conversationCreate.mode = StringUtils.optString(jsonObject, "mode");
                    conversationCreate.mode = StringUtils.getNoneNullString(conversationCreate.mode);

                    extra = StringUtils.optString(jsonObject, "extra");
                    extra = StringUtils.getNoneNullString(extra);
                }


                // A request is rejected unless mode is "share" or "talk" (ignoring case), and
                // share mode also needs a non-empty title and openUrl. For example, mode "Share"
                // with openUrl "" is rejected, while mode "talk" with no topic passes.
                if (!(conversationCreate.mode.equalsIgnoreCase(Mode.SHARE.value()) ||
                        conversationCreate.mode.equalsIgnoreCase(Mode.TALK.value())) ||
                        (conversationCreate.mode.equalsIgnoreCase(Mode.SHARE.value()) && (TextUtils.isEmpty(conversationCreate.title)
                                || TextUtils.isEmpty(conversationCreate.openUrl)))
                        ) {
                    IMExceptionUtil.imPluginException("创建会话(插件)", jsonObject);
                    sendErrCallBack(callbackContext, -1, cordova.getActivity().getString(R.string.plugin_param_err));
                    return true;
                }

                // Counted only after validation, so rejected requests are not reported.
                eventTriggered("20000_05_01", AnalysisUtil.EventType.EVENT_TYPE_COUNT,
                        conversationCreate.title, extra);

                // A picker is needed when either imUserId or name is empty; for example, talkTo
                // {"imUserId":"u1"} with no name still opens the picker.
                if (TextUtils.isEmpty(conversationCreate.imUserId) ||
                        TextUtils.isEmpty(conversationCreate.name)) {
                    conversationCreate.needChooseUser = true;
                } else {
                    conversationCreate.needChooseUser = false;
                }

                //判断照片是都真的存在
                if (FileUtil.isFileExists(CameraLauncher.localIdToPath(conversationCreate.localResourceId))) {
                    // Image plus web content is chosen only when the file that CameraLauncher maps
                    // the local resource id to exists; otherwise the content is web only.
                    conversationCreate.contentType = YzsContentType.WEB_AND_IMAGE.value();
                } else {
                    conversationCreate.contentType = YzsContentType.WEB.value();
                }

                // With a known target the conversation goes straight to shareOrTalk; otherwise it
                // is parked until chListener gets a selection.
                if (conversationCreate.needChooseUser) {
                    // Stored on the plugin instance so that chListener, created once with the
                    // field, can see this request.
                    this.conversationCreate = conversationCreate;
                    // The previous picker session is released before init so that the new listener
                    // and parameters replace it.
                    CHHelper.releaseSource();
                    CHHelper.init(cordova.getActivity(), chParam, chListener);
                    CHHelper.jumpToChoose();
                } else {
                    // The cast assumes the Cordova activity is a SoftBaseActivity; any other
                    // activity makes this throw, which the catch below reports.
                    shareOrTalk(((SoftBaseActivity) cordova.getActivity()), conversationCreate);
                }

                // Sent in both paths; in the picker path it fires before a contact has been
                // chosen.
                sendSuccessCallBack(callbackContext, 0, "");
            } catch (Exception e) {

                // Unlike createDiscussionGroup, this branch reports failures to the page with the
                // exception's toString.
                IMExceptionUtil.imPluginException("创建会话(插件)", e.getMessage(), jsonObject);

                if (callbackContext != null) {
                    callbackContext.error(e.toString());
                }
            }

            return true;
        } else if (action.equalsIgnoreCase("topic")) {
            // Runs on the calling thread and requires the Cordova activity to be a WebAppActivity.
            JSONObject jsonObject = args.optJSONObject(0);

            try {
                //业务id     必填
                String businessId = "";
                //话题页面
                String title = "";
                String description = "";
                String openUrl = "";
                String iconUrl = "";
                String appCode = "";

                if (jsonObject != null) {
                    String businessId1 = StringUtils.optString(jsonObject, "businessId");
                    businessId = StringUtils.getNoneNullString(businessId1);

                    //话题页面
                    JSONObject topicJson = jsonObject.optJSONObject("topic");
                    if (topicJson != null) {
                        title = StringUtils.optString(topicJson, "title");
                        title = StringUtils.getNoneNullString(title);

                        description = StringUtils.optString(topicJson, "description");
                        description = StringUtils.getNoneNullString(description);

                        openUrl = StringUtils.optString(topicJson, "openUrl");
                        openUrl = StringUtils.getNoneNullString(openUrl);

                        iconUrl = StringUtils.optString(topicJson, "iconUrl");
                        iconUrl = StringUtils.getNoneNullString(iconUrl);
                    }
                    // Read only when the argument object exists; otherwise appCode stays "" and is
                    // not replaced by the default.
                    appCode = jsonObject.optString("appCode", "20000");

                }

                // Checked in a fixed order with distinct codes: title -1, businessId -2, openUrl
                // -3. If title and businessId are both empty, only -1 is returned.
                if (TextUtils.isEmpty(title)) {
                    sendErrCallBack(callbackContext, -1, cordova.getActivity().getString(R.string.plugin_not_allowed_empty, "title"));
                    return true;
                }
                if (TextUtils.isEmpty(businessId)) {
                    sendErrCallBack(callbackContext, -2, cordova.getActivity().getString(R.string.plugin_not_allowed_empty, "businessId"));
                    return true;
                }
                if (TextUtils.isEmpty(openUrl)) {
                    sendErrCallBack(callbackContext, -3, cordova.getActivity().getString(R.string.plugin_not_allowed_empty, "openUrl"));
                    return true;
                }

                // description and iconUrl may be empty; the Topic is handed straight to the
                // hosting WebAppActivity.
                Topic topic = new Topic(businessId, title, description,
                        openUrl, iconUrl, appCode);
                ((WebAppActivity) cordova.getActivity()).topic(topic);

                // Reports only that the topic was passed to the activity.
                sendSuccessCallBack(callbackContext, 0, "");
            } catch (Exception e) {
                if (callbackContext != null) {
                    callbackContext.error(e.toString());
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Parcelable holder for topic data sent from the topic action to WebAppActivity.topic.
     */
    public static class Topic implements Parcelable {
        /**
         * 话题标题
         */
        public String title = "";
        /**
         * 简介
         */
        public String description = "";
        /**
         * 地址
         */
        public String openUrl = "";
        /**
         * 业务id
         */
        public String businessId = "";
        /**
         * 图标
         */
        public String iconUrl = "";
        /**
         * Default app code, used when a Topic is built with the no-argument constructor.
         */
        public String appCode = "20000";

        /**
         * Used by CREATOR, which then overwrites every field from the parcel.
         */
        public Topic() {
        }

        public Topic(String businessId, String title, String description, String openUrl, String iconUrl, String appCode) {
            this.businessId = businessId;
            this.title = title;
            this.description = description;
            this.openUrl = openUrl;
            this.iconUrl = iconUrl;
            this.appCode = appCode;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order (businessId, title, description, openUrl, iconUrl, appCode) must match
         * the read order in createFromParcel, or the fields are swapped on the way back.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(businessId);
            dest.writeString(title);
            dest.writeString(description);
            dest.writeString(openUrl);
            dest.writeString(iconUrl);
            dest.writeString(appCode);
        }

        /**
         * Android looks up this static CREATOR field to rebuild Topic instances from a parcel.
         */
        public static Creator<Topic> CREATOR = new Creator<Topic>() {
            public Topic createFromParcel(Parcel source) {
                Topic param = new Topic();
                param.businessId = source.readString();
                param.title = source.readString();
                param.description = source.readString();
                param.openUrl = source.readString();
                param.iconUrl = source.readString();
                param.appCode = source.readString();
                return param;
            }

            public Topic[] newArray(int size) {
                return new Topic[size];
            }
        };
    }

    /**
     * Conversation modes; the lowercase values are compared with the request's "mode" while
     * ignoring case.
     */
    public enum Mode {
        SHARE("share"),
        TALK("talk");

        String value = "";

        Mode(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    /**
     * Static, so chListener and createConversation both call it with the current Cordova activity.
     * A mode other than share or talk does nothing.
     */
    public static void shareOrTalk(SoftBaseActivity activity, ConversationCreate conversationCreate) {
        // Returns without acting when the activity is null or finishing.
        if (activity != null && !activity.isFinishing()) {
            if (Mode.SHARE.value().equalsIgnoreCase(conversationCreate.mode)) {
                // The share dialog is shown on the top activity from MyActivityManager, not on the
                // activity that was passed in, which is only used for the finishing check.
                SoftBaseActivity activity1 = (SoftBaseActivity) MyActivityManager.getActivityManager().getTopActivity();
                if (activity1 != null && !activity1.isFinishing()) {
                    activity1.showImShareDialog(conversationCreate);
                }
            } else if (Mode.TALK.value().equalsIgnoreCase(conversationCreate.mode)) {
                // Talk mode sends the message before it navigates, and only then opens the
                // conversation with the target's id, name and chatType.
                ImHelper.sendMultipleMessage(conversationCreate);
                // Leaves the contact picker when the target came from it, before the conversation
                // screen opens.
                if (conversationCreate.needChooseUser) {
                    CHHelper.goBack();
                }
                ImHelper.startConversationActivity(activity, conversationCreate.imUserId, conversationCreate.name, conversationCreate.chatType);
            }
        }

    }


    /**
     * Reports an analytics event. For a WebAppActivity, the page title and URL are added on the UI
     * thread, so the report happens later and not before this method returns.
     */
    private void eventTriggered(final String contentId, AnalysisUtil.EventType  eventType, final String topic, final String extra) {
        // The same object is filled inside the UI-thread task and then reported; in the non-web
        // path it is reported empty.
        final JSONObject  dataJson = new JSONObject();
        final Activity activity = cordova.getActivity();
        // The instanceof check also rejects null, so the explicit null test is redundant with it.
        if (activity != null && activity instanceof WebAppActivity) {
            final WebAppActivity webAppActivity = ((WebAppActivity) activity);
            // getLeftLableText and getCurrentUrl are read on the UI thread, which is the thread
            // this task runs on.
            activity.runOnUiThread(() -> {
                String title = webAppActivity.getLeftLableText();
                String url = webAppActivity.getCurrentUrl();
                try {
                    dataJson.put("title", title);
                    dataJson.put("url", url);
                    dataJson.put("topic", topic);
                    dataJson.put("extra", extra);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Called inside the task so that the data is complete when it is reported; a
                // JSONException only skips the remaining fields.
                AnalysisUtil.eventTriggered(contentId,eventType,dataJson);

            });
        } else {
            // Other hosts report the event with an empty data object.
            AnalysisUtil.eventTriggered(contentId,eventType,dataJson);
        }
    }

    /**
     * Sends {code, message} as an error; with a null callback nothing happens. JSONObject.put can
     * throw JSONException, which is why the method declares throws.
     */
    private void sendErrCallBack(CallbackContext callbackContext, int code, String message) throws Exception {
        if (callbackContext != null) {
            JSONObject returnResultJson = new JSONObject();
            returnResultJson.put("code", code);
            returnResultJson.put("message", message);
            callbackContext.error(returnResultJson);
        }
    }

    /**
     * Same shape as sendErrCallBack but delivered through success; every caller in this class
     * passes code 0 with an empty message.
     */
    private void sendSuccessCallBack(CallbackContext callbackContext, int code, String message) throws Exception {
        if (callbackContext != null) {
            JSONObject returnResultJson = new JSONObject();
            returnResultJson.put("code", code);
            returnResultJson.put("message", message);
            callbackContext.success(returnResultJson);
        }

    }
}
