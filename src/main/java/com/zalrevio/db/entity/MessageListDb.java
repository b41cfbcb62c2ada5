/*
 * One pin-to-top row per conversation and account, written and read by `MessageListDbUtil`; a
 * `stickTopTime` of -1 means no pin time has been set.
 */
package com.zalrevio.db.entity;

import com.zalrevio.mobileplatform.im.util.MessageMergeUtil;
import com.orm.SugarRecord;

public class MessageListDb extends SugarRecord<MessageListDb> {
    public String msgListId = "";   //唯一值 用户ID或群组ID
    public int msgType = MessageMergeUtil.DataSource.APP.value();// 消息来源
    public long stickTopTime = -1;//置顶时间
    public String tenantId = ""; // 哪个租户
    public String wzsUserId = ""; // 哪个用户
}
