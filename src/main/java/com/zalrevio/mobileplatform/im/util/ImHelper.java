/*
 * Wraps the Hyphenate IM SDK behind a lazily created singleton. Most static methods first read
 * feature flags through SpfUtil, then check that ImAction initialises and the connection is up,
 * and only then delegate to the shared ImAction. Incoming SDK messages and group events become
 * calls on the registered ImEventListener list, which is always iterated through a locked copy, so
 * listeners may be added or removed during dispatch. login must run before the rest is useful,
 * because it registers the connection and group listeners and signs in; until the connection is
 * up, most wrappers silently do nothing. The remaining helpers create discussion groups, build
 * member pick lists, record send-count analytics, open contact details, and page through group
 * members and image messages.
 */
package com.zalrevio.mobileplatform.im.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMCursorResult;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMMucSharedFile;
import com.hyphenate.exceptions.HyphenateException;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.MyActivityManager;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.db.entity.ImUserInfo;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.activity.MainActivity;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.analysis.AnalysisUtil;
import com.zalrevio.mobileplatform.contact.activity.ContactDetailV3Activity;
import com.zalrevio.mobileplatform.contact.entity.SubContact;
import com.zalrevio.mobileplatform.im.entity.ConversationCreate;
import com.zalrevio.mobileplatform.im.entity.DataType;
import com.zalrevio.mobileplatform.im.entity.DetailUserInfo;
import com.zalrevio.mobileplatform.im.entity.DiscussGroupInfo;
import com.zalrevio.mobileplatform.im.entity.ImMessage;
import com.zalrevio.mobileplatform.im.entity.ItemBean;
import com.zalrevio.mobileplatform.im.entity.MysoftShareMessage;
import com.zalrevio.mobileplatform.im.http.ImHttpService;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.mobileplatform.work.adapter.WorkListV3Adapter;
import com.zalrevio.util.ContentUrl;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.cordova.MContact.CHHelper;
import org.apache.cordova.YzsCamera.CameraLauncher;
import org.json.JSONObject;

public class ImHelper {

    public static final String WORK_GROUP_APP_CODE = "20004";
    /**
     * Holds five icons, and getDiscussGroupIcon picks one with the group id modulo 5, so this
     * array's length and that divisor must change together.
     */
    public static final int[] DISCUSS_GROUP_ICONS = {R.drawable.icon_discuss_group01,
            R.drawable.icon_discuss_group02, R.drawable.icon_discuss_group03, R.drawable.icon_discuss_group04,
            R.drawable.icon_discuss_group05
    };
    private final String TAG = "ImHelper";
    /**
     * Only assigned inside getInstance while the class lock is held.
     */
    private static ImHelper instance;
    /**
     * Performs the real SDK work behind every wrapper below. The constructor nulls it, and
     * getInstance assigns it before releasing the lock, so callers never see it unset.
     */
    private ImAction imAction;
    /**
     * The list object doubles as the lock for add, remove and snapshot. Dispatch code should
     * iterate listenerSnapshot() rather than this list directly, so a listener that unregisters
     * itself during a callback does not disturb the iteration.
     */
    public ArrayList<ImEventListener> imEventListener;

    private ImHelper() {
        imAction = null;
        imEventListener = new ArrayList<ImEventListener>();
    }

    /**
     * Evaluates left to right and stops at the first false. The flag is read first, init runs only
     * when IM is enabled, and the connection state is queried only after init succeeds.
     */
    public static boolean checkApiAvailable() {
        return enableIM() && init() && getConnectState() == ConnectState.CONNECTED;
    }

    /**
     * Builds the singleton once under the class lock. Constructing it also builds the
     * instance-field SDK listeners and the shared comparator declared further down, and imAction
     * is attached before the instance escapes the lock.
     */
    public static ImHelper getInstance() {
        synchronized (ImHelper.class) {
            if (null == instance) {
                instance = new ImHelper();
                instance.imAction = new ImAction();
            }
            return instance;
        }
    }

    // 系统配置
    public static boolean enableIM() {
        // The cast unboxes whatever SpfUtil stored, so the stored value must be a Boolean. A
        // missing key yields false, which switches off every guarded wrapper.
        return (boolean) SpfUtil.getValue("im_enable", false);
    }

    /**
     * 是否支持讨论组类型
     *
     * @return
     */
    public static boolean enableDiscussionType() {
        return (boolean) SpfUtil.getValue("discussion_type_enable", false);
    }

    /**
     * 是否支持工作关联讨论组功能
     *
     * @return
     */
    public static boolean enableAssociateWork() {
        return (boolean) SpfUtil.getValue("associate_work_enable", false);
    }

    /**
     * Only hands out the singleton's listener object; registering it with the SDK is up to the
     * caller.
     */
    public static EMMessageListener getEMMessageListener() {
        return getInstance().emMessageListener;
    }

    /**
     * Handles incoming SDK messages. Tip text messages are routed to the ImEventListener list by
     * their TIP_TYPE attribute, and every other message raises a notification and refreshes the
     * conversation list.
     */
    private EMMessageListener emMessageListener = new EMMessageListener() {

        @Override
        public void onMessageReceived(List<EMMessage> messages) {
            LogUtil.i(TAG, " 环信收到消息");
            if (!ListUtil.isEmpty(messages)) {
                // 消息通知
                for (int i = 0; i < messages.size(); i++) {
                    EMMessage message = messages.get(i);
                    // A message counts as a tip only when it is TXT and carries MYSOFT_TIP_MSG set
                    // to true. A tip flag on a non-text message is ignored, and that message takes
                    // the normal notification path.
                    if (message.getType() == EMMessage.Type.TXT && message.getBooleanAttribute("MYSOFT_TIP_MSG", false)) {
                        try {
                            // getIntAttribute throws HyphenateException when TIP_TYPE is absent.
                            // The catch below only prints the trace, so such a tip is dropped with
                            // no notification. TIP_TYPE values other than the two checked here
                            // match neither branch and are ignored.
                            int tipMsgType = message.getIntAttribute("TIP_TYPE");
                            if (tipMsgType == EventType.TOPIC_CHANGE.value()) {
                                // Listeners are iterated over a snapshot of the list. Null
                                // entries are skipped.
                                for (ImEventListener eventListener : listenerSnapshot()) {
                                    if (eventListener != null) {
                                        // getTo() on a group tip is the group id, which listeners
                                        // use to find the affected conversation.
                                        eventListener.onTopicChange(message.getTo());
                                    }
                                }
                            } else if (tipMsgType == EventType.GROUP_NAME_CHANGE.value()) {
                                for (ImEventListener eventListener : listenerSnapshot()) {
                                    if (eventListener != null) {
                                        // The new name travels in the GROUP_NAME attribute, and an
                                        // empty string is passed when that attribute is missing.
                                        eventListener.onGroupNameChange(message.getTo(), message.getStringAttribute("GROUP_NAME", ""));
                                    }
                                }
                            }
                        } catch (HyphenateException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Runs once per non-tip message, so a batch of three ordinary messages
                        // posts three notifications and starts three conversation refreshes.
                        ImNotifyUtil.notifyNewMsg(message);
                        getConversations();
                    }
                }
            }

        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> messages) {

        }

        @Override
        public void onMessageChanged(EMMessage message, Object change) {

        }

        @Override
        public void onMessageDelivered(List<EMMessage> messages) {

        }

        @Override
        public void onMessageRead(List<EMMessage> messages) {

        }

        @Override
        public void onMessageRecalled(List<EMMessage> messages) {

        }
    };

    public static boolean init() {
        // Delegates on every call, so each guarded wrapper reruns ImAction.init before it does its
        // work.
        return getInstance().imAction.init();
    }

    public static void login(ResultCallback resultCallback) {
        // When IM is disabled or init fails, nothing is registered and resultCallback is never
        // invoked.
        if (enableIM() && init()) {
            // Registered before login starts. addConnectionListener needs only the flag and init,
            // not a live connection, which is what allows it to run at this point.
            addConnectionListener(getInstance().emConnectionListener);
            getInstance().imAction.login(resultCallback);
            // The group listener is attached after login is requested, and only on this enabled
            // path.
            EMClient.getInstance().groupManager().addGroupChangeListener(getInstance().groupChangeListener);
        }
    }

    /**
     * Public so that other code can pass the same instance to addConnectionListener.
     */
    public EMConnectionListener emConnectionListener = new EMConnectionListener() {

        @Override
        public void onDisconnected(int error) {
            // The SDK error code goes to IMExceptionUtil before it is logged, so disconnects are
            // reported even though no UI reacts here.
            IMExceptionUtil.imDisconnectedException(error);
            LogUtil.i(getClass(), "环信 status onDisconnected:" + error);
        }

        @Override
        public void onConnected() {
            LogUtil.i(getClass(), "环信 status onConnected");
        }
    };

    /**
     * Most group callbacks only log. Four of them are forwarded to ImEventListeners: destroyed,
     * owner changed, member joined and member exited.
     */
    private EMGroupChangeListener groupChangeListener = new EMGroupChangeListener() {
        @Override
        public void onInvitationReceived(String s, String s1, String s2, String s3) {
            LogUtil.i("groupChangeListener", "onInvitationReceived");
        }

        @Override
        public void onRequestToJoinReceived(String s, String s1, String s2, String s3) {
            LogUtil.i("groupChangeListener", "onRequestToJoinReceived");
        }

        @Override
        public void onRequestToJoinAccepted(String s, String s1, String s2) {
            LogUtil.i("groupChangeListener", "onRequestToJoinAccepted");
        }

        @Override
        public void onRequestToJoinDeclined(String s, String s1, String s2, String s3) {
            LogUtil.i("groupChangeListener", "onRequestToJoinDeclined");
        }

        @Override
        public void onInvitationAccepted(String s, String s1, String s2) {
            LogUtil.i("groupChangeListener", "onInvitationAccepted");
        }

        @Override
        public void onInvitationDeclined(String s, String s1, String s2) {
            LogUtil.i("groupChangeListener", "onInvitationDeclined");
        }

        @Override
        public void onUserRemoved(String s, String s1) {
            LogUtil.i("groupChangeListener", "onUserRemoved");
        }

        @Override
        public void onGroupDestroyed(String groupId, String s1) {
            LogUtil.i("groupChangeListener", "onGroupDestroyed");
            for (ImEventListener imEventListener : listenerSnapshot()) {
                if (imEventListener != null) {
                    imEventListener.onGroupDestroyed(groupId);
                }
            }
        }

        @Override
        public void onAutoAcceptInvitationFromGroup(String s, String s1, String s2) {
            LogUtil.i("groupChangeListener", "onAutoAcceptInvitationFromGroup");
        }

        @Override
        public void onMuteListAdded(String s, List<String> list, long l) {
            LogUtil.i("groupChangeListener", "onMuteListAdded");
        }

        @Override
        public void onMuteListRemoved(String s, List<String> list) {
            LogUtil.i("groupChangeListener", "onMuteListRemoved");
        }

        @Override
        public void onAdminAdded(String s, String s1) {
            LogUtil.i("groupChangeListener", "onAdminAdded");
        }

        @Override
        public void onAdminRemoved(String s, String s1) {
            LogUtil.i("groupChangeListener", "onAdminRemoved");
        }

        @Override
        public void onOwnerChanged(String s, String s1, String s2) {
            LogUtil.i("groupChangeListener", "onOwnerChanged");
            for (ImEventListener imEventListener : listenerSnapshot()) {
                if (imEventListener != null) {
                    // Only the group id is forwarded here; the other two SDK arguments are logged
                    // nowhere and then dropped.
                    imEventListener.onOwnerChanged(s);
                }
            }
        }

        @Override
        public void onMemberJoined(String s, String s1) {
            LogUtil.i("groupChangeListener", "onMemberJoined");
            for (ImEventListener imEventListener : listenerSnapshot()) {
                if (imEventListener != null) {
                    // Passes the group id and the member id on unchanged.
                    imEventListener.onMemberJoined(s, s1);
                }
            }
        }

        @Override
        public void onMemberExited(String s, String s1) {
            LogUtil.i("groupChangeListener", "onMemberExited");
            for (ImEventListener imEventListener : listenerSnapshot()) {
                if (imEventListener != null) {
                    imEventListener.onMemberExited(s, s1);
                }
            }
        }

        @Override
        public void onAnnouncementChanged(String s, String s1) {
            LogUtil.i("groupChangeListener", "onAnnouncementChanged");
        }

        @Override
        public void onSharedFileAdded(String s, EMMucSharedFile emMucSharedFile) {
            LogUtil.i("groupChangeListener", "onSharedFileAdded");
        }

        @Override
        public void onSharedFileDeleted(String s, String s1) {
            LogUtil.i("groupChangeListener", "onSharedFileDeleted");
        }
    };

    /**
     * 添加imEventListener
     *
     * @param imEventListener
     */
    public static void addImEventListener(ImEventListener imEventListener) {
        synchronized (getInstance().imEventListener) {
            // contains compares with equals, so registering the same listener twice keeps a single
            // entry.
            if (!getInstance().imEventListener.contains(imEventListener)) {
                getInstance().imEventListener.add(imEventListener);
            }
        }
    }

    /**
     * 移除imEventListener
     *
     * @param imEventListener
     */
    public static void removeImEventListener(ImEventListener imEventListener) {
        synchronized (getInstance().imEventListener) {
            // Removing an unregistered listener does nothing and raises no error.
            if (getInstance().imEventListener.contains(imEventListener)) {
                getInstance().imEventListener.remove(imEventListener);
            }
        }
    }

    public static ArrayList<ImEventListener> listenerSnapshot() {
        synchronized (getInstance().imEventListener) {
            // Copies under the lock, so callers iterate a private list that later add and remove
            // calls cannot change.
            return new ArrayList<ImEventListener>(getInstance().imEventListener);
        }
    }

    /**
     * 查询对话列表
     *
     * @param conversationCallBack
     */
    public static void getConversations(ConversationCallBack conversationCallBack) {
        // When the API is unavailable the callback is never invoked, so callers must not wait on
        // it.
        if (checkApiAvailable()) {
            getInstance().imAction.getConversations(conversationCallBack);
        }
    }

    /**
     * 查询对话列表
     */
    public static void getConversations() {
        if (checkApiAvailable()) {
            getConversations(new ConversationCallBack() {
                @Override
                public void onResult(long lastMsgTime, boolean haveUnReadMsg) {
                    // A broadcast goes out only when unread messages exist, carrying the time of
                    // the latest message that ImAction found.
                    if (haveUnReadMsg) {
                        MessageMergeUtil.sendMsgBroadcast("257", MessageMergeUtil.DataSource.IM.value(), lastMsgTime);
                    }
                }
            });
        }
    }

    /**
     * 消息合并统计入口
     *
     * @param begin           开始时间-时间戳（毫秒）
     * @param end             结束时间-时间戳（毫秒）
     * @param mergeMsgCallBack
     */
    public static void mergeMessage(long begin, long end, MergeMessageCallBack mergeMsgCallBack) {
        // Unlike most wrappers, this one runs without checkApiAvailable, as do
        // removeConversations, onMessageClick and the startConversationActivity overloads.
        getInstance().imAction.mergeMessage(begin, end, mergeMsgCallBack);
    }

    /**
     * 移除会话
     *
     * @param removeConversation
     * @param conversationRemoveCallBack
     */
    public static void removeConversations(ArrayList<EMConversation> removeConversation, ConversationRemoveCallBack conversationRemoveCallBack) {
        getInstance().imAction.removeConversations(removeConversation, conversationRemoveCallBack);
    }

    /**
     * 消息点击事件
     *
     * @param emConversation
     * @param msgId
     */
    public static void onMessageClick(Activity activity, EMConversation emConversation, String msgId) {
        getInstance().imAction.onMessageClick(activity, emConversation, msgId);
    }

    public static ConnectState getConnectState() {
        return getInstance().imAction.getConnectState();
    }

    /**
     * 打开聊天页面
     *
     * @param activity
     * @param sessionId
     * @param name
     */
    public static void startConversationActivity(Activity activity, String sessionId, String name, int chatType) {
        getInstance().imAction.startConversationActivity(activity, sessionId, name, chatType);
    }

    public static void startConversationActivity(Activity activity, String sessionId, String name, int chatType, DiscussGroupInfo info) {
        getInstance().imAction.startConversationActivity(activity, sessionId, name, chatType, info);
    }

    /**
     * 绑定单个Im类型消息的view
     */
    public static void bindImSingleMsgView(Activity activity, View convertView, ViewGroup parent, WorkListV3Adapter.Holder holder, ImMessage imMessage) {
        // Binds a work-list row for one IM message through the adapter's holder; it has no
        // availability guard.
        getInstance().imAction.bindImSingleMsgView(activity, convertView, parent, holder, imMessage);
    }

    public static void addMessageListener(EMMessageListener eMMessageListener) {
        // The listener is silently not added while the API is unavailable, so callers that
        // register early may need to retry after login.
        if (checkApiAvailable()) {
            getInstance().imAction.addMessageListener(eMMessageListener);
        }
    }

    public static String convertImTime(long timestamp) {
        return getInstance().imAction.convertImTime(timestamp);
    }

    public static void removeMessageListener(EMMessageListener eMMessageListener) {
        // Has no guard, and any exception is swallowed, so it can be called in any state,
        // including teardown before login.
        try {
            getInstance().imAction.removeMessageListener(eMMessageListener);
        } catch (Exception e) {
        }
    }

    /**
     * 阅读消息
     *
     * @param emConversation
     */
    public static void markConversationAsRead(EMConversation emConversation) {
        if (checkApiAvailable()) {
            // Skipped when the API is unavailable, so the unread state stays as it was.
            getInstance().imAction.markConversationAsRead(emConversation);
        }
    }

    /**
     * 发送共享消息
     *
     * @param imUserId
     * @param sessionType
     * @param mysoftShareMessage
     * @param messageStatusCallback
     */
    public static void sendMysoftShareMessage(String imUserId, int sessionType, MysoftShareMessage mysoftShareMessage, MessageStatusCallback messageStatusCallback) {
        if (checkApiAvailable()) {
            // Both the send and messageStatusCallback are skipped when the API is unavailable; no
            // failure status is reported.
            getInstance().imAction.sendMysoftShareMessage(imUserId, sessionType, mysoftShareMessage, messageStatusCallback);
        }
    }

    /**
     * 发送文字消息
     *
     * @param imUserId
     * @param chatType
     * @param content
     * @param messageStatusCallback
     */
    public static void sendTxtMessage(String imUserId, int chatType, String content, MessageStatusCallback messageStatusCallback) {
        if (checkApiAvailable()) {
            getInstance().imAction.sendTxtMessage(imUserId, chatType, content, messageStatusCallback);
        }
    }

    /**
     * 发送图片消息
     *
     * @param imUserId
     * @param chatType
     * @param filePath
     * @param messageStatusCallback
     */
    public static void sendImageMessage(String imUserId, int chatType, String filePath, MessageStatusCallback messageStatusCallback) {
        if (checkApiAvailable()) {
            getInstance().imAction.sendImageMessage(imUserId, chatType, filePath, messageStatusCallback);
        }
    }

    /**
     * 获取当前用户
     *
     * @return
     */

    public static ImUserInfo getCurrentUser() {
        // Has no availability guard, so the result depends entirely on ImAction. createDiscuss
        // dereferences it without a null check.
        return getInstance().imAction.getCurrentUser();
    }

    public static void logout() {
        try {
            // Passes no callback. Any exception is reported to IMExceptionUtil with code -1 and
            // its text, and is not rethrown.
            getInstance().imAction.logout(null);
        } catch (Exception e) {
            IMExceptionUtil.imLogoutException(-1, e.toString());
        }
    }

    /**
     * 创建讨论组
     *
     * @param groupInfo
     * @param users
     * @param discussGroupCallBack
     */
    public static void createDiscussionGroup(DiscussGroupInfo groupInfo, String[] users, ImHttpService.DiscussGroupCallBack discussGroupCallBack) {
        if (checkApiAvailable()) {
            getInstance().imAction.createDiscussionGroup(groupInfo, users, discussGroupCallBack);
        } else {
            if (discussGroupCallBack != null) {
                discussGroupCallBack.onResult(false, "", MySoftDataManager.getInstance().getContext().getString(R.string.im_un_useful));
            }
        }
    }

    /**
     * 将用户加入讨论组
     * @param groupId
     * @param users
     * @param discussGroupCallBack
     */
    public static void addMemberToGroup(String groupId, String[] users, ImHttpService.DiscussGroupCallBack discussGroupCallBack) {
        // While the API is unavailable the callback is never invoked, unlike
        // createDiscussionGroup.
        if (checkApiAvailable()) {
            getInstance().imAction.addMemberToGroup(groupId, users, discussGroupCallBack);
        }
    }

    /**
     * HyphenateException from ImAction propagates to the caller, but when the API is unavailable
     * the call returns quietly.
     */
    public static void removeUserFromGroup(String groupId, String removedUser, String owner) throws HyphenateException {
        if (checkApiAvailable()) {
            getInstance().imAction.removeUserFromGroup(groupId, removedUser,owner);
        }
    }

    /**
     * 修改群名称
     * @param groupId
     * @param groupName
     * @param cb
     */
    public static void changeGroupName(String groupId, String groupName, EMCallBack cb) {
        if (checkApiAvailable()) {
            getInstance().imAction.changeGroupName(groupId, groupName, cb);
        }
    }

    /**
     * 发送群名称变化的提示消息
     *
     * @param groupId
     * @param groupName
     * @param operatorId
     * @param operatorName
     */
    public static void sendGroupNameChangeTipMsg(String groupId, String groupName, String operatorId, String operatorName) {
        if (checkApiAvailable()) {
            getInstance().imAction.sendGroupNameChangeTipMsg(groupId, groupName, operatorId, operatorName);
        }
    }

    /**
     * 发送主题变化的提示消息
     *
     * @param groupId
     * @param topic
     * @param operatorId
     */
    public static void sendTopicChangeTipMsg(String groupId, String topic, String operatorId) {
        if (checkApiAvailable()) {
            getInstance().imAction.sendTopicChangeTipMsg(groupId, topic, operatorId);
        }
    }

    /***
     * 发送群主变化的提示消息
     *
     * @param groupId
     * @param toGroupOwner
     * @param operatorId
     */
    public static void sendChangeOwnerTipMsg(String groupId, String toGroupOwner, String operatorId) {
        if (checkApiAvailable()) {
            getInstance().imAction.sendChangeOwnerTipMsg(groupId, toGroupOwner, operatorId);
        }
    }

    public static void addConnectionListener(EMConnectionListener emConnectionListener) {
        // Deliberately skips the connection-state check, so listeners can be attached before a
        // connection exists.
        if (!enableIM() || !init()) {
            return;
        }
        getInstance().imAction.addConnectionListener(emConnectionListener);
    }

    /**
     * 判断一个消息是否需要合并成多条显示（普通消息如：文字，图片需要，tip消息不需要）
     *
     * @param imMessage
     * @return
     */
    public static boolean isNeedMerge(ImMessage imMessage) {
        return getInstance().imAction.isNeedMerge(imMessage);
    }

    /**
     * 发送Im用户信息变化的全局通知
     *
     * @param context
     */
    public static void notifyImUserInfoChange(Context context) {
        if (context != null) {
            // A null context is ignored. Any observer registered on this URI through
            // registerImUserInfoChangeObserver is notified.
            context.getContentResolver().notifyChange(ContentUrl.IM_USER_INFO_CHANGE, null);
        }
    }

    /**
     * 注册Im用户信息变化观察者
     *
     * @param context
     * @param observer
     */
    public static void registerImUserInfoChangeObserver(Context context, ContentObserver observer) {
        if (context != null && observer != null) {
            // Because notifyForDescendants is true, the observer also receives changes posted to
            // URIs below IM_USER_INFO_CHANGE.
            context.getContentResolver().registerContentObserver(ContentUrl.IM_USER_INFO_CHANGE, true, observer);
        }
    }

    /**
     * 注销Im用户信息变化观察者
     *
     * @param context
     * @param observer
     */
    public static void unregisterImUserInfoChangeObserver(Context context, ContentObserver observer) {
        if (context != null && observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
        }
    }

    /**
     * 发送多条消息
     *
     * @param conversationCreate
     */
    public static void sendMultipleMessage(ConversationCreate conversationCreate) {
        // Sends two independent messages with no callbacks: first a share card built from the
        // request, then an image. Each passes its own availability check, and the image is sent
        // only when localResourceId resolves to an existing file.
        if (conversationCreate != null) {
            // 发送卡片
            MysoftShareMessage mysoftShareMessage = new MysoftShareMessage();
            mysoftShareMessage.title = conversationCreate.title;
            mysoftShareMessage.icon = conversationCreate.iconUrl;
            mysoftShareMessage.description = conversationCreate.description;
            mysoftShareMessage.openUrl = conversationCreate.openUrl;
            sendMysoftShareMessage(conversationCreate.imUserId, conversationCreate.chatType, mysoftShareMessage, null);
            // 发送图片
            String imagePath = CameraLauncher.localIdToPath(conversationCreate.localResourceId);
            if (FileUtil.isFileExists(imagePath)) {
                sendImageMessage(conversationCreate.imUserId, conversationCreate.chatType, imagePath, null);
            }
        }
    }


    /**
     * 消息发送量统计
     *
     * @param session_id
     * @param type
     * @param emMessage
     */
    public static void msgSendCountEvent(String session_id, int type, EMMessage emMessage) {
        // Uses the default app code for callers that pass none.
        msgSendCountEvent(session_id, type, emMessage, "20000");
    }


    /**
     * 消息发送量统计
     *
     * @param session_id
     * @param type
     * @param emMessage
     * @param app_code
     */
    public static void msgSendCountEvent(String session_id, int type, EMMessage emMessage, String app_code) {
        try {
            if (emMessage != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("session_id", session_id);
                // Only type 2 is recorded as group chat; 1 and any other value are recorded as
                // single chat.
                if (type == 1) {
                    jsonObject.put("chat_type", 1);// 会话类型：1」single chat；2」group chat
                } else if (type == 2) {
                    jsonObject.put("chat_type", 2);
                } else {
                    jsonObject.put("chat_type", 1);
                }
                if (emMessage.getType() == EMMessage.Type.TXT) {
                    // TXT messages carrying MYSOFT_SHARE_MSG count as share cards (4), and other
                    // text counts as 1. Image is 2 and voice is 3, while every other type leaves
                    // im_msg_type out of the event.
                    if (emMessage.getBooleanAttribute("MYSOFT_SHARE_MSG", false)) { // 共享消息
                        jsonObject.put("im_msg_type", 4);// 消息类型：1」text;2」pic;3」voice;4」share card
                    } else {
                        jsonObject.put("im_msg_type", 1);
                    }
                } else if (emMessage.getType() == EMMessage.Type.IMAGE) {
                    jsonObject.put("im_msg_type", 2);
                } else if (emMessage.getType() == EMMessage.Type.VOICE) {
                    jsonObject.put("im_msg_type", 3);
                }
                jsonObject.put("app_code", app_code);
                AnalysisUtil.eventTriggered("20000_98_01", AnalysisUtil.EventType.EVENT_TYPE_COUNT, jsonObject);
            }
        } catch (Exception e) {
        }
    }


    /**
     * 通过 imUserId 从内存中查找用户信息并跳转联系人详情
     *
     * @param imUserId
     */
    public static void jumpContactDetailByFindUserIdFromMemory(final Activity activity, String imUserId) {
        // The lookup callback receives a possibly null user and a success flag.
        ImUserProviderUtil.findSingleImUserInfoFromMemory(imUserId, new ImUserProviderUtil.ImUserInfoResultCallBack() {
            @Override
            public void onResult(ImUserInfo imUserInfo, boolean isSuccess) {
                // A null user means no navigation at all.
                if (imUserInfo != null) {
                    SubContact subContact = new SubContact();
                    subContact.setName(imUserInfo.name);
                    subContact.setAvatar(imUserInfo.avatar);
                    subContact.setUserId(imUserInfo.userId);
                    // wzsUserId is filled from the stored value only on success, so a user
                    // returned without success opens without it.
                    if (isSuccess) {
                        subContact.setWzsUserId((String) SpfUtil.getValue("wzs_user_id", ""));
                    }
                    jumpContactDetail(activity, subContact);
                }
            }
        });
    }

    /**
     * 页面转跳
     *
     * @param subContact
     */

    public static void jumpContactDetail(final Activity activity, final SubContact subContact) {
        // Requires a non-empty userId. Posting to the UI thread lets this be called from
        // background lookup callbacks such as the one above.
        if (activity != null && subContact != null && !TextUtils.isEmpty(subContact.getUserId())) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(activity, ContactDetailV3Activity.class);
                    intent.putExtra("contact", subContact);
                    activity.startActivity(intent);
                }
            });
        }
    }

    /**
     * null and any unlisted type fall through to "TXT" as well, so the result is never null.
     */
    public static String messageTypeToString(EMMessage.Type type) {
        if (type == EMMessage.Type.TXT) {
            return "TXT";
        } else if (type == EMMessage.Type.IMAGE) {
            return "IMAGE";
        } else if (type == EMMessage.Type.VIDEO) {
            return "VIDEO";
        } else if (type == EMMessage.Type.LOCATION) {
            return "LOCATION";
        } else if (type == EMMessage.Type.VOICE) {
            return "VOICE";
        } else if (type == EMMessage.Type.FILE) {
            return "FILE";
        } else if (type == EMMessage.Type.CMD) {
            return "CMD";
        }else  {
            return "TXT";
        }
    }

    /**
     * 获取环信群组信息
     * @param groupId
     * @param fromServer
     * @return
     */
    public static EMGroup getGroupFromLocalOrServer(String groupId, boolean fromServer) {
        // Needs only the flag and init, not a connection; returns null when either check fails.
        if (!enableIM() || !init()) {
            return null;
        }
        return getInstance().imAction.getGroupFromLocalOrServer(groupId, fromServer);
    }

    /**
     * 离开讨论组
     *
     * @param groupInfo
     * @param leaveGroupCallBack
     */
    public static void leaveGroup(DiscussGroupInfo groupInfo, LeaveGroupCallBack leaveGroupCallBack) {
        // Skipped when the API is unavailable, and leaveGroupCallBack is not invoked.
        if (checkApiAvailable()) {
            getInstance().imAction.leaveGroup(groupInfo, leaveGroupCallBack);
        }
    }

    /**
     * 异步添加可选成员
     *
     * @param itemBeans
     * @param containSelf
     * @param optionalMemberBuild
     */
    public static void buildOptionalMemberAsync(final ArrayList<DetailUserInfo> itemBeans, final boolean containSelf, final OptionalMemberBuild optionalMemberBuild) {
        // The work runs on a new thread, and optionalMemberBuild.onResult is also called on that
        // thread, so callers must switch to the UI thread before touching views. Example: inputs
        // A(group g1), self(g1), B(g2) with containSelf false produce [header g1, A, header g2,
        // B].
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<ItemBean> optionalMembers = new ArrayList<ItemBean>();
                // LinkedHashMap keeps groups in the order each group name is first seen among the
                // inputs.
                Map<String, ArrayList<ItemBean>> groupNameMap = new LinkedHashMap<>();
                if (!ListUtil.isEmpty(itemBeans)) {
                    for (DetailUserInfo detailUserInfo : itemBeans) {
                        if (detailUserInfo != null) {
                            String groupName = StringUtils.getNoneNullString(detailUserInfo.groupName);
                            // A key is created even when the only member under it is excluded
                            // later; the empty list is skipped below, so that group gets no
                            // header.
                            if (!groupNameMap.containsKey(groupName)) {
                                groupNameMap.put(groupName, new ArrayList<ItemBean>());
                            }
                            boolean excluded = false;
                            // 不包含自己时跳过自己
                            if (detailUserInfo.self && !containSelf) {
                                excluded = true;
                            }
                            if (!excluded) {
                                ItemBean itemBean = new ItemBean();
                                itemBean.type = DataType.PERSON.value();
                                itemBean.data = detailUserInfo;
                                itemBean.groupName = groupName;
                                groupNameMap.get(groupName).add(itemBean);
                            }
                        }
                    }
                }
                Set<String> mapKeys = groupNameMap.keySet();
                for (String key : mapKeys) {
                    ArrayList<ItemBean> list = groupNameMap.get(key);
                    if (!ListUtil.isEmpty(list)) {
                        //添加分组名称项
                        ItemBean oneGroupItem = new ItemBean();
                        // The header row is an ALL_SELECT item whose data starts as false and
                        // whose groupName is copied from its first member, followed by all of that
                        // group's person items.
                        oneGroupItem.type = DataType.ALL_SELECT.value();
                        oneGroupItem.data = false;
                        oneGroupItem.groupName = list.get(0).groupName;
                        optionalMembers.add(oneGroupItem);
                        optionalMembers.addAll(list);
                    }
                }
                if (optionalMemberBuild != null) {
                    optionalMemberBuild.onResult(optionalMembers);
                }
            }
        }).start();
    }

    /**
     * DetailUserInfo转 通讯录联系人subContact
     *
     * @param detailUserInfo
     * @return
     */
    public static SubContact generateSubContact(DetailUserInfo detailUserInfo) {
        // A null input returns an empty SubContact instead of null. userId is always blanked,
        // while the name, avatar, wzs id and IM id are copied.
        SubContact subContact = new SubContact();
        if (detailUserInfo != null) {
            subContact.setName(detailUserInfo.name);
            subContact.setAvatar(detailUserInfo.avatar);
            subContact.setUserId("");
            subContact.setWzsUserId(detailUserInfo.wzsUserId);
            subContact.setImUserId(detailUserInfo.imUserId);
        }
        return subContact;
    }

    /**
     * 生成需要转调联系人的item
     *
     * @param discussGroupInfo
     * @return
     */
    public static ItemBean contactCategory(DiscussGroupInfo discussGroupInfo) {
        ItemBean item = null;
        // An item is produced only when the member source equals the "any" value, ignoring case;
        // otherwise the result is null and callers must check for it.
        if (discussGroupInfo != null && DiscussGroupInfo.MemberFrom.any.value().equalsIgnoreCase(discussGroupInfo.getMemberFrom())) {
            item = new ItemBean();
            item.groupName = MySoftDataManager.getInstance().getContext().getString(R.string.contact_org_level);//"选择组织";
            item.type = DataType.CONTACT.value();
        }
        return item;
    }

    /**
     * 创建讨论组
     *
     * @param activity
     */

    public static void createDiscuss(final SoftBaseActivity activity, final DiscussGroupInfo discussGroupInfo) {
        // Both arguments are required. Beyond that, getCurrentUser() must be non-null, since it is
        // dereferenced several times below.
        if (activity == null || discussGroupInfo == null) {
            return;
        }
        discussGroupInfo.setCreatorId(ImHelper.getCurrentUser().imUserId);
        discussGroupInfo.setOwner(ImHelper.getCurrentUser().imUserId);
        final ArrayList<String> users = new ArrayList<>();
        //群名称
        final StringBuilder groupName = new StringBuilder((String) SpfUtil.getValue("name", ""));
        for (int i = 0; i < CHHelper.getContact().size(); i++) {
            //去除自己
            if (!ImHelper.getCurrentUser().imUserId.equalsIgnoreCase(((SubContact) CHHelper.getContact().get(i)).getImUserId())) {
                groupName.append("、" + ((SubContact) CHHelper.getContact().get(i)).getName());
                users.add(((SubContact) CHHelper.getContact().get(i)).getImUserId());
            }
        }
        // The generated name is used only when the caller supplied none.
        if (TextUtils.isEmpty(discussGroupInfo.getDiscussionGroupName())) {
            discussGroupInfo.setDiscussionGroupName(groupName.toString());
        }
        //过滤掉没有人员信息的用户
        ImUserProviderUtil.excludeNoPersonInfoData(users);
        activity.showProgressDialog();
        createDiscussionGroup(discussGroupInfo, users.toArray(new String[users.size()]), new ImHttpService.DiscussGroupCallBack() {
            @Override
            public void onResult(boolean isSuccess, final String tipMsg, String errorMsg) {
                // The progress dialog is hidden before the result is examined, so both outcomes
                // clear it.
                activity.hideProgressDialog();
                if (isSuccess) {
                    // On success the tipMsg argument carries the new group id.
                    discussGroupInfo.setDiscussionId(tipMsg);
                    ArrayList<DetailUserInfo> joinedUsers = new ArrayList<>();
                    for (int i = 0; i < users.size(); i++) {
                        DetailUserInfo detailUserInfo = new DetailUserInfo();
                        detailUserInfo.imUserId = users.get(i);
                        joinedUsers.add(detailUserInfo);
                    }
                    if (!joinedUsers.contains(getCurrentUser().imUserId)) {//已经加入的成员中加入自己
                        DetailUserInfo detailUserInfo = new DetailUserInfo();
                        detailUserInfo.imUserId = getCurrentUser().imUserId;
                        // When the current user is added, they go in at index 0, ahead of the
                        // invitees.
                        joinedUsers.add(0, detailUserInfo);
                    }
                    discussGroupInfo.setJoinedMember(joinedUsers);
                    // The group info is stored under its new id before navigation, so the chat
                    // page opened below can read it.
                    ImHttpService.setDiscussionGroupInfo(activity, discussGroupInfo.getDiscussionId(), discussGroupInfo);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Activity openUrlActivity = null;
                            //通过activity管理器关闭栈顶的页面，直到找到首页或WebApp页面
                            Stack<Activity> stack = MyActivityManager.getActivityManager().getActivities();
                            if (stack != null) {
                                for (int i = stack.size() - 1; i >= 0; i--) {
                                    Activity activity = stack.get(i);
                                    if (activity != null) {
                                        if (activity instanceof MainActivity || activity instanceof WebAppActivity) {
                                            openUrlActivity = activity;
                                            break;
                                        } else {
                                            activity.finish();
                                        }
                                    }
                                }
                            }
                            if (openUrlActivity != null) {
                                //跳转聊天页面，群聊chatType为2,群主是自己
                                ImHelper.startConversationActivity((SoftBaseActivity) openUrlActivity, discussGroupInfo.getDiscussionId(), discussGroupInfo.getDiscussionGroupName(), 2, discussGroupInfo);
                            }
                        }
                    });
                } else {
                    // The SDK error message is embedded in the localized failure text.
                    String tip = activity.getString(R.string.im_create_discuss_fail, errorMsg);
                    ToastUtil.showToastDefault(activity, tip);
                }
            }
        });
    }

    /**
     * 获取讨论组图标
     *
     * @param groupId
     * @return
     */
    public static int getDiscussGroupIcon(String groupId) {
        int index = 0;
        try {
            // Example: group id "12" gives 12 % 5 = 2, which selects the third icon. A non-numeric
            // id throws, and index stays 0.
            index = (int) (Long.parseLong(groupId) % 5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A negative id leaves a negative remainder, such as -7 % 5 = -2, which is clamped to the
        // first icon.
        index = (index >= 0 && index < DISCUSS_GROUP_ICONS.length) ? index : 0;
        int icon = DISCUSS_GROUP_ICONS[index];
        return icon;
    }

    /**
     * 分页查询群组成员
     *
     * @param groupId
     * @return
     */
    public static ArrayList<String> fetchGroupMembers(String groupId) {
        ArrayList<String> allMembers = new ArrayList<>();
        if (!TextUtils.isEmpty(groupId) && checkApiAvailable()) {
            EMCursorResult<String> result = null;

            do {
                try {
                    // The first request passes an empty cursor, and each later request passes the
                    // previous page's cursor, with a page size of 200.
                    result = EMClient.getInstance().groupManager().fetchGroupMembers(groupId, (null != result ? result.getCursor() : ""), 200);
                } catch (HyphenateException e) {
                    e.printStackTrace();
                    // On an SDK failure, paging stops and the members collected so far are
                    // returned; if the first page fails, that is an empty list.
                    break;
                }
                allMembers.addAll(result.getData());
                // 当返回数据等于pageSize 则分页继续查询
            } while (!TextUtils.isEmpty(result.getCursor()) && result.getData().size() == 200);
        }
        return allMembers;
    }

    /**
     * 在某个Conversation里  查询图片消息
     *
     * @param emConversation
     * @param pageSize       分页大小
     * @return
     */
    public static List<EMMessage> searchImageMsg(EMConversation emConversation, int pageSize) {
        return searchImageMsg(emConversation, pageSize, null);
    }

    /**
     * 在某个Conversation里  查询图片消息
     *
     * @param emConversation
     * @param pageSize       分页大小
     * @param appendMsgs     本地查询之外就补充进来，需去重
     * @return
     */
    public static List<EMMessage> searchImageMsg(EMConversation emConversation, int pageSize, List<EMMessage> appendMsgs) {
        List<EMMessage> resultList = new ArrayList<>();
        if (checkApiAvailable() && emConversation != null) {
            // -1 is the starting timestamp passed to the search, which pages UP toward older
            // messages from there.
            long lastMsgTime = -1;
            List<EMMessage> currentPageResult = null;
            do {
                currentPageResult = emConversation.searchMsgFromDB(EMMessage.Type.IMAGE, lastMsgTime, pageSize, "", EMConversation.EMSearchDirection.UP);
                if (!ListUtil.isEmpty(currentPageResult)) {
                    //按时间排序，取最早一条的时间作为下一页的起点
                    Collections.sort(currentPageResult, getInstance().timeComparator);
                    lastMsgTime = currentPageResult.get(0).getMsgTime();
                    resultList.addAll(0, currentPageResult);
                }
            }
            while (!ListUtil.isEmpty(currentPageResult));
        }
        if (!ListUtil.isEmpty(appendMsgs)) {
            // An appended message is kept only if no local result has the same msgId, compared
            // ignoring case; null entries are skipped. Positions do not matter, because the final
            // sort reorders everything.
            for (int i = appendMsgs.size() - 1; i >= 0; i--) {
                EMMessage appendMsg = appendMsgs.get(i);
                boolean tip = false;
                for (int j = resultList.size() - 1; j >= 0; j--) {
                    EMMessage currentMsg = resultList.get(j);
                    if (appendMsg != null && currentMsg != null && appendMsg.getMsgId().equalsIgnoreCase(currentMsg.getMsgId())) {
                        tip = true;
                        break;
                    }
                }
                if (!tip && appendMsg != null) {
                    resultList.add(appendMsg);
                }
            }
        }
        // The final sort puts local and appended messages together in ascending time order, oldest
        // first.
        Collections.sort(resultList, getInstance().timeComparator);
        return resultList;
    }

    /**
     * Receives the flattened header-plus-member list from buildOptionalMemberAsync, on that
     * method's background thread.
     */
    public interface OptionalMemberBuild {
        void onResult(ArrayList<ItemBean> optionalMembers);
    }

    /**
     * Stateless, so a single instance is shared by every sort in searchImageMsg.
     */
    private TimeComparator timeComparator = new TimeComparator();

    public static class TimeComparator implements Comparator<EMMessage> {

        @Override
        public int compare(EMMessage lema, EMMessage rema) {
            // Long.compare orders messages oldest first, and unlike subtracting two long times and
            // casting the difference to int it cannot overflow and flip the sign.
            return Long.compare(lema.getMsgTime(), rema.getMsgTime());
        }
    }
}
