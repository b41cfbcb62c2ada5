package com.zalrevio.mobileplatform.im.util;

import com.zalrevio.mobileplatform.work.entity.ConversationListEntity;

import java.util.ArrayList;

/**
 * Receives conversation entries together with the ids of the messages merged into them.
 */
public interface MergeMessageCallBack {
    /**
     *
     * @param messages 消息数据
     * @param mergeMsgIds 合并的消息Id
     * @param hasName 是否有到名称变化动作
     */
    void onResult(ArrayList<ConversationListEntity> messages, ArrayList<String> mergeMsgIds, boolean hasName);
}
