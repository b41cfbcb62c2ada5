/*
 * Callbacks for conversation and group events: jumping to a message, clearing history, renaming,
 * operation, membership and topic changes, group deletion and owner change. Implementers must
 * supply all nine methods; onOwnerChanged receives only the new owner, with no group id.
 */
package com.zalrevio.mobileplatform.im.util;

/**
 * 事件回调
 */

public interface ImEventListener {

    //会话内容时间跳转
    void onSeekToMsg(String msgId);

    void onClearRecord(String imUserId);

    void onGroupNameChange(String groupId, String groupName);

    void onOperateChange(String groupId);

    void onMemberJoined(String groupId, String userName);

    void onMemberExited(String groupId, String userName);

    void onTopicChange(String groupId);

    void onGroupDestroyed(String groupId);

    void onOwnerChanged(String newOwner);
}
