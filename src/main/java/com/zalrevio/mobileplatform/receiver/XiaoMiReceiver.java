/*
 * Handles Xiaomi push events: pass-through and arriving messages are logged, and arrivals also
 * notify observers of ContentUrl.PUSH_CHANGED while the main page is shown. A notification click
 * is routed either to the chat launch intent or to AppProcessControlUtil's general click handling.
 * A successful registration stores the register ID under XIAOMI_REGISTRATION_ID and uploads the
 * device token if the main page is already showing. Command results are logged, with the reason
 * added only for unrecognized commands.
 */
package com.zalrevio.mobileplatform.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.hyphenate.chat.EMMessage;
import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.AppProcessControlUtil;
import com.zalrevio.mobileplatform.activity.LoginUtil;
import com.zalrevio.mobileplatform.analysis.AnalysisUtil;
import com.zalrevio.mobileplatform.im.entity.ImPushMsg;
import com.zalrevio.mobileplatform.im.util.ImNotifyUtil;
import com.zalrevio.util.ContentUrl;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小米推送
 */
public class XiaoMiReceiver extends PushMessageReceiver {

    //接收服务器发送的透传消息
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        LogUtil.i(getClass(), "小米推送 message : %s", message.toString());
        if (!TextUtils.isEmpty(message.getTopic())) {
            LogUtil.i(getClass(), "小米推送 topic : %s", message.getTopic());
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            LogUtil.i(getClass(), "小米推送 alias : %s", message.getAlias());
        }
    }

    //接收服务器发来的通知栏消息，用户点击通知栏以后的响应
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        LogUtil.i(getClass(), "小米推送 message:%s", message.getContent());
        // A null content becomes a non-null string before parsing; content that is not JSON makes
        // isImPush return false, so it takes the general path.
        String content = StringUtils.getNoneNullString(message.getContent());
        try {
            // A chat push is a JSON object carrying both sender key f and target key t, e.g.
            // {"f":"a","t":"b"} opens a one-to-one chat with target b.
            if (isImPush(content)) { //为聊天消息
                JSONObject jsonObject = new JSONObject(content);
                ImPushMsg m = new ImPushMsg();
                m.from = jsonObject.optString("f");
                m.to = jsonObject.optString("t");
                // When g is present the conversation is a group and g replaces t as the target, so
                // {"f":"a","t":"b","g":"c"} opens group chat c.
                if (jsonObject.has("g")) {
                    m.to = jsonObject.optString("g");
                    m.chatType = EMMessage.ChatType.GroupChat;
                } else {
                    m.chatType = EMMessage.ChatType.Chat;
                }

                Intent launchIntent = ImNotifyUtil.initLaunchIntent(context, m);
                // The chat screen is reached by broadcasting the launch intent built from the
                // parsed fields.
                context.sendBroadcast(launchIntent);
            } else {
                // A non-chat click counts an analytics event, clears the shown Xiaomi
                // notifications and hands the message to AppProcessControlUtil.
                AnalysisUtil.eventTriggered("20000_99_04", AnalysisUtil.EventType.EVENT_TYPE_COUNT);
                MiPushClient.clearNotification(context);

                AppProcessControlUtil.initSn(message);

                // These flags are set before dealNotificationMessageClicked runs, so it can see
                // that the click came from the Xiaomi bar and whether the app has to be brought to
                // the front.
                AppProcessControlUtil.setClickXiaoMiNotifiBar(true);
                if (!AppProcessControlUtil.isAppOnForeground()) {
                    AppProcessControlUtil.clickNotifiBarMoveYzsToFront = true;
                }

                AppProcessControlUtil.dealNotificationMessageClicked(context);
            }
        } catch (Exception e) {
            // Any failure here, including a JSON error, is only printed and the click is otherwise
            // dropped.
            e.printStackTrace();
        }
    }

    /**
     * 判断是否为im推送，规则是同时包含 f 和 t 字段
     */
    private boolean isImPush(String content) {
        // Returns false both for content that is not JSON and for JSON that lacks either key.
        boolean isIm = false;
        try {
            JSONObject jsonObject = new JSONObject(content);
            if (jsonObject.has("f") && jsonObject.has("t")) {
                isIm = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isIm;
    }

    //接收服务器发来的通知栏消息
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        LogUtil.i(getClass(), "小米推送 message : %s ", message.toString());
        if (!TextUtils.isEmpty(message.getTopic())) {
            LogUtil.i(getClass(), "小米推送 topic : %s", message.getTopic());
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            LogUtil.i(getClass(), "小米推送 alias : %s", message.getAlias());
        }

        // Observers of PUSH_CHANGED are notified only once the main page has been shown, so the
        // badge is refreshed only then.
        if (MySoftCommonDataManager.getInstance().isMainPageShowed()) {
            LogUtil.i(getClass(), "小米推送 当前登录状态，通知主页面，推送消息来了，应该刷角标了");
            context.getContentResolver().notifyChange(ContentUrl.PUSH_CHANGED, null);
        }
    }

    //接收客户端向服务器发送命令消息后返回的响应
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        if (message == null) {
            return;
        }
        LogUtil.i(getClass(), "小米推送 message : %s ", message.toString());
        String command = message.getCommand();
        List<String> arg = message.getCommandArguments();
        // Arguments are read by position with bounds checks, so a missing or short list yields
        // null.
        String cmdArg1 = ((arg != null && arg.size() > 0) ? arg.get(0) : null);
        String cmdArg2 = ((arg != null && arg.size() > 1) ? arg.get(1) : null);
        LogUtil.i(getClass(), "小米推送 cmdArg1:%s  cmdArg2:%s", cmdArg1, cmdArg2);
        // 只有不认识的命令才记录原因
        if (!"register".equals(command) && !"set-alias".equals(command) && !"unset-alias".equals(command)
                && !"set-account".equals(command) && !"unset-account".equals(command)
                && !"subscribe-topic".equals(command) && !"unsubscibe-topic".equals(command)
                && !"accept-time".equals(command)) {
            // The reason is logged only when the command matches none of the names checked above.
            LogUtil.i(getClass(), "小米推送 reason : %s ", message.getReason());
        }
    }

    //接收客户端向服务器发送注册命令消息后返回的响应
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        super.onReceiveRegisterResult(context, message);
        LogUtil.i(getClass(), "小米推送 message : %s ", message.toString());
        String command = message.getCommand();
        List<String> arg = message.getCommandArguments();
        String cmdArg1 = ((arg != null && arg.size() > 0) ? arg.get(0) : null);
        if ("register".equals(command)) {
            // Only a result code of 0 counts as success; only then is the first argument taken as
            // the register ID and saved.
            if (message.getResultCode() == 0) {
                LogUtil.i(getClass(), "小米推送 registerId : %s", cmdArg1);
                SpfUtil.setValue("XIAOMI_REGISTRATION_ID", cmdArg1);
                //上传设备id至服务器，方便向特定人推送消息
                if (MySoftCommonDataManager.getInstance().isMainPageShowed()) {
                    // The upload happens only once the main page is shown; otherwise the ID is
                    // just saved.
                    LoginUtil.uploadDeviceToken(context, "小米推送");
                }
            }
        } else {
            LogUtil.i(getClass(), "小米推送reason : %s ", message.getReason());
        }
    }
}
