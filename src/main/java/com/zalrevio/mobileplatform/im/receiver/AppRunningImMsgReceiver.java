/*
 * Handles a tap on an IM notification. It logs the tap, counts an analytics event, clears all
 * notifications and flags the click in AppProcessControlUtil. It then stores an ImPushMsg built
 * from the intent's chatType, from and to extras, and asks AppProcessControlUtil to act on the
 * click. The message must be stored before dealNotificationMessageClicked runs, so that the
 * handler opens this conversation.
 */
package com.zalrevio.mobileplatform.im.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hyphenate.chat.EMMessage;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.mobileplatform.AppProcessControlUtil;
import com.zalrevio.mobileplatform.analysis.AnalysisUtil;
import com.zalrevio.mobileplatform.im.entity.ImPushMsg;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;

public class AppRunningImMsgReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.i(getClass(), "AppRunningImMsgReceiver......");
        AnalysisUtil.eventTriggered("20000_99_04", AnalysisUtil.EventType.EVENT_TYPE_COUNT);

        MyAppUtil.cancelAllNotification();
        AppProcessControlUtil.setClickImNotifiBar(true);
        // The tapped notification's conversation, not the one stored by the latest notification.
        ImPushMsg msg = new ImPushMsg();
        // Missing extras overwrite the defaults: getSerializableExtra and getStringExtra return
        // null when the key is absent, so chatType, from or to can end up null.
        msg.chatType = (EMMessage.ChatType) intent.getSerializableExtra("chatType");
        msg.from = intent.getStringExtra("from");
        msg.to = intent.getStringExtra("to");
        AppProcessControlUtil.setImPushMsg(msg);
        // The move-to-front flag is set only when the app is in the background; a foreground app
        // leaves it unchanged.
        if (!AppProcessControlUtil.isAppOnForeground()) {
            AppProcessControlUtil.clickNotifiBarMoveYzsToFront = true;
        }
        AppProcessControlUtil.dealNotificationMessageClicked(context);
    }

}
