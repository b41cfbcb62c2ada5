/*
 * Chat type plus sender and receiver ids of a pushed message; AppRunningImMsgReceiver fills it
 * from Intent extras.
 */
package com.zalrevio.mobileplatform.im.entity;

import com.hyphenate.chat.EMMessage;

public class ImPushMsg {
    public EMMessage.ChatType chatType = EMMessage.ChatType.Chat;
    public String from = "";     // 发送者
    public String to = "";       // 接收者
}
