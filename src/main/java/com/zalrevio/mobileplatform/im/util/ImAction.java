/*
 * Wraps the Hyphenate chat client and its EaseUI layer behind one object that the rest of the app
 * calls for setup, login, sending, loading conversations and managing groups. init must succeed
 * before login, because it initialises EaseUI and installs the profile, settings and chat-row
 * hooks that later lookups rely on. Conversation data moves in two stages: getConversations copies
 * the client's conversations into the shared single-chat and group lists, and mergeMessage then
 * combines those lists with app notices into one list of rows. Both background jobs compare their
 * start stamps with the global stamps in MessageMergeUtil, so a newer request makes an older one
 * stop early. Each send attaches push text and a status callback, then fires a local broadcast.
 */
package com.zalrevio.mobileplatform.im.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.easeui.controller.EaseUI;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseSmileUtils;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.utils.PinYinUtil;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowImage;
import com.hyphenate.exceptions.HyphenateException;
import com.zalrevio.common.aes.MysoftAesCrypt;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.MyActivityManager;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.db.MessageListDbUtil;
import com.zalrevio.db.entity.ImUserInfo;
import com.zalrevio.db.entity.MessageListDb;
import com.zalrevio.mobileplatform.MyApplication;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.ThirdPartyServicesUtil;
import com.zalrevio.mobileplatform.im.activity.ConversationActivity;
import com.zalrevio.mobileplatform.im.entity.DetailUserInfo;
import com.zalrevio.mobileplatform.im.entity.DiscussGroupInfo;
import com.zalrevio.mobileplatform.im.entity.ImMessage;
import com.zalrevio.mobileplatform.im.entity.MysoftShareMessage;
import com.zalrevio.mobileplatform.im.http.ImHttpService;
import com.zalrevio.mobileplatform.mine.MultiLangUtil;
import com.zalrevio.mobileplatform.mine.http.SettingV3HttpService;
import com.zalrevio.mobileplatform.work.adapter.WorkListV3Adapter;
import com.zalrevio.mobileplatform.work.entity.ConversationListEntity;
import com.zalrevio.mobileplatform.work.entity.MessageItem;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.pickview.DateUtils;
import com.zalrevio.util.BadgeUtil;
import com.zalrevio.util.DateUtil;
import com.zalrevio.util.DrawableUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.PictureUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no connection state of its own. Apart from the image display options, every call reads its
 * state from EMClient, EaseUI, preferences or the shared data manager, so separate instances
 * behave the same.
 */
public class ImAction {
    private final String TAG = "ImAction";

    /**
     * Display settings for chat-image rows in setUIInterface. Images are cached in memory and on
     * disk, EXIF orientation is applied, and the loading and failed drawables show until the
     * bitmap arrives.
     */
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheOnDisc(true)
            .cacheInMemory(true)
            .considerExifParams(true)
            .showImageOnLoading(R.drawable.bg_im_image_loading)
            .showImageOnFail(R.drawable.ic_picture_preview_loadfailed)
            .build();

    public ImAction() {
    }

    /**
     * Returns true only when an app context is available and EaseUI accepts the options. A null
     * context returns false without the failure report that the rejected-init branch sends.
     * Providers and listeners are installed only after a successful init, so they are never
     * registered on an uninitialised client.
     */
    public boolean init() {
        if (MySoftDataManager.getInstance().getContext() != null) {
            EMOptions options = ThirdPartyServicesUtil.initEMOptions();
            if (EaseUI.getInstance().init(MySoftDataManager.getInstance().getContext(), options)) {
                ThirdPartyServicesUtil.updateHuanXinAppkey();
                LogUtil.i(this.getClass(), "初始化成功");
                setEaseUIProviders();
                setGlobalListeners();
                return true;
            } else {
                IMExceptionUtil.imSdkInitException();
                LogUtil.i(this.getClass(), "初始化失败");
            }
        }
        return false;
    }

    /**
     * Three paths decide the outcome. An already connected client skips the network login, stored
     * credentials start an asynchronous login, and a missing id or password fails at once. Both
     * success paths register the shared message listener, preload groups and conversations, and
     * send the device token before onSuccess, so callers can read conversations right away. On the
     * asynchronous path the callback can run on the client's own thread rather than the UI thread.
     */
    public void login(final ResultCallback resultCallback) {

        // Credentials are read fresh from preferences on every call; see getCurrentUser.
        final ImUserInfo imUserInfo = getCurrentUser();

        if (EMClient.getInstance().isConnected()) {
            LogUtil.i(this.getClass(), "CONNECTED");
            ImHelper.addMessageListener(ImHelper.getEMMessageListener());

            /*********************下面是一些数据预加载******************************/
            //预加载所有群
            EMClient.getInstance().groupManager().loadAllGroups();
            //预加载所有会话
            EMClient.getInstance().chatManager().loadAllConversations();

            //注册token到IM服务器
            ThirdPartyServicesUtil.sendTokenToHx();

            if (resultCallback != null) {
                resultCallback.onSuccess();
            }

        } else if (!TextUtils.isEmpty(imUserInfo.imUserId) && !TextUtils.isEmpty(imUserInfo.passWord)) {

            LogUtil.i(this.getClass(), "CONNECTING");

            EMClient.getInstance().login(imUserInfo.imUserId, imUserInfo.passWord, new EMCallBack() {
                @Override
                public void onSuccess() {
                    LogUtil.i(this.getClass(), "登录成功");
                    LogUtil.i(this.getClass(), "CONNECTED");
                    ImHelper.addMessageListener(ImHelper.getEMMessageListener());
                    /*********************下面是一些数据预加载******************************/
                    //预加载所有群
                    EMClient.getInstance().groupManager().loadAllGroups();
                    //预加载所有会话
                    EMClient.getInstance().chatManager().loadAllConversations();

                    //注册token到IM服务器
                    ThirdPartyServicesUtil.sendTokenToHx();

                    // The login callback does not run on the UI thread, so the
                    // notification-settings request is posted to the top activity. If no live
                    // activity exists, the request is skipped and only onSuccess fires.
                    final Activity activity = MyActivityManager.getActivityManager().getTopActivity();
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //获取消息推送设置
                                SettingV3HttpService.getMessageNotificationConfig(activity, null, 0L);
                            }
                        });
                    }

                    if (resultCallback != null) {
                        resultCallback.onSuccess();
                    }
                }

                @Override
                public void onError(int i, String s) {
                    IMExceptionUtil.imLoginException(i, s, imUserInfo);
                    LogUtil.i(this.getClass(), "登录失败:" + s);
                    LogUtil.i(this.getClass(), "DISCONNECTED");
                    if (resultCallback != null) {
                        resultCallback.onError();
                    }
                }

                @Override
                public void onProgress(int i, String s) {
                    LogUtil.i(this.getClass(), "登录中");
                    LogUtil.i(this.getClass(), "CONNECTING");
                }
            });
        } else {
            // -1 is a local code for missing credentials, separate from the error codes the client
            // passes to onError.
            IMExceptionUtil.imLoginException(-1, "登录失败", imUserInfo);
            LogUtil.i(this.getClass(), "登录失败:参数错误");
            LogUtil.i(this.getClass(), "DISCONNECTED");
            if (resultCallback != null) {
                resultCallback.onError();
            }
        }
    }

    /**
     * Any throwable from the client, for example when it is queried before init, counts as
     * DISCONNECTED, so callers never see an exception. No connecting state is ever returned here.
     */
    public ConnectState getConnectState() {
        try {
            if (EMClient.getInstance().isConnected()) {
                return ConnectState.CONNECTED;
            } else {
                return ConnectState.DISCONNECTED;
            }
        } catch (Throwable e) {
            return ConnectState.DISCONNECTED;
        }
    }

    public void startConversationActivity(Activity activity, String conversationId, String title, int chatType) {
        startConversationActivity(activity, conversationId, title, chatType, null);
    }

    /**
     * Refuses to open a chat, showing a toast, when no IM user is stored, or when chatType is 1
     * and the conversation id is empty. Other chat types may pass an empty id through. The
     * optional discussion-group data travels as a Parcelable inside a nested Bundle under "data",
     * next to the plain "sessionId", "chatType" and "title" extras.
     */
    public void startConversationActivity(Activity activity, String conversationId, String title, int chatType, DiscussGroupInfo discussGroupInfo) {
        if (TextUtils.isEmpty(getCurrentUser().imUserId)) {
            ToastUtil.showToastDefault(activity, R.string.im_create_chat_fail);
            return;
        }

        if (chatType == 1 && TextUtils.isEmpty(conversationId)) {
            ToastUtil.showToastDefault(activity, R.string.im_create_chat_fail);
            return;
        }

        Intent intent = new Intent(activity, ConversationActivity.class);

        intent.putExtra("sessionId", conversationId);
        intent.putExtra("chatType", chatType);
        intent.putExtra("title", title);

        if (discussGroupInfo != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("discussGroupInfo", discussGroupInfo);
            intent.putExtra("data", bundle);
        }

        activity.startActivity(intent);
    }

    /**
     * Builds a new snapshot from preferences on every call, so values saved elsewhere show up on
     * the next call, and changing the result does not write back. Each plain field falls back to
     * an empty string when its key is absent. The password is stored encrypted and is decrypted
     * here with the AES helper.
     */
    public ImUserInfo getCurrentUser() {
        ImUserInfo imUserInfo = new ImUserInfo();
        imUserInfo.imUserId = (String) SpfUtil.getValue("im_user_id", "");
        imUserInfo.passWord = MysoftAesCrypt.decrypt((String) SpfUtil.getValue("im_user_password", ""));
        imUserInfo.avatar = (String) SpfUtil.getValue("avatar", "");
        imUserInfo.name = (String) SpfUtil.getValue("name", "");
        imUserInfo.userId = (String) SpfUtil.getValue("user_id", "");
        imUserInfo.wzsUserId = (String) SpfUtil.getValue("wzs_user_id", "");

        return imUserInfo;
    }

    /**
     * The callback receives the rows, the sessionIds and a completeness flag. The flag is true
     * only when no newer merge started during the run; an early exit still passes the rows built
     * so far. sessionIds lists other users seen in single chats and as last senders in groups, for
     * the caller to resolve.
     */
    public void mergeMessage(final long t1, final long t2, final MergeMessageCallBack mergeMessageCallBack) {
        //在后台线程合并自有消息、单聊消息和群聊消息；若期间有更新的合并请求（全局时间戳变大），则提前返回未完成的结果
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<String> sessionIds = new ArrayList<>();
                final ArrayList<ConversationListEntity> tmpAppData = new ArrayList<>();

                boolean isFilled = false;
                // Iterates over a copy so other threads can change the shared app-message list
                // while the loop runs. The staleness check runs before each item, so a newer
                // request stops this pass before another row is built.
                for (Iterator<MessageItem> iterator = ListUtil.copyArrayList(MySoftDataManager.getInstance().getMsgList()).iterator(); iterator.hasNext(); ) {
                    MessageItem messageItem = iterator.next();
                    if (MessageMergeUtil.getGlobalT1() > t1 || MessageMergeUtil.getGlobalT2() > t2) {
                        isFilled = true;
                        break;
                    }
                    if (messageItem == null) {
                        continue;
                    }

                    ConversationListEntity entity = new ConversationListEntity();
                    entity.setMsgSourceType(MessageMergeUtil.DataSource.APP.value());
                    entity.setData(messageItem);
                    entity.setMsgCount(messageItem.getCount());
                    try {
                        // A new formatter per item keeps SimpleDateFormat, which is not
                        // thread-safe, local to this worker. A time string that fails to parse
                        // leaves the row's time at its default, and the row is still added.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date parse = sdf.parse(DateUtil.preProcessTime(messageItem.getLast_msg_time()));
                        entity.setTime(parse.getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // The stored top-pin time is looked up by app code and source type. A row with
                    // no database record keeps its default stick time.
                    MessageListDb messageListDb = MessageListDbUtil.getMessageListDb(messageItem.getApp_code(), entity.getMsgSourceType());
                    if (messageListDb != null) {
                        entity.setStickTopTime(messageListDb.stickTopTime);
                    }

                    tmpAppData.add(entity);
                }

                // Stopping during the app pass returns only app rows and an empty sessionIds list.
                if (isFilled) {
                    if (mergeMessageCallBack != null) {
                        mergeMessageCallBack.onResult(tmpAppData, sessionIds, false);
                    }
                    return;
                }

                // IM rows are added only when ImHelper reports the API available. Otherwise the
                // result holds app rows alone and can still be marked complete.
                if (ImHelper.checkApiAvailable()) {
                    final ArrayList<ConversationListEntity> tmpSingleChatData = new ArrayList<>();
                    final ArrayList<ConversationListEntity> tmpWorkgroupData = new ArrayList<>();

                    ArrayList<ImMessage> imDesktopMessages = ListUtil.copyArrayList(MySoftDataManager.getInstance().getImSingleMsgList());
                    for (ImMessage imDesktopMessage : imDesktopMessages) {
                        // Same staleness check as the app pass. Breaking here keeps the rows
                        // already in tmpSingleChatData, and they are still appended below before
                        // the incomplete result is returned.
                        if (MessageMergeUtil.getGlobalT1() > t1 || MessageMergeUtil.getGlobalT2() > t2) {
                            isFilled = true;
                            break;
                        }

                        // isNeedMerge drops entries without a conversation and group entries
                        // without a title.
                        if (!isNeedMerge(imDesktopMessage)) {
                            continue;
                        }

                        ConversationListEntity entity = new ConversationListEntity();
                        entity.setMsgSourceType(MessageMergeUtil.DataSource.IM.value());
                        entity.setData(imDesktopMessage);
                        // For single chats the unread count and time come straight from the
                        // conversation. A conversation with no last message keeps the default
                        // time.
                        entity.setMsgCount(imDesktopMessage.getConversation().getUnreadMsgCount());
                        if (imDesktopMessage.getConversation().getLastMessage() != null) {
                            entity.setTime(imDesktopMessage.getConversation().getLastMessage().getMsgTime());
                        }
                        MessageListDb messageListDb = MessageListDbUtil.getMessageListDb(imDesktopMessage.getConversation().conversationId(), entity.getMsgSourceType());
                        if (messageListDb != null) {
                            entity.setStickTopTime(messageListDb.stickTopTime);
                        }

                        tmpSingleChatData.add(entity);

                        //收集会话相关的用户id
                        String tmpSessionId = StringUtils.getNoneNullString(imDesktopMessage.getConversation().conversationId());
                        // A single chat's conversation id is the peer's id. It is collected once
                        // and never when it is the signed-in user, compared ignoring case, while
                        // the duplicate check itself is case-sensitive.
                        if (!TextUtils.isEmpty(tmpSessionId) && !sessionIds.contains(tmpSessionId) && !tmpSessionId.equalsIgnoreCase(ImHelper.getCurrentUser().imUserId)) {
                            sessionIds.add(tmpSessionId);
                        }
                    }

                    ArrayList<ImMessage> imWorkMessages = ListUtil.copyArrayList(MySoftDataManager.getInstance().getImWorkGroupMsgList());

                    //所有群聊消息合并为一条数据
                    ConversationListEntity entity = new ConversationListEntity();
                    entity.setMsgSourceType(MessageMergeUtil.DataSource.WORK_GROUP.value());

                    // Every group conversation folds into one row. Its time is the latest
                    // last-message time, lateImMessage points at that conversation, and its unread
                    // count is the sum. For example, groups with last times 100 and 250 and unread
                    // counts 2 and 3 give time 250, the second group as latest, and a count of 5,
                    // provided the entity's starting time is below 100.
                    ArrayList<ImMessage> workMessages = new ArrayList<>();
                    for (ImMessage imWorkMessage : imWorkMessages) {
                        if (MessageMergeUtil.getGlobalT1() > t1 || MessageMergeUtil.getGlobalT2() > t2) {
                            isFilled = true;
                            break;
                        }

                        if (!isNeedMerge(imWorkMessage)) {
                            continue;
                        }

                        workMessages.add(imWorkMessage);
                        if (imWorkMessage.getConversation().getLastMessage() != null) {
                            long time = imWorkMessage.getConversation().getLastMessage().getMsgTime();
                            // The comparison is strictly greater, so when two groups share the
                            // same latest time the first one found is kept.
                            if (entity.getTime() < time) {
                                entity.setTime(time);
                                entity.setLateImMessage(imWorkMessage);
                            }

                            //收集最后一条消息发送者的id
                            String tmpSessionId = StringUtils.getNoneNullString(imWorkMessage.getConversation().getLastMessage().getFrom());
                            // For groups the sender of the last message is collected instead of
                            // the group id, with the same self and duplicate rules as single
                            // chats.
                            if (!TextUtils.isEmpty(tmpSessionId) && !sessionIds.contains(tmpSessionId) && !tmpSessionId.equalsIgnoreCase(ImHelper.getCurrentUser().imUserId)) {
                                sessionIds.add(tmpSessionId);
                            }
                        }

                        // The merged group row reads its stored top-pin time under the fixed key
                        // "20004". The same lookup is repeated for each member conversation.
                        MessageListDb messageListDb = MessageListDbUtil.getMessageListDb("20004", entity.getMsgSourceType());
                        if (messageListDb != null) {
                            entity.setStickTopTime(messageListDb.stickTopTime);
                        }

                        entity.setMsgCount(entity.getMsgCount() + imWorkMessage.getConversation().getUnreadMsgCount());
                    }

                    // The merged row is added only if at least one group passed isNeedMerge, so an
                    // empty group row never appears.
                    if (!ListUtil.isEmpty(workMessages)) {
                        entity.setData(workMessages);
                        tmpWorkgroupData.add(entity);
                    }

                    // Single-chat rows follow the app rows, then the group row. This order shows
                    // only in incomplete results, because complete results are sorted.
                    if (!ListUtil.isEmpty(tmpSingleChatData)) {
                        tmpAppData.addAll(tmpSingleChatData);
                        tmpSingleChatData.clear();
                    }

                    if (!ListUtil.isEmpty(tmpWorkgroupData)) {
                        tmpAppData.addAll(tmpWorkgroupData);
                        tmpWorkgroupData.clear();
                    }

                }

                // A final check catches a newer request that began after the last loop item.
                if (MessageMergeUtil.getGlobalT1() > t1 || MessageMergeUtil.getGlobalT2() > t2) {
                    isFilled = true;
                }

                if (isFilled) {
                    if (mergeMessageCallBack != null) {
                        mergeMessageCallBack.onResult(tmpAppData, sessionIds, false);
                    }
                    return;
                }

                // Sorting runs only on a complete set, and MsgListComparator decides the order.
                Collections.sort(tmpAppData, new MsgListComparator());

                // Checked again after sorting because a newer request may start during the sort.
                // The rows are still delivered in that case, but flagged incomplete.
                if (!(MessageMergeUtil.getGlobalT1() > t1 || MessageMergeUtil.getGlobalT2() > t2)) {
                    if (mergeMessageCallBack != null) {
                        mergeMessageCallBack.onResult(tmpAppData, sessionIds, true);
                    }
                } else {
                    if (mergeMessageCallBack != null) {
                        mergeMessageCallBack.onResult(tmpAppData, sessionIds, false);
                    }
                }
            }
        }).start();
    }

    /**
     * Binds one single-chat row of the work list. The icon is first reset to a placeholder because
     * list rows are reused and would otherwise keep the previous avatar. The avatar comes from the
     * URL if there is one, otherwise from a colour background built from the title's full pinyin
     * with the default glyph, otherwise from the network default drawable. Any exception is
     * printed and leaves the row partly bound.
     */
    public void bindImSingleMsgView(Activity mContext, View convertView, ViewGroup parent, WorkListV3Adapter.Holder holder, ImMessage imMessage) {
        try {
            MyAppUtil.displayImageView(R.drawable.img_placeholder_8, R.drawable.img_placeholder_8, holder.msgIcon, "", 0f, false);
            if (imMessage != null && imMessage.getConversation() != null) {
                EMConversation conversation = imMessage.getConversation();

                if (!TextUtils.isEmpty(imMessage.getAvatar())) {
                    MyAppUtil.displayImageView(R.drawable.avatar_net_default, R.drawable.avatar_net_default, holder.msgIcon, imMessage.getAvatar(), 0f, false);
                } else {
                    if (!TextUtils.isEmpty(imMessage.getTitle())) {
                        ViewUtil.setBackground(holder.msgIcon, DrawableUtil.getDefaultRoundIconDrawable(PinYinUtil.getInstance().getFullPinYin(imMessage.getTitle())));
                        holder.msgIcon.setImageResource(R.drawable.avatar_default);
                    } else {
                        holder.msgIcon.setVisibility(View.VISIBLE);
                        holder.msgIcon.setImageResource(R.drawable.avatar_net_default);
                    }
                }

                holder.title.setText(imMessage.getTitle());

                // The badge is shown and styled only when the unread count is positive.
                if (conversation.getUnreadMsgCount() > 0) {
                    holder.countIcon.setVisibility(View.VISIBLE);
                    BadgeUtil.setMsgCountStyle(mContext, holder.countIcon, conversation.getUnreadMsgCount());
                }

                // The digest text passes through the smiley converter and is set as SPANNABLE so
                // emoji image spans render. The time comes from ImHelper.convertImTime.
                if (conversation.getAllMsgCount() != 0) {
                    EMMessage mLastMessage = conversation.getLastMessage();
                    if (mLastMessage != null) {
                        holder.description.setText(EaseSmileUtils.getSmiledText(mContext, EaseCommonUtils.getMessageDigest(mLastMessage, (mContext))),
                                TextView.BufferType.SPANNABLE);
                        holder.time.setText(ImHelper.convertImTime(mLastMessage.getMsgTime()));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null activity or conversation is ignored. The chat type passed on comes from the
     * conversation's own type, so routing follows the conversation rather than the caller.
     */
    public void onMessageClick(Activity activity, EMConversation conversation, String title) {
        if (activity == null || conversation == null) {
            return;
        }

        startConversationActivity(activity, conversation.conversationId(), title, EaseCommonUtils.conversationTypeToChatType(conversation.getType()));
    }

    /**
     * Deletes each conversation on a worker thread. Ids that fail, either through a false return
     * or an exception, are gathered into one exception report. Successful deletions are also
     * marked read on the conversation object. The callback runs on that worker thread and gets an
     * empty list when the input is null or empty; null entries are skipped and not counted.
     */
    public void removeConversations(final ArrayList<EMConversation> conversations, final ConversationRemoveCallBack resultCallback) {
        LogUtil.i(TAG, " 环信删除会话");
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> failConversations = new ArrayList<>();
                if (!ListUtil.isEmpty(conversations)) {
                    for (EMConversation conversation : conversations) {
                        if (conversation != null) {
                            try {
                                if (EMClient.getInstance().chatManager().deleteConversation(conversation.conversationId(), false)) {
                                    markConversationAsRead(conversation);
                                } else {
                                    failConversations.add(conversation.conversationId());
                                }
                            } catch (Exception e) {
                                failConversations.add(conversation.conversationId());
                            }
                        }
                    }
                    if (!ListUtil.isEmpty(failConversations)) {
                        IMExceptionUtil.imRemoveConversationException(-1, "删除会话失败", failConversations.toString());
                    }
                }

                if (resultCallback != null) {
                    resultCallback.onResult(failConversations);
                }
            }
        }).start();
    }

    /**
     * Null listeners are ignored, so callers can pass a field that was never set.
     */
    public void addMessageListener(EMMessageListener listener) {
        if (listener != null) {
            EMClient.getInstance().chatManager().addMessageListener(listener);
        }
    }

    public void removeMessageListener(EMMessageListener listener) {
        if (listener != null) {
            EMClient.getInstance().chatManager().removeMessageListener(listener);
        }
    }

    /**
     * A null conversation is ignored.
     */
    public void markConversationAsRead(EMConversation conversation) {
        if (conversation != null) {
            conversation.markAllMessagesAsRead();
        }
    }

    /**
     * Formats a millisecond timestamp for list rows in the device time zone. A time on the same
     * calendar day gives a zero-padded "HH:mm"; any other day gives year/month/day without
     * padding, with the month made 1-based. For example, a message sent today at 9:05 shows
     * "09:05", and one from month index 2, day 7 shows month 3 and day 7. Locale.US keeps the
     * digits ASCII whatever the device language.
     */
    public String convertImTime(long timestamp) {
        Date date = new Date(System.currentTimeMillis());
        Calendar cNow = Calendar.getInstance();
        cNow.setTime(date);
        Calendar cOld = Calendar.getInstance();
        cOld.setTime(new Date(timestamp));
        int todayDayOfYear = cNow.get(Calendar.DAY_OF_YEAR);
        int oldDay = cOld.get(Calendar.DAY_OF_YEAR);
        if (cNow.get(Calendar.YEAR) == cOld.get(Calendar.YEAR) && (todayDayOfYear - oldDay) == 0) {
            return String.format(Locale.US, "%02d:%02d", cOld.get(Calendar.HOUR_OF_DAY), cOld.get(Calendar.MINUTE));
        } else {
            return String.format(Locale.US, "%d/%d/%d", cOld.get(Calendar.YEAR), cOld.get(Calendar.MONTH) + 1, cOld.get(Calendar.DAY_OF_MONTH));
        }
    }

    /**
     * Applies to every message alike: notifications are allowed, and sound and vibration are off.
     */
    private void setSettingsProvider() {
        EaseUI.EaseSettingsProvider settingsProvider = new EaseUI.EaseSettingsProvider() {
            @Override
            public boolean isMsgNotifyAllowed(EMMessage message) {
                return true;
            }

            @Override
            public boolean isMsgSoundAllowed(EMMessage message) {
                return false;
            }

            @Override
            public boolean isMsgVibrateAllowed(EMMessage message) {
                return false;
            }
        };
        EaseUI.getInstance().setSettingsProvider(settingsProvider);
    }

    /**
     * Turns an IM user name into a display profile. The signed-in user, matched ignoring case, is
     * filled from preferences. Anyone else is searched in the tenant user list, which is copied
     * while holding its lock so the scan does not clash with other writers. The first id match
     * ignoring case wins; with no match, the returned user carries only the name.
     */
    private void setUserProfileProvider() {
        EaseUI.EaseUserProfileProvider userProvider = new EaseUI.EaseUserProfileProvider() {
            @Override
            public EaseUser getUser(String username) {
                EaseUser user = new EaseUser(username);
                if (StringUtils.getNoneNullString(username).equalsIgnoreCase(EMClient.getInstance().getCurrentUser())) {
                    ImUserInfo imUserInfo = getCurrentUser();
                    user.setAvatar(imUserInfo.avatar);
                    user.setNickname(imUserInfo.name);
                    user.setWzsUserId(imUserInfo.wzsUserId);
                } else {
                    if (!ListUtil.isEmpty(MySoftDataManager.getInstance().getTenantImUser())) {
                        List<ImUserInfo> friendAccounts = new ArrayList<>();
                        synchronized (MySoftDataManager.getInstance().getTenantImUser()) {
                            friendAccounts.addAll(MySoftDataManager.getInstance().getTenantImUser());
                        }
                        for (ImUserInfo friendAccount : friendAccounts) {
                            if (friendAccount != null) {
                                if (StringUtils.getNoneNullString(friendAccount.imUserId).equalsIgnoreCase(username)) {
                                    user.setAvatar(friendAccount.avatar);
                                    user.setNickname(friendAccount.name);
                                    user.setWzsUserId(friendAccount.wzsUserId);
                                    break;
                                }
                            }
                        }
                    }
                }
                return user;
            }
        };
        EaseUI.getInstance().setUserProfileProvider(userProvider);
    }

    private void setUIInterface() {

        // Sets chat-row timestamp text. English uses a 12-hour clock with an am/pm marker, and
        // every other language uses the Chinese locale. Today shows only the time, yesterday shows
        // a prefixed time, and older messages add the month and day. For example, 14:05 today in
        // English formats as "02:05 PM".
        EaseChatRow.setEaseChatRowBaseView(new EaseChatRow.EaseChatRowBaseView() {
            @Override
            public void bindView(TextView tv, EMMessage msg) {
                if (tv == null || msg == null) {
                    return;
                }
                Date date = new Date(msg.getMsgTime());
                SimpleDateFormat format = null;
                String currentLanguage = MultiLangUtil.getCurrentAppLocale().getLanguage();
                if (MultiLangUtil.ENUM_LANGUAGE.ENGLISH.value().equalsIgnoreCase(currentLanguage)) {
                    if (DateUtils.isSameDay(date)) {
                        format = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH);
                    } else if (DateUtils.isYesterday(date)) {
                        format = new SimpleDateFormat("Yesterday hh:mm aa", Locale.ENGLISH);
                    } else {
                        format = new SimpleDateFormat("MMM dd hh:mm aa", Locale.ENGLISH);
                    }
                } else {
                    if (DateUtils.isSameDay(date)) {
                        format = new SimpleDateFormat("aa hh:mm", Locale.CHINESE);
                    } else if (DateUtils.isYesterday(date)) {
                        format = new SimpleDateFormat("昨天aa hh:mm", Locale.CHINESE);
                    } else {
                        format = new SimpleDateFormat("M月d日aa hh:mm", Locale.CHINESE);
                    }
                }
                tv.setText(format.format(date));
            }
        });

        // Draws avatars in the chat screen. The background is cleared first because image views
        // are reused and may still hold an earlier letter background. The avatar is the URL if
        // there is one, then a nickname-pinyin background with the default glyph. Otherwise it is
        // the error drawable, which also covers an unknown user.
        EaseUserUtils.setUiInterface(new EaseUserUtils.UIInterface() {
            @Override
            public void setUserAvatar(Context context, String username, final ImageView imageView, int maxWidth) {
                ViewUtil.setBackground(imageView, null);
                EaseUser user = EaseUserUtils.getUserInfo(username);
                if (user != null) {
                    if (!TextUtils.isEmpty(user.getAvatar())) {
                        MyAppUtil.displayImageView(R.drawable.icon_avatar_mid, R.drawable.icon_avatar_mid, imageView, user.getAvatar(), 0f, false);
                    } else {
                        if (!TextUtils.isEmpty(user.getNickname())) {
                            ViewUtil.setBackground(imageView, DrawableUtil.getDefaultIconDrawable(PinYinUtil.getInstance().getFullPinYin(user.getNickname())));
                            imageView.setImageResource(R.drawable.avatar_default);
                        } else {
                            imageView.setImageResource(R.drawable.avatar_error);
                        }
                    }
                } else {
                    imageView.setImageResource(R.drawable.avatar_error);
                }
            }
        });

        // Sizes and loads image-message thumbnails. The body is cast to an image body, so this
        // hook expects only image messages. PictureUtil computes a target size within the row's
        // maximum width and height, and it is applied to the view's RelativeLayout params before
        // loading so the row reserves the space. Received images load from the remote URL and sent
        // ones from the local path.
        EaseChatRowImage.setEaseChatRowImageUI(new EaseChatRowImage.EaseChatRowImageUI() {
            @Override
            public void bindView(ImageView imageView, EMMessage message) {
                if (imageView == null || message == null) {
                    return;
                }

                EMImageMessageBody imgBody = (EMImageMessageBody) message.getBody();
                if (imgBody != null) {
                    LogUtil.i("setUIInterface", "width=" + imgBody.getWidth() + " height=" + imgBody.getHeight());
                    ImageSize targetSize = PictureUtil.computeImageSize(imgBody.getWidth(), imgBody.getHeight(), EaseChatRowImage.IMAGE_MAX_WIDTH, EaseChatRowImage.IMAGE_MAX_HEIGHT);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                    layoutParams.width = targetSize.getWidth();
                    layoutParams.height = targetSize.getHeight();
                    imageView.setLayoutParams(layoutParams);
                    String uri = "";
                    if (message.direct() == EMMessage.Direct.RECEIVE) {
                        uri = imgBody.getRemoteUrl();
                    } else {
                        uri = imgBody.getLocalUrl();
                        if (!uri.startsWith("file://")) {
                            uri = "file://" + uri;
                        }
                    }
                    (MyApplication.getInstance()).imageLoader.displayImage(uri, new ImageViewAware(imageView), ImAction.this.options, targetSize, null, null);
                }
            }
        });
    }

    /**
     * Called by init once EaseUI accepts the options, so these hooks are in place before chat rows
     * are drawn.
     */
    public void setEaseUIProviders() {
        //消息通知设置
        setSettingsProvider();
        //需要EaseUI库显示用户头像和昵称设置此provider
        setUserProfileProvider();
        //聊天界面的时间、头像和图片显示
        setUIInterface();
    }

    public void setGlobalListeners() {
        registerEventListener();
    }

    /**
     * Sends a share card as a text message whose body is the title. The title, icon, description
     * and open URL are stored as attributes, with empty strings in place of nulls. chatType 2
     * means group, 3 means chat room, and any other value means single chat. The status callback
     * is attached before sendMessage so an early status is not missed. Afterwards the send is
     * counted and a local "MSG_CHANGE_ACTION" broadcast, with the recipient as sessionId, lets
     * in-app screens refresh.
     */
    public void sendMysoftShareMessage(String to, int chatType, MysoftShareMessage shareMessage, MessageStatusCallback mMsgStatusCallback) {
        EMMessage message = EMMessage.createTxtSendMessage(StringUtils.getNoneNullString(shareMessage.title), StringUtils.getNoneNullString(to));

        if (message != null) {
            if (chatType == 2) {
                // 群聊消息
                message.setChatType(EMMessage.ChatType.GroupChat);
            } else if (chatType == 3) {
                message.setChatType(EMMessage.ChatType.ChatRoom);
            } else {
                // 单聊消息
                message.setChatType(EMMessage.ChatType.Chat);
            }

            message.setAttribute("MYSOFT_SHARE_MSG", true);
            if (shareMessage != null) {
                message.setAttribute("MYSOFT_SHARE_MSG_TITLE", StringUtils.getNoneNullString(shareMessage.title));
                message.setAttribute("MYSOFT_SHARE_MSG_ICON", StringUtils.getNoneNullString(shareMessage.icon));
                message.setAttribute("MYSOFT_SHARE_MSG_DESCR", StringUtils.getNoneNullString(shareMessage.description));
                message.setAttribute("MYSOFT_SHARE_MSG_OPEN_URL", StringUtils.getNoneNullString(shareMessage.openUrl));
            }

            // The push title and content are computed after the chat type and attributes are set,
            // because both are derived from the message itself.
            JSONObject jsonEXT = new JSONObject();
            try {
                jsonEXT.put("em_push_name", ImNotifyUtil.getImPushTitle(message));
                jsonEXT.put("em_push_content", ImNotifyUtil.getImPushContent(message));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            message.setAttribute("em_apns_ext", jsonEXT);

            setMessageStatusCallback(message, mMsgStatusCallback);
            EMClient.getInstance().chatManager().sendMessage(message);
            ImHelper.msgSendCountEvent(to, chatType, message);
            LocalBroadcastManager.getInstance(MySoftDataManager.getInstance().getContext()).sendBroadcast(new Intent("MSG_CHANGE_ACTION").putExtra("sessionId", to));
        } else {
            if (mMsgStatusCallback != null) {
                mMsgStatusCallback.onResult(MessageStatusCallback.MessageStatus.onError);
            }
        }
    }

    /**
     * Same flow as the share send, without the share attributes: map the chat type, add the push
     * extension, attach the status callback, send, count and broadcast. The else branch reports
     * onError only when message creation returned null.
     */
    public void sendTxtMessage(String to, int chatType, String content, final MessageStatusCallback mMsgStatusCallback) {
        EMMessage message = EMMessage.createTxtSendMessage(content, to);
        LogUtil.i(TAG, " 环信发送文本");
        if (message != null) {
            if (chatType == 2) {
                // 群聊消息
                message.setChatType(EMMessage.ChatType.GroupChat);
            } else if (chatType == 3) {
                message.setChatType(EMMessage.ChatType.ChatRoom);
            } else {
                // 单聊消息
                message.setChatType(EMMessage.ChatType.Chat);
            }

            JSONObject jsonEXT = new JSONObject();
            try {
                jsonEXT.put("em_push_name", ImNotifyUtil.getImPushTitle(message));
                jsonEXT.put("em_push_content", ImNotifyUtil.getImPushContent(message));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            message.setAttribute("em_apns_ext", jsonEXT);

            setMessageStatusCallback(message, mMsgStatusCallback);
            EMClient.getInstance().chatManager().sendMessage(message);
            ImHelper.msgSendCountEvent(to, chatType, message);
            LocalBroadcastManager.getInstance(MySoftDataManager.getInstance().getContext()).sendBroadcast(new Intent("MSG_CHANGE_ACTION").putExtra("sessionId", to));
        } else {
            if (mMsgStatusCallback != null) {
                mMsgStatusCallback.onResult(MessageStatusCallback.MessageStatus.onError);
            }
        }
    }

    /**
     * Creates an image message from filePath with false for the original-image flag, then follows
     * the same send flow as text.
     */
    public void sendImageMessage(String to, int chatType, String filePath, final MessageStatusCallback mMsgStatusCallback) {
        EMMessage message = EMMessage.createImageSendMessage(filePath, false, to);
        LogUtil.i(TAG, " 环信发送图片");
        if (message != null) {
            if (chatType == 2) {
                // 群聊消息
                message.setChatType(EMMessage.ChatType.GroupChat);
            } else if (chatType == 3) {
                message.setChatType(EMMessage.ChatType.ChatRoom);
            } else {
                // 单聊消息
                message.setChatType(EMMessage.ChatType.Chat);
            }

            JSONObject jsonEXT = new JSONObject();
            try {
                jsonEXT.put("em_push_name", ImNotifyUtil.getImPushTitle(message));
                jsonEXT.put("em_push_content", ImNotifyUtil.getImPushContent(message));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            message.setAttribute("em_apns_ext", jsonEXT);

            setMessageStatusCallback(message, mMsgStatusCallback);
            EMClient.getInstance().chatManager().sendMessage(message);
            ImHelper.msgSendCountEvent(to, chatType, message);
            LocalBroadcastManager.getInstance(MySoftDataManager.getInstance().getContext()).sendBroadcast(new Intent("MSG_CHANGE_ACTION").putExtra("sessionId", to));
        } else {
            if (mMsgStatusCallback != null) {
                mMsgStatusCallback.onResult(MessageStatusCallback.MessageStatus.onError);
            }
        }
    }

    /**
     * Passes the work to the HTTP service with the app context; results arrive only through
     * discussGroupCallBack.
     */
    public void createDiscussionGroup(DiscussGroupInfo discussGroupInfo, String[] wzsUserIds, ImHttpService.DiscussGroupCallBack discussGroupCallBack) {
        LogUtil.i(TAG, " 环信创建讨论组");
        ImHttpService.createDiscussionGroup(MySoftDataManager.getInstance().getContext(), discussGroupInfo, wzsUserIds, discussGroupCallBack);
    }

    /**
     * Passes membership changes to the HTTP service by discussion id and user ids; results arrive
     * only through the callback.
     */
    public void addMemberToGroup(String discussionId, String[] wzsUserIds, ImHttpService.DiscussGroupCallBack discussGroupCallBack) {
        LogUtil.i(TAG, " 环信增加成员");
        ImHttpService.addMembersToDiscussionGroup(MySoftDataManager.getInstance().getContext(), discussionId, wzsUserIds, discussGroupCallBack);
    }

    /**
     * Removes a member only when currentUserId matches the signed-in IM user, ignoring case. A
     * blank argument or a mismatch returns silently. Uses the group manager's non-async call and
     * lets its HyphenateException reach the caller.
     */
    public void removeUserFromGroup(String currentUserId, String imGroupId, String imUserId) throws HyphenateException {
        LogUtil.i(TAG, " 环信删除成员");
        if (TextUtils.isEmpty(currentUserId) || TextUtils.isEmpty(imGroupId) || TextUtils.isEmpty(imUserId)) {
            return;
        }
        if (currentUserId.equalsIgnoreCase(ImHelper.getCurrentUser().imUserId)) {
            EMClient.getInstance().groupManager().removeUserFromGroup(imGroupId, imUserId);
        }
    }

    /**
     * Maps the client's send callbacks to the app's three-state status; progress drops the
     * percentage and status text. On error, the failure is reported with the message type, its
     * smiley-converted digest and the recipient before the caller is told. A null message sets
     * nothing, and the caller's callback never fires.
     */
    public void setMessageStatusCallback(final EMMessage message, final MessageStatusCallback messageStatusCallback) {
        if (message != null) {
            message.setMessageStatusCallback(new EMCallBack() {
                @Override
                public void onSuccess() {
                    if (messageStatusCallback != null) {
                        messageStatusCallback.onResult(MessageStatusCallback.MessageStatus.onSuccess);
                    }
                }

                @Override
                public void onError(int code, String error) {
                    IMExceptionUtil.imSendMsgException(code, error, ImHelper.messageTypeToString(message.getType()), EaseSmileUtils.getSmiledText(EaseCommonUtils.getMessageDigest(message, MySoftDataManager.getInstance().getContext())), message.getTo());
                    if (messageStatusCallback != null) {
                        messageStatusCallback.onResult(MessageStatusCallback.MessageStatus.onError);
                    }
                }

                @Override
                public void onProgress(int progress, String status) {
                    if (messageStatusCallback != null) {
                        messageStatusCallback.onResult(MessageStatusCallback.MessageStatus.onProgress);
                    }
                }
            });
        }
    }

    /**
     * Asynchronous rename; the caller's callback receives the client's result directly.
     */
    public void changeGroupName(String groupId, String newName, EMCallBack eMCallBack) {
        LogUtil.i(TAG, " 环信修改讨论组名字");
        EMClient.getInstance().groupManager().asyncChangeGroupName(groupId, newName, eMCallBack);
    }

    /**
     * Sends a tip message about a name change to the group. The content is the visible text, and
     * the attributes carry the tip type, who made the change, the group id and the new name. Nulls
     * become empty strings, push is turned off, and only send failures are reported; success and
     * progress are ignored.
     */
    public void sendGroupNameChangeTipMsg(String modifiedPersonId, String groupId, String groupName, String content) {

        final EMMessage message = EMMessage.createTxtSendMessage(StringUtils.getNoneNullString(content), StringUtils.getNoneNullString(groupId));
        if (message != null) {
            message.setChatType(EMMessage.ChatType.GroupChat);

            message.setAttribute("MYSOFT_TIP_MSG", true);
            message.setAttribute("TIP_TYPE", EventType.GROUP_NAME_CHANGE.value());
            message.setAttribute("MODIFY_PERSON_ID", StringUtils.getNoneNullString(modifiedPersonId));
            message.setAttribute("GROUP_ID", StringUtils.getNoneNullString(groupId));
            message.setAttribute("GROUP_NAME", StringUtils.getNoneNullString(groupName));

            message.setAttribute("em_ignore_notification", true);//此消息不做推送

            message.setMessageStatusCallback(new EMCallBack() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(int i, String s) {
                    IMExceptionUtil.imSendMsgException(i, s, ImHelper.messageTypeToString(message.getType()), EaseSmileUtils.getSmiledText(EaseCommonUtils.getMessageDigest(message, MySoftDataManager.getInstance().getContext())), message.getTo());
                }

                @Override
                public void onProgress(int i, String s) {

                }
            });

            EMClient.getInstance().chatManager().sendMessage(message);
        }
    }

    /**
     * Same tip pattern as the name-change tip, with the topic-change type and no group-name
     * attribute.
     */
    public void sendTopicChangeTipMsg(String modifiedPersonId, String groupId, String content) {

        final EMMessage message = EMMessage.createTxtSendMessage(StringUtils.getNoneNullString(content), StringUtils.getNoneNullString(groupId));
        if (message != null) {
            message.setChatType(EMMessage.ChatType.GroupChat);

            message.setAttribute("MYSOFT_TIP_MSG", true);
            message.setAttribute("TIP_TYPE", EventType.TOPIC_CHANGE.value());
            message.setAttribute("MODIFY_PERSON_ID", StringUtils.getNoneNullString(modifiedPersonId));
            message.setAttribute("GROUP_ID", StringUtils.getNoneNullString(groupId));

            message.setAttribute("em_ignore_notification", true);//此消息不做推送

            message.setMessageStatusCallback(new EMCallBack() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(int i, String s) {
                    IMExceptionUtil.imSendMsgException(i, s, ImHelper.messageTypeToString(message.getType()), EaseSmileUtils.getSmiledText(EaseCommonUtils.getMessageDigest(message, MySoftDataManager.getInstance().getContext())), message.getTo());
                }

                @Override
                public void onProgress(int i, String s) {

                }
            });

            EMClient.getInstance().chatManager().sendMessage(message);
        }
    }

    /**
     * Same tip pattern, with the owner-change type; modifiedPersonId and groupId are the only
     * extra attributes.
     */
    public void sendChangeOwnerTipMsg(String modifiedPersonId, String groupId, String content) {

        final EMMessage message = EMMessage.createTxtSendMessage(StringUtils.getNoneNullString(content), StringUtils.getNoneNullString(groupId));
        if (message != null) {
            message.setChatType(EMMessage.ChatType.GroupChat);

            message.setAttribute("MYSOFT_TIP_MSG", true);
            message.setAttribute("TIP_TYPE", EventType.CHANGE_OWNER.value());
            message.setAttribute("MODIFY_PERSON_ID", StringUtils.getNoneNullString(modifiedPersonId));
            message.setAttribute("GROUP_ID", StringUtils.getNoneNullString(groupId));

            message.setAttribute("em_ignore_notification", true);//此消息不做推送

            message.setMessageStatusCallback(new EMCallBack() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(int i, String s) {
                    IMExceptionUtil.imSendMsgException(i, s, ImHelper.messageTypeToString(message.getType()), EaseSmileUtils.getSmiledText(EaseCommonUtils.getMessageDigest(message, MySoftDataManager.getInstance().getContext())), message.getTo());
                }

                @Override
                public void onProgress(int i, String s) {

                }
            });

            EMClient.getInstance().chatManager().sendMessage(message);
        }
    }

    /**
     * Unlike the message-listener helpers, this has no null check; the listener goes straight to
     * the client.
     */
    public void addConnectionListener(EMConnectionListener connectionListener) {
        EMClient.getInstance().addConnectionListener(connectionListener);
    }

    /**
     * Checks the client's local group cache first and asks the server only on a miss, passing true
     * as the second argument. isLoadJoinedGroups also refreshes the joined-group list from the
     * server. Any throwable at either step, or an empty id, yields null, so callers must handle
     * null. The server path does network work, so it belongs on a worker thread, as in
     * getConversations.
     */
    public EMGroup getGroupFromLocalOrServer(String groupId, boolean isLoadJoinedGroups) {
        EMGroup group = null;

        if (!TextUtils.isEmpty(groupId)) {
            try {
                group = EMClient.getInstance().groupManager().getGroup(groupId);
            } catch (Throwable e) {
                group = null;
            }

            if (group == null) {
                try {
                    group = EMClient.getInstance().groupManager().getGroupFromServer(groupId, true);
                    if (isLoadJoinedGroups) {
                        EMClient.getInstance().groupManager().getJoinedGroupsFromServer();
                    }
                } catch (Throwable e) {
                    group = null;
                }
            }
        }

        return group;
    }

    /**
     * The shared single-chat and group lists are cleared before the client is asked to log out, so
     * list screens empty even if the logout fails. The client logout runs only when it records an
     * earlier login, with true as its first argument.
     */
    public void logout(final ResultCallback resultCallback) {
        MySoftDataManager.getInstance().getImSingleMsgList().clear();
        MySoftDataManager.getInstance().getImWorkGroupMsgList().clear();
        if (EMClient.getInstance().isLoggedInBefore()) {
            EMClient.getInstance().logout(true, new EMCallBack() {
                @Override
                public void onSuccess() {
                    LogUtil.i((this.getClass()), "IM退出登录成功");
                    if (resultCallback != null) {
                        resultCallback.onSuccess();
                    }
                }

                @Override
                public void onError(int i, String s) {
                    LogUtil.i((this.getClass()), "IM退出登录失败");
                    IMExceptionUtil.imLogoutException(i, s);
                    if (resultCallback != null) {
                        resultCallback.onError();
                    }
                }

                @Override
                public void onProgress(int i, String s) {

                }
            });
        }
    }

    /**
     * Rebuilds the shared conversation lists on a worker thread. updateTime stamps this run as the
     * newest IM load; if another load raises the global stamp, this run stops and leaves the
     * shared lists as they are. Group conversations are kept only when a group with a non-empty
     * name is found, single chats only when a profile comes back, and other conversation types are
     * skipped. The callback receives the stamp and whether the lists were written, not the data.
     */
    public void getConversations(final ConversationCallBack resultCallBack) {
        LogUtil.i(TAG, " 环信获取会话");
        new Thread(new Runnable() {
            @Override
            public void run() {
                long tmpT2 = MessageMergeUtil.updateTime(MessageMergeUtil.DataSource.IM.value());

                //对消息按群聊，单聊进行分类
                ArrayList<ImMessage> chatMessages = new ArrayList<>();
                ArrayList<ImMessage> groupChatMessages = new ArrayList<>();

                boolean fill = true;

                // Reads the conversations the client holds, which login preloads with
                // loadAllConversations.
                Map<String, EMConversation> conversationMap = EMClient.getInstance().chatManager().getAllConversations();
                if (conversationMap != null && !conversationMap.isEmpty()) {

                    for (Iterator<Map.Entry<String, EMConversation>> iterator = conversationMap.entrySet().iterator(); iterator.hasNext(); ) {
                        if (MessageMergeUtil.getGlobalT2() > tmpT2) {
                            fill = false;
                            break;
                        }
                        Map.Entry<String, EMConversation> entry = iterator.next();
                        if (entry == null) {
                            continue;
                        }
                        EMConversation conversation = entry.getValue();
                        if (conversation == null) {
                            continue;
                        }
                        // The group lookup passes false, so it does not also refresh the
                        // joined-group list for every conversation.
                        if (conversation.getType() == EMConversation.EMConversationType.GroupChat) {//群聊
                            EMGroup group = getGroupFromLocalOrServer(conversation.conversationId(), false);
                            if (group != null && !TextUtils.isEmpty(group.getGroupName())) {
                                ImMessage imDesktopMessage = new ImMessage();
                                imDesktopMessage.setTitle(group.getGroupName());
                                imDesktopMessage.setConversation(conversation);

                                groupChatMessages.add(imDesktopMessage);
                            }
                        } else if (conversation.getType() == EMConversation.EMConversationType.Chat) {
                            // Single-chat titles and avatars come from the profile provider
                            // installed in setUserProfileProvider.
                            EaseUser user = EaseUserUtils.getUserInfo(conversation.conversationId());
                            if (user != null) {
                                ImMessage imDesktopMessage = new ImMessage();
                                imDesktopMessage.setAvatar(user.getAvatar());
                                imDesktopMessage.setTitle(user.getNickname());
                                imDesktopMessage.setConversation(conversation);

                                chatMessages.add(imDesktopMessage);
                            }
                        }
                    }
                }

                // Checked again after the loop because a newer load may start during the last
                // iteration.
                if (MessageMergeUtil.getGlobalT2() > tmpT2) {
                    fill = false;
                }

                // Both lists are replaced only on a complete run, so a stale run cannot overwrite
                // the results of a newer one.
                if (fill) {
                    MySoftDataManager.getInstance().getImSingleMsgList().clear();
                    MySoftDataManager.getInstance().getImSingleMsgList().addAll(chatMessages);
                    MySoftDataManager.getInstance().getImWorkGroupMsgList().clear();
                    MySoftDataManager.getInstance().getImWorkGroupMsgList().addAll(groupChatMessages);
                }

                if (resultCallBack != null) {
                    resultCallBack.onResult(tmpT2, fill);
                }
            }
        }).start();
    }

    /**
     * Used by mergeMessage as a filter. A null entry or conversation is rejected, group entries
     * need a title, and single chats pass even without one.
     */
    public boolean isNeedMerge(ImMessage imDesktopMessage) {
        if (imDesktopMessage == null || imDesktopMessage.getConversation() == null) {
            return false;
        }
        if (imDesktopMessage.getConversation().getType() == EMConversation.EMConversationType.GroupChat) {
            if (TextUtils.isEmpty(imDesktopMessage.getTitle())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Runs on a worker thread. With more than one member, the user leaves the group, first handing
     * ownership to the first other member if the user is the owner. With one member or none, the
     * group is destroyed. The callback gets true only if the server steps succeeded, and it runs
     * on the worker thread.
     */
    public void leaveGroup(final DiscussGroupInfo discussGroupInfo, final LeaveGroupCallBack leaveGroupCallBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Activity topActivity = MyActivityManager.getActivityManager().getTopActivity();
                boolean result = false;
                if (discussGroupInfo != null) {
                    //讨论组还有其他人时退出，否则直接解散讨论组
                    ArrayList<DetailUserInfo> joinedMemberInfos = discussGroupInfo.getJoinedMember();
                    // Example: members [me as owner, B, C] picks B as the new owner, updates that
                    // on the server, refreshes the group, then leaves. Members [me] destroys the
                    // group instead.
                    if (joinedMemberInfos.size() > 1) {
                        //退出群之后讨论组还有人，如果自己是群主，则需要转移群主
                        boolean isNeedChangeOwner = false;
                        if (discussGroupInfo.getOwner().equalsIgnoreCase(ImHelper.getCurrentUser().imUserId)) {
                            isNeedChangeOwner = true;
                        }
                        boolean isChangeCreator = false;
                        String newCreatorId = "";
                        if (isNeedChangeOwner) {
                            for (DetailUserInfo detailUserInfo : joinedMemberInfos) {
                                if (detailUserInfo != null && !detailUserInfo.imUserId.equalsIgnoreCase(discussGroupInfo.getOwner())) {
                                    newCreatorId = detailUserInfo.imUserId;
                                    break;
                                }
                            }
                            isChangeCreator = true;
                            // The owner change happens on the app server before leaving the chat
                            // group; if it fails, the leave step is skipped.
                            result = ImHttpService.updateGroupCreatorSync(discussGroupInfo.getDiscussionId(), newCreatorId);
                            if (result) {
                                discussGroupInfo.setOwner(newCreatorId);
                            }
                        } else {
                            result = true;
                        }

                        if (result) {
                            try {
                                // After an owner change, the group is fetched from the server so
                                // the client's local copy shows the new owner before the user
                                // leaves.
                                if (isChangeCreator) {//同步群信息
                                    EMClient.getInstance().groupManager().getGroupFromServer(discussGroupInfo.getDiscussionId());
                                }
                                EMClient.getInstance().groupManager().leaveGroup(discussGroupInfo.getDiscussionId());
                                result = true;
                            } catch (HyphenateException e) {
                                result = false;
                            }
                        } else {
                            result = false;
                        }

                        //本地修改讨论组

                        DetailUserInfo need = null;
                        // The user is removed from the local member list whether or not the server
                        // steps succeeded. If the user appears more than once, the last matching
                        // entry is the one removed.
                        for (DetailUserInfo detailUserInfo : joinedMemberInfos) {
                            if (detailUserInfo != null && detailUserInfo.imUserId.equalsIgnoreCase(ImHelper.getCurrentUser().imUserId)) {
                                need = detailUserInfo;
                            }
                        }
                        if (need != null) {
                            joinedMemberInfos.remove(need);
                        }

                        // The update is saved on the top activity's UI thread with both the
                        // joined-members and owner flags. With no live activity, the stored group
                        // is not updated.
                        if (topActivity != null && !topActivity.isFinishing()) {
                            topActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //更新讨论组到db
                                    ImHttpService.setDiscussionGroupInfo(MySoftDataManager.getInstance().getContext(), null, discussGroupInfo.getDiscussionId(), discussGroupInfo, ImHttpService.UpdateType.JOINED.value() | ImHttpService.UpdateType.OWNER.value());
                                }
                            });
                        }
                    } else {
                        // The client destroys the group first. The app-server call runs only after
                        // that succeeds, posted to the UI thread, and is skipped when no live
                        // activity exists.
                        try {
                            EMClient.getInstance().groupManager().destroyGroup(discussGroupInfo.getDiscussionId());
                            if (topActivity != null && !topActivity.isFinishing()) {
                                topActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ImHttpService.destroyGroup(discussGroupInfo.getDiscussionId());
                                    }
                                });
                            }
                            result = true;
                        } catch (HyphenateException e) {
                            result = false;
                        }
                    }
                }
                if (leaveGroupCallBack != null) {
                    leaveGroupCallBack.onResult(result);
                }
            }
        }).start();
    }

    private void registerEventListener() {

    }
}
